/*
 * Builds and updates pieces of the UI: tab indicator views, note rows with dividers, a one-button
 * alert dialog, a time label split from its AM/PM marker, menu group states and view lookups.
 * addFlightNote passes each row through addDividerLine first, so rows appended to one list end up
 * separated by dividers. setupMenu reads the application's TripIt authorization to decide which
 * login group to show.
 */
package com.sollaza.flighttrack.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollaza.flightlib.data.FlightNote;
import com.sollaza.flighttrack.R;
import com.sollaza.flighttrack.app.FlightTrackApp;
import com.sollaza.flighttrack.data.sources.TripIt;

import java.util.regex.Pattern;

public class LayoutUtils {
	public static View createTabIndicator(Context context, int icon, int text, boolean includeBackground) {
		return createTabIndicator(context, icon, text, includeBackground, R.layout.flighttrack_tab);
	}

	public static View createTabIndicator(Context context, int icon, int text, boolean includeBackground, int layoutId) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The view is inflated without a parent, so it carries no parent layout params until it is
		// attached.
		View v = inflater.inflate(layoutId, null);

		if (includeBackground) {
			View tabContainer = v.findViewById(R.id.TabContainer);
			tabContainer.setBackgroundResource(R.drawable.tab_background_separator);
		}

		ImageView iv = (ImageView) v.findViewById(R.id.Image);
		// A zero resource id hides the image, and the text below likewise, with GONE so it takes
		// no space.
		if (icon != 0) {
			iv.setImageResource(icon);
		}
		else {
			iv.setVisibility(View.GONE);
		}

		TextView tv = (TextView) v.findViewById(R.id.Text);
		if (text != 0) {
			tv.setText(text);
		}
		else {
			tv.setVisibility(View.GONE);
		}

		return v;
	}

	/**
	 * Adds a flight note row. Will add the divider lines too.
	 */
	public static void addFlightNote(Context context, ViewGroup list, FlightNote note) {
		addFlightNote(context, list, context.getString(note.getNoteStrId()));
	}

	public static void addFlightNote(Context context, ViewGroup list, String noteString) {
		addDividerLine(context, list);

		TextView tv = (TextView) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.flight_note_row, list, false);
		tv.setText(noteString);
		list.addView(tv);

	}

	public static void addDividerLine(Context context, ViewGroup list) {
		// A divider is added only when the list already has rows, so none goes before the first:
		// the first note adds no divider, the second adds one and then its row.
		if (list.getChildCount() > 0) {
			View dividerLine = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.grey_divider, list, false);
			list.addView(dividerLine);
		}
	}

	public static Dialog createSimpleDialog(final Activity activity, final int dialogCode, int titleId, int messageId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		// Only a positive titleId sets a title; the message id is always resolved and must be
		// valid.
		if (titleId > 0) {
			builder.setTitle(titleId);
		}
		builder.setMessage(activity.getString(messageId));

		builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Both closing paths remove the managed dialog under dialogCode, so the activity
				// builds it anew next time; dialogCode must equal the id the dialog was shown
				// with.
				activity.removeDialog(dialogCode);
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				activity.removeDialog(dialogCode);
			}
		});

		return builder.create();
	}

	/**
	 * Splits a formatted time into the time and its AM/PM marker, showing the marker in timeExtraView when
	 * one is recognized.
	 */
	public static void configureTime(TextView timeView, TextView timeExtraView, String formattedTime) {
		String[] timeSplit = formattedTime.split(" ");
		String theTime = timeSplit[0];
		boolean showTimeExtra = false;
		// Only a string that splits into exactly two space-separated parts is examined; "9:15 PM"
		// gives "9:15" and "PM", while "9:15" or "9:15 PM EST" is shown whole.
		if (timeSplit.length == 2) {
			String timePart = timeSplit[0];
			String extraPart = timeSplit[1];

			if (Pattern.matches("[aA]\\.?[mM]\\.?", extraPart)) {
				theTime = timePart;
				showTimeExtra = true;
				timeExtraView.setText("AM");
			}
			else if (Pattern.matches("[pP]\\.?[mM]\\.?", extraPart)) {
				theTime = timePart;
				showTimeExtra = true;
				timeExtraView.setText("PM");
			}
			else if (Pattern.matches("[\u03c0\u03bc]\\.?[\u03bc]\\.?", extraPart)) {
				theTime = timePart;
				showTimeExtra = true;
				timeExtraView.setText(extraPart);
			}
			else if (Pattern.matches("[\u4e0b\u4e0a]\u5348", timePart)) {
				theTime = timeSplit[1]; // The time comes second in this instance
				showTimeExtra = true;
				timeExtraView.setText(timePart);
			}
		}
		if (!showTimeExtra) {
			// INVISIBLE rather than GONE keeps the marker's space, so the surrounding layout does
			// not shift when no marker shows.
			timeExtraView.setVisibility(View.INVISIBLE);
			timeView.setText(formattedTime);
		}
		else {
			timeExtraView.setVisibility(View.VISIBLE);
			timeView.setText(theTime);
		}
	}

	/**
	 * Sets the visibility on the view found by activity.findViewById
	 * 
	 * @param visibility
	 *            such as View.GONE
	 */
	public static void setViewVisibility(Activity activity, int viewId, int visibility) {
		View groupContainer = activity.findViewById(viewId);
		// The view must exist in the activity's current layout; a missing id gives null here and
		// the call fails.
		groupContainer.setVisibility(visibility);
	}

	/**
	 * Sets up the menu
	 */
	public static void setupMenu(Activity activity, Menu menu, boolean hasFlight) {
		// The application must be a FlightTrackApp, which holds the TripIt authorization read
		// below.
		FlightTrackApp app = (FlightTrackApp) activity.getApplication();

		// Set if group has flights
		menu.setGroupEnabled(R.id.has_flights, hasFlight);

		// If TripIt can be used, show the login or logout group
		if (TripIt.canUseTripIt(activity)) {
			// When TripIt is usable, exactly one of the two groups is visible: logout for an
			// authorized session, login otherwise; both stay hidden when TripIt is not usable.
			if (app.mTripItAuth != null && app.mTripItAuth.isAuthorized()) {
				menu.setGroupVisible(R.id.tripit_login, false);
				menu.setGroupVisible(R.id.tripit_logout, true);
			}
			else {
				menu.setGroupVisible(R.id.tripit_login, true);
				menu.setGroupVisible(R.id.tripit_logout, false);
			}
		}
		else {
			menu.setGroupVisible(R.id.tripit_login, false);
			menu.setGroupVisible(R.id.tripit_logout, false);
		}
	}

	/**
	 * Adds up, recursively, the top offsets of the view and its parents until reaching a direct child of
	 * topMostViewGroup (whose own offset is not counted).
	 * 
	 * @return int position
	 */
	public static int getTopPositionInView(View child, ViewGroup topMostViewGroup) {
		int position = 0;
		if (child != null && topMostViewGroup != null) {
			// The recursion returns 0 once the view's parent is topMostViewGroup or is null; a
			// view at top 10 inside a container at top 50 that sits directly in topMostViewGroup
			// yields 10.
			if (child.getParent() != topMostViewGroup) {
				if (child.getParent() != null) {
					position += child.getTop() + getTopPositionInView((View) child.getParent(), topMostViewGroup);
				}
			}
		}
		return position;
	}

	@SuppressWarnings("unchecked")
	public static <T extends View> T findViewById(Activity activity, View rootView, int id) {
		if (rootView != null) {
			// The cast is unchecked, so asking for the wrong view type fails with a
			// ClassCastException where the caller assigns the result.
			return (T) rootView.findViewById(id);
		}
		return (T) activity.findViewById(id);
	}
}
