package com.sollaza.flighttrack.data;

import android.content.Context;

import com.sollaza.flightlib.data.Flight;

import java.util.Collection;

/**
 * FlightListTransform allows arbitrary modifications of a provided list of flights.
 */
public interface FlightListTransform {

	/**
	 * Allows modifications by this transformation.
	 * Modifications will be reflected by the list they originated from.
	 * @param flights List to be modified
	 * @param context Android context
	 */
	public void transform(Collection<Flight> flights, Context context);
}
