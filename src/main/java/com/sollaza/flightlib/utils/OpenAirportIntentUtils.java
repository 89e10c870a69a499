package com.sollaza.flightlib.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * Utility class for working with {@link Intent}s for the OPEN_AIRPORT intent, which allows
 * users to open up details for an airport.
 * 
 * A receiver of the intent reads the extras as follows:
 * <ul>
 * <li>AIRPORT_CODE: the airport code, like "CLT".</li>
 * <li>DEPARTURES: whether to show the departures or the arrivals.</li>
 * </ul>
 */
public class OpenAirportIntentUtils {

	public static final String ACTION_OPEN_AIRPORT = "com.sollaza.intent.action.OPEN_AIRPORT";
	public static final String EXTRA_AIRPORT_CODE = "AIRPORT_CODE";
	public static final String EXTRA_DEPARTURES = "DEPARTURES";

	/**
	 * Constructs an Intent that can be used to open up an airport in FlightBoard.
	 */
	public static Intent getIntent(String airportCode, boolean departures) {
		Intent intent = new Intent(ACTION_OPEN_AIRPORT);
		intent.putExtra(EXTRA_AIRPORT_CODE, airportCode);
		intent.putExtra(EXTRA_DEPARTURES, departures);
		// NEW_TASK allows starting from a non-Activity context. CLEAR_TASK, which only works
		// together with NEW_TASK, clears the target task first.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		return intent;
	}

	/**
	 * Checks to see if an Activity can receive the Intent.
	 */
	public static boolean isIntentHandlerAvailable(Context context) {
		PackageManager packageManager = context.getPackageManager();
		// Extras play no part in resolving an intent, so the airport code and flag here do not
		// affect the result.
		List<ResolveInfo> list = packageManager.queryIntentActivities(getIntent("DTW", true),
				PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	/**
	 * A helper method that just checks if a particular package name for FlightBoard is installed
	 * (or not).
	 */
	public static boolean isFlightBoardInstalled(Context context) {
		boolean isInstalled = false;
		PackageManager packageManager = context.getPackageManager();
		try {
			// Checks only this exact package, whereas isIntentHandlerAvailable accepts any app
			// that handles the action.
			packageManager.getPackageInfo("com.sollaza.flightboard", 0);
			isInstalled = true;
		}
		catch (PackageManager.NameNotFoundException e) {
			// Not installed
		}
		return isInstalled;
	}
}
