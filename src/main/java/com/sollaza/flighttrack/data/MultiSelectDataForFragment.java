/*
 * Builds the selection dialog as MultiFlightSelectableDialogFragment, passing the button string,
 * type and flights through its arguments Bundle, with flights stored as JSON strings. The fragment
 * manager restores the fragment after recreation.
 */
package com.sollaza.flighttrack.data;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.sollaza.android.Log;
import com.sollaza.flightlib.data.Flight;
import com.sollaza.flighttrack.app.MultiFlightSelectableDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class MultiSelectDataForFragment extends MultiSelectData {

	public MultiSelectDataForFragment(Activity a) {
		super(a);
	}

	@Override
	public void show(int positiveStringId, int type, List<Flight> flights) {
		MultiFlightSelectableDialogFragment dialogFragment = new MultiFlightSelectableDialogFragment();

		Bundle args = new Bundle();
		args.putInt("POSITIVE_STRING_ID", positiveStringId);
		args.putInt("DIALOG_TYPE", type);
		// With null flights, FLIGHT_LIST is left out of the arguments entirely.
		if (flights != null) {
			ArrayList<String> list = new ArrayList<String>();
			for (Flight flight : flights) {
				try {
					list.add(flight.toJson().toString());
				}
				catch (Exception e) {
					Log.e("Unable to convert flight to json format", e);
				}
			}
			args.putStringArrayList("FLIGHT_LIST", list);
		}
		dialogFragment.setArguments(args);

		// Get the SupportFragmentManager from our FragmentActivity
		FragmentManager fm = ((FragmentActivity) mActivity).getSupportFragmentManager();
		dialogFragment.show(fm, "dialog");
	}

	@Override
	public boolean isShowing() {
		FragmentManager fm = ((FragmentActivity) mActivity).getSupportFragmentManager();
		// Looks up the tag used in show; a fragment that is added but not resumed or visible
		// counts as not showing.
		Fragment f = fm.findFragmentByTag("dialog");
		return f != null && f.isResumed() && f.isVisible();
	}

	@Override
	public Object[] getNonConfigurationInstance() {
		// Nothing is retained here for fragments
		return null;
	}
}
