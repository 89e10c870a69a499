/*
 * Builds request URIs and query parameters for the Flex connections service and runs them through
 * doRequest with a FlightStatsFlexSchedulesResponseHandler, which turns the JSON into Flight
 * objects. getFlightsByNumber and getFlightsByRoute differ in their path and extra filters.
 * getUpdatedFlights re-queries chosen flights by number and matches each result back to its input
 * flight.
 */
package com.sollaza.flighttrack.data.sources;

import com.sollaza.flightlib.data.Flight;
import com.sollaza.flightlib.data.FlightCode;
import com.sollaza.flightlib.utils.DateTimeUtils;
import com.sollaza.flighttrack.utils.DataUtils;

import java.util.ArrayList;
import java.util.Date;

import org.apache.http.client.ResponseHandler;
import org.apache.http.message.BasicNameValuePair;

/**
 * Queries the FlightStats Flex API for scheduled flights.
 */
public class FlightStatsFlexAPI extends DataSource {

	private static final String FLEX_BASE_URI = "https://api.flightstats.com/flex";

	private static final String FLEX_APP_ID = "YOUR_FLEX_APP_ID";
	private static final String FLEX_APP_KEY = "YOUR_FLEX_APP_KEY";

	/**
	 * Returns a new list on each call, so callers can append their own parameters without
	 * affecting other requests.
	 */
	private static ArrayList<BasicNameValuePair> getBasicParams() {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

		params.add(new BasicNameValuePair("appId", FLEX_APP_ID));
		params.add(new BasicNameValuePair("appKey", FLEX_APP_KEY));

		return params;
	}
	
	private static ArrayList<BasicNameValuePair> getFlightsByNumberParams() {
		ArrayList<BasicNameValuePair> params = getBasicParams();
		// Asks for nonstop flights with ratings included; the response handler turns those ratings
		// into mRating.
		params.add(new BasicNameValuePair("flightType", "NON_STOP"));
		params.add(new BasicNameValuePair("extendedOptions", "includeRatings"));
		return params;
	}
	
	private static ArrayList<BasicNameValuePair> getFlightsByRouteParams(String airline) {
		ArrayList<BasicNameValuePair> params = getBasicParams();
		// The carriers filter is added only for a non-empty airline, so null or an empty string
		// searches all carriers.
		if (airline != null && airline.length() > 0) {
			params.add(new BasicNameValuePair("carriers", airline));
		}
		params.add(new BasicNameValuePair("flightType", "NON_STOP"));
		params.add(new BasicNameValuePair("extendedOptions", "includeRatings"));
		// Route searches also ask for operated flights only, which number searches do not.
		params.add(new BasicNameValuePair("codeshareType", "OPERATED_ONLY"));
		return params;
	}
	
	/**
	 * Returns a list of flights given a flight code and date.
	 * 
	 * @param airline
	 * @param flightNum
	 * @param date
	 * @param flags
	 * @return
	 */
	public static ArrayList<Flight> getFlightsByNumber(String airline, String flightNum, Date date, int flags) {
		// Build the URI and query parameters
		String uri = FLEX_BASE_URI + "/connections/rest/v1/json/direct/flight/" + airline + "/" + flightNum;
		// Bit 2 of flags selects the arriving date; for example, flags 2 or 3 give "arriving",
		// while 0 or 1 give "departing".
		String directionString = (((flags&2)!=0) ? "arriving" : "departing");
		// The URI ends in "?" before any parameters are added.
		uri += "/" + directionString + "/" + DateTimeUtils.formatFlightStatsFlexAPIDate(date) + "?";
		ArrayList<BasicNameValuePair> params = getFlightsByNumberParams();
		
		ResponseHandler<ArrayList<Flight>> responseHandler;
		// Passing the airline lets the handler flag codes on that airline.
		responseHandler = new FlightStatsFlexSchedulesResponseHandler(date, airline);
		
		// Perform the request and return
		return doRequest(uri, params, responseHandler);
	}

	/**
	 * Returns a list of non-stop flights between two airports on the given date.
	 * 
	 * @return
	 */
	
	public static ArrayList<Flight> getFlightsByRoute(String airline, String departs, String arrives, Date date, int flags) {
		// Uses the connecting path, whereas number searches use direct; the nonstop limit comes
		// from the flightType parameter.
		String uri = FLEX_BASE_URI + "/connections/rest/v1/json/connecting/from/" + departs + "/to/" + arrives;
		String directionString = ((flags&2)!=0) ? "arriving" : "departing";
		uri += "/" + directionString + "/" + DateTimeUtils.formatFlightStatsFlexAPIDate(date) + "?";
		ArrayList<BasicNameValuePair> params = getFlightsByRouteParams(airline);
		
		ResponseHandler<ArrayList<Flight>> responseHandler;
		responseHandler = new FlightStatsFlexSchedulesResponseHandler(date, airline);
		
		// Perform the request and return
		return doRequest(uri, params, responseHandler);
	}
	
	/**
	 * Updates and returns a list of the provided flights.
	 * 
	 * @param flights
	 * @return
	 */
	public static ArrayList<Flight> getUpdatedFlights(ArrayList<Flight> flights) {
		// Holds only the flights that were re-queried and matched, in input order, so it can be
		// shorter than the input.
		ArrayList<Flight> updatedFlights = new ArrayList<Flight>();

		for (Flight f : flights) {
			if (f.mOrigin == null) {
				continue;
			}

			// The date comes from the origin's most relevant time converted to the local time
			// zone; a null result skips the flight.
			Date departureDate = DateTimeUtils.getTimeInLocalTimeZone(f.mOrigin.getMostRelevantDateTime());
			if (departureDate != null && DateTimeUtils.useFareCompare(departureDate)) {
				// Both checks must pass before any network request is made for this flight.
				if (DateTimeUtils.refreshFareCompareFlight(f)) {
					FlightCode code = f.getPrimaryFlightCode();
					// Flags 1 leaves bit 2 clear, so this search is by departing date.
					ArrayList<Flight> flightsByNumber = FlightStatsFlexAPI.getFlightsByNumber(code.mAirlineCode,
							code.mNumber, departureDate, 1);
					// DataUtils.findFlight matches the fresh results to the original flight, and a
					// flight with no match is left out of the output.
					Flight updatedFlight = DataUtils.findFlight(flightsByNumber, f);

					if (updatedFlight != null) {
						updatedFlights.add(updatedFlight);
					}
				}
			}
		}

		return updatedFlights;
	}
}
