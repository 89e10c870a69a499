/*
 * Converts flights to and from JSON strings, finds and orders flights, reads the sort preference,
 * converts temperatures and checks the SDK level and, by reflection, a wallpaper flag. sortFlights
 * asks useOldestFirstSort for the direction on each call, so a changed preference applies on the
 * next sort.
 */
package com.sollaza.flighttrack.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sollaza.android.Log;
import com.sollaza.android.util.AndroidUtils;
import com.sollaza.flightlib.data.Flight;
import com.sollaza.flighttrack.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DataUtils {
	public static ArrayList<Flight> convertToFlightList(ArrayList<String> flightDataListString) {
		ArrayList<Flight> flightList = new ArrayList<Flight>();
		for (String datum : flightDataListString) {
			try {
				Flight flight = new Flight(new JSONObject(datum));
				flightList.add(flight);
			}
			catch (JSONException e) {
				Log.e("Unable to convert flight from string in json format to flight object", e);
				// One unparsable entry makes the whole result null and drops the flights already
				// parsed, so callers must handle null rather than a partial list.
				return null;
			}
		}

		return flightList;
	}

	public static ArrayList<String> convertFlightListToStringArrayInJsonFormat(ArrayList<Flight> flightList) {
		ArrayList<String> flightStringArray = new ArrayList<String>();
		for (Flight flight : flightList) {
			flightStringArray.add(flight.toJson().toString());
		}

		return flightStringArray;
	}

	public static Flight findFlight(Collection<Flight> flights, Flight target) {
		if (flights != null && target != null) {
			for (Flight flight : flights) {
				if (flight.equals(target)) {
					// Returns the collection's own matching instance, found with equals, not the
					// target; the result is null when either argument is null or nothing matches.
					return flight;
				}
			}
		}

		return null;
	}

	public static void sortFlights(Context context, List<Flight> flights) {
		if (useOldestFirstSort(context)) {
			Collections.sort(flights);
		}
		else {
			Collections.sort(flights, new Comparator<Flight>() {
				@Override
				public int compare(Flight object1, Flight object2) {
					// Negating the natural comparison reverses the order, so this branch sorts
					// newest first; both branches sort the given list in place.
					return -(object1.compareTo(object2));
				}
			});
		}
	}

	public static boolean useOldestFirstSort(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		final String oldestFirst = context.getResources().getString(R.string.oldest_flight_first_key);
		// When the sort preference was never set, the default is the oldest-first value itself, so
		// the check below returns true.
		String sortByPrefsValue = preferences.getString(context.getString(R.string.flight_sort_key), oldestFirst);
		return sortByPrefsValue.equals(oldestFirst);
	}

	public static int convertFahrToCel(int temperatureInFahr) {
		// Dividing by 9.0 keeps the math in double before rounding; 100 gives 68 / 9 * 5 = 37.78,
		// which rounds to 38.
		return (int) Math.round((temperatureInFahr - 32) / 9.0 * 5.0);
	}

	public static boolean isAndroid15() {
		return (AndroidUtils.getSdkVersion() == 3);
	}

	public static boolean isLiveWallpaperRunning() {
		boolean isLiveWallpaperSet = false;
		if (AndroidUtils.getSdkVersion() >= 7) {
			try {
				Class<?> wallpaperClass = Class.forName("com.sollaza.flighttrack.wallpaper.FlightWallpaper");
				Field runningField = wallpaperClass.getField("running");
				// The field is read as a public static boolean, hence the null instance; any
				// failure, such as a missing class or field, is logged and the result stays false.
				isLiveWallpaperSet = runningField.getBoolean(null);
			}
			catch (Exception e) {
				Log.e("Could not determine if live wallpaper is running.", e);
			}
		}
		return isLiveWallpaperSet;
	}
}
