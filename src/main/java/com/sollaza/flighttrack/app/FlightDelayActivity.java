/*
 * Screen that shows delay information for the current flight. CurrentFlightHelper receives this
 * activity's onResume and onPause and delivers flights to onFlightDataChanged, which hands each
 * one to FlightDelayHelper to configure the views.
 */
package com.sollaza.flighttrack.app;

import android.os.Bundle;

import com.sollaza.flightlib.data.Flight;
import com.sollaza.flighttrack.R;
import com.sollaza.flighttrack.helper.CurrentFlightHelper;
import com.sollaza.flighttrack.helper.FlightDelayHelper;

public class FlightDelayActivity extends FTActivity implements CurrentFlightHelper.CurrentFlightChangedListener {

	private CurrentFlightHelper mCurrentFlightHelper;
	private FlightDelayHelper mFlightDelayHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCurrentFlightHelper = new CurrentFlightHelper(this, this);

		// The layout is set before FlightDelayHelper is created, so its views exist when the
		// helper is constructed.
		setContentView(R.layout.flight_delay);
		mFlightDelayHelper = new FlightDelayHelper(this, null);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The animation restarts on each resume, before the flight helper resumes and can deliver
		// new data.
		mFlightDelayHelper.startAnimation();
		mCurrentFlightHelper.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mCurrentFlightHelper.onPause();
	}

	@Override
	public void onFlightDataChanged(Flight flight) {
		mFlightDelayHelper.configureViews(flight);
	}
}
