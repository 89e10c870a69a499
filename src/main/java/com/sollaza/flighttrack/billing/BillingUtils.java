/*
 * Asks the billing service to buy the FlightTrack Pro product, and logs a warning when the request
 * is refused.
 */
package com.sollaza.flighttrack.billing;

import android.app.Activity;

import com.sollaza.android.Log;

/**
 * Starts the in-app purchase of FlightTrack Pro.
 */
public class BillingUtils {

	public static final String FT_PRO_PRODUCT_ID = "com.sollaza.flighttrack.pro";

	public static void requestFTProPurchase(Activity activity, BillingService service) {
		// A false return means the request was not sent at all.
		if (!service.requestPurchase(FT_PRO_PRODUCT_ID, null)) {
			Log.w("Could not request the purchase of " + FT_PRO_PRODUCT_ID);
		}
	}
}
