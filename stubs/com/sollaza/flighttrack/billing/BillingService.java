package com.sollaza.flighttrack.billing;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Stand-in for the Android Market in-app billing service, a billing service that is not rebuilt
 * here: billing is never supported, so every request answers unpaid. Only test code may record a
 * purchase, through {@link ResponseHandler#purchaseResponse}.
 */
public class BillingService extends Service implements ServiceConnection {

	/**
	 * A request sent to the billing service.
	 */
	public abstract class BillingRequest {
	}

	/**
	 * A request to buy one item.
	 */
	public class RequestPurchase extends BillingRequest {
		public final String mProductId;
		public final String mDeveloperPayload;

		public RequestPurchase(String productId, String developerPayload) {
			mProductId = productId;
			mDeveloperPayload = developerPayload;
		}
	}

	/**
	 * A request to restore the items bought before.
	 */
	public class RestoreTransactions extends BillingRequest {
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

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
	}
}
