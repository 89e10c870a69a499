package com.sollaza.flightlib.data;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import com.sollaza.android.Log;
import com.sollaza.android.json.JSONable;
import com.sollaza.flightlib.R;
import com.sollaza.flightlib.utils.DateTimeUtils;
import com.sollaza.flightlib.utils.FormatUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A flight as the app tracks it: its codes, both ends, status and position, plus what the user and
 * TripIt add to it. Saved flights are files of its JSON.
 */
public class Flight implements Comparable<Flight>, JSONable {

	private static final int VERSION = 1;

	/**
	 * A takeoff or landing time has to move by at least this many minutes to count as a change.
	 */
	private static final int TIME_CHANGE_MINUTES = 15;

	/**
	 * A departure or arrival this late (minutes) puts a flight on yellow alert.
	 */
	private static final int YELLOW_ALERT_DELAY_MINUTES = 60;

	// FlightStats id, -1 if unknown
	public int mFlightHistoryId;

	// S scheduled, A airborne, L landed, C cancelled, D diverted, R redirected, U unknown
	public String mStatusCode;

	// When the data was fetched, epoch ms
	public long mLastUpdated;

	public Waypoint mOrigin;

	// The planned arrival. On a diversion only its airport code is kept
	public Waypoint mDestination;

	// Where a diverted flight goes instead, or null
	public Waypoint mDiverted;

	// Last known position, or null
	public Plane mPlane;

	// Degrees, -1 if unknown
	public long mBearing;

	// Equipment code, or null
	public String mAircraftType;

	public String mBaggageClaim;

	// Miles; 0 or less if unknown
	public int mDistanceToTravel;
	public int mDistanceTraveled;

	// Stars, %cancelled, %diverted, %late 15, %late 30, %late 45, %on time
	public ArrayList<String> mRating;

	public ArrayList<FlightNote> mFlightNotes;

	// The latest change not yet seen by the user; non-null means the flight is notified
	public String mChangeReason;

	// All the reasons, when there were several
	public String mExtraChangeReasons;

	public boolean mHasSeenChange;

	// While set, equality ignores the date
	public boolean mIsRepeating;

	// TripIt trip id, -1 when not from TripIt
	public int mTripId;
	public String mTripName;
	public String mConfirmationNumber;
	public String mSeats;

	public String mUserLabel;

	// Null when empty
	public String mUserNotes;

	private ArrayList<FlightCode> mFlightCodes = new ArrayList<FlightCode>();

	public Flight() {
		this(System.currentTimeMillis());
	}

	public Flight(long lastUpdated) {
		mFlightHistoryId = -1;
		mTripId = -1;
		mBearing = -1L;
		mStatusCode = "U";
		mLastUpdated = lastUpdated;
	}

	/**
	 * Reads what toJson wrote. Only the codes and the origin are required.
	 */
	public Flight(JSONObject json) throws JSONException {
		this(System.currentTimeMillis());
		loadFromJson(json);
	}

	/*
	 * FLIGHT CODES
	 */

	/**
	 * Adds a code the flight is sold under. For a code it already has, the flags are added to the
	 * existing ones.
	 * 
	 * @param flags
	 *            FlightCode.FLAG_REQUESTED and FlightCode.FLAG_OPERATOR bits
	 */
	public void addFlightCode(FlightCode code, int flags) {
		int index = mFlightCodes.indexOf(code);
		if (index == -1) {
			code.mFlags = flags;
			mFlightCodes.add(code);
		}
		else {
			mFlightCodes.get(index).mFlags |= flags;
		}
	}

	/**
	 * The code to show and search by: the first one only the user asked for, else the first one
	 * asked for, else the operator's, else the first.
	 * 
	 * @return null only when the flight has no code
	 */
	public FlightCode getPrimaryFlightCode() {
		for (FlightCode code : mFlightCodes) {
			if (code.mFlags == FlightCode.FLAG_REQUESTED) {
				return code;
			}
		}
		for (FlightCode code : mFlightCodes) {
			if ((code.mFlags & FlightCode.FLAG_REQUESTED) != 0) {
				return code;
			}
		}
		for (FlightCode code : mFlightCodes) {
			if ((code.mFlags & FlightCode.FLAG_OPERATOR) != 0) {
				return code;
			}
		}
		return mFlightCodes.isEmpty() ? null : mFlightCodes.get(0);
	}

	public void addFlightNote(FlightNote note) {
		if (mFlightNotes == null) {
			mFlightNotes = new ArrayList<FlightNote>();
		}
		mFlightNotes.add(note);
	}

	/*
	 * STATE
	 */

	/**
	 * @return where the flight lands: the diversion airport if any, else the destination
	 */
	public Waypoint getArrivalWaypoint() {
		return (mDiverted != null) ? mDiverted : mDestination;
	}

	public boolean isDiverted() {
		return mDiverted != null;
	}

	public boolean isTripItFlight() {
		return mTripId != -1;
	}

	/**
	 * @return true when the flight has a code and both ends have an airport and a time
	 */
	public boolean hasSufficientData() {
		Waypoint arrival = getArrivalWaypoint();
		return getPrimaryFlightCode() != null && mOrigin != null && arrival != null && mOrigin.mAirportCode != null
				&& arrival.mAirportCode != null && mOrigin.getMostRelevantDateTime() != null
				&& arrival.getMostRelevantDateTime() != null;
	}

	public boolean hasLanded() {
		if ("L".equals(mStatusCode)) {
			return true;
		}
		Waypoint arrival = getArrivalWaypoint();
		return arrival != null && (arrival.getDateTime(1, 4) != null || arrival.getDateTime(2, 4) != null);
	}

	/**
	 * @return 1 once landed, 0 unless airborne, and in the air the share of the air time gone,
	 *         0..1
	 */
	public double getPercentComplete() {
		if ("L".equals(mStatusCode)) {
			return 1;
		}
		if (!"A".equals(mStatusCode)) {
			return 0;
		}

		int airTime = getAirTime();
		if (airTime <= 0) {
			return 0;
		}
		double percent = (double) getElapsedTime() / airTime;
		return Math.max(0, Math.min(1, percent));
	}

	/**
	 * @return minutes from takeoff to landing (runway times), 0 if unknown
	 */
	public int getAirTime() {
		return minutesBetween(getTakeoffTime(), getLandingTime());
	}

	/**
	 * @return minutes from gate to gate, 0 if unknown
	 */
	public int getTripTime() {
		Calendar departure = null;
		Calendar arrival = null;
		if (mOrigin != null) {
			departure = bestOf(mOrigin, 1, 0);
		}
		Waypoint arrivalWp = getArrivalWaypoint();
		if (arrivalWp != null) {
			arrival = bestOf(arrivalWp, 1, 0);
		}
		return minutesBetween(departure, arrival);
	}

	/**
	 * @return minutes since takeoff; negative before it
	 */
	public int getElapsedTime() {
		return minutesBetween(getTakeoffTime(), Calendar.getInstance());
	}

	/**
	 * @return minutes to landing; negative after it
	 */
	public int getRemainingTime() {
		return minutesBetween(Calendar.getInstance(), getLandingTime());
	}

	private Calendar getTakeoffTime() {
		return (mOrigin == null) ? null : bestOf(mOrigin, 2, 1);
	}

	private Calendar getLandingTime() {
		Waypoint arrival = getArrivalWaypoint();
		return (arrival == null) ? null : bestOf(arrival, 2, 1);
	}

	/**
	 * @return the most accurate time of the first position that has one, else of position 0
	 */
	private static Calendar bestOf(Waypoint wp, int position, int fallbackPosition) {
		Calendar cal = wp.getMostAccurateDateTime(position);
		if (cal == null) {
			cal = wp.getMostAccurateDateTime(fallbackPosition);
		}
		if (cal == null) {
			cal = wp.getMostAccurateDateTime(0);
		}
		return cal;
	}

	private static int minutesBetween(Calendar start, Calendar end) {
		if (start == null || end == null) {
			return 0;
		}
		return DateTimeUtils.compareDateTimes(start, end);
	}

	/**
	 * The plane's position is estimated from the schedule for an airborne flight when offline, when
	 * there is no reported position, or when it is more than ten minutes old.
	 */
	public boolean shouldUseApproximateLocation(boolean isOnline) {
		if (!"A".equals(mStatusCode)) {
			return false;
		}
		if (!isOnline || mPlane == null) {
			return true;
		}
		Calendar lastUpdated = Calendar.getInstance();
		lastUpdated.setTimeInMillis(mPlane.mLastUpdated);
		return DateTimeUtils.useFlightApproximation(lastUpdated);
	}

	/**
	 * Red alert: the flight will not arrive as planned (cancelled, diverted or redirected).
	 */
	public boolean isRedAlert() {
		return "C".equals(mStatusCode) || "D".equals(mStatusCode) || "R".equals(mStatusCode);
	}

	/**
	 * Yellow alert: red alert, or the departure or arrival is an hour or more late.
	 */
	public boolean isYellowAlert() {
		if (isRedAlert()) {
			return true;
		}
		if (mOrigin != null && mOrigin.getDelay().mDelay >= YELLOW_ALERT_DELAY_MINUTES) {
			return true;
		}
		Waypoint arrival = getArrivalWaypoint();
		return arrival != null && arrival.getDelay().mDelay >= YELLOW_ALERT_DELAY_MINUTES;
	}

	/**
	 * @return the flightlib string naming the status; a scheduled flight reads delayed or early
	 *         when its departure is
	 */
	public int getFlightStatusStrId() {
		if ("S".equals(mStatusCode)) {
			int delay = (mOrigin == null) ? 0 : mOrigin.getDelay().mDelay;
			if (delay > 0) {
				return R.string.status_delayed;
			}
			if (delay < 0) {
				return R.string.status_early;
			}
			return R.string.status_scheduled;
		}
		if ("A".equals(mStatusCode)) {
			return R.string.status_en_route;
		}
		if ("L".equals(mStatusCode)) {
			return R.string.status_landed;
		}
		if ("C".equals(mStatusCode)) {
			return R.string.status_cancelled;
		}
		if ("D".equals(mStatusCode)) {
			return R.string.status_diverted;
		}
		if ("R".equals(mStatusCode)) {
			return R.string.status_redirected;
		}
		return R.string.status_unknown;
	}

	/**
	 * @return the user's label, or the route
	 */
	public String getLabel(Context context) {
		if (mUserLabel != null && mUserLabel.length() > 0) {
			return mUserLabel;
		}
		return FormatUtils.formatFlightPath(this, context);
	}

	/**
	 * @param useArrivalWaypoint
	 *            passed on to FormatUtils.formatFlightPath
	 * @return the user's label, or the route
	 */
	public String getLabel(Context context, boolean useArrivalWaypoint) {
		if (mUserLabel != null && mUserLabel.length() > 0) {
			return mUserLabel;
		}
		return FormatUtils.formatFlightPath(this, context, useArrivalWaypoint);
	}

	/**
	 * @return a search for other flights on this route on this flight's day
	 */
	public Uri getAlternateData() {
		Uri.Builder builder = new Uri.Builder();
		builder.scheme("flight").authority("search").path("byroute");
		Calendar date = mOrigin.getBestSearchDateTime();
		if (date == null) {
			date = Calendar.getInstance();
		}
		builder.appendQueryParameter("departuredate",
				DateTimeUtils.formatFareCompareDate(DateTimeUtils.getTimeInLocalTimeZone(date)));
		builder.appendQueryParameter("origin", mOrigin.mAirportCode);
		builder.appendQueryParameter("destination", mDestination.mAirportCode);
		builder.fragment("ignore");
		return builder.build();
	}

	/**
	 * @return a stable id, e.g. "UA123-SFO-20120305" (the origin's local date)
	 */
	public String getMoFlightId() {
		FlightCode code = getPrimaryFlightCode();
		StringBuilder sb = new StringBuilder();
		if (code != null) {
			sb.append(code.mAirlineCode).append(code.mNumber);
		}
		sb.append('-');
		Calendar date = null;
		if (mOrigin != null) {
			sb.append(mOrigin.mAirportCode);
			date = mOrigin.getBestSearchDateTime();
		}
		sb.append('-');
		if (date != null) {
			sb.append(DateTimeUtils.formatFareCompareDate(DateTimeUtils.getTimeInLocalTimeZone(date)));
		}
		return sb.toString();
	}

	/*
	 * UPDATES
	 */

	/**
	 * Takes from other whatever source data it has: codes (merged), status, waypoints, position,
	 * equipment, baggage, distances, rating, notes, ids and TripIt data. The user's fields and the
	 * change reasons stay.
	 */
	public void updateFrom(Flight other) {
		for (FlightCode code : other.mFlightCodes) {
			FlightCode copy = new FlightCode();
			copy.mAirlineCode = code.mAirlineCode;
			copy.mNumber = code.mNumber;
			addFlightCode(copy, code.mFlags);
		}

		if (other.mStatusCode != null && !"U".equals(other.mStatusCode)) {
			mStatusCode = other.mStatusCode;
		}
		if (other.mOrigin != null) {
			mOrigin = other.mOrigin;
		}
		if (other.mDestination != null) {
			mDestination = other.mDestination;
		}
		if (other.mDiverted != null) {
			mDiverted = other.mDiverted;
		}
		if (other.mPlane != null) {
			mPlane = other.mPlane;
		}
		if (other.mBearing != -1L) {
			mBearing = other.mBearing;
		}
		if (other.mAircraftType != null) {
			mAircraftType = other.mAircraftType;
		}
		if (other.mBaggageClaim != null) {
			mBaggageClaim = other.mBaggageClaim;
		}
		if (other.mDistanceToTravel > 0) {
			mDistanceToTravel = other.mDistanceToTravel;
		}
		if (other.mDistanceTraveled > 0) {
			mDistanceTraveled = other.mDistanceTraveled;
		}
		if (other.mRating != null) {
			mRating = other.mRating;
		}
		if (other.mFlightNotes != null) {
			mFlightNotes = other.mFlightNotes;
		}
		if (other.mFlightHistoryId != -1) {
			mFlightHistoryId = other.mFlightHistoryId;
		}
		if (other.mLastUpdated > mLastUpdated) {
			mLastUpdated = other.mLastUpdated;
		}

		if (other.mTripId != -1) {
			mTripId = other.mTripId;
		}
		if (other.mTripName != null) {
			mTripName = other.mTripName;
		}
		if (other.mConfirmationNumber != null) {
			mConfirmationNumber = other.mConfirmationNumber;
		}
		if (other.mSeats != null) {
			mSeats = other.mSeats;
		}
	}

	/**
	 * The same merge as updateFrom(Flight), noting what changed for the user: the status, the
	 * gates and terminals, a takeoff (while scheduled) or landing (until landed) moved by 15
	 * minutes or more, and the baggage claim. One change becomes mChangeReason; several make
	 * mChangeReason the "multiple" text and mExtraChangeReasons the list. Without a change, or when
	 * nothing was known before (status U), the reasons stay as they are.
	 */
	public void updateFrom(Flight other, Resources r) {
		ArrayList<String> reasons = new ArrayList<String>();
		if (!"U".equals(mStatusCode)) {
			findChanges(other, r, reasons);
		}

		updateFrom(other);

		if (reasons.size() == 1) {
			mChangeReason = reasons.get(0);
			mExtraChangeReasons = null;
			mHasSeenChange = false;
		}
		else if (reasons.size() > 1) {
			StringBuilder sb = new StringBuilder();
			for (String reason : reasons) {
				if (sb.length() > 0) {
					sb.append('\n');
				}
				sb.append(reason);
			}
			mChangeReason = r.getString(R.string.multiple_reasons);
			mExtraChangeReasons = sb.toString();
			mHasSeenChange = false;
		}
	}

	private void findChanges(Flight other, Resources r, ArrayList<String> reasons) {
		String status = other.mStatusCode;
		if (status != null && !"U".equals(status) && !status.equals(mStatusCode)) {
			int strId = 0;
			if (status.equals("A")) {
				strId = R.string.status_changed_active;
			}
			else if (status.equals("C")) {
				strId = R.string.status_changed_cancelled;
			}
			else if (status.equals("L")) {
				strId = R.string.status_changed_landed;
			}
			else if (status.equals("D")) {
				strId = R.string.status_changed_diverted;
			}
			else if (status.equals("R")) {
				strId = R.string.status_changed_redirected;
			}
			else if (status.equals("S")) {
				strId = R.string.status_changed_scheduled;
			}
			if (strId != 0) {
				reasons.add(r.getString(strId));
			}
		}
		else {
			status = mStatusCode;
		}

		Waypoint oldOrigin = mOrigin;
		Waypoint newOrigin = other.mOrigin;
		if (oldOrigin != null && newOrigin != null) {
			if (newOrigin.hasGate() && !newOrigin.getGate().equals(oldOrigin.getGate())) {
				reasons.add(r.getString(R.string.gate_changed_origin_template, newOrigin.getGate()));
			}
			if (newOrigin.hasTerminal() && !newOrigin.getTerminal().equals(oldOrigin.getTerminal())) {
				reasons.add(r.getString(R.string.terminal_changed_origin_template, newOrigin.getTerminal()));
			}
			if ("S".equals(status)) {
				String time = formatTimeChange(oldOrigin.getMostRelevantDateTime(), newOrigin.getMostRelevantDateTime());
				if (time != null) {
					reasons.add(r.getString(R.string.flight_takeoff_changed_template, time));
				}
			}
		}

		Waypoint oldArrival = getArrivalWaypoint();
		Waypoint newArrival = (other.mDiverted != null) ? other.mDiverted : other.mDestination;
		if (oldArrival != null && newArrival != null) {
			if (newArrival.hasGate() && !newArrival.getGate().equals(oldArrival.getGate())) {
				reasons.add(r.getString(R.string.gate_changed_destination_template, newArrival.getGate()));
			}
			if (newArrival.hasTerminal() && !newArrival.getTerminal().equals(oldArrival.getTerminal())) {
				reasons.add(r.getString(R.string.terminal_changed_destination_template, newArrival.getTerminal()));
			}
			if ("S".equals(status) || "A".equals(status)) {
				String time = formatTimeChange(oldArrival.getMostRelevantDateTime(), newArrival.getMostRelevantDateTime());
				if (time != null) {
					reasons.add(r.getString(R.string.flight_landing_changed_template, time));
				}
			}
		}

		if (other.mBaggageClaim != null && !other.mBaggageClaim.equals(mBaggageClaim)) {
			reasons.add(r.getString(R.string.baggage_changed_template, other.mBaggageClaim));
		}
	}

	/**
	 * @return the new time as the airport's wall clock, when it moved by TIME_CHANGE_MINUTES or
	 *         more; else null
	 */
	private static String formatTimeChange(Calendar oldTime, Calendar newTime) {
		if (oldTime == null || newTime == null
				|| Math.abs(DateTimeUtils.compareDateTimes(oldTime, newTime)) < TIME_CHANGE_MINUTES) {
			return null;
		}
		DateFormat format = DateFormat.getTimeInstance(DateFormat.SHORT);
		return format.format(DateTimeUtils.getTimeInLocalTimeZone(newTime));
	}

	/**
	 * Takes the fields TripIt owns: the trip id, and the trip name, confirmation number and seats
	 * when TripIt has them.
	 */
	public void updateTripItDataFrom(Flight tripItFlight) {
		mTripId = tripItFlight.mTripId;
		if (tripItFlight.mTripName != null) {
			mTripName = tripItFlight.mTripName;
		}
		if (tripItFlight.mConfirmationNumber != null) {
			mConfirmationNumber = tripItFlight.mConfirmationNumber;
		}
		if (tripItFlight.mSeats != null) {
			mSeats = tripItFlight.mSeats;
		}
	}

	/*
	 * COMPARE/EQUALS
	 */

	/**
	 * Orders by TripIt trip (flights outside a trip first), then by departure time (unknown last),
	 * then by flight code.
	 */
	@Override
	public int compareTo(Flight another) {
		if (mTripId != another.mTripId) {
			return (mTripId < another.mTripId) ? -1 : 1;
		}

		Calendar time = (mOrigin == null) ? null : mOrigin.getMostRelevantDateTime();
		Calendar otherTime = (another.mOrigin == null) ? null : another.mOrigin.getMostRelevantDateTime();
		if (time != null && otherTime != null) {
			int result = Long.valueOf(time.getTimeInMillis()).compareTo(otherTime.getTimeInMillis());
			if (result != 0) {
				return result;
			}
		}
		else if (time != null) {
			return -1;
		}
		else if (otherTime != null) {
			return 1;
		}

		FlightCode code = getPrimaryFlightCode();
		FlightCode otherCode = another.getPrimaryFlightCode();
		String codeString = (code == null) ? "" : code.formatFlightCode();
		String otherCodeString = (otherCode == null) ? "" : otherCode.formatFlightCode();
		return codeString.compareTo(otherCodeString);
	}

	/**
	 * The same flight: a code in common (airline and number, ignoring case), the same origin and
	 * planned destination, and, unless either is repeating, the same departure day at the origin.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Flight)) {
			return false;
		}
		Flight other = (Flight) o;

		boolean sharesCode = false;
		for (FlightCode code : mFlightCodes) {
			if (other.mFlightCodes.contains(code)) {
				sharesCode = true;
				break;
			}
		}
		if (!sharesCode) {
			return false;
		}

		if (!sameAirport(mOrigin, other.mOrigin) || !sameAirport(mDestination, other.mDestination)) {
			return false;
		}

		if (!mIsRepeating && !other.mIsRepeating) {
			Calendar date = (mOrigin == null) ? null : mOrigin.getBestSearchDateTime();
			Calendar otherDate = (other.mOrigin == null) ? null : other.mOrigin.getBestSearchDateTime();
			// A flight without a date matches on the rest
			if (date != null && otherDate != null
					&& (date.get(Calendar.YEAR) != otherDate.get(Calendar.YEAR) || date.get(Calendar.DAY_OF_YEAR) != otherDate
							.get(Calendar.DAY_OF_YEAR))) {
				return false;
			}
		}

		return true;
	}

	private static boolean sameAirport(Waypoint a, Waypoint b) {
		String codeA = (a == null) ? null : a.mAirportCode;
		String codeB = (b == null) ? null : b.mAirportCode;
		return (codeA == null) ? codeB == null : codeA.equalsIgnoreCase(codeB);
	}

	/**
	 * Only the origin airport, since equality may skip the date and match any shared code.
	 */
	@Override
	public int hashCode() {
		if (mOrigin == null || mOrigin.mAirportCode == null) {
			return 0;
		}
		return mOrigin.mAirportCode.toUpperCase().hashCode();
	}

	@Override
	public String toString() {
		String result;

		try {
			result = convertToJson().toString(4);
		}
		catch (JSONException e) {
			result = e.toString();
		}

		return result;
	}

	/*
	 * JSON CONVERSION
	 */

	@Override
	public JSONObject toJson() {
		JSONObject jsonObj;

		try {
			jsonObj = convertToJson();
		}
		catch (JSONException e) {
			Log.w("Could not convert Flight to JSON", e);
			jsonObj = null;
		}

		return jsonObj;
	}

	@Override
	public boolean fromJson(JSONObject jsonObj) {
		boolean success;
		try {
			loadFromJson(jsonObj);
			success = true;
		}
		catch (JSONException e) {
			Log.w("Could not convert JSON to Flight", e);
			success = false;
		}

		return success;
	}

	private JSONObject convertToJson() throws JSONException {
		JSONObject obj = new JSONObject();

		obj.put("version", VERSION);
		obj.put("flightHistoryId", mFlightHistoryId);
		obj.put("statusCode", mStatusCode);
		obj.put("lastUpdated", mLastUpdated);

		JSONArray codes = new JSONArray();
		for (FlightCode code : mFlightCodes) {
			codes.put(code.toJson());
		}
		obj.put("flightCodes", codes);

		if (mOrigin != null) {
			obj.put("origin", mOrigin.toJson());
		}
		if (mDestination != null) {
			obj.put("destination", mDestination.toJson());
		}
		if (mDiverted != null) {
			obj.put("diverted", mDiverted.toJson());
		}
		if (mPlane != null) {
			obj.put("plane", mPlane.toJson());
		}
		obj.put("bearing", mBearing);
		obj.put("aircraftType", mAircraftType);
		obj.put("baggageClaim", mBaggageClaim);
		obj.put("distanceToTravel", mDistanceToTravel);
		obj.put("distanceTraveled", mDistanceTraveled);

		if (mRating != null) {
			JSONArray rating = new JSONArray();
			for (String value : mRating) {
				rating.put(value == null ? JSONObject.NULL : value);
			}
			obj.put("rating", rating);
		}
		if (mFlightNotes != null) {
			JSONArray notes = new JSONArray();
			for (FlightNote note : mFlightNotes) {
				notes.put(note.toJson());
			}
			obj.put("flightNotes", notes);
		}

		obj.put("changeReason", mChangeReason);
		obj.put("extraChangeReasons", mExtraChangeReasons);
		obj.put("hasSeenChange", mHasSeenChange);
		obj.put("isRepeating", mIsRepeating);
		obj.put("tripId", mTripId);
		obj.put("tripName", mTripName);
		obj.put("confirmationNumber", mConfirmationNumber);
		obj.put("seats", mSeats);
		obj.put("userLabel", mUserLabel);
		obj.put("userNotes", mUserNotes);

		return obj;
	}

	private void loadFromJson(JSONObject json) throws JSONException {
		// "flightCodes" and "origin" are required; "version" is ignored
		mFlightCodes = new ArrayList<FlightCode>();
		JSONArray codes = json.getJSONArray("flightCodes");
		for (int i = 0; i < codes.length(); i++) {
			FlightCode code = new FlightCode(codes.getJSONObject(i));
			addFlightCode(code, code.mFlags);
		}
		mOrigin = new Waypoint(json.getJSONObject("origin"));

		JSONObject wp = json.optJSONObject("destination");
		mDestination = (wp == null) ? null : new Waypoint(wp);
		wp = json.optJSONObject("diverted");
		mDiverted = (wp == null) ? null : new Waypoint(wp);
		JSONObject plane = json.optJSONObject("plane");
		mPlane = (plane == null) ? null : new Plane(plane);

		mFlightHistoryId = json.optInt("flightHistoryId", -1);
		String status = Waypoint.optString(json, "statusCode");
		mStatusCode = (status == null) ? "U" : status;
		mLastUpdated = json.optLong("lastUpdated", mLastUpdated);
		mBearing = json.optLong("bearing", -1L);
		mAircraftType = Waypoint.optString(json, "aircraftType");
		mBaggageClaim = Waypoint.optString(json, "baggageClaim");
		mDistanceToTravel = json.optInt("distanceToTravel", 0);
		mDistanceTraveled = json.optInt("distanceTraveled", 0);

		JSONArray rating = json.optJSONArray("rating");
		if (rating == null) {
			mRating = null;
		}
		else {
			mRating = new ArrayList<String>();
			for (int i = 0; i < rating.length(); i++) {
				mRating.add(rating.isNull(i) ? null : rating.getString(i));
			}
		}

		JSONArray notes = json.optJSONArray("flightNotes");
		if (notes == null) {
			mFlightNotes = null;
		}
		else {
			mFlightNotes = new ArrayList<FlightNote>();
			for (int i = 0; i < notes.length(); i++) {
				mFlightNotes.add(new FlightNote(notes.getJSONObject(i)));
			}
		}

		mChangeReason = Waypoint.optString(json, "changeReason");
		mExtraChangeReasons = Waypoint.optString(json, "extraChangeReasons");
		mHasSeenChange = json.optBoolean("hasSeenChange", false);
		mIsRepeating = json.optBoolean("isRepeating", false);
		mTripId = json.optInt("tripId", -1);
		mTripName = Waypoint.optString(json, "tripName");
		mConfirmationNumber = Waypoint.optString(json, "confirmationNumber");
		mSeats = Waypoint.optString(json, "seats");
		mUserLabel = Waypoint.optString(json, "userLabel");
		mUserNotes = Waypoint.optString(json, "userNotes");
	}
}
