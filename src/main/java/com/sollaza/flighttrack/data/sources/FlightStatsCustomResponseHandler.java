/*
 * Parses the XML multiple-flights history response into a list of Flight objects through
 * android.sax listeners that are bound to an element tree built anew on each call. The Flight
 * start listener creates mCurrentFlight and fills in its codes, waypoints and times from
 * attributes. The nested codeshare, position, rating and note listeners then add to that same
 * object, and the Flight end listener appends it to the result. Error elements set mHadErrors and
 * log their details. mCurrentFlight and mHadErrors are instance fields that handleResponse resets,
 * so one instance should run only one parse at a time.
 */
package com.sollaza.flighttrack.data.sources;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.sollaza.android.DebugUtils;
import com.sollaza.android.Log;
import com.sollaza.android.net.AndroidHttpClient;
import com.sollaza.flightlib.data.Airport;
import com.sollaza.flightlib.data.Flight;
import com.sollaza.flightlib.data.FlightCode;
import com.sollaza.flightlib.data.FlightNote;
import com.sollaza.flightlib.data.Plane;
import com.sollaza.flightlib.data.Waypoint;
import com.sollaza.flightlib.utils.DataUtils;
import com.sollaza.flightlib.utils.DateTimeUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class FlightStatsCustomResponseHandler implements ResponseHandler<ArrayList<Flight>> {

	/**
	 * If set, codeshare flight codes on this airline are flagged while parsing.
	 */
	public String mAirline;

	// Parse temp values
	protected Flight mCurrentFlight;
	/**
	 * Set by the Error start listener and read after parsing, so that an error response with no
	 * flights turns into a null result.
	 */
	private boolean mHadErrors;

	public FlightStatsCustomResponseHandler() {
		// With no airline, codeshare flags come from the Designator attribute instead.
		this(null);
	}

	/**
	 * Constructor that sets mAirline appropriately (see mAirline doc comment).
	 * @param airline
	 */
	public FlightStatsCustomResponseHandler(String airline) {
		mAirline = airline;
	}

	/**
	 * Returns null on IO, SAX or assertion failures, or when an Error element appeared and no
	 * Flight was parsed; otherwise it returns the list, which may be empty. Callers therefore have
	 * to check for null as well as for an empty list.
	 */
	@Override
	public ArrayList<Flight> handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
		Log.v("Parsing FlightHistoryCustomGetMultipleFlightsResponse...");
		// Reset here so that an error seen in an earlier call on this instance cannot change this
		// call's result.
		mHadErrors = false;

		final ArrayList<Flight> flights = new ArrayList<Flight>();

		final String ns = "http://pathfinder-xml/FlightHistoryCustomService.xsd";

		RootElement root = new RootElement(ns, "FlightHistoryCustomGetMultipleFlightsResponse");
		/* Elements */
		final Element flightElement = root.getChild(ns, "Flight");
		// These elements match only as direct children of Flight, so their listeners always run
		// after the Flight start listener has set mCurrentFlight.
		final Element positionalUpdateElement = flightElement.getChild(ns, "LastKnownPosition");
		final Element ratingElement = flightElement.getChild(ns, "Rating");
		final Element codeshareElement = flightElement.getChild(ns, "Codeshare");
		final Element generalNoteElement = flightElement.getChild(ns, "GeneralFlightNote");
		final Element departureNoteElement = flightElement.getChild(ns, "DepartureNote");
		final Element arrivalNoteElement = flightElement.getChild(ns, "ArrivalNote");
		// Error sits directly under the root, beside Flight, so one response can carry both errors
		// and flights.
		final Element errorElement = root.getChild(ns, "Error");
		final Element errorMessageElement = errorElement.getChild(ns, "Message");
		final Element errorStackTraceElement = errorElement.getChild(ns, "StackTrace");

		/* Children listeners */
		// Flight notes
		generalNoteElement.setEndTextElementListener(new FlightNoteEndTextElementListener(1));
		departureNoteElement.setEndTextElementListener(new FlightNoteEndTextElementListener(2));
		arrivalNoteElement.setEndTextElementListener(new FlightNoteEndTextElementListener(3));

		codeshareElement.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				String airlineCode = attributes.getValue("AirlineCode");
				String designator = attributes.getValue("Designator");
				
				// Only bit 1 is ever set here, while the flight's own code gets 3 in the Flight
				// listener.
				int flags = 0;
				
				// A requested airline decides the flag; otherwise the "S" and "X" designators do
				if (mAirline != null && mAirline.length() > 0) {
					// The match ignores case, so an airline of "ab" matches an AirlineCode of
					// "AB".
					if (airlineCode.equalsIgnoreCase(mAirline)) {
						flags |= 1;
					}
				} else {
					if ("S".equals(designator) || "X".equals(designator)) {
						flags |= 1;
					}
				}
				
				FlightCode flightCode = new FlightCode();
				flightCode.mNumber = attributes.getValue("FlightNumber");
				flightCode.mAirlineCode = airlineCode;
				
				// Adds to the flight created by the enclosing Flight start listener, after the
				// main code that listener added.
				mCurrentFlight.addFlightCode(flightCode, flags);
			}
		});

		// Replaces any earlier Plane on the flight. Altitude, Latitude, Longitude and Speed must
		// be present, because parsing a missing value throws.
		positionalUpdateElement.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				Flight f = mCurrentFlight;

				Plane p = new Plane();
				f.mPlane = p;
				p.mAltitude = Integer.parseInt(attributes.getValue("Altitude"));
				p.mLatE6 = DataUtils.convertFloatToE6(Float.parseFloat(attributes.getValue("Latitude")));
				p.mLonE6 = DataUtils.convertFloatToE6(Float.parseFloat(attributes.getValue("Longitude")));
				p.mSpeed = Integer.parseInt(attributes.getValue("Speed"));

				Calendar c;
				// Chooses which timestamp attribute to read by which airport has a known time
				// zone, trying the origin first. mOrigin is always set by the Flight start
				// listener.
				Airport airport = mCurrentFlight.mOrigin.getAirport();
				if (airport.mTimeZone != null) {
					c = DateTimeUtils.parseFlightStatsDateTime(attributes.getValue("TimestampInDepartureTZ"));
					c.setTimeZone(airport.mTimeZone);
				}
				else {
					airport = mCurrentFlight.getArrivalWaypoint().getAirport();
					if (airport.mTimeZone != null) {
						c = DateTimeUtils.parseFlightStatsDateTime(attributes.getValue("TimestampInArrivalTZ"));
						c.setTimeZone(airport.mTimeZone);
					}
					else {
						// Fall back to the current time in UTC
						c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
					}
				}

				// Only the instant in milliseconds is kept on the Plane.
				p.mLastUpdated = c.getTimeInMillis();
			}
		});

		// Builds seven strings in a fixed order: stars, then cancelled, diverted, late 15, late
		// 30, late 45 and on-time values. FlightStatsFlexSchedulesResponseHandler fills mRating in
		// the same order. Values are copied as text, and a missing attribute becomes a null entry.
		ratingElement.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				Flight f = mCurrentFlight;
				ArrayList<String> ratingsList = new ArrayList<String>();
				f.mRating = ratingsList;

				ratingsList.add(attributes.getValue("OverallStars"));
				ratingsList.add(attributes.getValue("PercentCancelled"));
				ratingsList.add(attributes.getValue("PercentDiverted"));
				ratingsList.add(attributes.getValue("PercentLate15"));
				ratingsList.add(attributes.getValue("PercentLate30"));
				ratingsList.add(attributes.getValue("PercentLate45"));
				ratingsList.add(attributes.getValue("PercentOntime"));
			}
		});

		flightElement.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				// Creates one new Flight per Flight element; every nested listener modifies this
				// object until the end listener stores it.
				mCurrentFlight = new Flight();
				Flight f = mCurrentFlight;

				// FlightHistoryId is parsed unconditionally, whereas the numeric attributes below
				// are parsed only when present.
				f.mFlightHistoryId = Integer.parseInt(attributes.getValue("FlightHistoryId"));
				f.mStatusCode = attributes.getValue("StatusCode");
				f.mBaggageClaim = attributes.getValue("BaggageClaim");
				// An empty BaggageClaim is stored as null, so callers only need to test for null.
				if (f.mBaggageClaim != null && f.mBaggageClaim.length() == 0) {
					f.mBaggageClaim = null;
				}

				String value = attributes.getValue("BearingToArrival");
				if (value != null) {
					f.mBearing = Long.parseLong(value);
				}

				f.mAircraftType = attributes.getValue("ActualAircraftType");
				// ScheduledAircraftType is used only when ActualAircraftType is absent. An empty
				// actual type is not replaced by the scheduled one; it becomes null below.
				if (f.mAircraftType == null) {
					f.mAircraftType = attributes.getValue("ScheduledAircraftType");
				}
				if (f.mAircraftType != null && f.mAircraftType.length() == 0) {
					f.mAircraftType = null;
				}

				value = attributes.getValue("DistanceToTravel");
				if (value != null) {
					f.mDistanceToTravel = Integer.parseInt(value);
				}

				value = attributes.getValue("DistanceTraveled");
				if (value != null) {
					f.mDistanceTraveled = Integer.parseInt(value);
				}

				FlightCode fc = new FlightCode();
				fc.mAirlineCode = attributes.getValue("AirlineCode");
				fc.mNumber = attributes.getValue("FlightNumber");
				// The flight's own code is added before any codeshare, with flags 3 rather than
				// the 0 or 1 that codeshares get.
				f.addFlightCode(fc, 3);

				Waypoint origin = new Waypoint(1);
				f.mOrigin = origin;
				origin.setGate(attributes.getValue("DepartureGate"));
				origin.setTerminal(attributes.getValue("DepartureTerminal"));
				origin.mAirportCode = attributes.getValue("OriginAirportCode");
				// Each date attribute that is present becomes one date-time entry on the waypoint,
				// with the relativity and type values passed through unchanged.
				addDateTimeIfExists(origin, attributes, 0, 0, "DepartureDate");
				addDateTimeIfExists(origin, attributes, 0, 2, "PublishedDepartureDate");
				addDateTimeIfExists(origin, attributes, 1, 2, "ScheduledGateDepartureDate");
				addDateTimeIfExists(origin, attributes, 1, 3, "EstimatedGateDepartureDate");
				addDateTimeIfExists(origin, attributes, 1, 4, "ActualGateDepartureDate");
				addDateTimeIfExists(origin, attributes, 2, 2, "ScheduledRunwayDepartureDate");
				addDateTimeIfExists(origin, attributes, 2, 3, "EstimatedRunwayDepartureDate");
				addDateTimeIfExists(origin, attributes, 2, 4, "ActualRunwayDepartureDate");

				// Created before the diversion check because the arrival gate, terminal and times
				// below are always applied to this object.
				Waypoint destination = new Waypoint(2);

				String divertedAirportCode = attributes.getValue("DivertedAirportCode");
				String destAirportCode = attributes.getValue("DestinationAirportCode");

				// A diversion needs both a DivertedAirportCode and status "D"; with any other
				// status the diverted code is ignored and DestinationAirportCode is used.
				if (divertedAirportCode != null && f.mStatusCode.equals("D")) {
					destination.mAirportCode = divertedAirportCode;
					destination.mAction = 3;
					// In the diverted case the arrival gate, terminal and times below go to this
					// diverted waypoint, and mDestination holds only the original airport code.
					f.mDiverted = destination;

					// Keep the original destination separate from the diversion
					f.mDestination = new Waypoint(2);
					f.mDestination.mAirportCode = destAirportCode;
				}
				else {
					destination.mAirportCode = destAirportCode;

					f.mDestination = destination;
				}

				destination.setGate(attributes.getValue("ArrivalGate"));
				destination.setTerminal(attributes.getValue("ArrivalTerminal"));
				addDateTimeIfExists(destination, attributes, 0, 0, "ArrivalDate");
				addDateTimeIfExists(destination, attributes, 0, 2, "PublishedArrivalDate");
				addDateTimeIfExists(destination, attributes, 1, 2, "ScheduledGateArrivalDate");
				addDateTimeIfExists(destination, attributes, 1, 3, "EstimatedGateArrivalDate");
				addDateTimeIfExists(destination, attributes, 1, 4, "ActualGateArrivalDate");
				addDateTimeIfExists(destination, attributes, 2, 2, "ScheduledRunwayArrivalDate");
				addDateTimeIfExists(destination, attributes, 2, 3, "EstimatedRunwayArrivalDate");
				addDateTimeIfExists(destination, attributes, 2, 4, "ActualRunwayArrivalDate");
			}
		});

		// Runs after all nested listeners of this Flight, so the stored object is complete; a
		// Flight element with no children is still added.
		flightElement.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				flights.add(mCurrentFlight);
			}
		});

		errorElement.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				// Only marks the response as having errors; flights parsed from the same response
				// are still collected.
				mHadErrors = true;
				Log.e("Error occured, major code: " + attributes.getValue("MajorCode")
						+ "; minor code: " + attributes.getValue("MinorCode"));
			}
		});

		errorMessageElement.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				Log.e("Error message: " + body);
				// The message is sent on through DebugUtils only when logging is enabled.
				if (Log.isLoggingEnabled()) {
					DebugUtils.submitMessage("Error when querying FlightStats for information:\n" + body,
							"com.sollaza.flighttrack", "4.0.0");
				}
			}
		});

		errorStackTraceElement.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				Log.e("Stacktrace: " + body);
			}
		});

		/* Parse the data */
		try {
			// The entity is read through AndroidHttpClient.getUngzippedContent and parsed as
			// UTF-8, and the root's content handler dispatches the events to the listeners above.
			InputStream in = AndroidHttpClient.getUngzippedContent(response.getEntity());
			Xml.parse(in, Xml.Encoding.UTF_8, root.getContentHandler());
		}
		catch (IOException e) {
			Log.e("Error reading FlightStats stream.", e);
			// Each failure returns null, which discards any flights already parsed.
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

		/* If there are errors and we got no flights, return null so it can be handled like other errors */
		if (mHadErrors && flights.size() == 0) {
			return null;
		}

		return flights;
	}
	
	/* This inner class is used to make end listeners to parse element text.
	 * They're used to parse flight notes (eg, departure note).
	 */
	private class FlightNoteEndTextElementListener implements EndTextElementListener {
		private int mType;

		public FlightNoteEndTextElementListener(int type) {
			mType = type;
		}

		@Override
		public void end(String body) {
			// Attaches the trimmed text to the current flight with this listener's type; repeated
			// note elements add separate entries.
			mCurrentFlight.addFlightNote(new FlightNote(mType, body.trim()));
		}
	}

	/**
	 * Skips absent attributes so a waypoint holds only the times the response gave; an empty value
	 * is still passed on.
	 */
	private void addDateTimeIfExists(Waypoint wp, Attributes attributes, int relativity, int type, String attrName) {
		String dateTime = attributes.getValue(attrName);
		if (dateTime != null) {
			wp.addDateTime(relativity, type, dateTime);
		}
	}

}
