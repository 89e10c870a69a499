package com.sollaza.flightlib.data;

import com.sollaza.flightlib.data.sources.FlightStatsDbUtils;

/**
 * The FlightStats delay index of one airport.
 */
public class AirportDelayIndex {

	public String mAirportCode;

	// 0 (no delays) to 5 (excessive delays)
	public float mDelayScore;

	/**
	 * @return the airport from the database, or null when the code is unknown
	 */
	public Airport getAirport() {
		return FlightStatsDbUtils.getAirport(mAirportCode);
	}

	public int getDelayCategory() {
		return getDelayCategory(mDelayScore);
	}

	/**
	 * @return 0 very low (below 1), 1 low, 2 moderate, 3 significant, 4 excessive (4 and up), or -1
	 *         for a negative or NaN score
	 */
	public static int getDelayCategory(float score) {
		if (Float.isNaN(score) || score < 0) {
			return -1;
		}
		if (score < 1) {
			return 0;
		}
		if (score < 2) {
			return 1;
		}
		if (score < 3) {
			return 2;
		}
		if (score < 4) {
			return 3;
		}
		return 4;
	}
}
