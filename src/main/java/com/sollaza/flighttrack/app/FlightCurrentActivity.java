/*
 * Base activity for screens that show one flight. It rebuilds the flight from the JSON string
 * extra in its intent and keeps it current while the screen is visible. Between onResume and
 * onPause it listens for the refresh broadcast, reloads a saved flight from the application
 * object, and calls the subclass's onFlightDataChanged so the screen can redraw.
 */
package com.sollaza.flighttrack.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.sollaza.android.Log;
import com.sollaza.flightlib.data.Flight;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class FlightCurrentActivity extends FTActivity {
	protected Flight mFlight;
	protected boolean mIsSavedFlight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		mIsSavedFlight = intent.getBooleanExtra("IS_SAVED_FLIGHT", false);
		try {
			mFlight = new Flight(new JSONObject(intent.getStringExtra("CURRENT_FLIGHT")));
		}
		catch (JSONException e) {
			Log.e("Could not recreate Flight from JSON.", e);
			// A flight that cannot be parsed ends the activity, and mFlight stays null.
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		try {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered, so that case is caught here rather than crashing.
			unregisterReceiver(mRefreshReceiver);
		}
		catch (IllegalArgumentException e) {
			Log.w("Tried to unregister reciever before it was even registered - how?", e);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		registerReceiver(mRefreshReceiver, new IntentFilter("com.sollaza.flighttrack.REFRESHED_FLIGHTS"));

		loadRecentFromApp();
		// Called even when nothing was reloaded, so the screen is drawn from the current flight on
		// every resume; the broadcast path below only redraws when new data arrives.
		onFlightDataChanged();
	}

	private BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (loadRecentFromApp()) {
				onFlightDataChanged();
			}
		}
	};

	// If this flight is a saved flight, reload the data for that flight from the app
	// to ensure that it is the most recent.
	//
	// Returns true if new data is loaded, false if it was not.
	private boolean loadRecentFromApp() {
		if (mIsSavedFlight) {
			FlightTrackApp app = (FlightTrackApp) getApplication();

			Flight flight = app.getFlight(mFlight);
			if (flight != null) {
				mFlight = flight;
				return true;
			}
		}
		return false;
	}

	protected abstract void onFlightDataChanged();
}
