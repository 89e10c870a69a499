/*
 * Fills a flight-delay detail panel from a Flight: a delay-forecast bar chart, air and trip
 * durations, departure and arrival gate and runway times, a block for the originally planned
 * destination when the flight is diverted, and a list of flight notes. The constructor looks up
 * every child view once under the root view it is given and keeps them in fields, so later calls
 * only write text, visibility and drawable levels. configureViews does the work and can be called
 * again for another Flight, because it resets visibilities and clears the notes list each time.
 * startAnimation plays one expand animation on the six forecast bars and reads no flight data.
 */
package com.sollaza.flighttrack.helper;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.ClipDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.sollaza.flightlib.data.Flight;
import com.sollaza.flightlib.data.FlightNote;
import com.sollaza.flightlib.data.Waypoint;
import com.sollaza.flightlib.utils.DateTimeUtils;
import com.sollaza.flighttrack.R;
import com.sollaza.flighttrack.utils.DataUtils;
import com.sollaza.flighttrack.utils.LayoutUtils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class FlightDelayHelper {

	/**
	 * Used for view lookup, strings and resources, loading the animation, the user's time format
	 * and time-zone conversion.
	 */
	private Activity mActivity;
	/**
	 * Root of the panel; every lookup in the constructor is scoped to it.
	 */
	private View mRootView;

	// Views
	private ViewGroup mDelayForecast;
	
	/**
	 * One row per forecast outcome; a row is hidden when its rating is zero. mNoDelayForecastView
	 * is shown in place of mDelayForecast when no row is visible.
	 */
	private TableRow mCancelledRow;
	private TableRow mDivertedRow;
	private TableRow mLate45Row;
	private TableRow mLate30Row;
	private TableRow mLate15Row;
	private TableRow mOnTimeRow;
	private TextView mNoDelayForecastView;

	/**
	 * Percentage text per outcome, cleared and hidden instead when DataUtils.isAndroid15() is
	 * true.
	 */
	private TextView mCancelledPercent;
	private TextView mDivertedPercent;
	private TextView mLate45Percent;
	private TextView mLate30Percent;
	private TextView mLate15Percent;
	private TextView mOnTimePercent;

	/**
	 * The drawables of these bars must be ClipDrawables, since setDelayForecast casts them and
	 * sets their level.
	 */
	private ImageView mCancelledBar;
	private ImageView mDivertedBar;
	private ImageView mLate45Bar;
	private ImageView mLate30Bar;
	private ImageView mLate15Bar;
	private ImageView mOnTimeBar;

	private TextView mAirTime;
	private TextView mTripTime;

	/**
	 * Each time slot has a fixed label, a scheduled time, a label naming the kind of the second
	 * time, and that time.
	 */
	private TextView mDepartureGateLabel;
	private TextView mDepartureGateScheduled;
	private TextView mDepartureGateTimeLabel;
	private TextView mDepartureGateTime;

	private TextView mDepartureRunwayLabel;
	private TextView mDepartureRunwayScheduled;
	private TextView mDepartureRunwayTimeLabel;
	private TextView mDepartureRunwayTime;

	private TextView mArrivalGateLabel;
	private TextView mArrivalGateScheduled;
	private TextView mArrivalGateTimeLabel;
	private TextView mArrivalGateTime;

	private TextView mArrivalRunwayLabel;
	private TextView mArrivalRunwayScheduled;
	private TextView mArrivalRunwayTimeLabel;
	private TextView mArrivalRunwayTime;


	// Diverted Views
	private View mDivertedOriginalCell;
	/**
	 * Shown only for diverted flights, inside mDivertedOriginalCell; the labels name the original
	 * destination airport.
	 */
	private TextView mDivertedArrivalRunwayLabel;
	private TextView mDivertedArrivalRunwayScheduled;
	private TextView mDivertedArrivalGateLabel;
	private TextView mDivertedArrivalGateScheduled;

	// Flight Notes Views
	private LinearLayout mFlightNotesContainer;
	/**
	 * Cleared and refilled on every configureViews call; mFlightNotesContainer wraps it and stays
	 * hidden unless at least one note is added.
	 */
	private LinearLayout mFlightNotesList;

	/**
	 * Each cast assumes the layout holds a view of that type under the id; a mismatch throws
	 * ClassCastException here, at construction.
	 */
	public FlightDelayHelper(Activity activity, View flightDelaysInfoView) {
		mActivity = activity;
		mRootView = flightDelaysInfoView;

		// Find the views
		mDelayForecast = (ViewGroup) LayoutUtils.findViewById(mActivity, mRootView, R.id.DelayForecast);
		mCancelledRow = (TableRow) LayoutUtils.findViewById(mActivity, mRootView, R.id.CancelledRow);
		mDivertedRow = (TableRow) LayoutUtils.findViewById(mActivity, mRootView, R.id.DivertedRow);
		mLate45Row = (TableRow) LayoutUtils.findViewById(mActivity, mRootView, R.id.Late45Row);
		mLate30Row = (TableRow) LayoutUtils.findViewById(mActivity, mRootView, R.id.Late30Row);
		mLate15Row = (TableRow) LayoutUtils.findViewById(mActivity, mRootView, R.id.Late15Row);
		mOnTimeRow = (TableRow) LayoutUtils.findViewById(mActivity, mRootView, R.id.OnTimeRow);
		mNoDelayForecastView = (TextView) LayoutUtils.findViewById(mActivity, mRootView, R.id.NoDelayForecast);
		mCancelledPercent = (TextView) LayoutUtils.findViewById(mActivity, mRootView, R.id.CancelledPercent);
		mDivertedPercent = (TextView) LayoutUtils.findViewById(mActivity, mRootView, R.id.DivertedPercent);
		mLate45Percent = (TextView) LayoutUtils.findViewById(mActivity, mRootView, R.id.Late45Percent);
		mLate30Percent = (TextView) LayoutUtils.findViewById(mActivity, mRootView, R.id.Late30Percent);
		mLate15Percent = (TextView) LayoutUtils.findViewById(mActivity, mRootView, R.id.Late15Percent);
		mOnTimePercent = (TextView) LayoutUtils.findViewById(mActivity, mRootView, R.id.OnTimePercent);
		mCancelledBar = (ImageView) LayoutUtils.findViewById(mActivity, mRootView, R.id.CancelledBar);
		mDivertedBar = (ImageView) LayoutUtils.findViewById(mActivity, mRootView, R.id.DivertedBar);
		mLate45Bar = (ImageView) LayoutUtils.findViewById(mActivity, mRootView, R.id.Late45Bar);
		mLate30Bar = (ImageView) LayoutUtils.findViewById(mActivity, mRootView, R.id.Late30Bar);
		mLate15Bar = (ImageView) LayoutUtils.findViewById(mActivity, mRootView, R.id.Late15Bar);
		mOnTimeBar = (ImageView) LayoutUtils.findViewById(mActivity, mRootView, R.id.OnTimeBar);
		mAirTime = (TextView) LayoutUtils.findViewById(mActivity, mRootView, R.id.AirTime);
		mTripTime = (TextView) LayoutUtils.findViewById(mActivity, mRootView, R.id.TripTime);
		mDepartureGateLabel = (TextView) LayoutUtils.findViewById(mActivity, mRootView, R.id.DepartureGateLabel);
		mDepartureGateScheduled = (TextView) LayoutUtils.findViewById(mActivity, mRootView,
				R.id.DepartureGateScheduledTime);
		mDepartureGateTimeLabel = (TextView) LayoutUtils.findViewById(mActivity, mRootView,
				R.id.DepartureGateTimeLabel);
		mDepartureGateTime = (TextView) LayoutUtils.findViewById(mActivity, mRootView, R.id.DepartureGateTime);
		mDepartureRunwayLabel = (TextView) LayoutUtils.findViewById(mActivity, mRootView, R.id.DepartureRunwayLabel);
		mDepartureRunwayScheduled = (TextView) LayoutUtils.findViewById(mActivity, mRootView,
				R.id.DepartureRunwayScheduledTime);
		mDepartureRunwayTimeLabel = (TextView) LayoutUtils.findViewById(mActivity, mRootView,
				R.id.DepartureRunwayTimeLabel);
		mDepartureRunwayTime = (TextView) LayoutUtils.findViewById(mActivity, mRootView, R.id.DepartureRunwayTime);
		mArrivalGateLabel = (TextView) LayoutUtils.findViewById(mActivity, mRootView, R.id.ArrivalGateLabel);
		mArrivalGateScheduled = (TextView) LayoutUtils.findViewById(mActivity, mRootView,
				R.id.ArrivalGateScheduledTime);
		mArrivalGateTimeLabel = (TextView) LayoutUtils.findViewById(mActivity, mRootView, R.id.ArrivalGateTimeLabel);
		mArrivalGateTime = (TextView) LayoutUtils.findViewById(mActivity, mRootView, R.id.ArrivalGateTime);
		mArrivalRunwayLabel = (TextView) LayoutUtils.findViewById(mActivity, mRootView, R.id.ArrivalRunwayLabel);
		mArrivalRunwayScheduled = (TextView) LayoutUtils.findViewById(mActivity, mRootView,
				R.id.ArrivalRunwayScheduledTime);
		mArrivalRunwayTimeLabel = (TextView) LayoutUtils.findViewById(mActivity, mRootView,
				R.id.ArrivalRunwayTimeLabel);
		mArrivalRunwayTime = (TextView) LayoutUtils.findViewById(mActivity, mRootView, R.id.ArrivalRunwayTime);
		
		mDivertedOriginalCell = LayoutUtils.findViewById(mActivity, mRootView, R.id.original_flight);
		mDivertedArrivalRunwayLabel = (TextView) LayoutUtils.findViewById(mActivity, mRootView,
				R.id.DivertedArrivalRunwayLabel);
		mDivertedArrivalRunwayScheduled = (TextView) LayoutUtils.findViewById(mActivity, mRootView,
				R.id.DivertedArrivalRunwayScheduledTime);
		mDivertedArrivalGateLabel = (TextView) LayoutUtils.findViewById(mActivity, mRootView,
				R.id.DivertedArrivalGateLabel);
		mDivertedArrivalGateScheduled = (TextView) LayoutUtils.findViewById(mActivity, mRootView,
				R.id.DivertedArrivalGateScheduledTime);
		mFlightNotesContainer = (LinearLayout) LayoutUtils.findViewById(mActivity, mRootView,
				R.id.flight_notes_container);
		mFlightNotesList = (LinearLayout) LayoutUtils.findViewById(mActivity, mRootView, R.id.flight_notes_list);

	}

	public void startAnimation() {
		// A single Animation instance is shared by all six bars so they start and run together;
		// bars in hidden rows are animated too.
		Animation expander = AnimationUtils.loadAnimation(mActivity, R.anim.expand);
		mCancelledBar.startAnimation(expander);
		mDivertedBar.startAnimation(expander);
		mLate45Bar.startAnimation(expander);
		mLate30Bar.startAnimation(expander);
		mLate15Bar.startAnimation(expander);
		mOnTimeBar.startAnimation(expander);
	}

	public void configureViews(Flight flight) {		
		boolean delayForecastVisible = false;

		// Show Delay Forecast (rating indices: 1 cancelled, 2 diverted, 3/4/5 late 15/30/45, 6 on time)
		if (flight.mRating != null) {
			// Using |= rather than || evaluates every call, so each row's visibility, text and bar
			// are updated even after an earlier row has turned visible. The calls follow display
			// order, which is why index 5 (late 45) comes before 4 and 3.
			delayForecastVisible |= setDelayForecast(mCancelledRow, mCancelledPercent, mCancelledBar, flight, 1);
			delayForecastVisible |= setDelayForecast(mDivertedRow, mDivertedPercent, mDivertedBar, flight, 2);
			delayForecastVisible |= setDelayForecast(mLate45Row, mLate45Percent, mLate45Bar, flight, 5);
			delayForecastVisible |= setDelayForecast(mLate30Row, mLate30Percent, mLate30Bar, flight, 4);
			delayForecastVisible |= setDelayForecast(mLate15Row, mLate15Percent, mLate15Bar, flight, 3);
			delayForecastVisible |= setDelayForecast(mOnTimeRow, mOnTimePercent, mOnTimeBar, flight, 6);
		}
		// When mRating is null the rows keep whatever visibility they had before, but the whole
		// forecast group is hidden, so stale rows are not shown.
		if (delayForecastVisible) {
			mDelayForecast.setVisibility(View.VISIBLE);
			mNoDelayForecastView.setVisibility(View.GONE);
		} else {
			mDelayForecast.setVisibility(View.GONE);
			mNoDelayForecastView.setVisibility(View.VISIBLE);
		}


		// Show Duration Information
		Resources r = mActivity.getResources();
		mAirTime.setText(DateTimeUtils.formatDuration(r, flight.getAirTime()));
		mTripTime.setText(DateTimeUtils.formatDuration(r, flight.getTripTime()));

		// Show Departure Time
		mDepartureGateLabel
				.setText(mActivity.getString(R.string.gate_departure_template, flight.mOrigin.mAirportCode));
		
		// Departure Gate
		if (!setTime(mDepartureGateScheduled, flight.mOrigin, 1, 2)) {
			// The position-1 scheduled gate time is preferred; position 0 with the same accuracy
			// is the fallback, and if both are missing the text is the dash placeholder.
			setTime(mDepartureGateScheduled, flight.mOrigin, 0, 2);
		}
		// Actual time (accuracy 4) is tried first, estimated (3) second. The first call has
		// already set the label to actual, so when it fails the second call overwrites it with
		// estimated; if neither exists the label reads estimated and the time shows the
		// placeholder.
		if (!setTime(mDepartureGateTimeLabel, mDepartureGateTime, flight.mOrigin, 1, 4)) {
			setTime(mDepartureGateTimeLabel, mDepartureGateTime, flight.mOrigin, 1, 3);
		}

		// Departure Runway
		mDepartureRunwayLabel.setText(mActivity.getString(R.string.takeoff_template, flight.mOrigin.mAirportCode));
		// The scheduled takeoff has no position-0 fallback, unlike the scheduled gate time.
		setTime(mDepartureRunwayScheduled, flight.mOrigin, 2, 2);
		if (!setTime(mDepartureRunwayTimeLabel, mDepartureRunwayTime, flight.mOrigin, 2, 4)) {
			setTime(mDepartureRunwayTimeLabel, mDepartureRunwayTime, flight.mOrigin, 2, 3);
		}

		// Show Arrival Time
		Waypoint arrival = flight.getArrivalWaypoint();
		// Arrival slots read getArrivalWaypoint(), not mDestination; the diverted block below uses
		// mDestination for its airport labels.
		mArrivalGateLabel.setText(mActivity.getString(R.string.gate_arrival_template, arrival.mAirportCode));
		
		// Arrival Gate
		if (!flight.isDiverted()) {
			if (!setTime(mArrivalGateScheduled, arrival, 1, 2)) {
				setTime(mArrivalGateScheduled, arrival, 0, 2);
			}
		}
		else {
			// For a diverted flight the scheduled arrival slots get the same placeholder setTime
			// writes when no time exists; scheduled times are shown in the diverted block instead.
			mArrivalGateScheduled.setText("--      ");
		}
		if (!setTime(mArrivalGateTimeLabel, mArrivalGateTime, arrival, 1, 4)) {
			setTime(mArrivalGateTimeLabel, mArrivalGateTime, arrival, 1, 3);
		}

		// Arrival Runway
		mArrivalRunwayLabel.setText(mActivity.getString(R.string.landing_template, arrival.mAirportCode));
		if (!flight.isDiverted()) {
			setTime(mArrivalRunwayScheduled, arrival, 2, 2);
		}
		else {
			mArrivalRunwayScheduled.setText("--      ");
		}
		if (!setTime(mArrivalRunwayTimeLabel, mArrivalRunwayTime, arrival, 2, 4)) {
			setTime(mArrivalRunwayTimeLabel, mArrivalRunwayTime, arrival, 2, 3);
		}
		
		// Setup diverted airport times, if applicable
		if (flight.isDiverted()) {
			mDivertedOriginalCell.setVisibility(View.VISIBLE);
			// The labels take mDestination's airport code, while the scheduled runway and gate
			// times are read from the arrival waypoint, with the same position-1-then-0 fallback
			// for the gate.
			Waypoint mOldArrival = flight.mDestination;
			mDivertedArrivalRunwayLabel.setText(mActivity.getString(R.string.landing_template, mOldArrival.mAirportCode));
			mDivertedArrivalGateLabel.setText(mActivity.getString(R.string.gate_arrival_template, mOldArrival.mAirportCode));
			// Set diverted arrival runway and gate times
			setTime(mDivertedArrivalRunwayScheduled, arrival, 2, 2);
			if (!setTime(mDivertedArrivalGateScheduled, arrival, 1, 2)) {
				setTime(mDivertedArrivalGateScheduled, arrival, 0, 2);
			}
		} else {
			mDivertedOriginalCell.setVisibility(View.GONE);
		}

		
		
		// Show Flight Notes
		mFlightNotesContainer.setVisibility(View.GONE);
		// Hiding and clearing first keeps notes from an earlier configureViews call from piling
		// up; the container becomes visible again only when a note is added below.
		mFlightNotesList.removeAllViews();
		// Decide whether to show the flight notes section at all
		// and then show it, including information about gates when appropriate
		if (flight.mFlightNotes != null && flight.mFlightNotes.size() > 0) {
			for (FlightNote flightNote : flight.mFlightNotes) {
				// Notes for which isImportantNote returns true are skipped and never added to this
				// list.
				if (flightNote.isImportantNote(mActivity)) {
					// Important notes are not listed here
				}
				else {
					mFlightNotesContainer.setVisibility(View.VISIBLE);
					LayoutUtils.addFlightNote(mActivity, mFlightNotesList, flightNote);
				}
			}
		}
		// Notes about a missing departure or arrival gate are appended after the flight's own
		// notes and can show the container even when the flight has no notes of its own.
		if (!flight.mOrigin.hasGate()) {
			mFlightNotesContainer.setVisibility(View.VISIBLE);
			LayoutUtils.addFlightNote(mActivity, mFlightNotesList, mActivity.getString(R.string.fn_no_departure_gate));
		}
		if (!flight.getArrivalWaypoint().hasGate()) {
			mFlightNotesContainer.setVisibility(View.VISIBLE);
			LayoutUtils.addFlightNote(mActivity, mFlightNotesList, mActivity.getString(R.string.fn_no_arrival_gate));
		}
	}

	/**
	 * Returns true when the row is shown. The rating at ratingType is text parsed as an integer
	 * percentage; text that is not an integer makes Integer.parseInt throw NumberFormatException
	 * out of configureViews. Zero hides the row and leaves the bar as it was. Otherwise the value
	 * times 100 becomes the ClipDrawable level, whose full range is 0 to 10000, so a rating of 37
	 * gives level 3700 and shows 37% of the bar.
	 */
	private boolean setDelayForecast(TableRow tableRow, TextView tv, ImageView bar, Flight flight, int ratingType) {
		boolean result = false;
		String rating = flight.mRating.get(ratingType);
		int ratingValue = Integer.parseInt(rating);
		if (ratingValue == 0) {
			tableRow.setVisibility(View.GONE);
		} else {
			tableRow.setVisibility(View.VISIBLE);
			// In this branch the percent text is cleared and hidden, so the row shows only the
			// bar.
			if (DataUtils.isAndroid15()) {
				tv.setText(null);
				tv.setVisibility(View.GONE);
			} else {
				tv.setText(mActivity.getString(R.string.percent_template, rating));
			}
			ClipDrawable barDrawable = (ClipDrawable) bar.getDrawable();
			barDrawable.setLevel(ratingValue * 100);
			result = true;
		}
		return result;
	}

	/**
	 * Version of setTime without a label, used where only the time itself is displayed.
	 * 
	 * @return true if a time was found and displayed
	 */
	private boolean setTime(TextView tv, Waypoint wp, int position, int accuracy) {
		// Passing a null label skips the label switch in the five-argument version.
		return setTime(null, tv, wp, position, accuracy);
	}

	/**
	 * Version of setTime taking both a label and a TextView; the label shows which kind of
	 * time is displayed (accuracy 2 scheduled, 3 estimated, 4 actual).
	 * 
	 * @return true if a time was found and displayed
	 */
	private boolean setTime(TextView label, TextView tv, Waypoint wp, int position, int accuracy) {
		// The label is set before the lookup, so it is written even when no time is found; callers
		// rely on a following call to overwrite it.
		if (label != null) {
			switch (accuracy) {
			case 2:
				label.setText(R.string.scheduled_label);
				break;
			case 3:
				label.setText(R.string.estimated_label);
				break;
			case 4:
				label.setText(R.string.actual_label);
				break;
			// Any other accuracy leaves the label text unchanged.
			default:
				break;
			}
		}
		// The format follows the device's locale and 12 or 24 hour setting; the Calendar is turned
		// into a Date through DateTimeUtils before formatting.
		DateFormat df = android.text.format.DateFormat.getTimeFormat(mActivity);
		Calendar cal = wp.getDateTime(position, accuracy);
		boolean result = false;
		if (cal != null) {
			Date date = DateTimeUtils.getTimeInConfiguredTimeZone(mActivity, cal);
			tv.setText(df.format(date));
			result = true;
		} else {
			// With no time, a dash padded with spaces is shown and false is returned so the caller
			// can try a fallback position or accuracy.
			tv.setText("--      ");
		}
		return result;
	}
}
