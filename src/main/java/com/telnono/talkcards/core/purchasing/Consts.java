package com.telnono.talkcards.core.purchasing;

/**
 * The answers of the store's billing service.
 *
 */
public class Consts {

	/**
	 * The codes that answer a request to the billing service.
	 */
	public enum ResponseCode {
		/**
		 * Handed to the observer with each answer to a purchase or restore request.
		 */
		RESULT_OK, RESULT_USER_CANCELED, RESULT_DEVELOPER_ERROR
	}

	/**
	 * The state of an item in a purchase reported by the store.
	 */
	public enum PurchaseState {
		PURCHASED
	}
}
