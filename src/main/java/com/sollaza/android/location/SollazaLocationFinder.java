package com.sollaza.android.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import com.sollaza.android.Log;

/**
 * The default location finder provider, backed by the system LocationManager.
 */
public class SollazaLocationFinder extends LocationFinder implements LocationListener {

	private static final String LOG_TAG = "SollazaLocationFinder";

	private Context mContext;

	private long mStartTime;

	public SollazaLocationFinder(Context context) {
		mContext = context;
	}

	// LocationListener stuff

	@Override
	public void onLocationChanged(Location location) {
		// Stop first so that only the first fix reaches the listener. Otherwise later updates
		// would keep arriving and be reported again.
		stop();

		// Elapsed time since find(). For example, a delta of 2345 ms is logged as 2.345 seconds.
		long delta = System.currentTimeMillis() - mStartTime;
		int seconds = (int) delta / 1000;
		int millis = (int) delta % 1000;

		Log.i(LOG_TAG, "New location found in " + seconds + "." + String.format("%03d", millis) + " seconds");

		notifyListenerLocationFound(location);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Log.w(LOG_TAG, "onStatusChanged(): provider=" + provider + " status=" + status);

		// Both failure statuses end the search. Any other status only falls through to the status
		// notification below.
		switch (status) {
		case LocationProvider.OUT_OF_SERVICE: {
			stop();
			notifyListenerLocationFindFailed();
			Log.w(LOG_TAG, "Location listener failed: out of service");
			break;
		}
		case LocationProvider.TEMPORARILY_UNAVAILABLE: {
			// If it's temporarily unavailable, let's quit the search.
			stop();
			notifyListenerLocationFindFailed();
			Log.w(LOG_TAG, "Location listener failed: temporarily unavailable");
			break;
		}
		}

		// Sent for every status, after any failure callback above.
		notifyListenerProviderStatusChanged(status);
	}

	@Override
	public void onProviderEnabled(String provider) {
		Log.i(LOG_TAG, "onProviderEnabled(): " + provider);

		// When the network provider comes back, re-register for updates from it
		if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
			// removeUpdates drops every provider this listener was on, so after this the listener
			// is registered once, on the network provider only.
			LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
			lm.removeUpdates(this);
			lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		Log.w(LOG_TAG, "onProviderDisabled(): " + provider);

		// The search fails only when neither network nor GPS is left enabled.
		boolean stillWorking = true;
		LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

		if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
			// If network is disabled, but GPS is still available,
			// unregister/reregister for updates
			if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				lm.removeUpdates(this);
				lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
			}
			else {
				stillWorking = false;
			}
		}
		else if (provider.equals(LocationManager.GPS_PROVIDER)) {
			// With network still enabled, losing GPS moves the registration to network.
			if (!lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				stillWorking = false;
			}
			else {
				lm.removeUpdates(this);
				lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
			}
		}

		if (!stillWorking) {
			lm.removeUpdates(this);
			notifyListenerLocationFindFailed();
		}
	}

	// LocationFinder stuff

	@Override
	public void find() {
		// Start time for the elapsed-time log in onLocationChanged.
		mStartTime = System.currentTimeMillis();

		LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

		// Determine which provider should be used
		// Prefer the network provider, if for some reason it's unavailable then fall back to GPS
		String provider = null;
		if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			provider = LocationManager.NETWORK_PROVIDER;
		}
		else if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			provider = LocationManager.GPS_PROVIDER;
		}

		// If no provider is available, notify the listener that location services are disabled
		if (provider == null) {
			Log.w(LOG_TAG, "Could not find a location provider, location services must be disabled");
			notifyListenerLocationServicesDisabled();
		}
		else {
			Log.i(LOG_TAG, "Starting location listener, provider=" + provider);

			// minTime and minDistance of 0 ask for every update. The first one ends the search.
			lm.requestLocationUpdates(provider, 0, 0, this);
		}
	}

	@Override
	public void stop() {
		Log.i(LOG_TAG, "Removing location listener");

		LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		lm.removeUpdates(this);
	}

}
