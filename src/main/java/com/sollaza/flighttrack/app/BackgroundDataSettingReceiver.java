package com.sollaza.flighttrack.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sollaza.android.Log;

/**
 * Follows the system background-data setting: background updates are scheduled while it is on and
 * all of them are cancelled while it is off.
 */
public class BackgroundDataSettingReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		FlightTrackApp app = (FlightTrackApp) context.getApplicationContext();

		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The setting is read at receive time, so the state it reports is the one acted on,
		// whatever the intent carries.
		if (cm.getBackgroundDataSetting()) {
			// If background data setting is enabled now, update
			Log.i("Background data setting enabled, rescheduling background updates.");
			app.scheduleUpdate();
		}
		else {
			// If background data setting is disabled now, cancel all updates
			Log.i("Background data setting disabled, cancelling all background updates.");
			app.cancelUpdates();
		}
	}

}
