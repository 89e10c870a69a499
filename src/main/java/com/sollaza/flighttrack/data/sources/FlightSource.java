package com.sollaza.flighttrack.data.sources;

import android.content.Context;
import android.net.Uri;
import android.sax.Element;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.larvalabs.svgandroid.SVG;
import com.sollaza.android.Log;
import com.sollaza.android.net.AndroidHttpClient;
import com.sollaza.flightlib.data.Airport;
import com.sollaza.flightlib.data.AirportDelayIndex;
import com.sollaza.flightlib.data.Flight;
import com.sollaza.flightlib.data.FlightCode;
import com.sollaza.flightlib.data.WeatherDayForecast;
import com.sollaza.flightlib.data.mock.MockList;
import com.sollaza.flightlib.utils.AddFlightsIntentUtils;
import com.sollaza.flightlib.utils.DateTimeUtils;
import com.sollaza.flighttrack.utils.DataUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.message.BasicNameValuePair;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The one place screens and containers get flight, airport, weather, delay and terminal-map data
 * from. Flights up to the FlightStats cutoff (DateTimeUtils.useFlightStats) come from FlightStats,
 * later ones from the schedules of the Flex API. Every method returns null when the data could not
 * be fetched or parsed.
 */
public class FlightSource {

	private static final String WUNDERGROUND_FORECAST_URL = "http://api.wunderground.com/auto/wui/geo/ForecastXML/index.xml?";

	/**
	 * Developer mock-flight server, the one MockList reads its groups from; answers in the
	 * FlightStats custom flight format.
	 */
	private static final String MOCK_FLIGHTS_URL = URI.create(MockList.BASE_URL_MOCK_LIST).resolve("/mock?").toString();

	/**
	 * Searches the flights a flight URI describes:
	 * flight://search/bynumber?airline=&flightnum=&(departuredate|arrivaldate)=yyyyMMdd,
	 * flight://search/byroute?[airline=]&origin=&destination=&(departuredate|arrivaldate)=yyyyMMdd,
	 * flight://search/random[?multiple=true], flight://add/fromjson?json= and the relative mock?id=N.
	 *
	 * @return the flights found, or null on failure or for an unknown URI
	 */
	public static ArrayList<Flight> getFlightsByUri(Uri uri, Context context) {
		Log.d("Getting flights for " + uri);

		String authority = uri.getAuthority();
		String action = uri.getLastPathSegment();

		if ("search".equals(authority)) {
			if ("random".equals(action)) {
				int flags = "true".equals(uri.getQueryParameter("multiple")) ? 1 : 0;
				return FlightStats.getRandomFlights(flags);
			}
			else if ("bynumber".equals(action) || "byroute".equals(action)) {
				// Bit 2 marks an arrival date
				int flags = 1;
				String date = uri.getQueryParameter("departuredate");
				if (date == null) {
					date = uri.getQueryParameter("arrivaldate");
					flags = 2;
				}
				Date searchDate = DateTimeUtils.parseFareCompareDate(date).getTime();
				String airline = uri.getQueryParameter("airline");

				if ("bynumber".equals(action)) {
					return getFlightsByNumber(airline, uri.getQueryParameter("flightnum"), searchDate, flags);
				}
				return getFlightsByRoute(airline, uri.getQueryParameter("origin"),
						uri.getQueryParameter("destination"), searchDate, flags);
			}
		}
		else if ("add".equals(authority) && "fromjson".equals(action)) {
			return getFlightsFromJson(uri.getQueryParameter("json"));
		}
		else if (authority == null && "mock".equals(action)) {
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("id", uri.getQueryParameter("id")));
			return DataSource.doRequest(MOCK_FLIGHTS_URL, params, new FlightStatsCustomResponseHandler());
		}

		Log.w("Unknown flight URI: " + uri);
		return null;
	}

	/**
	 * Rebuilds shared flights and replaces each with its live data when a search by its number
	 * finds it; a flight that cannot be found stays as shared.
	 */
	private static ArrayList<Flight> getFlightsFromJson(String json) {
		ArrayList<Flight> flights = AddFlightsIntentUtils.convertSharedStringToFlightList(json);
		if (flights == null) {
			return null;
		}

		ArrayList<Flight> results = new ArrayList<Flight>();
		for (Flight flight : flights) {
			FlightCode code = flight.getPrimaryFlightCode();
			Date date = DateTimeUtils.getTimeInLocalTimeZone(flight.mOrigin.getBestSearchDateTime());
			// A flight without a date cannot be searched for: it stays as shared.
			Flight liveFlight = date == null ? null
					: DataUtils.findFlight(getFlightsByNumber(code.mAirlineCode, code.mNumber, date, 1), flight);
			results.add(liveFlight != null ? liveFlight : flight);
		}

		return results;
	}

	public static ArrayList<Flight> getFlightsByNumber(String airline, String number, Date date, int flags) {
		if (DateTimeUtils.useFlightStats(date)) {
			return FlightStats.getFlightsByNumber(airline, number, date, flags);
		}
		return FlightStatsFlexAPI.getFlightsByNumber(airline, number, date, flags);
	}

	private static ArrayList<Flight> getFlightsByRoute(String airline, String origin, String destination, Date date,
			int flags) {
		if (DateTimeUtils.useFlightStats(date)) {
			return FlightStats.getFlightsByRoute(airline, origin, destination, date, flags);
		}
		return FlightStatsFlexAPI.getFlightsByRoute(airline, origin, destination, date, flags);
	}

	/**
	 * Fetches the latest data of the given flights from whichever source covers each one's date.
	 * The result holds only the flights found, not necessarily in the given order.
	 */
	public static ArrayList<Flight> getUpdatedFlights(ArrayList<Flight> flights) {
		ArrayList<Flight> updatedFlights = FlightStats.getUpdatedFlights(flights);
		if (updatedFlights != null) {
			updatedFlights.addAll(FlightStatsFlexAPI.getUpdatedFlights(flights));
		}
		return updatedFlights;
	}

	public static ArrayList<Flight> getFlightsById(Collection<Integer> flightHistoryIds) {
		return FlightStats.getFlightsById(flightHistoryIds);
	}

	public static Airport getExtendedAirportInformation(String airportCode) {
		return FlightStats.getExtendedAirportInformation(airportCode);
	}

	/**
	 * Weather Underground's forecast for the airport's position.
	 */
	public static ArrayList<WeatherDayForecast> getWundergroundForecast(Context context, Airport airport) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("query", String.format(Locale.US, "%f,%f", airport.mLatE6 / 1E6,
				airport.mLonE6 / 1E6)));
		return DataSource.doRequest(WUNDERGROUND_FORECAST_URL, params, new WundergroundResponseHandler(context));
	}

	/**
	 * The FlightStats delay index (0 to 5) of every airport that has one.
	 */
	public static ArrayList<AirportDelayIndex> getAirportDelayIndexes(Context context) {
		ArrayList<BasicNameValuePair> params = FlightStats.getBasicParams();
		params.add(new BasicNameValuePair("Service", "DelayIndexGetDelayIndexesService"));
		return DataSource.doRequest(FlightStats.getBaseUrl(), params, new DelayIndexResponseHandler());
	}

	public static SVG getTerminalMap(String url) {
		return DataSource.doRequest(url, null, new SVGResponseHandler());
	}

	/**
	 * Parses the FlightStats delay index response; null when it cannot be read or parsed.
	 */
	private static class DelayIndexResponseHandler implements ResponseHandler<ArrayList<AirportDelayIndex>> {

		public ArrayList<AirportDelayIndex> handleResponse(HttpResponse response) throws IOException {
			final ArrayList<AirportDelayIndex> indexes = new ArrayList<AirportDelayIndex>();

			String ns = "http://pathfinder-xml/DelayIndexService.xsd";
			RootElement root = new RootElement(ns, "DelayIndexGetDelayIndexesResponse");
			Element delayIndexElement = root.getChild(ns, "DelayIndex");
			delayIndexElement.setStartElementListener(new StartElementListener() {
				public void start(Attributes attributes) {
					AirportDelayIndex index = new AirportDelayIndex();
					index.mAirportCode = attributes.getValue("AirportCode");
					index.mDelayScore = Float.parseFloat(attributes.getValue("Score"));
					indexes.add(index);
				}
			});

			try {
				InputStream in = AndroidHttpClient.getUngzippedContent(response.getEntity());
				Xml.parse(in, Xml.Encoding.UTF_8, root.getContentHandler());
			}
			catch (SAXException e) {
				Log.e("Error parsing delay index results.", e);
				return null;
			}

			return indexes;
		}
	}
}
