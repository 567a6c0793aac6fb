package com.telnono.talkcards.core.purchasing;

import com.telnono.talkcards.core.purchasing.BillingService.RequestPurchase;
import com.telnono.talkcards.core.purchasing.BillingService.RestoreTransactions;
import com.telnono.talkcards.core.purchasing.Consts.PurchaseState;
import com.telnono.talkcards.core.purchasing.Consts.ResponseCode;

/**
 * Hands the billing service's answers to the registered {@link PurchaseObserver}, on its handler.
 * Answers that come while no observer is registered are dropped.
 *
 */
public class ResponseHandler {

	private static PurchaseObserver purchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		purchaseObserver = observer;
	}

	public static synchronized void unregister(PurchaseObserver observer) {
		if (purchaseObserver == observer) {
			purchaseObserver = null;
		}
	}

	public static synchronized void checkBillingSupportedResponse(final boolean supported) {
		if (purchaseObserver != null) {
			final PurchaseObserver observer = purchaseObserver;
			observer.handler.post(new Runnable() {
				public void run() {
					observer.onBillingSupported(supported);
				}
			});
		}
	}

	public static synchronized void purchaseResponse(final PurchaseState purchaseState, final String productId,
			final long purchaseTime, final String developerPayload) {
		if (purchaseObserver != null) {
			final PurchaseObserver observer = purchaseObserver;
			observer.handler.post(new Runnable() {
				public void run() {
					observer.onPurchaseStateChange(purchaseState, productId, 1, purchaseTime, developerPayload);
				}
			});
		}
	}

	public static synchronized void responseCodeReceived(final RequestPurchase request,
			final ResponseCode responseCode) {
		if (purchaseObserver != null) {
			final PurchaseObserver observer = purchaseObserver;
			observer.handler.post(new Runnable() {
				public void run() {
					observer.onRequestPurchaseResponse(request, responseCode);
				}
			});
		}
	}

	public static synchronized void responseCodeReceived(final RestoreTransactions request,
			final ResponseCode responseCode) {
		if (purchaseObserver != null) {
			final PurchaseObserver observer = purchaseObserver;
			observer.handler.post(new Runnable() {
				public void run() {
					observer.onRestoreTransactionsResponse(request, responseCode);
				}
			});
		}
	}
}
