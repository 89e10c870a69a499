/*
 * Refreshes saved flights in the background each time it is started. onStart decides whether a
 * refresh may run now from four things: the app's mIsActive flag, the system background-data
 * setting, connectivity and the app's own preferences. It then runs RefreshFlights, which either
 * refreshes through the app or schedules a later attempt, and stops the service when done.
 * mIsRefreshing rejects starts that arrive while a task is pending.
 */
package com.sollaza.flighttrack.app;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.sollaza.android.Log;
import com.sollaza.android.util.NetUtils;
import com.sollaza.android.util.SettingUtils;
import com.sollaza.flighttrack.R;

public class FlightUpdaterService extends Service {

	/**
	 * Set on the main thread before the task starts and cleared in onPostExecute, also on the main
	 * thread, so onStart sees a consistent value.
	 */
	protected boolean mIsRefreshing = false;

	@SuppressWarnings("deprecation")
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		boolean okayToRefreshNow = true;

		FlightTrackApp app = (FlightTrackApp) getApplication();

		// If the app is currently active or being used normally, always run an update
		// regardless of background data settings, WiFi, etc.
		boolean isActive = app.mIsActive;
		// While the app is active, every check is skipped. Otherwise each failing check only
		// clears okayToRefreshNow, and the task still runs so it can reschedule.
		if (!isActive) {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			boolean dataEnabled = cm.getBackgroundDataSetting();
			if (!dataEnabled) {
				Log.i("Background update would have been run, but user has disabled all background data.");
				okayToRefreshNow = false;
			}

			// Ensure Internet connection before running
			if (!NetUtils.isOnline(this)) {
				Log.i("Background update would have been run, but no connection is available (in ICS, may mean background updates disabled).");
				okayToRefreshNow = false;
			}

			// We've dealt with the background data settings at an Android level, 
			// now deal with our own application settings
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// Forced updates skip only the app's own background setting, not the system data or
			// connectivity checks; the app setting defaults to on when never stored.
			final boolean forcedUpdates = prefs.getBoolean(getString(R.string.force_bg_updates_key), false);

			if (!forcedUpdates) {
				final boolean bgUpdateSettingOn = prefs.getBoolean(getString(R.string.bg_updates_key), true);

				if (!bgUpdateSettingOn) {
					Log.i("Background update would have been run, but user has disabled FlightTrack's background updates.");
					okayToRefreshNow = false;
				}
			}
		}

		if (!mIsRefreshing) {
			// Don't run the update if we are using mock flight data
			if (!SettingUtils.get(getApplicationContext(), "mock_flights_key_activated", false)) {
				mIsRefreshing = true;
				new RefreshFlights().execute(okayToRefreshNow);
			}
			else {
				Log.w("Not updating flights because it is currently using mock data");
			}
		}
		else {
			Log.w("Multiple background refreshes have been called at once - ignoring later requests.");
		}
	}

	private class RefreshFlights extends AsyncTask<Object, String, Boolean> {

		@Override
		protected Boolean doInBackground(Object... params) {
			boolean okayToRefreshNow = false;
			// A missing or false first parameter counts as not allowed, which leads to a
			// reschedule instead of a refresh.
			if (params.length > 0 && (Boolean) params[0]) {
				okayToRefreshNow = true;
			}

			boolean success;

			if (okayToRefreshNow) {
				Log.i("Running background flight update...");
				FlightTrackApp app = (FlightTrackApp) getApplication();
				success = app.refreshFlights();
			}
			else {
				Log.i("Reschedule flight update to try again later...");
				success = false;
				FlightTrackApp app = (FlightTrackApp) getApplication();
				app.scheduleUpdate();
			}

			return success;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			mIsRefreshing = false;
			// Runs after every task, success or not, ending this service start.
			stopSelf();
		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, never bound.
		return null;
	}
}
