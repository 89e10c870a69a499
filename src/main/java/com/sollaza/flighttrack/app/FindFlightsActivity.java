/*
 * Picks the flight screen by device type and passes the incoming request on to it.
 */
package com.sollaza.flighttrack.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sollaza.android.util.AndroidUtils;

/**
 * Redirection activity, for searching for flights.
 * <p>
 * Honeycomb tablets use HoneycombFlightMapActivity; otherwise, searches redirect to FlightSearchResultsActivity.
 *
 */
public class FindFlightsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent newIntent;
		if (AndroidUtils.isHoneycombTablet(getApplicationContext())) {
			newIntent = new Intent(this, HoneycombFlightMapActivity.class);
			// With flags 0, fillIn copies the launch intent's action, data, extras and other
			// fields only where the new intent has none. The explicit target class is kept and the
			// search request carries over.
			newIntent.fillIn(getIntent(), 0);
			startActivity(newIntent);
			// Finishing removes this redirecting activity, so Back returns to the screen before
			// it.
			finish();
		} else {
			newIntent = new Intent(this, FlightSearchResultsActivity.class);
			newIntent.fillIn(getIntent(), 0);
			startActivity(newIntent);
			finish();
		}
	}
}
