/*
 * Parses a possibly gzipped XML HTTP body with android.sax into a list of Flight objects that hold
 * only a history id. The parser matches FlightHistory elements directly under the
 * FlightHistoryGetRecordsResponse root in the given namespace, and each element's start listener
 * appends one Flight. Read, parse and assertion failures are logged and return null.
 */
package com.sollaza.flighttrack.data.sources;

import android.sax.Element;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.sollaza.android.Log;
import com.sollaza.android.net.AndroidHttpClient;
import com.sollaza.flightlib.data.Flight;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class FlightStatsHistoryResponseHandler implements ResponseHandler<ArrayList<Flight>> {

	public ArrayList<Flight> handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
		Log.v("Parsing FlightHistoryGetRecordsService...");

		// Final so the anonymous listener can append to it; the list fills while Xml.parse runs
		// below.
		final ArrayList<Flight> list = new ArrayList<Flight>();

		String namespace = "http://pathfinder-xml/FlightHistoryService.xsd";
		RootElement root = new RootElement(namespace, "FlightHistoryGetRecordsResponse");
		Element flightHistory = root.getChild(namespace, "FlightHistory");

		flightHistory.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				Flight flight = new Flight();
				flight.mFlightHistoryId = Integer.parseInt(attributes.getValue("FlightHistoryId"));
				list.add(flight);
			}
		});

		try {
			InputStream in = AndroidHttpClient.getUngzippedContent(response.getEntity());
			// Parsing is synchronous, so the list is complete once this call returns.
			Xml.parse(in, Xml.Encoding.UTF_8, root.getContentHandler());
		}
		catch (IOException e) {
			Log.e("Error reading FlightStats stream.", e);
			// Returns null rather than the partial list, so a caller can tell a failed read from a
			// response with zero records.
			return null;
		}
		catch (SAXException e) {
			Log.e("Error parsing FlightStats results.", e);
			return null;
		}
		catch (AssertionError e) {
			Log.e("Error reading FlightStats stream.", e);
			return null;
		}

		return list;
	}
}
