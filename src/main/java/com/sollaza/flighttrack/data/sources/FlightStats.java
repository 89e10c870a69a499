/*
 * Builds FlightStats query parameter lists and sends them to one base URL through doRequest, with
 * a response handler that turns the reply into flights or an airport. Every request starts from
 * getBasicParams, which carries the login parameter, and then adds a Service name and the fields
 * that service needs. Random flights take two round trips: a history search yields flight history
 * IDs, and getFlightsById then fetches those flights in full. getUpdatedFlights splits tracked
 * flights into per-number lookups and one ID lookup, which is batched when it holds too many IDs.
 */
package com.sollaza.flighttrack.data.sources;

import com.sollaza.android.Log;
import com.sollaza.flightlib.data.Airport;
import com.sollaza.flightlib.data.Flight;
import com.sollaza.flightlib.data.FlightCode;
import com.sollaza.flightlib.data.sources.FlightStatsDbUtils;
import com.sollaza.flightlib.utils.DateTimeUtils;
import com.sollaza.flighttrack.utils.DataUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

import org.apache.http.client.ResponseHandler;
import org.apache.http.message.BasicNameValuePair;

public class FlightStats extends DataSource {

	private static final String FLIGHTSTATS_URL = "http://www.pathfinder-xml.com/development/xml?";

	private static final String FLIGHTSTATS_GUID = "YOUR_FLIGHTSTATS_GUID";

	/**
	 * Largest number of flight history IDs sent in one request; getFlightsById splits larger
	 * collections into batches of this size.
	 */
	private static final int FLIGHTSTATS_ID_QUERY_LIMIT = 20;

	// If a flight data source is asked to refresh information on a flight that we know has landed,
	// we exclude that flight ID when the flight has landed longer than this many milliseconds ago.
	private static final long STOP_UPDATING_INTERVAL = 86400000L;

	/**
	 * Sent as desiredResults in the history search that getRandomFlights runs first.
	 */
	private static final int MAX_RANDOM_FLIGHTS = 10;

	public static String getBaseUrl() {
		return FLIGHTSTATS_URL;
	}

	/**
	 * Flags bit 2 switches the date parameter from departureDate to arrivalDate. For example,
	 * flags 3 sends arrivalDate and flags 1 sends departureDate; other bits have no effect here.
	 */
	private static ArrayList<BasicNameValuePair> getFlightsByNumberParams(String airline, String flightNum, Date date,
			int flags) {
		ArrayList<BasicNameValuePair> params = getBasicParams();

		params.add(new BasicNameValuePair("Service", "FlightHistoryCustomGetMultipleFlightsService"));
		params.add(new BasicNameValuePair("info.requestedFlights[0].airline.airlineCode", airline));
		params.add(new BasicNameValuePair("info.requestedFlights[0].flightNumber", flightNum));
		// Flag 2 marks the date as the arrival date
		boolean isArrival = (flags & 2) != 0;
		String dateParamName = "info.requestedFlights[0].departureDate";
		if (isArrival) {
			dateParamName = "info.requestedFlights[0].arrivalDate";
		}
		params.add(new BasicNameValuePair(dateParamName, DateTimeUtils.formatFlightStatsDateTime(date)));

		return params;
	}

	/**
	 * Same shape as the number lookup, but for a route. The airline code is left out entirely when
	 * it is null or empty, so the route search is not limited to one airline.
	 */
	private static ArrayList<BasicNameValuePair> getFlightsByRouteParams(String airline, String departs, String arrives,
			Date date, int flags) {
		ArrayList<BasicNameValuePair> params = getBasicParams();

		params.add(new BasicNameValuePair("Service", "FlightHistoryCustomGetMultipleFlightsService"));
		if (airline != null && airline.length() > 0) {
			params.add(new BasicNameValuePair("info.requestedRoute.airline.airlineCode", airline));
		}
		params.add(new BasicNameValuePair("info.requestedRoute.originAirport.airportCode", departs));
		params.add(new BasicNameValuePair("info.requestedRoute.destinationAirport.airportCode", arrives));
		// Flag 2 marks the date as the arrival date
		boolean isArrival = (flags & 2) != 0;
		String dateParamName = "info.requestedRoute.departureDate";
		if (isArrival) {
			dateParamName = "info.requestedRoute.arrivalDate";
		}
		params.add(new BasicNameValuePair(dateParamName, DateTimeUtils.formatFlightStatsDateTime(date)));

		return params;
	}

	/**
	 * Returns false only when the status code is "L" and the destination's most relevant time is
	 * at least STOP_UPDATING_INTERVAL before now. For example, landing 25 hours ago gives a diff
	 * of 90,000,000, which is at least 86,400,000, so there is no refresh; landing 2 hours ago
	 * still refreshes.
	 */
	private static boolean shouldRefreshFlightWithId(Flight flight) {
		// We should *always* refresh flight info with a flight ID
		// *unless* the flight was landed over a day ago.
		// If the flight's not landed, we'll always want to update it.

		boolean land = true;
		long now = Calendar.getInstance().getTime().getTime();
		if (flight.mStatusCode.equals("L") && flight.mDestination != null
				&& flight.mDestination.getMostRelevantDateTime() != null) {
			Date arrival = flight.mDestination.getMostRelevantDateTime().getTime();

			long diff = now - arrival.getTime();
			if (diff >= STOP_UPDATING_INTERVAL) {
				land = false;
			}
		}

		return land;
	}

	/**
	 * Returns null for an empty collection, and getFlightsById turns that into an empty list
	 * without sending a request. Otherwise each ID gets its own indexed requestedFlights[i].id
	 * entry, in iteration order.
	 */
	private static ArrayList<BasicNameValuePair> getFlightsByIdParams(Collection<Integer> flightHistoryIds) {
		ArrayList<BasicNameValuePair> params = null;

		if (flightHistoryIds.size() != 0) {
			params = getBasicParams();

			params.add(new BasicNameValuePair("Service", "FlightHistoryCustomGetMultipleFlightsService"));
			int i = 0;
			for (int id : flightHistoryIds) {
				params.add(new BasicNameValuePair("info.requestedFlights[" + i + "].id", id + ""));
				i++;
			}
		}

		return params;
	}

	/**
	 * Picks a random airline through FlightStatsDbUtils and asks the history service for up to
	 * MAX_RANDOM_FLIGHTS of its flights, with status criterion "A" and codeshares excluded.
	 */
	private static ArrayList<BasicNameValuePair> getRandomFlightsParams() {
		String airline = FlightStatsDbUtils.getRandomAirline();

		ArrayList<BasicNameValuePair> params = getBasicParams();

		params.add(new BasicNameValuePair("Service", "FlightHistoryGetRecordsService"));

		params.add(new BasicNameValuePair("info.specificationFlights[0].airline.airlineCode", airline));
		params.add(new BasicNameValuePair("info.criterionFlightStatus[0]", "A"));
		params.add(new BasicNameValuePair("info.specificationFlights[0].searchCodeshares", "false"));
		params.add(new BasicNameValuePair("info.flightHistoryGetRecordsRequestedData.desiredResults", ""
				+ MAX_RANDOM_FLIGHTS));

		Calendar yesterday = Calendar.getInstance();
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_YEAR, 1);
		yesterday.add(Calendar.DAY_OF_YEAR, -1);

		String yesterdayString = DateTimeUtils.formatFlightStatsDate(yesterday.getTime());
		String tomorrowString = DateTimeUtils.formatFlightStatsDate(tomorrow.getTime());
		// The departure window spans three calendar days, from yesterday at 00:00 to tomorrow at
		// 23:59.
		params.add(new BasicNameValuePair("info.specificationDateRange.departureDateTimeMin", yesterdayString + "00:00"));
		params.add(new BasicNameValuePair("info.specificationDateRange.departureDateTimeMax", tomorrowString + "23:59"));

		return params;
	}

	private static ArrayList<BasicNameValuePair> getExtendedAirportInfoParams(String airportCode) {
		ArrayList<BasicNameValuePair> params = getBasicParams();

		params.add(new BasicNameValuePair("Service", "AirportGetAirportsService"));
		params.add(new BasicNameValuePair("airportGetAirportsInfo.airportGetAirportsRequestedData.aggregatedAirports",
				"true"));
		params.add(new BasicNameValuePair("airportGetAirportsInfo.airport.airportCode", airportCode));

		return params;
	}

	/**
	 * Each call returns a new list, so every builder can append its own parameters freely.
	 */
	static ArrayList<BasicNameValuePair> getBasicParams() {
		ArrayList<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("login.guid", FLIGHTSTATS_GUID));

		return parameters;
	}

	public static ArrayList<Flight> getFlightsByNumber(String airline, String flightNum, Date date, int flags) {
		String url = getBaseUrl();
		ArrayList<BasicNameValuePair> params = getFlightsByNumberParams(airline, flightNum, date, flags);
		ResponseHandler<ArrayList<Flight>> responseHandler = new FlightStatsCustomResponseHandler(airline);
		return doRequest(url, params, responseHandler);
	}

	public static ArrayList<Flight> getFlightsByRoute(String airline, String departs, String arrives, Date date,
			int flags) {
		String url = getBaseUrl();
		ArrayList<BasicNameValuePair> params = getFlightsByRouteParams(airline, departs, arrives, date, flags);
		ResponseHandler<ArrayList<Flight>> responseHandler = new FlightStatsCustomResponseHandler(airline);
		return doRequest(url, params, responseHandler);
	}

	public static ArrayList<Flight> getFlightsById(Collection<Integer> flightHistoryIds) {
		// Above the limit, the IDs are copied and drained from the front into batches, and each
		// batch is fetched by a recursive call that takes the small-collection path. For example,
		// 45 IDs become batches of 20, 20 and 5. If any batch returns null, the whole call returns
		// null and drops the results already gathered.
		if (flightHistoryIds.size() > FLIGHTSTATS_ID_QUERY_LIMIT) {
			Log.d("There are so many flights, batching requests by flightHistoryId...");

			// If there are too many flight history IDs, batch the requests by that
			ArrayList<Flight> allResults = new ArrayList<Flight>();
			ArrayList<Integer> ids = new ArrayList<Integer>(flightHistoryIds);
			ArrayList<Integer> currentBatch = new ArrayList<Integer>(FLIGHTSTATS_ID_QUERY_LIMIT);

			while (ids.isEmpty() == false) {
				currentBatch.add(ids.remove(0));
				if (currentBatch.size() == FLIGHTSTATS_ID_QUERY_LIMIT) {
					ArrayList<Flight> current = getFlightsById(currentBatch);
					if (current == null) {
						return null;
					}
					allResults.addAll(current);
					currentBatch.clear();
				}
			}

			// Get all remaining
			if (currentBatch.size() > 0) {
				ArrayList<Flight> current = getFlightsById(currentBatch);
				if (current == null) {
					return null;
				}
				allResults.addAll(current);
			}

			return allResults;
		}

		// If there is a small amount of IDs, just straight up query them
		String url = getBaseUrl();
		ArrayList<BasicNameValuePair> params = getFlightsByIdParams(flightHistoryIds);
		ResponseHandler<ArrayList<Flight>> responseHandler = new FlightStatsCustomResponseHandler();
		return (params == null) ? new ArrayList<Flight>() : doRequest(url, params, responseHandler);
	}

	/**
	 * Flag bit 1 refetches every flight found by ID; otherwise one flight is chosen at random. The
	 * history records are then replaced by whatever getFlightsById returns. A null or empty first
	 * response is returned unchanged.
	 */
	public static ArrayList<Flight> getRandomFlights(int flags) {
		String url = getBaseUrl();
		ArrayList<BasicNameValuePair> params = getRandomFlightsParams();
		ResponseHandler<ArrayList<Flight>> responseHandler = new FlightStatsHistoryResponseHandler();
		ArrayList<Flight> flights = doRequest(url, params, responseHandler);

		if (flights != null && flights.size() > 0) {
			ArrayList<Integer> flightHistoryIds = new ArrayList<Integer>();
			// Flag 1 requests all found flights instead of a single random one
			if ((flags & 1) != 0) {
				for (Flight flight : flights) {
					flightHistoryIds.add(flight.mFlightHistoryId);
				}
			}
			else {
				// Math.random is in [0,1), so with 10 flights the index is 0 to 9.
				int rand = (int) Math.floor(Math.random() * flights.size());
				flightHistoryIds.add(flights.get(rand).mFlightHistoryId);
			}
			flights = getFlightsById(flightHistoryIds);
		}

		return flights;
	}

	public static Airport getExtendedAirportInformation(String airportCode) {
		String url = getBaseUrl();
		ArrayList<BasicNameValuePair> params = getExtendedAirportInfoParams(airportCode);
		ResponseHandler<Airport> responseHandler = new FlightStatsAirportResponseHandler();
		return doRequest(url, params, responseHandler);
	}

	/**
	 * Flights without an origin, or whose local departure time fails DateTimeUtils.useFlightStats,
	 * are left out of the result rather than passed through. Flights with a history ID are
	 * collected and fetched together at the end; the others cost one request each.
	 */
	public static ArrayList<Flight> getUpdatedFlights(ArrayList<Flight> flights) {
		ArrayList<Flight> allFlights = new ArrayList<Flight>();
		ArrayList<Integer> idsToRefresh = new ArrayList<Integer>();

		for (Flight flight : flights) {
			if (flight.mOrigin != null) {
				Date departureDate = DateTimeUtils.getTimeInLocalTimeZone(flight.mOrigin.getMostRelevantDateTime());
				if (departureDate != null && DateTimeUtils.useFlightStats(departureDate)) {
					if (flight.mFlightHistoryId != -1) {
						if (shouldRefreshFlightWithId(flight) == true) {
							idsToRefresh.add(flight.mFlightHistoryId);
						}
					}
					else {
						// Without a flight history ID, look the flight up by its number and departure date
						FlightCode flightCode = flight.getPrimaryFlightCode();
						// A flags value of 1 leaves bit 2 clear, so the date is sent as the
						// departure date.
						ArrayList<Flight> results = getFlightsByNumber(flightCode.mAirlineCode, flightCode.mNumber,
								departureDate, 1);

						Flight f = DataUtils.findFlight(results, flight);

						if (f != null) {
							allFlights.add(f);
						}
					}
				}
			}
		}

		if (idsToRefresh.isEmpty() == false) {
			ArrayList<Flight> results = getFlightsById(idsToRefresh);
			// A failed ID fetch makes the whole result null, even though flights already found by
			// number were collected.
			if (results == null) {
				allFlights = null;
			}
			else {
				allFlights.addAll(results);
			}
		}

		return allFlights;
	}

}
