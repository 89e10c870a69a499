package com.sollaza.flighttrack.data;

import com.sollaza.flightlib.data.Airport;
import com.sollaza.flightlib.data.Flight;
import com.sollaza.flightlib.data.sources.FlightStatsDbUtils;
import com.sollaza.flightlib.utils.DateTimeUtils;

import java.util.Calendar;

// Represents the layover between two flights
public class Layover {

	// Layovers can be up to 12 hours in length
	private static final int LAYOVER_CUTOFF = 12 * 3600 * 1000;

	// The second flight may depart at most 3 hours before the first one arrives
	private static final int LAYOVER_MIN_CUTOFF = -3 * 3600 * 1000;

	/**
	 * Arrival airport of the first flight. When isLayover() holds, this is also the second
	 * flight's origin.
	 */
	public String mAirportCode;

	// Length of the layover, as computed by DateTimeUtils.compareDateTimes()
	public int mDuration;

	// If both flights are overcooked
	public boolean mIsOvercooked;

	/**
	 * The arguments are not checked. Callers should pass only pairs for which isLayover() returned
	 * true.
	 */
	public Layover(Flight f1, Flight f2) {
		mAirportCode = f1.getArrivalWaypoint().mAirportCode;

		Calendar c1 = f1.getArrivalWaypoint().getMostRelevantDateTime();
		Calendar c2 = f2.mOrigin.getMostRelevantDateTime();

		mDuration = DateTimeUtils.compareDateTimes(c1, c2);

		mIsOvercooked = DateTimeUtils.isFlightOvercooked(f1) && DateTimeUtils.isFlightOvercooked(f2);
	}

	public Airport getAirport() {
		return FlightStatsDbUtils.getAirport(mAirportCode);
	}

	public static boolean isLayover(Flight f1, Flight f2) {
		// Check to see if both flights have enough data to work with
		if (f1 != null && f2 != null && f1.hasSufficientData() && f2.hasSufficientData()) {
			String c1 = f1.getArrivalWaypoint().mAirportCode;
			String c2 = f2.mOrigin.mAirportCode;

			// Case-sensitive comparison of the two airport codes.
			if (c1.equals(c2)) {
				// Two flights are considered a layover scenario if they satisfy the following:
				// 1. They line up at the same airport
				// 2. The second flight doesn't depart too long before the first flight arrives
				//    @see LAYOVER_MIN_CUTOFF
				// 3. The second flight doesn't depart too far after the first flight arrives
				//    @see LAYOVER_CUTOFF
				Calendar t1 = f1.getArrivalWaypoint().getMostRelevantDateTime();
				Calendar t2 = f2.mOrigin.getMostRelevantDateTime();
				long diff = t2.getTimeInMillis() - t1.getTimeInMillis();
				// Both bounds are exclusive. Departing exactly 3 h early gives diff = -10,800,000,
				// and waiting exactly 12 h gives 43,200,000. Neither counts as a layover.
				return (diff > LAYOVER_MIN_CUTOFF) && (diff < LAYOVER_CUTOFF);
			}
		}
		return false;
	}
}
