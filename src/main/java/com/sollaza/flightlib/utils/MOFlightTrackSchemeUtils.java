package com.sollaza.flightlib.utils;

import android.content.Intent;
import android.net.Uri;

/**
 * The custom scheme other apps and the share server open flights with:
 * moflighttrack://flights?json=JSON, where JSON is the AddFlightsIntentUtils format
 * {"flights":[{"airline","flightNum","origin","arrival","originDateTime","arrivalDateTime"}]}.
 */
public class MOFlightTrackSchemeUtils {

	public static final String SCHEME = "moflighttrack";

	private static final String KEY_JSON = "json";

	/**
	 * @return a view intent for the URI, e.g. a share server's app link
	 */
	public static Intent buildIntentFromUri(Uri uri) {
		return new Intent(Intent.ACTION_VIEW, uri);
	}

	/**
	 * Turns an intent of the custom scheme, in place, into the add-flights intent for the same
	 * flights: action AddFlightsIntentUtils.ACTION_ADD_FLIGHTS, data flight://add/fromjson?json=JSON.
	 * 
	 * @return true if the intent was rewritten; any other intent stays as it is
	 */
	public static boolean modifyMOFlightTrackIntentToAddFlightsIntent(Intent intent) {
		Uri data = intent.getData();
		if (data == null || !SCHEME.equals(data.getScheme())) {
			return false;
		}

		String json = data.getQueryParameter(KEY_JSON);
		if (json == null) {
			return false;
		}

		Uri.Builder builder = new Uri.Builder();
		builder.scheme("flight").authority("add").path("fromjson").appendQueryParameter(KEY_JSON, json);

		intent.setAction(AddFlightsIntentUtils.ACTION_ADD_FLIGHTS);
		intent.setData(builder.build());
		return true;
	}
}
