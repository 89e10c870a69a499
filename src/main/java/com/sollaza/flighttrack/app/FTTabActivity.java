package com.sollaza.flighttrack.app;

import android.app.TabActivity;

import com.flurry.android.FlurryAgent;

/**
 * Base class for all FT Activities.
 * 
 * Provides a central place where we disable/enable flurry analytics.
 */
public class FTTabActivity extends TabActivity {

	@Override
	protected void onPause() {
		// Pause clears FlightTrackApp.mIsActive and resume sets it again.
		super.onPause();
		((FlightTrackApp) getApplication()).mIsActive = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		((FlightTrackApp) getApplication()).mIsActive = true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Each start/stop pair is one analytics session, tagged with this class name.
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY_PLACEHOLDER");
		FlurryAgent.onEvent(getClass().getSimpleName());
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
