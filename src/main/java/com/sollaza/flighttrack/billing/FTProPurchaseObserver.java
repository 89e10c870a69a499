/*
 * Handles billing callbacks for the pro purchase. Any purchase state change sends the user back to
 * MyFlightsActivity and reinitializes the app; purchase request responses are only logged.
 * Billing-supported and restore-transactions callbacks do nothing.
 */
package com.sollaza.flighttrack.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.sollaza.android.Log;
import com.sollaza.flighttrack.app.FlightTrackApp;
import com.sollaza.flighttrack.app.MyFlightsActivity;

public class FTProPurchaseObserver extends PurchaseObserver {

	/**
	 * Kept here as well because the superclass keeps its activity private; it is used to start the
	 * activity and to reach the application object.
	 */
	private Activity mActivity;

	public FTProPurchaseObserver(Activity activity, Handler handler) {
		super(activity, handler);
		mActivity = activity;
	}

	@Override
	public void onBillingSupported(boolean supported) {

	}

	@Override
	public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, long purchaseTime,
			String developerPayload) {

		Log.d("Purchase state: " + purchaseState.toString());

		// Move them back to the MyFlightsActivity and restart the whole app.
		Intent intent = new Intent(mActivity, MyFlightsActivity.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mActivity.startActivity(intent);
		((FlightTrackApp) mActivity.getApplicationContext()).initializeApp();

	}

	@Override
	public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
		// Only logs the outcome; the UI is left unchanged for every response code.
		if (responseCode == Consts.ResponseCode.RESULT_OK) {
			Log.d("sending purchase request");
		}
		else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
			Log.d("dismissed purchase dialog");
		}
		else {
			Log.d("request purchase returned " + responseCode);
		}

	}

	@Override
	public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			Consts.ResponseCode responseCode) {

	}

}
