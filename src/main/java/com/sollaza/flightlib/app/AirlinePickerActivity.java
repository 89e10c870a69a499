/*
 * Gives the base picker the airline layout, filter field, recent-list file and result extra. It
 * keeps its AirlineAdapter so that getCode can turn a clicked position into an airline code.
 */
package com.sollaza.flightlib.app;

import com.sollaza.flightlib.R;
import com.sollaza.flightlib.widget.AirlineAdapter;
import com.sollaza.flightlib.widget.RecentSearchAdapter;

/**
 * Picks an airline; its code is returned under EXTRA_AIRLINE_CODE.
 */
public class AirlinePickerActivity extends RecentSearchPickerActivity {
	public static final String EXTRA_AIRLINE_CODE = "EXTRA_AIRLINE_CODE";

	private AirlineAdapter mAdapter;

	public AirlinePickerActivity() {
		super(R.layout.airline_picker, R.id.AirlineFilterField, "recent-airlines.dat", EXTRA_AIRLINE_CODE);
	}

	@Override
	protected RecentSearchAdapter createAdapter() {
		mAdapter = new AirlineAdapter(this);
		// The base picker needs the database open before its first filter, and closes it in
		// onDestroy.
		mAdapter.openDb();
		return mAdapter;
	}

	@Override
	protected String getCode(int position) {
		return mAdapter.getAirlineCode(position);
	}
}
