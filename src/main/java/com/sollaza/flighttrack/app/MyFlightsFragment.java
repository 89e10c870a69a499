/*
 * Shows the saved flights in a list whose FlightViewAdapter wraps the application's flight list,
 * and opens a detail fragment when a row is clicked. All setup happens in onActivityCreated, which
 * needs the host activity to implement OnFTFragmentEventListener and reports opening, closing and
 * clicks to it. While the fragment is resumed, two broadcast receivers are registered: one reloads
 * the adapter through MyFlightsHelper, and the per-minute time tick redraws rows. A data set
 * observer on the adapter keeps the "last updated" text and its container in step with the list
 * after each change.
 */
package com.sollaza.flighttrack.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sollaza.android.Log;
import com.sollaza.android.util.AndroidUtils;
import com.sollaza.flightlib.data.Flight;
import com.sollaza.flighttrack.R;
import com.sollaza.flighttrack.data.MultiSelectDataForFragment;
import com.sollaza.flighttrack.helper.DialogCreatorHelper;
import com.sollaza.flighttrack.helper.MyFlightsHelper;
import com.sollaza.flighttrack.utils.FragmentUtils;
import com.sollaza.flighttrack.utils.LayoutUtils;
import com.sollaza.flighttrack.utils.SVGCache;
import com.sollaza.flighttrack.widget.FlightViewAdapter;
import com.sollaza.flighttrack.widget.HeaderWidget;

public class MyFlightsFragment extends ListFragment {

	private Activity mActivity;
	private FlightViewAdapter mAdapter;
	private HeaderWidget mHeaderWidget;
	private OnFTFragmentEventListener mOnFTFragmentEventListener;

	private MyFlightsHelper myFlightsHelper;

	/**
	 * Registered in onResume and removed in onPause, so refresh broadcasts reach the fragment only
	 * while it is resumed.
	 */
	private BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onFlightDataChanged();
		}
	};

	/**
	 * Intent.ACTION_TIME_TICK arrives once a minute, and this receiver only gets it between
	 * onResume and onPause.
	 */
	private BroadcastReceiver mTickReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Make sure the FlightViewAdapter updates its draw time information. (ie. 
			// "In 10 minutes" --> "Happened 10 minutes ago")
			mAdapter.notifyDataSetChanged();
			myFlightsHelper.setLastUpdated(mAdapter);
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		try {
			// If the host does not implement the interface, the cast fails, and the error is
			// logged and rethrown so the fragment cannot run without a listener.
			mOnFTFragmentEventListener = (OnFTFragmentEventListener) getActivity();
		}
		catch (ClassCastException e) {
			Log.e(getActivity().getClass().toString() + " must implement OnFTFragmentEventListener");
			throw e;
		}

		mOnFTFragmentEventListener.onFragmentEvent(OnFTFragmentEventListener.FTFragmentEvent.ON_FLIGHT_LIST_FRAGMENT_OPENED, null);

		mActivity = getActivity();

		TextView lastUpdatedText = (TextView) getView().findViewById(R.id.time_since_last_update);
		// On Google TV the container stays visible from here until the observer hides it, while on
		// other devices it is hidden again below and shown by the observer once flights exist.
		LayoutUtils.setViewVisibility(getActivity(), R.id.last_updated_container, View.VISIBLE);

		ViewGroup mContainer = (ViewGroup) getView().findViewById(R.id.my_flights_list_container);
		mContainer.setBackgroundDrawable(SVGCache.getPortraitBackground(getResources()));
		// Draws the container and its cached background through a software layer rather than
		// hardware acceleration.
		mContainer.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		myFlightsHelper = new MyFlightsHelper(getActivity(), null, lastUpdatedText, new MultiSelectDataForFragment(getActivity()));

		ListView lv = getListView();

		// The adapter is built over whatever FlightTrackApp.getFlightList() returns, so it shows
		// the app-wide list.
		mAdapter = new FlightViewAdapter(mActivity, ((FlightTrackApp) mActivity.getApplication()).getFlightList());
		// Runs after each notifyDataSetChanged, including the one from the tick receiver, and uses
		// getView(), so it expects the fragment's view to exist when notified.
		mAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				myFlightsHelper.setLastUpdated(mAdapter);
				ViewGroup lastUpdatedContainer = (ViewGroup) getView().findViewById(R.id.last_updated_container);
				// Hide the "last updated" container when there are no flights to show
				if (mAdapter.getCount() == 0) {
					// On Honeycomb tablets the empty-list view gets a tablet-specific tip.
					if (AndroidUtils.isHoneycombTablet(mActivity.getApplicationContext())) {
						((TextView) getView().findViewById(android.R.id.empty)).setText(R.string.add_flight_tip_tablet);
					}
					lastUpdatedContainer.setVisibility(View.GONE);
				}
				else {
					lastUpdatedContainer.setVisibility(View.VISIBLE);
				}
				// Google TV hides the container whatever the flight count, overriding the branch
				// above.
				if (AndroidUtils.isGoogleTv(getActivity())) {
					lastUpdatedContainer.setVisibility(View.GONE);
				}
			}
		});

		// Add footer view
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with the list as parent only for layout params, then added as a non-selectable
		// footer; on older platform versions footers must be added before the adapter is set, so
		// setListAdapter comes last.
		View footer = inflater.inflate(R.layout.flight_list_footer, lv, false);
		lv.addFooterView(footer, null, false);

		lv.setDividerHeight(0);

		if (!AndroidUtils.isGoogleTv(getActivity())) {
			LayoutUtils.setViewVisibility(getActivity(), R.id.last_updated_container, View.GONE);

			// Gives the list an initial selection and focus when nothing is selected yet.
			if (lv.getSelectedItemPosition() == ListView.INVALID_POSITION) {
				lv.setSelection(0);
			}

			lv.requestFocus();
		}

		setListAdapter(mAdapter);
	}

	/**
	 * Called by the refresh receiver: reloads the adapter's data, then updates the "last updated"
	 * text.
	 */
	public void onFlightDataChanged() {
		myFlightsHelper.refreshFlightAdapter(mAdapter);
		myFlightsHelper.setLastUpdated(mAdapter);
	}

	@Override
	public void onPause() {
		super.onPause();
		// unregisterReceiver throws IllegalArgumentException for a receiver that was never
		// registered; that case is logged instead of crashing.
		try {
			mActivity.unregisterReceiver(mTickReceiver);
			mActivity.unregisterReceiver(mRefreshReceiver);
		}
		catch (IllegalArgumentException e) {
			Log.w("Tried to unregister reciever before it was even registered - how?", e);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshing the adapter right after registering picks up changes that happened while the
		// fragment was paused.
		mActivity.registerReceiver(mRefreshReceiver, new IntentFilter("com.sollaza.flighttrack.REFRESHED_FLIGHTS"));
		mActivity.registerReceiver(mTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
		myFlightsHelper.refreshFlightAdapter(mAdapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// On Honeycomb tablets the layout is wrapped in a HeaderWidget with a close button and an
		// add-flight button, and the widget's root is returned instead.
		View content = inflater.inflate(R.layout.my_flights, container, false);
		if (AndroidUtils.isHoneycombTablet(getActivity())) {
			mHeaderWidget = new HeaderWidget(getActivity(), container, content);
			mHeaderWidget.setHeaderTitle(R.string.app_name);
			mHeaderWidget.addActionBarItem(R.drawable.ic_actionbar_close_btn, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Pops this fragment immediately, then reports the list as closed.
					getActivity().getSupportFragmentManager().popBackStackImmediate();
					mOnFTFragmentEventListener.onFragmentEvent(OnFTFragmentEventListener.FTFragmentEvent.ON_FLIGHT_LIST_FRAGMENT_CLOSED, null);
				}
			});
			mHeaderWidget.addActionBarItem(R.drawable.ic_fragment_actionbar_addflight, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The add-flight button shows a FlightSearchFragment as a dialog.
					FlightSearchFragment flightSearchFragment = new FlightSearchFragment();
					FragmentUtils.showDialogFragment(getFragmentManager(), flightSearchFragment);
				}
			});
			content = mHeaderWidget.getRoot();
		}
		return content;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores false under "STARTUP" in the saved state.
		outState.putBoolean("STARTUP", false);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Flight flight = (Flight) mAdapter.getItem(position);

		// A flight with insufficient data is not opened; a helper dialog is shown instead, but not
		// while the activity is finishing.
		if (!flight.hasSufficientData()) {
			Log.w("User attempted to open flight which has insufficient data");
			if (!getActivity().isFinishing()) {
				DialogCreatorHelper.getInstance(mActivity).showDialog(getActivity(), 12);
			}
		}
		else {
			// Clear the change reason
			flight.mChangeReason = null;

			// The flight is passed as a JSON string under "CURRENT_FLIGHT", with "IS_SAVED_FLIGHT"
			// true because it came from the saved list.
			FlightInfoFragment flightInfoFragment = new FlightInfoFragment();
			Bundle args = new Bundle();
			args.putString("CURRENT_FLIGHT", flight.toJson().toString());
			args.putBoolean("IS_SAVED_FLIGHT", true);
			flightInfoFragment.setArguments(args);
			FragmentUtils.addFragment(getFragmentManager(), flightInfoFragment, MyFlightsFragment.this);

			// The listener is told after the detail fragment is added, with the clicked Flight as
			// the extra.
			mOnFTFragmentEventListener.onFragmentEvent(OnFTFragmentEventListener.FTFragmentEvent.ON_FLIGHT_CLICKED_IN_LIST, flight);
		}
	}
}
