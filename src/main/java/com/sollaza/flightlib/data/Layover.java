package com.sollaza.flightlib.data;

import com.sollaza.flightlib.data.sources.FlightStatsDbUtils;
import com.sollaza.flightlib.utils.DateTimeUtils;

import java.util.Calendar;

public class Layover {
	public String mAirportCode;
	public int mDuration;
	public boolean mIsOvercooked;

	// Minimum/maximum amount of time between flights before we don't consider
	// it a layover.
	private static final int LAYOVER_MIN_CUTOFF = -1000 * 60 * 60 * 3; // 3h
	/**
	 * Bounds are exclusive and in milliseconds: -10,800,000 < gap < 43,200,000. A departure up to
	 * 3h before the prior arrival still counts.
	 */
	private static final int LAYOVER_CUTOFF = 1000 * 60 * 60 * 12; // 12h

	//////////////////////////////////////////////////////////////////////////////////////
	// Constructors

	public Layover(Flight origin, Flight dest) {
		mAirportCode = origin.getArrivalWaypoint().mAirportCode;

		Calendar start = origin.getArrivalWaypoint().getMostRelevantDateTime();
		Calendar end = dest.mOrigin.getMostRelevantDateTime();
		// No checks run here; isLayover holds the null, data and airport checks.
		mDuration = DateTimeUtils.compareDateTimes(start, end);

		// Only consider it overcooked if both flights are overcooked
		mIsOvercooked = DateTimeUtils.isFlightOvercooked(origin) && DateTimeUtils.isFlightOvercooked(dest);
	}

	//////////////////////////////////////////////////////////////////////////////////////
	// Convenience methods

	public Airport getAirport() {
		return FlightStatsDbUtils.getAirport(mAirportCode);
	}

	//////////////////////////////////////////////////////////////////////////////////////
	// Static methods

	/**
	 * Determines whether or not there is a layover between two flights.
	 * 
	 * @param origin
	 * @param dest
	 * @return true if there is a layover between origin and dest
	 */
	public static boolean isLayover(Flight origin, Flight dest) {
		if (origin == null || dest == null) {
			return false;
		}

		if (!origin.hasSufficientData() || !dest.hasSufficientData()) {
			return false;
		}

		String prevAirportCode = origin.getArrivalWaypoint().mAirportCode;
		String currAirportCode = dest.mOrigin.mAirportCode;
		if (!prevAirportCode.equals(currAirportCode)) {
			return false;
		}

		Calendar start = origin.getArrivalWaypoint().getMostRelevantDateTime();
		Calendar end = dest.mOrigin.getMostRelevantDateTime();

		long duration = end.getTimeInMillis() - start.getTimeInMillis();
		// For example, an arrival at 10:00 and a departure at 21:59 is a layover; a departure at
		// 22:00 is not.
		if (duration <= LAYOVER_MIN_CUTOFF || duration >= LAYOVER_CUTOFF) {
			return false;
		}

		return true;
	}
}
