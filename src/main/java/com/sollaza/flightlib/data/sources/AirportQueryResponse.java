/*
 * Result of an airport query: parsed flights, a message and a success flag. A new instance counts
 * as successful with no flights and an empty message until a setter changes it.
 */
package com.sollaza.flightlib.data.sources;

import com.sollaza.flightlib.data.Flight;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AirportQueryResponse {
	private List<Flight> mFlights;
	private String mMessage;
	private boolean mSuccess;

	public AirportQueryResponse() {
		mFlights = new ArrayList<Flight>();
		mMessage = "";
		mSuccess = true;
	}

	public List<Flight> getFlights() {
		return mFlights;
	}

	public String getMessage() {
		return mMessage;
	}

	public boolean getSuccess() {
		return mSuccess;
	}

	/**
	 * Copies the given elements into a new list, so later changes to the caller's collection do
	 * not reach this response.
	 */
	public void setFlights(Collection<? extends Flight> flights) {
		mFlights = new ArrayList<Flight>();
		mFlights.addAll(flights);
	}

	public void setMessage(String message) {
		mMessage = message;
	}

	public void setSuccess(boolean success) {
		mSuccess = success;
	}
}
