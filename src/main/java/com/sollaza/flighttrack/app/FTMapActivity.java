/*
 * Base for MapActivity screens. onResume and onPause toggle the application's shared mIsActive
 * flag, while onStart and onStop bracket a Flurry session. Each start logs an event named after
 * the concrete subclass.
 */
package com.sollaza.flighttrack.app;

import com.flurry.android.FlurryAgent;
import com.google.android.maps.MapActivity;

/**
 * Base class for all FT Activities.
 * 
 * Provides a central place where we disable/enable flurry analytics.
 */
public class FTMapActivity extends MapActivity {

	@Override
	protected void onPause() {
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
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY_PLACEHOLDER");
		FlurryAgent.onEvent(getClass().getSimpleName());
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * MapActivity requires this override, and these screens report that no route is displayed.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}
}
