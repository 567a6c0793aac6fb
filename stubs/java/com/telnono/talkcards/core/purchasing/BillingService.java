package com.telnono.talkcards.core.purchasing;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.telnono.talkcards.core.purchasing.Consts.ResponseCode;

/**
 * Stand-in for the app's side of the store's billing service: no store runs here. It says billing
 * is supported, restores no transactions and answers every purchase request unpaid (the user did
 * not pay), all through {@link ResponseHandler}. A PURCHASED state change only comes from a direct
 * call to ResponseHandler.purchaseResponse, as the store's would.
 *
 */
public class BillingService extends Service {

	public static class RequestPurchase {
		public final String mProductId;

		public RequestPurchase(String productId) {
			mProductId = productId;
		}
	}

	public static class RestoreTransactions {
	}

	public void setContext(Context context) {
		attachBaseContext(context);
	}

	public boolean checkBillingSupported() {
		ResponseHandler.checkBillingSupportedResponse(true);
		return true;
	}

	public boolean requestPurchase(String productId, String developerPayload) {
		ResponseHandler.responseCodeReceived(new RequestPurchase(productId),
				ResponseCode.RESULT_USER_CANCELED);
		return true;
	}

	public boolean restoreTransactions() {
		ResponseHandler.responseCodeReceived(new RestoreTransactions(), ResponseCode.RESULT_OK);
		return true;
	}

	public void unbind() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
