package com.sollaza.flighttrack.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sollaza.android.Log;

import java.util.TimeZone;

/**
 * If the user changes time zones, we have to update what the "last refreshed" time is.
 */
public class TimeChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("Received time zone change notification, adjusting last updated time as necessary.");

		FlightTrackApp app = (FlightTrackApp) context.getApplicationContext();

		// Nothing is broadcast when there is no last-updated time. Otherwise the refresh broadcast
		// makes listeners redraw the time in the new zone.
		if (app.mLastUpdated != null) {
			app.mLastUpdated.setTimeZone(TimeZone.getDefault());

			// Broadcast an alert to anyone listening
			Intent refreshIntent = new Intent("com.sollaza.flighttrack.REFRESHED_FLIGHTS");
			context.sendBroadcast(refreshIntent);
		}
	}
}
