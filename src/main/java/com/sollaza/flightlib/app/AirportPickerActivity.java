package com.sollaza.flightlib.app;

import com.sollaza.flightlib.R;
import com.sollaza.flightlib.widget.AirportAdapter;
import com.sollaza.flightlib.widget.RecentSearchAdapter;

/**
 * Picks an airport; its code is returned under EXTRA_AIRPORT_CODE. The recent airports are shared
 * with the airport tab of the search screen too.
 */
public class AirportPickerActivity extends RecentSearchPickerActivity {
	public static final String EXTRA_AIRPORT_CODE = "EXTRA_AIRPORT_CODE";

	private AirportAdapter mAdapter;

	public AirportPickerActivity() {
		super(R.layout.airport_picker, R.id.AirportFilterField, "recent-airports.dat", EXTRA_AIRPORT_CODE);
	}

	@Override
	protected RecentSearchAdapter createAdapter() {
		mAdapter = new AirportAdapter(this);
		mAdapter.openDb();
		return mAdapter;
	}

	@Override
	protected String getCode(int position) {
		return mAdapter.getAirportCode(position);
	}
}
