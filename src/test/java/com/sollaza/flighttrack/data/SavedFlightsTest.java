/*
 * Takes one FlightStats XML flight through the whole save path. The custom response handler parses
 * it, the app saves it to coreflights.dat, and a fresh FlightsContainer loads it back. Matching
 * JSON, and matching flights, show that the file kept every parsed field.
 */
package com.sollaza.flighttrack.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sollaza.flightlib.data.Flight;
import com.sollaza.flighttrack.app.FlightTrackApp;
import com.sollaza.flighttrack.data.sources.FlightStatsCustomResponseHandler;

import java.util.ArrayList;

import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SavedFlightsTest {

	/**
	 * Attribute values here feed the assertions: Longitude -100.25 becomes mLonE6 -100250000, the
	 * value times one million; the seven Rating attributes give seven ratings; and the note's
	 * surrounding spaces are trimmed to the key flightDelayed.
	 */
	private static final String RESPONSE = "<FlightHistoryCustomGetMultipleFlightsResponse"
			+ " xmlns=\"http://pathfinder-xml/FlightHistoryCustomService.xsd\">"
			+ "<Flight FlightHistoryId=\"4711\" StatusCode=\"A\" AirlineCode=\"UA\" FlightNumber=\"0123\""
			+ " BaggageClaim=\"7\" BearingToArrival=\"80\" ScheduledAircraftType=\"738\""
			+ " DistanceToTravel=\"2586\" DistanceTraveled=\"1200\""
			+ " OriginAirportCode=\"SFO\" DepartureGate=\"A1\" DepartureTerminal=\"3\""
			+ " DepartureDate=\"2012-03-05T00:00:00\" PublishedDepartureDate=\"2012-03-05T10:00:00\""
			+ " ScheduledGateDepartureDate=\"2012-03-05T10:00:00\" ActualGateDepartureDate=\"2012-03-05T10:20:00\""
			+ " ActualRunwayDepartureDate=\"2012-03-05T10:35:00\""
			+ " DestinationAirportCode=\"JFK\" ArrivalGate=\"22\" ArrivalTerminal=\"4\""
			+ " PublishedArrivalDate=\"2012-03-05T18:30:00\" ScheduledGateArrivalDate=\"2012-03-05T18:30:00\""
			+ " EstimatedGateArrivalDate=\"2012-03-05T18:45:00\">"
			+ "<LastKnownPosition Altitude=\"35000\" Latitude=\"40.5\" Longitude=\"-100.25\" Speed=\"450\""
			+ " TimestampInDepartureTZ=\"2012-03-05T13:00:00\"/>"
			+ "<Rating OverallStars=\"4\" PercentCancelled=\"1\" PercentDiverted=\"0\" PercentLate15=\"20\""
			+ " PercentLate30=\"10\" PercentLate45=\"5\" PercentOntime=\"64\"/>"
			+ "<Codeshare AirlineCode=\"LH\" Designator=\"S\" FlightNumber=\"9000\"/>"
			+ "<DepartureNote> flightDelayed </DepartureNote>"
			+ "</Flight></FlightHistoryCustomGetMultipleFlightsResponse>";

	/**
	 * A flight as FlightStats sends it is parsed, saved by the app into its files, and a new
	 * container reads the same flight back.
	 */
	@Test
	public void parsedFlightIsSavedAndReadBackWithEveryField() throws Exception {
		// The XML is wrapped in a 200 response with a UTF-8 entity so the handler reads it as it
		// would from the network.
		BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
		response.setEntity(new StringEntity(RESPONSE, "UTF-8"));
		ArrayList<Flight> flights = new FlightStatsCustomResponseHandler().handleResponse(response);
		assertEquals(1, flights.size());
		Flight flight = flights.get(0);
		assertEquals("738", flight.mAircraftType);
		assertEquals(35000, flight.mPlane.mAltitude);
		assertEquals(-100250000, flight.mPlane.mLonE6);
		assertEquals("flightDelayed", flight.mFlightNotes.get(0).mKey);
		assertEquals(7, flight.mRating.size());
		assertEquals("A1", flight.mOrigin.getGate());
		assertEquals("4", flight.mDestination.getTerminal());

		FlightTrackApp app = (FlightTrackApp) RuntimeEnvironment.getApplication();
		assertTrue(app.addFlight(flight));
		// Adding the same flight a second time returns false, so a duplicate is not saved twice.
		assertFalse(app.addFlight(flight));
		assertTrue(app.getFileStreamPath("coreflights.dat").exists());

		// A new container reads only what is on disk, so this checks the saved file and not the
		// app's in-memory list.
		FlightsContainer container = new FlightsContainer();
		container.loadSavedFlights(app);
		assertEquals(1, container.getFlightList().size());
		Flight saved = container.getFlightList().iterator().next();
		// The JSON strings are compared first because a mismatch there shows which field differs,
		// where the equals check only reports failure.
		assertEquals(flight.toJson().toString(), saved.toJson().toString());
		assertEquals(flight, saved);
	}
}
