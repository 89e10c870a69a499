package com.sollaza.flightlib.data;

/**
 * An aircraft type as one airline flies it.
 */
public class Aircraft {

	// The seat map page of this airline's aircraft
	public String mInfoUrl;
}
