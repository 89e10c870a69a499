/*
 * Parses the CSV flight-history reply into Flight objects. The header line after a <Data> marker
 * is scanned first to map each column position to a fixed field slot. The rest of the stream is
 * then read one character at a time: commas end fields, newlines end records, and a '<' ends the
 * data. Each finished record is copied into a Flight with a flight code and origin and destination
 * waypoints. The HTTP status only decides the success flag and message, and is checked after
 * parsing.
 */
package com.sollaza.flightlib.data.sources;

import com.sollaza.android.Log;
import com.sollaza.android.net.AndroidHttpClient;
import com.sollaza.flightlib.data.Flight;
import com.sollaza.flightlib.data.FlightCode;
import com.sollaza.flightlib.data.Waypoint;
import com.sollaza.flightlib.utils.Speed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;

public class AirportQueryResponseHandler implements ResponseHandler<AirportQueryResponse> {
	/**
	 * Slot numbers for flightFields. They run 0 to 25, matching the 26 map entries whose count
	 * sizes that array.
	 */
	private static final int INDEX_FLIGHTSTATS_ID = 0;
	private static final int INDEX_AIRLINE_CODE = 1;
	private static final int INDEX_FLIGHT_NUMBER = 2;
	private static final int INDEX_STATUS = 3;
	private static final int INDEX_DEPARTURE_AIRPORT_CODE = 4;
	private static final int INDEX_DEPARTURE_GATE = 5;
	private static final int INDEX_DEPARTURE_TERMINAL = 6;
	private static final int INDEX_DEPARTURE_DATE = 7;
	private static final int INDEX_PUBLISHED_DEPARTURE = 8;
	private static final int INDEX_SCHEDULED_GATE_DEPARTURE = 9;
	private static final int INDEX_ESTIMATED_GATE_DEPARTURE = 10;
	private static final int INDEX_ACTUAL_GATE_DEPARTURE = 11;
	private static final int INDEX_SCHEDULED_RUNWAY_DEPARTURE = 12;
	private static final int INDEX_ESTIMATED_RUNWAY_DEPARTURE = 13;
	private static final int INDEX_ACTUAL_RUNWAY_DEPARTURE = 14;
	private static final int INDEX_ARRIVAL_AIRPORT_CODE = 15;
	private static final int INDEX_ARRIVAL_GATE = 16;
	private static final int INDEX_ARRIVAL_TERMINAL = 17;
	private static final int INDEX_ARRIVAL_DATE = 18;
	private static final int INDEX_PUBLISHED_ARRIVAL = 19;
	private static final int INDEX_SCHEDULED_GATE_ARRIVAL = 20;
	private static final int INDEX_ESTIMATED_GATE_ARRIVAL = 21;
	private static final int INDEX_ACTUAL_GATE_ARRIVAL = 22;
	private static final int INDEX_SCHEDULED_RUNWAY_ARRIVAL = 23;
	private static final int INDEX_ESTIMATED_RUNWAY_ARRIVAL = 24;
	private static final int INDEX_ACTUAL_RUNWAY_ARRIVAL = 25;

	// Maps header field names to value indexes
	private static final HashMap<String, Integer> FIELD_INDEXES = new HashMap<String, Integer>(24) {
		{
			// Keys must match the header column names exactly; a header column not listed here is
			// ignored.
			put("ID", INDEX_FLIGHTSTATS_ID);
			put("AirlineCode", INDEX_AIRLINE_CODE);
			put("FlightNumber", INDEX_FLIGHT_NUMBER);
			put("Status", INDEX_STATUS);
			put("DepAirportCode", INDEX_DEPARTURE_AIRPORT_CODE);
			put("DepGate", INDEX_DEPARTURE_GATE);
			put("DepTerm", INDEX_DEPARTURE_TERMINAL);
			put("DepDate", INDEX_DEPARTURE_DATE);
			put("PubDep", INDEX_PUBLISHED_DEPARTURE);
			put("SchedGateDep", INDEX_SCHEDULED_GATE_DEPARTURE);
			put("EstGateDep", INDEX_ESTIMATED_GATE_DEPARTURE);
			put("ActGateDep", INDEX_ACTUAL_GATE_DEPARTURE);
			put("SchedRunwayDep", INDEX_SCHEDULED_RUNWAY_DEPARTURE);
			put("EstRunwayDep", INDEX_ESTIMATED_RUNWAY_DEPARTURE);
			put("ActRunwayDep", INDEX_ACTUAL_RUNWAY_DEPARTURE);
			put("ArrAirportCode", INDEX_ARRIVAL_AIRPORT_CODE);
			put("ArrGate", INDEX_ARRIVAL_GATE);
			put("ArrTerm", INDEX_ARRIVAL_TERMINAL);
			put("ArrDate", INDEX_ARRIVAL_DATE);
			put("PubArr", INDEX_PUBLISHED_ARRIVAL);
			put("SchedGateArr", INDEX_SCHEDULED_GATE_ARRIVAL);
			put("EstGateArr", INDEX_ESTIMATED_GATE_ARRIVAL);
			put("ActGateArr", INDEX_ACTUAL_GATE_ARRIVAL);
			put("SchedRunwayArr", INDEX_SCHEDULED_RUNWAY_ARRIVAL);
			put("EstRunwayArr", INDEX_ESTIMATED_RUNWAY_ARRIVAL);
			put("ActRunwayArr", INDEX_ACTUAL_RUNWAY_ARRIVAL);
		}
	};

	public AirportQueryResponse handleResponse(HttpResponse response) throws ClientProtocolException,
			IOException {
		Log.i("Beginning to parse airport query response...");
		long start = System.currentTimeMillis();

		// One timestamp, taken before parsing, is shared by every Flight built from this response.
		long lastUpdated = Calendar.getInstance().getTimeInMillis();

		List<Flight> flights = new ArrayList<Flight>();
		boolean readHeader = false;
		// Maps a column position in the header to a slot number, for example position 0 to
		// INDEX_FLIGHTSTATS_ID when the first header name is "ID".
		HashMap<Integer, Integer> indexes = new HashMap<Integer, Integer>(24);
		InputStream in = AndroidHttpClient.getUngzippedContent(response.getEntity());
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));

		// Map out the fields from the header
		while (!readHeader) {
			// If no line contains <Data> before the stream ends, indexes stays empty and no field
			// value is stored in any record that follows.
			String currentLine = reader.readLine();
			if (currentLine == null) {
				break;
			}

			// Skip anything in front of <Data>
			int headerValueIndex = currentLine.indexOf("<Data>");

			if (headerValueIndex >= 0) {
				String[] headerFields = currentLine
						.substring(headerValueIndex + "<Data>".length()).split(", ?");
				for (int i = 0, ii = headerFields.length; i < ii; ++i) {
					String fieldName = headerFields[i];
					if (FIELD_INDEXES.containsKey(fieldName)) {
						indexes.put(i, FIELD_INDEXES.get(fieldName));
					}
					else {
						Log.v("Unused field in header: " + fieldName);
					}
				}

				// Data reading then starts on the line after the header, because readLine already
				// consumed the rest of the header line.
				readHeader = true;
			}
		}

		// Read in each flight
		char c = 0;
		int read;
		char[] dataValue = new char[128];
		int dataLength = 0;
		int currentField = 0;
		boolean finishedParsing = false;
		// Field values, indexed by the INDEX_* constants
		String[] flightFields = new String[FIELD_INDEXES.size()];

		// Clear the field values
		Arrays.fill(flightFields, null);

		// Only a newline commits a record; characters after the last newline, before '<' or the
		// end of the stream, are not turned into a Flight.
		while (!finishedParsing && ((read = reader.read()) != -1)) {
			c = (char) read;
			// A '<' marks the end of the data section
			if (c == '<') {
				finishedParsing = true;
			}
			else if (c == ',') {
				// Empty fields leave their slot null, so consecutive commas give null for that
				// value. Columns with no mapping are skipped, but they still advance the position
				// count.
				if (dataLength > 0 && indexes.containsKey(currentField)) {
					flightFields[indexes.get(currentField)] = new String(dataValue, 0, dataLength);
				}
				// The buffer is reused for the next field; only dataLength marks how much of it is
				// current.
				dataLength = 0;
				currentField++;
			}
			else if (c == '\n') {
				// End of a flight record, save the flight
				if (dataLength > 0 && indexes.containsKey(currentField)) {
					flightFields[indexes.get(currentField)] = new String(dataValue, 0, dataLength);
				}
				Flight flight = new Flight(lastUpdated);
				flight.mFlightHistoryId = Speed.fastParseInt(flightFields[INDEX_FLIGHTSTATS_ID]);
				flight.mStatusCode = flightFields[INDEX_STATUS];

				FlightCode flightCode = new FlightCode();
				flightCode.mAirlineCode = flightFields[INDEX_AIRLINE_CODE];
				flightCode.mNumber = flightFields[INDEX_FLIGHT_NUMBER];

				// Add the flightcode
				flight.addFlightCode(flightCode, 0);

				// Add the origin waypoint
				Waypoint originWaypoint = new Waypoint(1);
				flight.mOrigin = originWaypoint;
				originWaypoint.mAirportCode = flightFields[INDEX_DEPARTURE_AIRPORT_CODE];
				originWaypoint.setGate(flightFields[INDEX_DEPARTURE_GATE]);
				originWaypoint.setTerminal(flightFields[INDEX_DEPARTURE_TERMINAL]);

				// Departure and arrival columns are passed to addDateTime with the same argument
				// pairs, so the origin and destination waypoints are filled in the same pattern.
				originWaypoint.addDateTime(0, 0,
						flightFields[INDEX_DEPARTURE_DATE]);

				originWaypoint.addDateTime(0, 2,
						flightFields[INDEX_PUBLISHED_DEPARTURE]);
				originWaypoint.addDateTime(1, 2,
						flightFields[INDEX_SCHEDULED_GATE_DEPARTURE]);
				originWaypoint.addDateTime(1, 3,
						flightFields[INDEX_ESTIMATED_GATE_DEPARTURE]);
				originWaypoint.addDateTime(1, 4,
						flightFields[INDEX_ACTUAL_GATE_DEPARTURE]);

				originWaypoint.addDateTime(2, 2,
						flightFields[INDEX_SCHEDULED_RUNWAY_DEPARTURE]);
				originWaypoint.addDateTime(2, 3,
						flightFields[INDEX_ESTIMATED_RUNWAY_DEPARTURE]);
				originWaypoint.addDateTime(2, 4,
						flightFields[INDEX_ACTUAL_RUNWAY_DEPARTURE]);

				// Add the destination waypoint
				Waypoint destinationWaypoint = new Waypoint(2);
				flight.mDestination = destinationWaypoint;
				destinationWaypoint.mAirportCode = flightFields[INDEX_ARRIVAL_AIRPORT_CODE];
				destinationWaypoint.setGate(flightFields[INDEX_ARRIVAL_GATE]);
				destinationWaypoint.setTerminal(flightFields[INDEX_ARRIVAL_TERMINAL]);

				destinationWaypoint.addDateTime(0, 0,
						flightFields[INDEX_ARRIVAL_DATE]);

				destinationWaypoint.addDateTime(0, 2,
						flightFields[INDEX_PUBLISHED_ARRIVAL]);
				destinationWaypoint.addDateTime(1, 2,
						flightFields[INDEX_SCHEDULED_GATE_ARRIVAL]);
				destinationWaypoint.addDateTime(1, 3,
						flightFields[INDEX_ESTIMATED_GATE_ARRIVAL]);
				destinationWaypoint.addDateTime(1, 4,
						flightFields[INDEX_ACTUAL_GATE_ARRIVAL]);

				destinationWaypoint.addDateTime(2, 2,
						flightFields[INDEX_SCHEDULED_RUNWAY_ARRIVAL]);
				destinationWaypoint.addDateTime(2, 3,
						flightFields[INDEX_ESTIMATED_RUNWAY_ARRIVAL]);
				destinationWaypoint.addDateTime(2, 4,
						flightFields[INDEX_ACTUAL_RUNWAY_ARRIVAL]);

				flights.add(flight);

				// Reset temporary variables
				Arrays.fill(flightFields, null);
				// Both counters must reset with the fields, or the next record's first column
				// would be read at the old position.
				dataLength = 0;
				currentField = 0;
			}
			else {
				// Store the field characters in a buffer
				if (dataLength == dataValue.length) {
					dataValue = Arrays.copyOf(dataValue, dataValue.length * 2);
				}
				dataValue[dataLength++] = c;
			}
		}

		// Closing the reader also closes the underlying content stream.
		reader.close();

		// Print timing information
		int numFlights = flights.size();
		if (numFlights > 0) {
			// The average uses integer division: 250 ms over 100 flights logs 2 ms per flight.
			long time = System.currentTimeMillis() - start;
			Log.i("Parsed " + numFlights + " flights, time: " + time + " ms; avg: "
					+ (time / numFlights) + " ms / flight");
		}
		else {
			Log.i("Parsed 0 flights!");
		}

		AirportQueryResponse queryResponse = new AirportQueryResponse();

		StatusLine statusLine = response.getStatusLine();
		// A non-200 status sets success to false with the reason phrase, yet any flights parsed
		// from the body are still attached below.
		if (statusLine.getStatusCode() != 200) {
			queryResponse.setSuccess(false);
			queryResponse.setMessage(statusLine.getReasonPhrase());
		}

		queryResponse.setFlights(flights);

		return queryResponse;
	}
}
