package com.sollaza.flighttrack.billing;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the Android Market in-app billing service, a billing service that is not rebuilt
 * here: billing is never supported, so every request answers unpaid.
 */
public class BillingService extends Service {

	/**
	 * A request to buy one item.
	 */
	public class RequestPurchase {
	}

	/**
	 * A request to restore the items bought before.
	 */
	public class RestoreTransactions {
	}

	public void setContext(Context context) {
		attachBaseContext(context);
	}

	/**
	 * @return false: billing is not supported, which is also told to the registered observer.
	 */
	public boolean checkBillingSupported() {
		ResponseHandler.checkBillingSupportedResponse(false);
		return false;
	}

	public boolean requestPurchase(String productId, String developerPayload) {
		return false;
	}

	public boolean restoreTransactions() {
		return false;
	}

	public void unbind() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
