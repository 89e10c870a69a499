/*
 * Streams an HTTP response body through Android's SAX element API and turns each FlightHistory
 * record into a Flight. The FlightHistory start listener creates a fresh Flight and FlightCode.
 * The Airline, Origin and Destination listeners then fill those in, so they rely on the parent's
 * start having run first for the current record. Each record is appended when its element closes,
 * and any read or parse failure returns null instead of a partial list.
 */
package com.sollaza.flighttrack.data.sources;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.sollaza.android.Log;
import com.sollaza.android.net.AndroidHttpClient;
import com.sollaza.flightlib.data.Flight;
import com.sollaza.flightlib.data.FlightCode;
import com.sollaza.flightlib.data.Waypoint;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class FareCompareResponseHandler implements ResponseHandler<ArrayList<Flight>> {	
	/**
	 * These hold the record being built, shared across callbacks as fields because the anonymous
	 * listeners cannot reassign locals. Each FlightHistory start replaces them.
	 */
	protected Flight mCurrentFlight;
	protected FlightCode mCurrentFlightCode;
	
	@Override
	public ArrayList<Flight> handleResponse(HttpResponse response)
			throws ClientProtocolException, IOException {
		Log.v("Parsing FareCompare request...");
		
		// Final so the end listener can append to it. It is returned only when the whole parse
		// succeeds.
		final ArrayList<Flight> list = new ArrayList<Flight>();
		
		String namespace = "";
		// The empty namespace means elements are matched by unqualified tag names.
		RootElement root = new RootElement(namespace, "FlightHistoryGetRecordsResponse");
		Element flightEl = root.getChild(namespace, "FlightHistory");
		Element airlineEl = flightEl.getChild(namespace, "Airline");
		Element originEl = flightEl.getChild(namespace, "Origin");
		Element destinationEl = flightEl.getChild(namespace, "Destination");
		
		flightEl.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				mCurrentFlight = new Flight();
				mCurrentFlightCode = new FlightCode();
				
				mCurrentFlightCode.mNumber = attributes.getValue("FlightNumber");
				mCurrentFlight.mStatusCode = attributes.getValue("StatusCode");
				mCurrentFlight.mAircraftType = attributes.getValue("ScheduledAircraftType");
				// A blank aircraft attribute becomes null, so missing and empty values look the
				// same to readers of the Flight.
				if (mCurrentFlight.mAircraftType != null && mCurrentFlight.mAircraftType.length() == 0) {
					mCurrentFlight.mAircraftType = null;
				}
				
				// Only the published times are read from FareCompare
				mCurrentFlight.mOrigin = new Waypoint(1);
				mCurrentFlight.mOrigin.addDateTime(0, 
						2, attributes.getValue("PublishedDepartureDate"));
				
				mCurrentFlight.mDestination = new Waypoint(2);
				mCurrentFlight.mDestination.addDateTime(0,
						2, attributes.getValue("PublishedArrivalDate"));
			}
		});
		
		airlineEl.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				String airlineCode = attributes.getValue("AirlineCode");
				mCurrentFlightCode.mAirlineCode = airlineCode;
				
				// The code is attached only when the Airline child arrives to complete it. A
				// record with no Airline child ends up with no flight code.
				mCurrentFlight.addFlightCode(mCurrentFlightCode, 0);
			}
		});
		
		originEl.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				String airportCode = attributes.getValue("AirportCode");
				mCurrentFlight.mOrigin.mAirportCode = airportCode;
			}
		});
		
		destinationEl.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				String airportCode = attributes.getValue("AirportCode");
				mCurrentFlight.mDestination.mAirportCode = airportCode;
			}
		});
		
		flightEl.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				// Earlier entries are not overwritten, because the next start allocates a new
				// Flight.
				list.add(mCurrentFlight);
			}
		});
		
		try {
			InputStream in = AndroidHttpClient.getUngzippedContent(response.getEntity());
			Xml.parse(in, Xml.Encoding.UTF_8, root.getContentHandler());
		}
		catch (IOException e) {
			Log.e("Error reading FareCompare stream.", e);
			return null;
		}
		catch (SAXException e) {
			Log.e("Error parsing FareCompare results.", e);
			return null;
		}
		catch (AssertionError e) {
			Log.e("Error reading FareCompare stream.", e);
			return null;
		}
		
		return list;
	}
}
