package com.sollaza.flighttrack.nfc;

import java.nio.charset.Charset;
import java.util.ArrayList;

import org.json.JSONArray;

import com.sollaza.flightlib.data.Flight;

/**
 * Builds the MIME type and payload of the message that beams flights to another device. It
 * implements no NFC interface itself, so it loads on devices without NFC; {@link NfcCompat} wraps
 * it.
 */
public class FlightCreateNdefMessageComponentsCallback {

	public static final String MIME_SINGLE_FLIGHT = "application/com.sollaza.flighttrack.singleflight";
	public static final String MIME_MULTIPLE_FLIGHTS = "application/com.sollaza.flighttrack.multiflight";

	/**
	 * Supplies the flights to beam at the moment of beaming.
	 */
	public interface BeamFlightsProvider {
		public ArrayList<Flight> getFlightsForBeam();
	}

	private final BeamFlightsProvider mProvider;
	private ArrayList<Flight> mFlights;

	public FlightCreateNdefMessageComponentsCallback(BeamFlightsProvider provider) {
		mProvider = provider;
	}

	/**
	 * Asks the provider for the flights to beam; call before getMimeType and getPayload.
	 */
	public void createComponents() {
		mFlights = mProvider.getFlightsForBeam();
	}

	public String getMimeType() {
		return mFlights.size() == 1 ? MIME_SINGLE_FLIGHT : MIME_MULTIPLE_FLIGHTS;
	}

	/**
	 * @return one flight's JSON, or a JSON array of several flights, as UTF-8.
	 */
	public byte[] getPayload() {
		String payload;
		if (mFlights.size() == 1) {
			payload = mFlights.get(0).toJson().toString();
		}
		else {
			JSONArray array = new JSONArray();
			for (Flight flight : mFlights) {
				array.put(flight.toJson());
			}
			payload = array.toString();
		}
		return payload.getBytes(Charset.forName("UTF-8"));
	}
}
