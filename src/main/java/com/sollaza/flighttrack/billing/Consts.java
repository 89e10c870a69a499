package com.sollaza.flighttrack.billing;

/**
 * Response codes and purchase states of Android Market in-app billing.
 */
public class Consts {

	/**
	 * The response codes for a request, in the order the Market numbers them.
	 */
	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE, RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR
	}

	/**
	 * The possible states of an in-app purchase, in the order the Market numbers them.
	 */
	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED
	}
}
