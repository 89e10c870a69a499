package com.sollaza.flighttrack.helper;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.sollaza.android.Log;
import com.sollaza.flightlib.data.Flight;
import com.sollaza.flighttrack.app.FlightTrackApp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Common functionality for grabbing a fresh Flight from a flight that we opened up.
 * This is accomplished by intercepting broadcasted intents indicating that flight
 * statuses have been updated and re-resolving the Flight object. Simple and easy
 * to add into most activities (just a constructor and two life cycle calls, onResume/onPause)
 *
 */
public class CurrentFlightHelper {

	private Context mContext;
	private Flight mFlight;
	private CurrentFlightChangedListener mListener;

	private boolean mIsSavedFlight;

	public CurrentFlightHelper(Activity activity, CurrentFlightChangedListener listener) {
		// The activity's intent must carry extras. Null extras fail in the next constructor.
		this(activity, activity.getIntent().getExtras(), listener);
	}

	public CurrentFlightHelper(Context context, Bundle extras, CurrentFlightChangedListener listener) {
		mContext = context;
		mListener = listener;

		mIsSavedFlight = extras.getBoolean("IS_SAVED_FLIGHT", false);

		// NOTE: Even if we aren't listening for changes, still pull the Flight out of
		// the extras in order to ensure that we always have a Flight available to an activity
		// (assuming the activity has a Flight extra)
		try {
			// Malformed flight JSON throws, so a constructed helper always holds a Flight.
			mFlight = new Flight(new JSONObject(extras.getString("CURRENT_FLIGHT")));
		}
		catch (JSONException e) {
			Log.e("Could not recreate Flight from JSON.", e);
			throw new RuntimeException("Could not recreate Flight from JSON.");
		}
	}

	public Flight getFlight() {
		return mFlight;
	}

	public boolean isSavedFlight() {
		return mIsSavedFlight;
	}

	/**
	 * Add onResume() to your activity when adopting CurrentFlightHelper
	 */
	public void onResume() {
		// The listener is called on every resume, even when the flight did not change.
		mContext.registerReceiver(mRefreshReceiver, new IntentFilter("com.sollaza.flighttrack.REFRESHED_FLIGHTS"));
		loadRecentFromApp();
		mListener.onFlightDataChanged(mFlight);
	}

	/**
	 * Add onPause() to your activity when adopting CurrentFlightHelper
	 */
	public void onPause() {
		try {
			mContext.unregisterReceiver(mRefreshReceiver);
		}
		catch (IllegalArgumentException e) {
			Log.w("Tried to unregister reciever before it was even registered - how?", e);
		}
	}

	/**
	 * Returns true only when the flight was replaced by the app's copy. Flights not marked as
	 * saved are never refreshed.
	 */
	private boolean loadRecentFromApp() {
		// If this is a saved flight, use the app's copy of it when one is available.
		if (mIsSavedFlight) {
			FlightTrackApp app = (FlightTrackApp) mContext.getApplicationContext();
			Flight recentFlight = app.getFlight(mFlight);
			if (recentFlight != null) {
				mFlight = recentFlight;
				return true;
			}
		}

		return false;
	}

	private BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The listener hears about a refresh only when a newer copy was actually loaded.
			if (loadRecentFromApp()) {
				mListener.onFlightDataChanged(mFlight);
			}
		}
	};

	public interface CurrentFlightChangedListener {
		public void onFlightDataChanged(Flight flight);
	}

}
