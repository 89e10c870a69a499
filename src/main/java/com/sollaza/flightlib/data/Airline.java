package com.sollaza.flightlib.data;

/**
 * An airline from the database.
 */
public class Airline {

	public String mAirlineCode;
	public String mAirlineName;

	// Reservations number; null when there is none
	public String mPhone;

	public Airline() {
	}

	public boolean hasSufficientData() {
		return mAirlineCode != null && mAirlineName != null;
	}
}
