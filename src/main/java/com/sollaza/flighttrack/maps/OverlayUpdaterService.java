package com.sollaza.flighttrack.maps;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.sollaza.android.Log;
import com.sollaza.android.util.NetUtils;
import com.sollaza.flighttrack.R;
import com.sollaza.flighttrack.app.FlightTrackApp;

/**
 * Manages updating FlightTrack's overlays on the map.
 */
public class OverlayUpdaterService extends Service {

	/**
	 * This flag guards against overlapping refreshes within this service instance. It is cleared
	 * in onPostExecute.
	 */
	protected boolean mIsRefreshing = false;

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		
		boolean okayToRefreshNow = true;

		
		// Only check the restrictions below when FlightTrack is not in the foreground.
		FlightTrackApp app = (FlightTrackApp) getApplication();
		// The checks below apply only in the background. While the app is active, a refresh always
		// runs.
		if (!app.mIsActive) {
			// Don't run this code unless background data is turned on. 
			ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			if (!cm.getBackgroundDataSetting()) {
				Log.i("Background update would have been run, but user has disabled all background data.");
				okayToRefreshNow = false;
			}
			
			// Don't run if device is not connected to network. 
			// Note: In ICS, this may mean that background data has been turned off.
			if (!NetUtils.isOnline(this)) {
				Log.i("Background update would have been run, but no connection is available (in ICS, may mean background updates disabled).");
				okayToRefreshNow = false;
			}
			
			// Don't run if user has disabled checking NON-forced updates
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// The force flag overrides the background-updates preference, which defaults to on,
			// but not the data or connectivity checks.
			boolean forcedUpdates = prefs.getBoolean(getString(R.string.force_bg_updates_key), false);
			if (!forcedUpdates && !prefs.getBoolean(getString(R.string.bg_updates_key), true)) {
				Log.i("Background update would have been run, but user has disabled FlightTrack's background updates.");
				okayToRefreshNow = false;
			}
		}

		// Execute this task if we are not already refreshing
		if (!mIsRefreshing) {
			mIsRefreshing = true;
			// The task runs even when refreshing is not allowed, because it then reschedules
			// instead.
			new RefreshOverlays().execute(okayToRefreshNow);
		}
		else {
			// A request dropped here is not rescheduled.
			Log.w("Multiple overlay refreshes have been called at once - ignoring later requests.");
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	////////////////////////////////////////////////////////////////////////////////////////
	// Background task
	
	private class RefreshOverlays extends AsyncTask<Object, String, Boolean> {

		// Refreshes the overlays in the background if allowed, otherwise reschedules the update.
		@Override
		protected Boolean doInBackground(Object... params) {
			// If a parameter is passed in that is true,
			// we will refresh the overlays, otherwise we can't refresh them now
			boolean okayToRefreshNow = false;
			// A missing or false parameter means reschedule.
			if (params.length > 0 && (Boolean) params[0]) {
				okayToRefreshNow = true;
			}
			
			
			// Depending on refresh availability, update or reschedule
			if (okayToRefreshNow) {
				Log.i("Running overlay update service...");

				FlightTrackApp app = (FlightTrackApp) getApplication();
				app.refreshOverlays();
			}
			else {
				// 5 * 60 * 1000 is 300000 ms, so the retry comes five minutes later.
				Log.i("Reschedule overlay update service to try again later...");
				((FlightTrackApp) getApplication()).scheduleOverlayUpdate(5 * 60 * 1000);
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			mIsRefreshing = false;
			// The service stops after every task, whether it refreshed or rescheduled.
			stopSelf();
		}
	}
}
