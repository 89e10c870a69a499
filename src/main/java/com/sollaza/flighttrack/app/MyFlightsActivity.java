/*
 * Routes the launch to the map screen on Honeycomb tablets and to the flight list otherwise. It
 * passes on the incoming request and finishes at once.
 */
package com.sollaza.flighttrack.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sollaza.android.util.AndroidUtils;

/**
 * A simple activity that determines what kind of activity to hand off to.
 */
public class MyFlightsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent i;

		if (AndroidUtils.isHoneycombTablet(this)) {
			i = new Intent(this, HoneycombFlightMapActivity.class);
		}
		else {
			i = new Intent(this, FlightListActivity.class);
		}

		// Hand off.
		handOffIntentDataAndExtras(getIntent(), i);
		startActivity(i);
		finish();
	}

	/**
	 * Copies only the action, extras and data that are present, and adds the source flags to any
	 * the destination already has.
	 */
	private void handOffIntentDataAndExtras(Intent src, Intent dest) {
		if (src.getAction() != null) {
			dest.setAction(src.getAction());
		}
		if (src.getExtras() != null) {
			dest.putExtras(src);
		}
		if (src.getData() != null) {
			dest.setData(src.getData());
		}
		dest.addFlags(src.getFlags());
	}
}
