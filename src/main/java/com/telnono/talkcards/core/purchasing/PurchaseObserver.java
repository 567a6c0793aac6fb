package com.telnono.talkcards.core.purchasing;

import android.app.Activity;
import android.os.Handler;

import com.telnono.talkcards.core.purchasing.BillingService.RequestPurchase;
import com.telnono.talkcards.core.purchasing.BillingService.RestoreTransactions;
import com.telnono.talkcards.core.purchasing.Consts.PurchaseState;
import com.telnono.talkcards.core.purchasing.Consts.ResponseCode;

/**
 * Receives the billing service's answers, handed on by {@link ResponseHandler} to the thread of
 * the given handler, so that the activity can update its screens.
 *
 */
public abstract class PurchaseObserver {

	/**
	 * ResponseHandler posts every callback to this handler, so the abstract methods run on its
	 * thread.
	 */
	final Handler handler;

	public PurchaseObserver(Activity activity, Handler handler) {
		this.handler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	/**
	 * ResponseHandler always passes a quantity of 1.
	 */
	public abstract void onPurchaseStateChange(PurchaseState purchaseState, String itemId, int quantity,
			long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(RequestPurchase request, ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(RestoreTransactions request, ResponseCode responseCode);
}
