package com.sollaza.flighttrack.app;

import com.sollaza.flightlib.data.Flight;

import java.util.ArrayList;

/**
 * Listens for multi-flight action events.
 */
public interface MultiFlightActionListener {
	/**
	 * Receives the flights checked in the save dialog; it is never called with an empty list.
	 */
	public void saveFlights(ArrayList<Flight> flightsToSave);
}
