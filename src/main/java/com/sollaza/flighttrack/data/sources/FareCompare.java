/*
 * Builds the query parameters for a FareCompare schedule lookup, either by airline and flight
 * number or by origin and destination airports, and supplies the base address they go with. Both
 * builders handle the date the same way: DateTimeUtils formats it, and the flags decide whether it
 * is sent under a departure or an arrival key.
 */
package com.sollaza.flighttrack.data.sources;

import com.sollaza.flightlib.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.Date;

import org.apache.http.message.BasicNameValuePair;

public class FareCompare {
	
	private static final String FARECOMPARE_URL = "http://www.farecompare.com/fsjson/getScheduleXML.html?";
	
	public static String getBaseUrl() {
		return FARECOMPARE_URL;
	}
	
	/**
	 * Both airline and flight number are always added, even when null or empty. For example, flags
	 * 0 gives airline, flightNumber and departureDate, in that order.
	 */
	public static ArrayList<BasicNameValuePair> getFlightsByNumberParams(String airlineCode, String flightNumber, Date date, int flags) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		
		params.add(new BasicNameValuePair("airline", airlineCode));
		params.add(new BasicNameValuePair("flightNumber", flightNumber));
		
		// Flag bit 2 selects searching by arrival date
		String dateParam = "departureDate";
		if ((flags & 2) != 0) {
			dateParam = "arrivalDate";
		}
		params.add(new BasicNameValuePair(dateParam, DateTimeUtils.formatFareCompareDate(date)));
		
		return params;
	}
	
	public static ArrayList<BasicNameValuePair> getFlightsByRouteParams(String airlineCode,
			String airportCodeFrom, String airportCodeTo, Date date, int flags) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

		// Unlike the number search, the airline is optional here. A null or empty code leaves the
		// parameter out entirely.
		if (airlineCode != null && airlineCode.length() > 0) {
			params.add(new BasicNameValuePair("airline", airlineCode));
		}
		params.add(new BasicNameValuePair("origin", airportCodeFrom));
		params.add(new BasicNameValuePair("destination", airportCodeTo));
		
		String dateParam = "departureDate";
		// For example, flags 3 has bit 2 set, so the date goes out as arrivalDate.
		if ((flags & 2) != 0) {
			dateParam = "arrivalDate";
		}
		params.add(new BasicNameValuePair(dateParam, DateTimeUtils.formatFareCompareDate(date)));
		
		return params;
	}

}
