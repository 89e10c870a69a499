/*
 * Holds the logging tag and the preference key and default for the pro purchase setting.
 */
package com.sollaza.flighttrack.utils;

public class Params {
	public static final String LOGGING_TAG = "FlightTrack";

	public static class Settings {
		public static final String FT_PRO_PURCHASED = "FT_PRO_PURCHASED";

		public static class Defaults {
			public static final boolean FT_PRO_PURCHASED = false;
		}
	}
}
