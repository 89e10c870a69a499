package com.sollaza.flighttrack.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.sollaza.flighttrack.billing.BillingService.RequestPurchase;
import com.sollaza.flighttrack.billing.BillingService.RestoreTransactions;
import com.sollaza.flighttrack.billing.Consts.PurchaseState;
import com.sollaza.flighttrack.billing.Consts.ResponseCode;
import com.sollaza.flighttrack.utils.Params;

/**
 * Hands the billing service's answers to the registered {@link PurchaseObserver} and records a
 * purchase of FlightTrack Pro in the settings that {@code TripIt.canUseTripIt} reads.
 */
public class ResponseHandler {

	private static PurchaseObserver sPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	public static synchronized void unregister(PurchaseObserver observer) {
		if (sPurchaseObserver == observer) {
			sPurchaseObserver = null;
		}
	}

	public static void checkBillingSupportedResponse(boolean supported) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.onBillingSupported(supported);
		}
	}

	/**
	 * Starts the Market's buy page for a purchase request.
	 */
	public static void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.startBuyPageActivity(pendingIntent, intent);
		}
	}

	/**
	 * Records the new state of a purchase and tells the observer.
	 */
	public static void purchaseResponse(Context context, PurchaseState purchaseState, String productId, String orderId,
			long purchaseTime, String developerPayload) {
		if (BillingUtils.FT_PRO_PRODUCT_ID.equals(productId)) {
			PreferenceManager.getDefaultSharedPreferences(context).edit()
					.putBoolean(Params.Settings.FT_PRO_PURCHASED, purchaseState == PurchaseState.PURCHASED).commit();
		}
		synchronized (ResponseHandler.class) {
			if (sPurchaseObserver != null) {
				sPurchaseObserver.postPurchaseStateChange(purchaseState, productId, purchaseTime, developerPayload);
			}
		}
	}

	public static void responseCodeReceived(Context context, RequestPurchase request, ResponseCode responseCode) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.onRequestPurchaseResponse(request, responseCode);
		}
	}

	public static void responseCodeReceived(Context context, RestoreTransactions request, ResponseCode responseCode) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.onRestoreTransactionsResponse(request, responseCode);
		}
	}
}
