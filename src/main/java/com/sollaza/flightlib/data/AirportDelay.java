package com.sollaza.flightlib.data;

/**
 * A delay program reported for an airport, e.g. a ground stop.
 */
public class AirportDelay {

	// The string resource naming the kind of delay, e.g. R.string.delay_ground_stop
	public int mTypeStrId;

	public String mDescription;

	public AirportDelay(int typeStrId, String description) {
		mTypeStrId = typeStrId;
		mDescription = description;
	}
}
