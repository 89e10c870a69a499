package com.google.android.maps;

import android.app.Activity;

/**
 * Stand-in for com.google.android.maps.MapActivity of the Google APIs add-on (Maps v1), which no
 * registry serves: the Activity that hosts a MapView. It adds only the hook that subclasses must
 * give.
 */
public abstract class MapActivity extends Activity {

	/**
	 * @return true if the activity shows route information (the add-on's terms asked for it)
	 */
	protected abstract boolean isRouteDisplayed();
}
