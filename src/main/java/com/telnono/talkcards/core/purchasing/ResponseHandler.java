/*
 * Keeps at most one PurchaseObserver in a static field and passes each billing answer to it by
 * posting the callback onto that observer's own Handler. The callback therefore runs on the
 * handler's thread, not the caller's. Each response method wraps its observer call in a Consumer
 * and sends it through post.
 */
package com.telnono.talkcards.core.purchasing;

import com.telnono.talkcards.core.purchasing.BillingService.RequestPurchase;
import com.telnono.talkcards.core.purchasing.BillingService.RestoreTransactions;
import com.telnono.talkcards.core.purchasing.Consts.PurchaseState;
import com.telnono.talkcards.core.purchasing.Consts.ResponseCode;

import java.util.function.Consumer;

/**
 * Hands the billing service's answers to the registered {@link PurchaseObserver}, on its handler.
 * Answers that come while no observer is registered are dropped.
 *
 */
public class ResponseHandler {

	private static PurchaseObserver purchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		// A later register replaces the earlier observer without any check.
		purchaseObserver = observer;
	}

	public static synchronized void unregister(PurchaseObserver observer) {
		// Clears the field only when it still holds this observer, so an old observer
		// unregistering late can't drop a newer one.
		if (purchaseObserver == observer) {
			purchaseObserver = null;
		}
	}

	public static void checkBillingSupportedResponse(final boolean supported) {
		post(observer -> observer.onBillingSupported(supported));
	}

	public static void purchaseResponse(final PurchaseState purchaseState, final String productId,
			final long purchaseTime, final String developerPayload) {
		// The quantity passed on is always 1.
		post(observer -> observer.onPurchaseStateChange(purchaseState, productId, 1, purchaseTime, developerPayload));
	}

	public static void responseCodeReceived(final RequestPurchase request, final ResponseCode responseCode) {
		post(observer -> observer.onRequestPurchaseResponse(request, responseCode));
	}

	public static void responseCodeReceived(final RestoreTransactions request, final ResponseCode responseCode) {
		post(observer -> observer.onRestoreTransactionsResponse(request, responseCode));
	}

	private static synchronized void post(final Consumer<PurchaseObserver> answer) {
		// The field is read once under the class lock, and the lambda captures that copy, so an
		// unregister after posting still lets the queued answer reach this observer.
		final PurchaseObserver observer = purchaseObserver;
		if (observer != null) {
			observer.handler.post(() -> answer.accept(observer));
		}
	}
}
