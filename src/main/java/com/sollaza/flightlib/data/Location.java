package com.sollaza.flightlib.data;

/**
 * The Location class deliberately avoids any android-specific classes in order to 
 * remain platform-agnostic.
 */
public interface Location {

	/**
	 * Coordinates are ints scaled by 1e6, e.g. 37.5° is 37500000.
	 */
	public int getLatE6();

	public int getLonE6();
}
