/*
 * Asks the application object to schedule a background update each time this receiver fires.
 */
package com.sollaza.flighttrack.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sollaza.android.Log;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("Scheduling initial update after phone boots up.");
		// The cast requires the application class to be FlightTrackApp.
		FlightTrackApp app = (FlightTrackApp) context.getApplicationContext();
		app.scheduleUpdate();
	}

}
