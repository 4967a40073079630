/*
 * Constants only. PurchaseState maps the service's numbers by ordinal.
 */
package com.jalvedex.core;

/**
 * States and response codes of the billing service.
 */
public final class BillingConstants {

	private BillingConstants() {
	}

	/**
	 * State of a purchased item, numbered as the billing service sends it.
	 */
	public enum PurchaseState {
		PURCHASED,
		CANCELED;

		/**
		 * An unknown number counts as CANCELED.
		 */
		public static PurchaseState valueOf(int index) {
			// Ordinal lookup: 0 gives PURCHASED, 1 gives CANCELED, and any other number, such as
			// -1 or 2, also gives CANCELED.
			PurchaseState[] values = values();
			if (index < 0 || index >= values.length) {
				return CANCELED;
			}
			return values[index];
		}
	}

	/**
	 * Answer of the billing service to a request.
	 */
	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_BILLING_UNAVAILABLE
	}
}
