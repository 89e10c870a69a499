package com.sollaza.flightlib.data;

/**
 * One terminal map of an airport.
 */
public class AirportMap {

	// Tab title, e.g. "Terminal 1"
	public String mName;

	// Where the SVG is
	public String mUrl;
}
