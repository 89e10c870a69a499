/*
 * Shows a progress dialog while AsyncLoadDialogFragment runs downloadImpl, then acts on the result
 * in onResults. A String result is an error message and null is a generic failure; both are shown
 * as a toast. A flight list is sorted and stored both here and in FlightTrackApp.mFlightsAsParams.
 * It is then saved, shown as one auto-saved flight, or shown as a results list, and chosen
 * fragments are hidden. Across recreation the list survives as JSON strings under "FLIGHT_LIST",
 * so a restored instance returns it without fetching again.
 */
package com.sollaza.flighttrack.app;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.sollaza.android.Log;
import com.sollaza.android.util.AndroidUtils;
import com.sollaza.android.util.NetUtils;
import com.sollaza.flightlib.data.Flight;
import com.sollaza.flightlib.utils.SollazaShareUtils;
import com.sollaza.flighttrack.R;
import com.sollaza.flighttrack.data.sources.FlightSource;
import com.sollaza.flighttrack.utils.DataUtils;
import com.sollaza.flighttrack.utils.FragmentUtils;

import java.util.ArrayList;
import java.util.List;

public class FlightSearchLoadingDialogFragment extends AsyncLoadDialogFragment {

	/**
	 * Restored in onCreate or set in onResults; while it is non-null, downloadImpl returns it
	 * without any lookup.
	 */
	private ArrayList<Flight> mFlights;

	/**
	 * Read from the "DATA" argument; it can be swapped for a share-server Uri, and it is cleared
	 * once results arrive.
	 */
	private Uri mData;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// onCreate runs before this, so any list restored from saved state is already in mFlights
		// when it is passed up.
		super.onActivityCreated(savedInstanceState, mFlights);

		mData = (Uri) getArguments().getParcelable("DATA");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Rebuilds the list from the JSON strings that onSaveInstanceState wrote under the same
		// key.
		if (savedInstanceState != null && savedInstanceState.containsKey("FLIGHT_LIST")) {
			ArrayList<String> flightsInJsonFormat = savedInstanceState.getStringArrayList(
					"FLIGHT_LIST");
			mFlights = DataUtils.convertToFlightList(flightsInJsonFormat);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState){
		// The list is saved only after results have arrived; before that a recreated instance
		// fetches again from the Uri.
		if (mFlights != null) {
			ArrayList<String> flightsInJsonFormat = DataUtils.convertFlightListToStringArrayInJsonFormat(
						mFlights);
			outState.putStringArrayList("FLIGHT_LIST", flightsInJsonFormat);
		}

		super.onSaveInstanceState(outState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setMessage(getString(R.string.loading));
		// A touch outside the dialog won't dismiss it while loading.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public String getUniqueKey() {
		return "FT_SEARCH";
	}

	@Override
	public void showProgress() {
		// nothing
	}

	@Override
	public Object downloadImpl() {
		// Tries three sources in order: the cached list, then the app's mFlightsAsParams when
		// there is no Uri, then a lookup by Uri. Errors come back as Strings so that onResults
		// shows them as a toast.
		if (mFlights != null) {
			return mFlights;
		}
		else if (mData == null) {
			FlightTrackApp app = (FlightTrackApp) getActivity().getApplication();
			return app.mFlightsAsParams;
		}
		else {
			// First, check online status
			if (!NetUtils.isOnline(getActivity())) {
				return getString(R.string.no_internet_error);
			}

			// Convert any http uri to a flighttrack uri
			if ("http".equals(mData.getScheme())) {
				// An http share link is turned into an add-flight intent; its Uri replaces mData,
				// and the ACTION argument makes onResults save the flights instead of listing
				// them.
				Intent newIntent = SollazaShareUtils.getAddFlightIntentForSharedFlight(mData);

				// skip if an error happened fetching the data from the server
				if (newIntent == null) {
					Log.w("failed to get flight details from share server for " + mData);
					return getString(R.string.search_error);
				}

				mData = newIntent.getData();
				getArguments().putString("ACTION", "com.sollaza.intent.action.ADD_FLIGHTS");
			}

			List<Flight> flights = FlightSource.getFlightsByUri(mData,
					getActivity().getApplicationContext());
			return flights;
		}
	}

	@Override
	public void onResults(Object results) {
		Fragment fragmentToHide = null;
		// Results are checked in this order: null gives the generic search-error toast, a String
		// is shown as it is, and anything else is cast to a flight list.
		if (results == null) {
			Toast.makeText(getActivity(), getString(R.string.search_error), Toast.LENGTH_SHORT).show();
			dismiss();
		}
		else if (results instanceof String) {
			Toast.makeText(getActivity(), (String) results, Toast.LENGTH_SHORT).show();
			dismiss();
		}
		else {
			if (AndroidUtils.isGoogleTv(getActivity())) {
				((HoneycombFlightMapActivity)getActivity()).showFragmentContainer();
			}

			@SuppressWarnings("unchecked")
			ArrayList<Flight> flights = (ArrayList<Flight>)results;
			// mData is cleared after this so a later downloadImpl on this instance goes to the
			// cached list or the app field and doesn't fetch again.
			mFlights = flights;

			FlightTrackApp app = (FlightTrackApp) getActivity().getApplication();
			app.mFlightsAsParams = flights;
			mData = null;

			// Sorted before any use, so the auto-save branch below takes the first flight in
			// sorted order.
			DataUtils.sortFlights(getActivity(), mFlights);

			if ("com.sollaza.intent.action.ADD_FLIGHTS".equals(getArguments().getString("ACTION"))) {
				// If this is an ACTION_ADD_FLIGHTS, save them
				((MultiFlightActionListener) getActivity()).saveFlights(mFlights);
			}
			else {
				// A normal search returns to the home screen; an alternate-flight search stays
				// where it is and hides the FlightInfoFragment tagged with its class name if it is
				// added.
				if (!getArguments().getBoolean("IS_SEARCHING_ALTERNATE_FLIGHTS", false)) {
					FragmentUtils.navigateHome(getActivity(), true);
				}
				else {
					fragmentToHide = getFragmentManager().findFragmentByTag(FlightInfoFragment.class.toString());
					if (!fragmentToHide.isAdded()) {
						fragmentToHide = null;
					}
				}

				ArrayList<Fragment> fragmentsToHide = new ArrayList<Fragment>();
				if (fragmentToHide != null) {
					fragmentsToHide.add(fragmentToHide);
				}

				// On Google TV, go ahead and hide my flights too
				if (AndroidUtils.isGoogleTv(getActivity())) {
					Fragment myFlights = getFragmentManager().
							findFragmentByTag(MyFlightsFragment.class.toString());
					if (myFlights != null && myFlights.isAdded()) {
						fragmentsToHide.add(myFlights);
					}
				}

				// Auto-save applies only with at least one flight: it sends SAVE_FLIGHT for the
				// first flight and opens its details as a saved flight. An empty list falls
				// through to the results list.
				if (getArguments().getBoolean("AUTO_SAVE", false) && !mFlights.isEmpty()) {
					((OnFTFragmentEventListener) getActivity()).onFragmentEvent(
							OnFTFragmentEventListener.FTFragmentEvent.SAVE_FLIGHT,
							mFlights.get(0));

					FlightInfoFragment flightInfoFragment = new FlightInfoFragment();
					Bundle args = new Bundle();
					args.putString("CURRENT_FLIGHT", mFlights.get(0).toJson().toString());
					args.putBoolean("IS_SAVED_FLIGHT", true);
					flightInfoFragment.setArguments(args);

					FragmentUtils.addFragmentHideMultiple(getFragmentManager(), flightInfoFragment,
							fragmentsToHide, false);
				}
				else {
					// Show the list of flights we got
					FlightSearchResultsFragment fragment = new FlightSearchResultsFragment();
					Bundle args = new Bundle();
					ArrayList<String> flightsInJsonFormat = DataUtils.convertFlightListToStringArrayInJsonFormat(
							mFlights);
					// Results are handed over as JSON strings, the same form used for saved state.
					args.putStringArrayList("FLIGHT_LIST", flightsInJsonFormat);
					fragment.setArguments(args);

					FragmentUtils.addFragmentHideMultiple(getFragmentManager(), fragment, fragmentsToHide, false);
				}
			}
		}
		dismiss();
	}

}
