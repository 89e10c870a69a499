/*
 * Keeps a flight list adapter and its "last updated" views in step with the application-wide state
 * on FlightTrackApp. refreshFlightAdapter pulls the flight list, marks changed flights as seen
 * while the app is active, gives the list to the adapter and then calls setLastUpdated.
 * setLastUpdated reads the adapter's count, so it has to run after setFlights. tripItLogout goes
 * through that same refresh after the logout call.
 */
package com.sollaza.flighttrack.helper;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.sollaza.android.util.TimeSince;
import com.sollaza.flightlib.data.Flight;
import com.sollaza.flighttrack.R;
import com.sollaza.flighttrack.app.FlightTrackApp;
import com.sollaza.flighttrack.data.MultiSelectData;
import com.sollaza.flighttrack.widget.FlightViewAdapter;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MyFlightsHelper {

	private Activity mActivity;
	private FlightTrackApp mApp;
	private TextView mLastUpdatedText;
	private TextView mLastUpdatedTime;

	public MyFlightsHelper(Activity activity, TextView lastUpdatedText, TextView lastUpdateTime,
			MultiSelectData multiSelectData) {
		mActivity = activity;
		mApp = (FlightTrackApp) mActivity.getApplicationContext();
		mLastUpdatedText = lastUpdatedText;
		mLastUpdatedTime = lastUpdateTime;
	}

	public void setLastUpdated(FlightViewAdapter flightAdapter) {
		Calendar lastUpdated = mApp.mLastUpdated;
		// An empty adapter hides the label and clears the time. A non-empty adapter with a null
		// mLastUpdated leaves both views as they were.
		if (flightAdapter.getCount() == 0) {
			if (mLastUpdatedText != null) {
				mLastUpdatedText.setVisibility(View.GONE);
			}
			mLastUpdatedTime.setText("");
		}
		else if (lastUpdated != null) {
			int lastUpdatedStrId;
			if (mApp.mIsOnline) {
				lastUpdatedStrId = R.string.updated;
			}
			else {
				lastUpdatedStrId = R.string.updated_offline;
			}
			// With a label view, the label carries the online or offline wording and the time view
			// only the clock time. Without one, the whole message goes into the time view: offline
			// as a clock time, online as an elapsed time from TimeSince.
			if (mLastUpdatedText != null) {
				mLastUpdatedText.setText(lastUpdatedStrId);
				mLastUpdatedText.setVisibility(View.VISIBLE);
				Date d = lastUpdated.getTime();
				DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(mActivity);
				mLastUpdatedTime.setText(timeFormat.format(d));
			}
			else {
				if (!mApp.mIsOnline) {
					Date d = lastUpdated.getTime();
					DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(mActivity);
					mLastUpdatedTime.setText(mActivity.getString(R.string.time_updated_template_offline,
							timeFormat.format(d)));
				}
				else {
					long d = lastUpdated.getTimeInMillis();
					mLastUpdatedTime.setText(mActivity.getString(R.string.time_updated_template,
							TimeSince.getTimeSince(mActivity, d)));
				}
			}
		}
	}

	/**
	 * Refreshes the flight adapter with whatever is in the FlightTrackApp.
	 */
	public void refreshFlightAdapter(FlightViewAdapter flightAdapter) {
		ArrayList<Flight> flightList = mApp.getFlightList();
		if (mApp.mIsActive) {
			// Mark each flight as seen when they are loaded up
			for (Flight flight : flightList) {
				// Only flights with a non-empty change reason are flagged. The flag is set on the
				// Flight objects returned by getFlightList before the adapter receives them.
				if (flight.mChangeReason != null && flight.mChangeReason.length() > 0) {
					flight.mHasSeenChange = true;
				}
			}
		}
		flightAdapter.setFlights(flightList);
		setLastUpdated(flightAdapter);
	}

	/**
	 * Logs out of TripIt and refreshes the flight list.
	 */
	public void tripItLogout(FlightViewAdapter flightAdapter) {
		mApp.tripItLogout();
		refreshFlightAdapter(flightAdapter);
	}
}
