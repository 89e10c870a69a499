/*
 * Builds the mixed item list that a flight list adapter shows and supplies the colors, date
 * formats and typeface its rows use. calculateAndReturnFlightViewList sorts the flights, then
 * walks them once, adding a String header at each change of trip id, a Layover between
 * neighbouring flights of one trip when Layover.isLayover accepts them, and each Flight.
 * getItemViewType then maps each of those items to one of the TYPE_ constants. Colors are read
 * from resources once in the constructor and returned by getters. The date/status methods share
 * one test: a flight that is active, red alert, or landed and not overcooked shows its status.
 */
package com.sollaza.flighttrack.helper;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.format.DateUtils;

import com.sollaza.flightlib.data.Flight;
import com.sollaza.flightlib.utils.DateTimeUtils;
import com.sollaza.flighttrack.R;
import com.sollaza.flighttrack.data.Layover;
import com.sollaza.flighttrack.utils.DataUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class FlightViewsHelper {
	private Context mContext;

	private Resources mResources;

	private ColorStateList mBlueColorStateList;
	private ColorStateList mRedColorStateList;
	private ColorStateList mGreyColorStateList;
	private ColorStateList mBlackColorStateList;

	private int mEtchedGrayColor;
	private int mRedColor;
	private int mGreyColor;

	// To keep track of our views
	public static final int TYPE_FLIGHT = 0;
	public static final int TYPE_FLIGHT_UNREAD = 1;
	public static final int TYPE_HEADER = 2;
	public static final int TYPE_LAYOVER = 3;

	public FlightViewsHelper(Context context) {
		mContext = context;
		mResources = context.getResources();

		mBlueColorStateList = mResources.getColorStateList(R.color.blue);
		mRedColorStateList = mResources.getColorStateList(R.color.red);
		mGreyColorStateList = mResources.getColorStateList(R.color.grey);
		mBlackColorStateList = mResources.getColorStateList(R.color.black);

		mEtchedGrayColor = mResources.getColor(R.color.ft_etched_grey);
		mRedColor = mResources.getColor(R.color.ft_red);
		mGreyColor = mResources.getColor(R.color.ft_grey);
	}

	public ArrayList<Object> calculateAndReturnFlightViewList(List<Flight> flights) {
		DataUtils.sortFlights(mContext, flights);

		// Starts at -2 so that a first flight with trip id -1, the "My Flights" group, still opens
		// with a header.
		int lastTripId = -2;
		boolean hasHeaders = false;
		Flight lastFlight = null;
		ArrayList<Object> items = new ArrayList<Object>();
		String myFlights = mResources.getString(R.string.myflights);
		String unknownTripName = mResources.getString(R.string.tripit_unknown_header);
		boolean isUsingOldestFlightFirst = DataUtils.useOldestFirstSort(mContext);

		for (Flight currFlight : flights) {
			int currTripId = currFlight.mTripId;
			if (currFlight.isTripItFlight()) {
				hasHeaders = true;
			}

			// A header appears at every change of trip id, so one trip id seen in two separate
			// runs after sorting gets two headers. Layovers are only checked between neighbours
			// that share a trip id.
			if (currTripId != lastTripId) {
				if (currTripId == -1) {
					// Always make this a "My Flights" header
					items.add(myFlights);
				}
				else {
					String tripName = currFlight.mTripName;
					if (tripName == null || tripName.length() == 0) {
						// A trip id without a trip name gets the unknown header
						items.add(unknownTripName);
					}
					else {
						items.add(tripName);
					}
				}
			}
			else if (isUsingOldestFlightFirst && Layover.isLayover(lastFlight, currFlight)) {
				Layover layover = new Layover(lastFlight, currFlight);
				items.add(layover);
			}
			else if (!isUsingOldestFlightFirst && Layover.isLayover(currFlight, lastFlight)) {
				Layover layover = new Layover(currFlight, lastFlight);
				items.add(layover);
			}

			items.add(currFlight);
			lastTripId = currTripId;
			lastFlight = currFlight;
		}

		// Only index 0 is removed, and that is always the first header. For example, [My Flights,
		// f1, f2] with no TripIt flight becomes [f1, f2]. Headers added at later trip id changes
		// stay in the list.
		if (!hasHeaders && items.size() > 0) {
			items.remove(0);
		}
		return items;
	}

	public int getItemViewType(Object item) {
		int itemViewType = FlightViewsHelper.TYPE_FLIGHT;
		if (item instanceof String) {
			itemViewType = FlightViewsHelper.TYPE_HEADER;
		}
		else if (item instanceof Layover) {
			itemViewType = FlightViewsHelper.TYPE_LAYOVER;
		}
		else {
			// A non-empty change reason picks the unread row type, while null and "" both count as
			// none. Any item that is neither a String nor a Layover is cast to Flight, so any
			// other type throws ClassCastException.
			boolean hasChangeReason = ((Flight) item).mChangeReason != null
					&& ((Flight) item).mChangeReason.length() > 0;
			itemViewType = hasChangeReason ? FlightViewsHelper.TYPE_FLIGHT_UNREAD : FlightViewsHelper.TYPE_FLIGHT;
		}
		return itemViewType;
	}

	public int getGreyColor() {
		return mGreyColor;
	}

	public int getEtchedGrayColor() {
		return mEtchedGrayColor;
	}

	public int getRedColor() {
		return mRedColor;
	}

	public ColorStateList getBlueColorStateList() {
		return mBlueColorStateList;
	}

	public ColorStateList getRedColorStateList() {
		return mRedColorStateList;
	}

	public ColorStateList getGreyColorStateList() {
		return mGreyColorStateList;
	}

	public ColorStateList getBlackColorStateList() {
		return mBlackColorStateList;
	}

	public DateFormat getDateFormat() {
		return android.text.format.DateFormat.getDateFormat(mContext);
	}

	public DateFormat getTimeFormat() {
		return android.text.format.DateFormat.getTimeFormat(mContext);
	}

	public String getDateStatusString(Flight flight) {
		String dateStr;
		Calendar cal = flight.mOrigin.getMostRelevantDateTime();
		Date relevantDate = DateTimeUtils.getTimeInConfiguredTimeZone(mContext, cal);

		// equals is called on mStatusCode, so a flight with a null status code throws here.
		boolean isActive = flight.mStatusCode.equals("A");
		boolean isLanded = flight.mStatusCode.equals("L");
		// check for red alert
		boolean isRedAlert = flight.isRedAlert();

		// check to see if we show the status
		if (isActive || isRedAlert || ((isLanded) && !DateTimeUtils.isFlightOvercooked(flight))) {
			dateStr = mContext.getString(flight.getFlightStatusStrId());
		}
		else if (relevantDate == null) {
			dateStr = mContext.getString(R.string.unknown);
		}
		else {
			// Normal behavior, show the date
			Calendar now = Calendar.getInstance();
			Calendar sixHoursFromNow = Calendar.getInstance();
			sixHoursFromNow.add(Calendar.HOUR_OF_DAY, 6);

			// A departure strictly between now and six hours ahead shows a minute-resolution
			// relative span. For example, at 10:00 a time of 14:30 is shown as relative, while
			// 17:00 or a time already past falls through to the formatted date. The window is
			// tested on cal itself, but the date branch formats relevantDate in the configured
			// time zone.
			if (now.before(cal) && sixHoursFromNow.after(cal)) {
				dateStr = DateUtils
						.getRelativeTimeSpanString(cal.getTimeInMillis(), now.getTimeInMillis(), DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE)
						.toString();
			}
			else {
				dateStr = getDateFormat().format(relevantDate);
			}
		}

		return dateStr;
	}

	public int getDateStatusColor(Flight flight) {
		boolean isActive = flight.mStatusCode.equals("A");
		boolean isLanded = flight.mStatusCode.equals("L");
		boolean isRedAlert = flight.isRedAlert();

		if (isActive || isRedAlert || (isLanded && !DateTimeUtils.isFlightOvercooked(flight))) {
			// A flight that is both active and red alert gets blue, because active or landed is
			// tested before red alert.
			if (isActive || isLanded) {
				return mResources.getColor(R.color.ft_blue);
			}
			else if (isRedAlert) {
				return mResources.getColor(R.color.ft_red);
			}
		}

		return mResources.getColor(R.color.ft_grey);
	}

	public ColorStateList getDateStatusColorStateList(Flight flight) {
		boolean isActive = flight.mStatusCode.equals("A");
		boolean isLanded = flight.mStatusCode.equals("L");
		boolean isRedAlert = flight.isRedAlert();

		// Uses the same branches as getDateStatusColor but returns color state lists, so the two
		// methods must change together to keep text and color consistent.
		if (isActive || isRedAlert || (isLanded && !DateTimeUtils.isFlightOvercooked(flight))) {
			if (isActive || isLanded) {
				return getBlueColorStateList();
			}
			else if (isRedAlert) {
				return getRedColorStateList();
			}
		}

		return getGreyColorStateList();
	}

	public Typeface getDateStatusTypeface(Flight flight) {
		boolean isActive = flight.mStatusCode.equals("A");
		boolean isLanded = flight.mStatusCode.equals("L");
		boolean isRedAlert = flight.isRedAlert();

		// Bold exactly when getDateStatusString shows the status text rather than a date, since
		// the condition is the same.
		if (isActive || isRedAlert || (isLanded && !DateTimeUtils.isFlightOvercooked(flight))) {
			return Typeface.DEFAULT_BOLD;
		}
		else {
			return Typeface.DEFAULT;
		}
	}
}
