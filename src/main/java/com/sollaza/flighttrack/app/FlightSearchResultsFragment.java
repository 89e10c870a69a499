/*
 * Fragment form of the search results list. It reads flights as JSON strings under "FLIGHT_LIST",
 * from saved state or else from its arguments, and passes a single-flight save to the hosting
 * activity through OnFTFragmentEventListener. onCreateView may wrap the layout in a HeaderWidget;
 * onActivityCreated then builds the adapter and adds a Save action to that header.
 * onSaveInstanceState writes the list back under the same key, so recreation shows the same
 * flights. A time-tick receiver, registered from onResume to onPause, rebinds the rows once a
 * minute.
 */
package com.sollaza.flighttrack.app;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.sollaza.android.Log;
import com.sollaza.android.util.AndroidUtils;
import com.sollaza.flightlib.data.Flight;
import com.sollaza.flighttrack.R;
import com.sollaza.flighttrack.data.MultiSelectData;
import com.sollaza.flighttrack.data.MultiSelectDataForFragment;
import com.sollaza.flighttrack.utils.DataUtils;
import com.sollaza.flighttrack.utils.FragmentUtils;
import com.sollaza.flighttrack.utils.SVGCache;
import com.sollaza.flighttrack.widget.FlightViewAdapter;
import com.sollaza.flighttrack.widget.HeaderWidget;

import java.util.ArrayList;

/**
 * setLayerType, called in onActivityCreated, is an API 11 method.
 */
@TargetApi(11)
public class FlightSearchResultsFragment extends ListFragment {

	private FlightViewAdapter mAdapter;
	private TextView mErrorView;
	private ArrayList<Flight> mFlights;
	private MultiSelectData mMultiSelectData;
	/**
	 * Holds the hosting activity, which must implement this interface; set in onActivityCreated.
	 */
	private OnFTFragmentEventListener mOnFTFragmentEventListener;
	private HeaderWidget mHeaderWidget;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mErrorView = (TextView) getView().findViewById(R.id.ErrorText);

		// A host that does not implement the interface is logged and the ClassCastException is
		// rethrown, so the fragment never runs without a listener.
		try {
			mOnFTFragmentEventListener = (OnFTFragmentEventListener) getActivity();
		} catch (ClassCastException e) {
			Log.e(getActivity() + "must implement OnFTFragmentEventListener", e);
			throw e;
		}

		// Any time we open a flight search results fragment, dismiss the flight search loading animation
		FlightSearchLoadingDialogFragment flightSearchLoadingFrag = 
			(FlightSearchLoadingDialogFragment) getFragmentManager().findFragmentByTag(FlightSearchLoadingDialogFragment.class.toString());
		// The loading dialog is found by the tag made from its class name; it is dismissed only
		// when present and still added.
		if (flightSearchLoadingFrag != null && flightSearchLoadingFrag.isAdded()) {
			flightSearchLoadingFrag.dismiss();
		}
		
		// MultiSelectData
		mMultiSelectData = new MultiSelectDataForFragment(getActivity());

		// Get the list of flights to show from the saved state or the arguments
		if (savedInstanceState != null && savedInstanceState.containsKey("FLIGHT_LIST")) {
			// Orientation change or other change occurred
			final ArrayList<String> flightsInJsonFormat = savedInstanceState.getStringArrayList("FLIGHT_LIST");
			mFlights = DataUtils.convertToFlightList(flightsInJsonFormat);
		}
		else {
			// Normal fragment onCreate - Parse the data from args
			Bundle args = getArguments();
			ArrayList<String> flightsInJsonFormat = args.getStringArrayList("FLIGHT_LIST");
			mFlights = DataUtils.convertToFlightList(flightsInJsonFormat);
		}
		
		// Since the list fragment is built in we have to specifically set the background here
		ListView lv = getListView();
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.flight_list_footer, lv, false);
		lv.addFooterView(v, null, false);
		lv.setDividerHeight(0);
		// A ListFragment's list has no layout background of its own, so the drawable is set on the
		// ListView directly.
		lv.setBackgroundDrawable(SVGCache.getPortraitBackground(getResources()));
		lv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		mAdapter = new FlightViewAdapter(getActivity(), mFlights);

		// An empty list shows a toast and the error text, and no adapter or Save action is set up;
		// a non-empty list gets the Save action, then the adapter.
		if (mAdapter.getCount() == 0) {
			Toast.makeText(getActivity(), this.getString(R.string.no_results), Toast.LENGTH_SHORT).show();
			mErrorView.setVisibility(View.VISIBLE);
			mErrorView.setText(getString(R.string.no_results));
		}
		else {
			mHeaderWidget.addActionBarItem(getString(R.string.save), new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// If there's only a single flight to save, just save without any additional menu
					// options or anything.
					if (mFlights.size() == 1) {
						// With one flight, the host saves it through SAVE_FLIGHT and the screen
						// navigates home; with more, the multi-select dialog lets the user pick.
						mOnFTFragmentEventListener.onFragmentEvent(OnFTFragmentEventListener.FTFragmentEvent.SAVE_FLIGHT, mFlights.get(0));
						FragmentUtils.navigateHomeImmediate(getActivity());
					}
					else {
						mMultiSelectData.show(R.string.save, 3, mFlights);
					}
				}
			});

			setListAdapter(mAdapter);
		}
	}

	/**
	 * Put the flight list into the bundle
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// mFlights is null if state is saved before onActivityCreated ran; the key is then left
		// out, and onActivityCreated falls back to the arguments.
		if (mFlights != null) {
			ArrayList<String> flightsInJsonFormat = DataUtils.convertFlightListToStringArrayInJsonFormat(mFlights);
			outState.putStringArrayList("FLIGHT_LIST", flightsInJsonFormat);
		}

		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The root layout
		View root = inflater.inflate(R.layout.flight_search_results, container, false);

		// If we're on honeycomb, we require a custom header
		if (AndroidUtils.isHoneycombTablet(getActivity())) {
			mHeaderWidget = new HeaderWidget(getActivity(), container, root);
			mHeaderWidget.setHeaderTitle(R.string.search_results);
			mHeaderWidget.addActionBarItem(R.drawable.ic_actionbar_close_btn, new CloseFragmentListener(getActivity()));
			root = mHeaderWidget.getRoot();
		}

		return root;
	}

	@Override
	public void onPause() {
		super.onPause();

		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; that case is logged rather than allowed to crash.
		try {
			getActivity().unregisterReceiver(mTimeTickReceiver);
		}
		catch (IllegalArgumentException e) {
			Log.w("Tried to unregister reciever before it was even registered - how?", e);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(getActivity(), "YOUR_FLURRY_API_KEY");

		// Tracking
		FlurryAgent.onEvent(getClass().getSimpleName());
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();

		getView().findViewById(android.R.id.list).requestFocus();
		// Registered on the activity context, so it must be unregistered in onPause, as above.
		getActivity().registerReceiver(mTimeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Show flight info
		Flight flight = (Flight) mAdapter.getItem(position);

		FlightInfoFragment flightInfoFragment = new FlightInfoFragment();

		Bundle args = new Bundle();
		args.putString("CURRENT_FLIGHT", flight.toJson().toString());
		// Search results are not yet saved, so the info fragment is told the flight is unsaved.
		args.putBoolean("IS_SAVED_FLIGHT", false);
		flightInfoFragment.setArguments(args);

		FragmentUtils.addFragment(getFragmentManager(), flightInfoFragment, this);
	}

	/**
	 * Listen for the one-minute broadcast, which pretty much 
	 * means we should redraw everything right away.
	 */
	private BroadcastReceiver mTimeTickReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}
	};
}
