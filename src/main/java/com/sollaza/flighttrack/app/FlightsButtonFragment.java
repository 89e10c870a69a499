/*
 * Inflates a panel with a single button that opens the saved-flights list: a tap passes a new
 * MyFlightsFragment, this fragment and the FLIGHT_LIST_BASE constant to FragmentUtils.addFragment.
 */
package com.sollaza.flighttrack.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sollaza.flighttrack.R;
import com.sollaza.flighttrack.utils.FragmentUtils;

/**
 * The tablet side panel's home: one button that opens the list of saved flights.
 */
public class FlightsButtonFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Passing false for attachToRoot matters because the fragment manager adds the returned
		// view to the container itself.
		View content = inflater.inflate(R.layout.fragment_flights_button, container, false);
		content.findViewById(R.id.FlightsButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Inside the anonymous listener, plain "this" is the listener, so the fragment is
				// named explicitly.
				FragmentUtils.addFragment(getFragmentManager(), new MyFlightsFragment(), FlightsButtonFragment.this,
						FragmentUtils.FLIGHT_LIST_BASE, false);
			}
		});
		return content;
	}
}
