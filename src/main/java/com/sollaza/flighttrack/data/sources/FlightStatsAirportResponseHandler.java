/*
 * Parses a FlightStats airport service XML reply into one Airport, using android.sax listeners
 * attached to a fixed element tree under AggregatedAirport. AggregatedAirport's start event fills
 * in identity and coordinates, and MetarReport supplies the temperature. Each WeatherDayForecast
 * is built in mCurrentForecast between its start and end events. Each delay Description becomes an
 * AirportDelay tagged with a string resource ID. The listeners must all be set before Xml.parse
 * runs, and a caught read or parse failure yields null instead of a partial airport.
 */
package com.sollaza.flighttrack.data.sources;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.sollaza.android.Log;
import com.sollaza.android.net.AndroidHttpClient;
import com.sollaza.flightlib.data.Airport;
import com.sollaza.flightlib.data.AirportDelay;
import com.sollaza.flightlib.data.WeatherDayForecast;
import com.sollaza.flightlib.utils.DataUtils;
import com.sollaza.flighttrack.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class FlightStatsAirportResponseHandler implements ResponseHandler<Airport> {

	/**
	 * The forecast being built: it is created when WeatherDayForecast starts, filled by the nested
	 * Forecast text, then added to the list and cleared when the element ends.
	 */
	protected WeatherDayForecast mCurrentForecast;

	/**
	 * This handler field is handed to the airport by reference, so delays added by
	 * DelayEndTextElementListener during parsing appear in airport.mDelays.
	 */
	protected final ArrayList<AirportDelay> mDelays = new ArrayList<AirportDelay>();

	@Override
	public Airport handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
		String rootTag = "AirportGetAirportsResponse";
		String namespace = "http://pathfinder-xml/AirportService.xsd";

		Log.v("Parsing AirportGetAirportsService...");

		Airport airport = new Airport();

		airport.mDelays = mDelays;
		final ArrayList<WeatherDayForecast> forecasts = new ArrayList<WeatherDayForecast>();
		airport.mWeatherDayForecasts = forecasts;

		// Listeners fire only for elements at these exact paths in this namespace. For example, a
		// Description directly under AggregatedAirport triggers no delay listener.
		RootElement root = new RootElement(namespace, rootTag);
		Element aggregatedAirport = root.getChild(namespace, "AggregatedAirport");
		Element metarReport = aggregatedAirport.getChild(namespace, "MetarReport");
		Element weatherForecast = aggregatedAirport.getChild(namespace, "WeatherForecast");
		Element weatherDayForecast = weatherForecast.getChild(namespace, "WeatherDayForecast");
		Element forecast = weatherDayForecast.getChild(namespace, "Forecast");
		Element closedDelay = aggregatedAirport.getChild(namespace, "ClosedDelay");
		Element closedDelayDesc = closedDelay.getChild(namespace, "Description");
		Element genArrivalDelay = aggregatedAirport.getChild(namespace, "GeneralArrivalDelay");
		Element genArrivalDelayDesc = genArrivalDelay.getChild(namespace, "Description");
		Element genDepDelay = aggregatedAirport.getChild(namespace, "GeneralDepartureDelay");
		Element genDepDelayDesc = genDepDelay.getChild(namespace, "Description");

		Element groundDelay = aggregatedAirport.getChild(namespace, "GroundDelay");
		Element groundDelayDesc = groundDelay.getChild(namespace, "Description");
		Element groundStopDelay = aggregatedAirport.getChild(namespace, "GroundStopDelay");
		Element groundStopDelayDesc = groundStopDelay.getChild(namespace, "Description");

		// airport is reassigned in the catch blocks, so the anonymous listeners need this final
		// copy to reach it.
		final Airport airportForListeners = airport;

		aggregatedAirport.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				airportForListeners.mAirportCode = attributes.getValue("AirportCode");
				airportForListeners.mName = attributes.getValue("Name");
				airportForListeners.mCity = attributes.getValue("City");
				airportForListeners.mCountryCode = attributes.getValue("CountryCode");
				airportForListeners.mStateCode = attributes.getValue("StateCode");

				// Longitude is read only when a latitude is present, so a reply that has only a
				// longitude leaves both coordinates unset.
				String lat = attributes.getValue("Latitude");
				if (lat != null && lat.length() > 0) {
					airportForListeners.mLatE6 = DataUtils.convertFloatToE6(Float.parseFloat(lat));

					String lon = attributes.getValue("Longitude");
					if (lon != null && lon.length() > 0) {
						airportForListeners.mLonE6 = DataUtils.convertFloatToE6(Float.parseFloat(lon));
					}
				}
			}
		});

		metarReport.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				String temp = attributes.getValue("Temperature");
				if (temp != null && temp.length() > 0) {
					airportForListeners.mTempFahrenheit = Integer.parseInt(temp);
				}
			}
		});

		weatherDayForecast.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				mCurrentForecast = new WeatherDayForecast();
				mCurrentForecast.mDay = attributes.getValue("Day");
			}
		});

		forecast.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				mCurrentForecast.mForecast = body.trim();
			}
		});

		weatherDayForecast.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				forecasts.add(mCurrentForecast);
				mCurrentForecast = null;
			}
		});

		// Each delay category gets its own listener instance, which carries the resource ID used
		// as the delay type.
		closedDelayDesc.setEndTextElementListener(new DelayEndTextElementListener(R.string.delay_closed));
		genArrivalDelayDesc.setEndTextElementListener(new DelayEndTextElementListener(R.string.delay_arrival));
		genDepDelayDesc.setEndTextElementListener(new DelayEndTextElementListener(R.string.delay_departure));
		groundDelayDesc.setEndTextElementListener(new DelayEndTextElementListener(R.string.delay_ground));
		groundStopDelayDesc.setEndTextElementListener(new DelayEndTextElementListener(R.string.delay_ground_stop));

		try {
			InputStream in = AndroidHttpClient.getUngzippedContent(response.getEntity());
			Xml.parse(in, Xml.Encoding.UTF_8, root.getContentHandler());
		}
		catch (IOException e) {
			Log.e("Error reading FlightStats stream.", e);
			airport = null;
		}
		catch (SAXException e) {
			Log.e("Error parsing FlightStats results.", e);
			airport = null;
		}
		catch (AssertionError e) {
			Log.e("Error reading FlightStats stream.", e);
			airport = null;
		}

		return airport;
	}

	/**
	 * An inner class, so end() can append the trimmed description to the outer handler's mDelays.
	 */
	private class DelayEndTextElementListener implements EndTextElementListener {
		private int mTypeStrId;

		public DelayEndTextElementListener(int typeStrId) {
			mTypeStrId = typeStrId;
		}

		@Override
		public void end(String body) {
			mDelays.add(new AirportDelay(mTypeStrId, body.trim()));
		}
	}
}
