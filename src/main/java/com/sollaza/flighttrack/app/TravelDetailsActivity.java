/*
 * Shows a TravelDetailsFragment for the flight passed as JSON in the CURRENT_FLIGHT extra,
 * preferring the app's stored copy when getFlight returns one. The fragment is added only on first
 * creation; after recreation the fragment manager restores it. Flights are saved through the app
 * when the activity pauses while finishing, and the fragment's TripIt-edit callback opens a
 * dialog.
 */
package com.sollaza.flighttrack.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.sollaza.android.Log;
import com.sollaza.flightlib.data.Flight;
import com.sollaza.flighttrack.R;
import com.sollaza.flighttrack.app.TravelDetailsFragment.TravelDetailsFragmentListener;
import com.sollaza.flighttrack.utils.SVGCache;

import org.json.JSONException;
import org.json.JSONObject;

public class TravelDetailsActivity extends FragmentActivity implements TravelDetailsFragmentListener {

	private FlightTrackApp mApp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mApp = (FlightTrackApp) getApplication();

		getWindow().setBackgroundDrawable(SVGCache.getRenderedBackground(getResources()));

		setTitle(R.string.my_travel_details);

		if (savedInstanceState == null) {
			Flight flight;
			try {
				// JSON that cannot be parsed is logged, and the activity closes before any
				// fragment is added.
				flight = new Flight(new JSONObject(getIntent().getStringExtra("CURRENT_FLIGHT")));
				Flight newFlightData = mApp.getFlight(flight);
				if (newFlightData != null) {
					flight = newFlightData;
				}
			}
			catch (JSONException e) {
				Log.e("Could not recreate Flight from JSON.", e);
				finish();
				return;
			}

			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();

			TravelDetailsFragment fragment = TravelDetailsFragment.newInstance(flight);
			ft.add(android.R.id.content, fragment, TravelDetailsFragment.TAG);
			ft.commit();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saving only while finishing skips pauses where the activity will come back.
		if (isFinishing()) {
			mApp.saveFlights();
		}
	}

	/*
	 * TRAVEL DETAILS CALLBACKS
	 */

	@Override
	public void onEditTripItField() {
		CannotEditTripItDialogFragment fragment = new CannotEditTripItDialogFragment();
		fragment.show(getSupportFragmentManager(), CannotEditTripItDialogFragment.TAG);
	}

}
