/*
 * Screen of flight details. CurrentFlightHelper receives this activity's onResume and onPause and
 * reports each flight change to onFlightDataChanged, which reloads FlightDetailsHelper. Tapping an
 * airport in the details opens AirportInfoActivity for that waypoint's airport code.
 */
package com.sollaza.flighttrack.app;

import android.content.Intent;
import android.os.Bundle;

import com.sollaza.flightlib.data.Flight;
import com.sollaza.flightlib.data.Waypoint;
import com.sollaza.flighttrack.R;
import com.sollaza.flighttrack.helper.CurrentFlightHelper;
import com.sollaza.flighttrack.helper.FlightDetailsHelper;

public class FlightDetailsActivity extends FTActivity implements CurrentFlightHelper.CurrentFlightChangedListener {

	private CurrentFlightHelper mCurrentFlightHelper;
	private FlightDetailsHelper mFlightDetailsHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCurrentFlightHelper = new CurrentFlightHelper(this, this);

		// The listener is built first so it can be passed to the helper's constructor. It reads
		// the code from whichever waypoint was tapped.
		FlightDetailsHelper.OnAirportDetailsClickedListener airportListener = new FlightDetailsHelper.OnAirportDetailsClickedListener() {
			@Override
			public void onAirportClickedListener(Waypoint wp) {
				Intent i = new Intent(FlightDetailsActivity.this, AirportInfoActivity.class);
				// Only the airport code is passed on, under the AIRPORT_CODE extra, the same key
				// FlightActionsActivity uses for the terminal map.
				i.putExtra("AIRPORT_CODE", wp.mAirportCode);
				startActivity(i);
			}
		};

		// The layout is set before FlightDetailsHelper is created, so its views exist when the
		// helper is constructed.
		setContentView(R.layout.flight_details);
		mFlightDetailsHelper = new FlightDetailsHelper(this, null, airportListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mCurrentFlightHelper.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mCurrentFlightHelper.onPause();
	}

	@Override
	public void onFlightDataChanged(Flight flight) {
		mFlightDetailsHelper.loadData(flight);
	}

}
