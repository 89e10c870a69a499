/*
 * Supplies the rows of the flight-list home screen widget. onCreate and onDataSetChanged rebuild
 * mItems from the application's flight list through FlightViewsHelper, and getCount and getViewAt
 * read that list. Each item is a Flight, a String header or a Layover, and the helper's view type
 * picks how it is cast and rendered. Flight rows carry a fill-in intent whose extras are merged
 * into the template pending intent that FlightListWidgetProvider sets on the list, so tapping a
 * row opens that flight.
 */
package com.sollaza.flighttrack.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.sollaza.flightlib.data.Flight;
import com.sollaza.flightlib.utils.DateTimeUtils;
import com.sollaza.flightlib.utils.FormatUtils;
import com.sollaza.flighttrack.R;
import com.sollaza.flighttrack.app.FlightTrackApp;
import com.sollaza.flighttrack.data.Layover;
import com.sollaza.flighttrack.helper.FlightViewsHelper;

import java.util.ArrayList;
import java.util.Date;

class FlightListRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

	/**
	 * Sizes are in sp and are turned into pixels in the constructor, because TextAppearanceSpan
	 * takes a pixel size.
	 */
	private static final int SMALLER_TEXT_SIZE = 12;
	private static final int LARGER_TEXT_SIZE = 14;

	/**
	 * Holds the rows in display order; each rebuild replaces the whole list rather than changing
	 * it in place.
	 */
	private ArrayList<Object> mItems = new ArrayList<Object>();

	private Context mContext;

	private int mSmallerTextSize;
	private int mLargerTextSize;

	private int mAppWidgetId;

	private FlightViewsHelper mFlightViewHelper;

	public FlightListRemoteViewsFactory(Context context, Intent intent) {
		mContext = context;
		// The cast truncates: with scaledDensity 1.5, 12 sp gives 18 px and 14 sp gives 21 px; at
		// 1.33, 12 * 1.33 = 15.96 becomes 15.
		mSmallerTextSize = (int) (SMALLER_TEXT_SIZE * context.getResources().getDisplayMetrics().scaledDensity);
		mLargerTextSize = (int) (LARGER_TEXT_SIZE * context.getResources().getDisplayMetrics().scaledDensity);
		// If the intent has no widget id extra, the id falls back to 0.
		mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);

		mFlightViewHelper = new FlightViewsHelper(context);
	}

	@Override
	public void onCreate() {
		// The cast requires the application class to be FlightTrackApp; any other class throws
		// ClassCastException.
		FlightTrackApp app = (FlightTrackApp) mContext.getApplicationContext();
		mItems = mFlightViewHelper.calculateAndReturnFlightViewList(app.getFlightList());
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable, which matches hasStableIds
		// returning false.
		return position;
	}

	@Override
	public RemoteViews getLoadingView() {
		RemoteViews loadingItemView = new RemoteViews(mContext.getPackageName(), R.layout.widget_loading_row);
		loadingItemView.setTextViewText(R.id.widget_loading_text_view, mContext.getString(R.string.loading));
		return loadingItemView;
	}

	@Override
	public RemoteViews getViewAt(int position) {
		RemoteViews rv = null;
		Object objectItem = mItems.get(position);
		// The view type decides the cast below, so the helper must return 0 or 1 only for Flight
		// objects, 2 only for Strings and 3 only for Layovers, or the cast throws.
		int itemViewType = mFlightViewHelper.getItemViewType(objectItem);

		// View types: 0 = flight, 1 = highlighted flight, 2 = section header, 3 = layover
		if (itemViewType == 0 || itemViewType == 1) {
			Flight flight = (Flight) objectItem;
			rv = setupFlightRemoteView(flight, itemViewType, position);
		}
		else if (itemViewType == 2) {
			rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_flight_row_header);
			String headerLabel = (String) mItems.get(position);
			rv.setTextViewText(R.id.header,
					getSpannableStringOfStyle(headerLabel, mSmallerTextSize, Typeface.BOLD, null));
		}
		else if (itemViewType == 3) {
			Layover layover = (Layover) mItems.get(position);
			rv = setupLayoverRemoteView(layover);
		}

		return rv;
	}

	@Override
	public int getViewTypeCount() {
		// Four covers the type codes 0 to 3, even though types 0 and 1 share the widget_flight_row
		// layout.
		return 4;
	}

	@Override
	public boolean hasStableIds() {
		// A rebuild can move items to new positions, and ids are positions, so the same id can
		// refer to a different item.
		return false;
	}

	@Override
	public void onDataSetChanged() {
		FlightTrackApp app = (FlightTrackApp) mContext.getApplicationContext();
		// Runs after FlightListWidgetReceiver calls notifyAppWidgetViewDataChanged, and rebuilds
		// the rows from the current flight list.
		mItems = mFlightViewHelper.calculateAndReturnFlightViewList(app.getFlightList());
	}

	@Override
	public void onDestroy() {
		mItems.clear();
	}

	/**
	 * Styles the header texts grey, red or blue, and the times grey or black. It then picks the
	 * icons (overriding them when data is lacking), sets the background for highlighted rows and
	 * attaches the click fill-in intent. The position argument is not read.
	 */
	private RemoteViews setupFlightRemoteView(Flight flight, int itemViewType, int position) {
		RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_flight_row);

		// Either date can be null; the departure and arrival times below fall back to the
		// "unknown" string in that case.
		Date originDate = DateTimeUtils.getTimeInConfiguredTimeZone(mContext, flight.mOrigin
				.getMostRelevantDateTime());
		Date destDate = DateTimeUtils.getTimeInConfiguredTimeZone(mContext, flight.getArrivalWaypoint()
				.getMostRelevantDateTime());
		// Only status "A" switches the departure arrow to the departed icon, and only "L" switches
		// the arrival arrow to the arrived icon.
		boolean active = flight.mStatusCode.equals("A");
		boolean landed = flight.mStatusCode.equals("L");
		boolean isYellowAlert = flight.isYellowAlert();
		// Grey takes precedence over red, and red over blue: an alert flight that lacks data is
		// still shown grey.
		ColorStateList textColorStateList;

		// Get text color state list based on whether or not we have sufficient data
		if (!flight.hasSufficientData() || DateTimeUtils.isFlightOvercooked(flight)) {
			// We don't have sufficient data, so grey it out
			textColorStateList = mFlightViewHelper.getGreyColorStateList();
		}
		else {
			if (isYellowAlert) {
				// Something funky is going on with this flight, warn the user!
				textColorStateList = mFlightViewHelper.getRedColorStateList();
			}
			else {
				textColorStateList = mFlightViewHelper.getBlueColorStateList();
			}
		}

		// Flight Path
		rv.setTextViewText(
				R.id.FlightPath,
				getSpannableStringOfStyle(FormatUtils.formatFlightPath(flight, mContext, true), mLargerTextSize,
						Typeface.BOLD, textColorStateList));

		// Airline and flight number
		rv.setTextViewText(R.id.Airline,
				getSpannableStringOfStyle(FormatUtils.formatFlightNumber(flight, mContext), mSmallerTextSize,
						Typeface.NORMAL, textColorStateList));

		// Date information
		rv.setTextViewText(
				R.id.Date,
				getSpannableStringOfStyle(mFlightViewHelper.getDateStatusString(flight), mSmallerTextSize,
						Typeface.BOLD, mFlightViewHelper.getDateStatusColorStateList(flight)));

		// The times get their own colour pass, so the yellow-alert state never turns them red;
		// only a lack of data greys them out.
		if (!flight.hasSufficientData() || DateTimeUtils.isFlightOvercooked(flight)) {
			// We don't have sufficient data, so grey it out
			textColorStateList = mFlightViewHelper.getGreyColorStateList();
		}
		else {
			textColorStateList = mFlightViewHelper.getBlackColorStateList();
		}

		String departureTime;

		if (originDate != null) {
			departureTime = mFlightViewHelper.getTimeFormat().format(originDate);
		}
		else {
			departureTime = mContext.getString(R.string.unknown);
		}

		rv.setTextViewText(R.id.DepartureTime,
				getSpannableStringOfStyle(departureTime, mSmallerTextSize, Typeface.BOLD, textColorStateList));

		String arrivalTime;

		if (destDate != null) {
			arrivalTime = mFlightViewHelper.getTimeFormat().format(destDate);
		}
		else {
			arrivalTime = mContext.getString(R.string.unknown);
		}

		rv.setTextViewText(R.id.ArrivalTime,
				getSpannableStringOfStyle(arrivalTime, mSmallerTextSize, Typeface.BOLD, textColorStateList));

		// Repeating versus single, and alert versus normal, give four possible icons; the block at
		// 232 may replace the choice.
		int flightImgResourceId;

		// If this is a repeating flight, show that
		if (flight.mIsRepeating) {
			if (isYellowAlert) {
				flightImgResourceId = R.drawable.ic_plane_repeating_canceled_selector;
			}
			else {
				flightImgResourceId = R.drawable.ic_plane_repeating_normal_selector;
			}
		}
		else {
			if (isYellowAlert) {
				flightImgResourceId = R.drawable.ic_plane_single_canceled_selector;
			}
			else {
				flightImgResourceId = R.drawable.ic_plane_single_normal_selector;
			}
		}
		rv.setImageViewResource(R.id.FlightIcon, flightImgResourceId);

		if (active) {
			rv.setImageViewResource(R.id.DepartureIcon, R.drawable.arrow_departed);
		}
		else {
			rv.setImageViewResource(R.id.DepartureIcon, R.drawable.arrow_departure);
		}

		if (landed) {
			rv.setImageViewResource(R.id.ArrivalIcon, R.drawable.arrow_arrived);
		}
		else {
			rv.setImageViewResource(R.id.ArrivalIcon, R.drawable.arrow_arrival);
		}

		// Must come after the status-based icon setup, because it overwrites the flight icon and
		// both arrows; moving it earlier would let those calls undo it.
		if (!flight.hasSufficientData() || DateTimeUtils.isFlightOvercooked(flight)) {
			if (flight.mIsRepeating) {
				flightImgResourceId = R.drawable.ic_plane_repeating_unknown_selector;
			}
			else {
				flightImgResourceId = R.drawable.ic_plane_single_unknown_selector;
			}

			rv.setImageViewResource(R.id.FlightIcon, flightImgResourceId);

			// Use the plain arrow icons for flights we don't have data for
			rv.setImageViewResource(R.id.ArrivalIcon, R.drawable.arrow_arrival);
			rv.setImageViewResource(R.id.DepartureIcon, R.drawable.arrow_departure);
		}

		// Show TripIt icon if valid flight from TripIt
		if (flight.isTripItFlight()) {
			// Visibility is set in both branches, so every row states it explicitly instead of
			// relying on the layout default.
			rv.setViewVisibility(R.id.TripItIcon, View.VISIBLE);
		}
		else {
			rv.setViewVisibility(R.id.TripItIcon, View.GONE);
		}

		// Highlighted rows (type 1) get the yellow background; other rows have theirs cleared.
		if (itemViewType == 1) {
			rv.setInt(R.id.FlightRowContainer, "setBackgroundResource", R.drawable.yellow_transparent);
		}
		else {
			// Resource id 0 clears the background, so a plain row does not keep the yellow tint.
			rv.setInt(R.id.FlightRowContainer, "setBackgroundResource", 0);
		}

		rv.setViewVisibility(R.id.Divider, View.GONE);

		// Setup the intent
		Intent fillInIntent = new Intent();
		Bundle extras = new Bundle();
		// The flight is passed as its JSON text, so the activity receives a serialized copy of the
		// flight, not a reference to it.
		extras.putString("CURRENT_FLIGHT", flight.toJson().toString());
		extras.putBoolean("IS_SAVED_FLIGHT", true);
		extras.putBoolean("OPENED_FROM_WIDGET", true);
		fillInIntent.putExtras(extras);
		// Only these extras are supplied per row; the target activity and the widget id come from
		// the template set in FlightListWidgetProvider.
		rv.setOnClickFillInIntent(R.id.FlightRowContainer, fillInIntent);

		return rv;
	}

	private RemoteViews setupLayoverRemoteView(Layover layover) {

		RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.layover_row);

		rv.setTextViewText(
				R.id.LayoverLabel,
				getSpannableStringOfStyle(
						mContext.getString(R.string.layover_template, layover.getAirport().mCity), mSmallerTextSize,
						Typeface.BOLD, null));

		String duration = DateTimeUtils.formatDuration(mContext.getResources(), layover.mDuration);
		// A negative duration means the next flight starts before this one ends, so the formatted
		// value is wrapped in the overlap template.
		if (layover.mDuration < 0) {
			duration = mContext.getString(R.string.flight_overlap_template, duration);
		}
		rv.setTextViewText(R.id.LayoverDuration,
				getSpannableStringOfStyle(duration, mSmallerTextSize, Typeface.BOLD, null));

		// Short layovers are shown in red
		int labelColor;
		// An overcooked layover is always grey. Otherwise, any duration under 60 is red, negatives
		// included: 45 and -30 turn red, while 90 gets the etched grey.
		if (layover.mIsOvercooked) {
			labelColor = mFlightViewHelper.getGreyColor();
		}
		else if (layover.mDuration < 60) {
			labelColor = mFlightViewHelper.getRedColor();
		}
		else {
			labelColor = mFlightViewHelper.getEtchedGrayColor();
		}
		// The spans above were built with a null colour, so the colour set here on the views
		// decides the text colour.
		rv.setTextColor(R.id.LayoverLabel, labelColor);
		rv.setTextColor(R.id.LayoverDuration, labelColor);

		rv.setViewVisibility(R.id.LayoverDivider, View.GONE);

		return rv;
	}

	/**
	 * Applies one TextAppearanceSpan across the whole string, with the given style and pixel size.
	 * A null colour list leaves the view's text colour in effect, and an empty string gets a
	 * zero-length span.
	 */
	private SpannableString getSpannableStringOfStyle(String str, int size, int typeface, ColorStateList colorStateList) {
		SpannableString sp = new SpannableString(str);
		sp.setSpan(new TextAppearanceSpan(null, typeface, size, colorStateList, null), 0, str.length(), 0);

		return sp;
	}

	private SpannableString getSpannableStringOfStyle(int strResId, int size, int typeface,
			ColorStateList colorStateList) {
		// Resolves the resource string, then applies the same styling as the String overload.
		String str = mContext.getString(strResId);
		return getSpannableStringOfStyle(str, size, typeface, colorStateList);
	}
}
