package com.sollaza.flighttrack.data.sources;

import android.content.Context;
import android.content.pm.PackageManager;

import com.sollaza.android.Log;
import com.sollaza.android.util.NetUtils;
import com.sollaza.android.util.SettingUtils;
import com.sollaza.flightlib.data.Flight;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import net.oauth.OAuthMessage;

public class TripIt {

	public static final String API_URL = "https://api.tripit.com";

	/**
	 * Access is granted when the two packages are signed with matching certificates or the
	 * FT_PRO_PURCHASED setting is true. An uninstalled package just fails the signature check.
	 * defaultValue is used only if the lookup throws.
	 */
	public static boolean canUseTripIt(Context context, boolean defaultValue) {
		// TripIt is only allowed to work with _paid_ FT.
		PackageManager pm = context.getPackageManager();
		try {
			boolean signatureApproved = pm.checkSignatures("com.sollaza.flighttrack", "com.sollaza.flighttrack.pro") == PackageManager.SIGNATURE_MATCH;
			boolean settingApproved = SettingUtils.get(context, "FT_PRO_PURCHASED", false);
			if (signatureApproved || settingApproved) {
				return true;
			}
			else {
				return false;
			}
		}
		catch (Exception e) {
			Log.e("Could not determine if FT Pro is installed", e);
			return defaultValue;
		}
	}

	public static boolean canUseTripIt(Context context) {
		return canUseTripIt(context, false);
	}

	/**
	 * @brief Returns the URL for getting all trips from TripIt.
	 * @return the URL to use to retrieve all trips for a user
	 */
	public static String getTripsUrl() {
		return NetUtils.toServerUrl(API_URL + "/v1/list/trip/traveler/all");
	}

	/**
	 * @brief Returns the URL for getting all flights from TripIt.
	 * @return the URL to use to retrieve all flights for a user
	 */
	public static String getFlightsUrl() {
		return NetUtils.toServerUrl(API_URL + "/v1/list/object/type/air/traveler/all");
	}

	/**
	 * Sends a signed request and passes the body to parser. Returns null when the request fails or
	 * the body cannot be read. Otherwise it returns whatever the parser produced, which may also
	 * be null.
	 */
	public static Object doRequest(String url, SourceParser parser, TripItSession session) {
		Log.i("Making request: " + url);
		OAuthMessage message = session.getResource(url);
		if (message != null) {
			try {
				InputStream in = message.getBodyAsStream();
				return parser.parse(in);
			}
			catch (IOException e) {
				Log.e("Could not read TripIt stream.", e);
			}
		}
		return null;
	}

	public static HashMap<Integer, String> getTripNames(TripItSession session) {
		Log.d("Retrieving TripIt trips for user...");
		String url = getTripsUrl();
		SourceParser parser = new TripItTripParser();
		// The cast matches what TripItTripParser builds. A null result passes straight through.
		HashMap<Integer, String> trips = (HashMap<Integer, String>) doRequest(url, parser, session);
		return trips;
	}

	public static ArrayList<Flight> getTripItFlights(TripItSession session) {
		Log.d("Retrieving TripIt flights for user...");
		String url = getFlightsUrl();
		SourceParser parser = new TripItFlightParser();
		// The cast matches what TripItFlightParser builds. A null result passes straight through.
		ArrayList<Flight> flights = (ArrayList<Flight>) doRequest(url, parser, session);
		return flights;
	}

}
