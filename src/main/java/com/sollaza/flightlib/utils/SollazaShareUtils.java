/*
 * Turns flights into short share links, and share links back into app intents, through an HTTP
 * sharing service. getShareUrlForFlights builds a JSON document with platform, app and language
 * fields plus one object per flight, POSTs it, and reads the display URL from the reply.
 * getAddFlightIntentForSharedFlight works the other way: it derives an id from an http link's
 * path, GETs that id's appLink, and turns the result into an add-flights intent through
 * MOFlightTrackSchemeUtils. Both block on the network with 8-second connect and read timeouts and
 * report failure by returning null.
 */
package com.sollaza.flightlib.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.sollaza.android.Log;
import com.sollaza.android.net.AndroidHttpClient;
import com.sollaza.android.net.JsonResponseHandler;
import com.sollaza.android.util.NetUtils;
import com.sollaza.flightlib.data.Flight;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SollazaShareUtils {

	//	---------------------------
	//	PRIVATE DATA STRUCTURES
	//	---------------------------

	private static final int TIMEOUT_MILLIS = 8000;

	private static final String URL = "https://links.example/api/v1/share";
	//Create with the specific format like "2011-10-30T14:59:00";
	private static final SimpleDateFormat mDateFormatter = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss", Locale.US);

	//	---------------------------
	//	PUBLIC METHODS
	//	---------------------------

	public static String getShareUrlForFlight(Flight f, Context c) {
		ArrayList<Flight> flightList = new ArrayList<Flight>();
		flightList.add(f);
		return getShareUrlForFlights(flightList, c);
	}

	/**
	 * Returns null when building the JSON fails or postJson yields nothing. That null fits the
	 * null shareUrl the SocialUtils methods accept.
	 */
	public static String getShareUrlForFlights(ArrayList<Flight> ff, Context c) {
		JSONObject input;
		String shareurl = null;
		try {
			input = prepareJsonForPost(ff, c);
			shareurl = postJson(input);
		} catch (JSONException e) {
			Log.w("Unable to create JSON to send to sharing service", e);
		}
		return shareurl;
	}

	/**
	 * Only the exact scheme "http" is handled. Any other scheme, a path shorter than 8 characters,
	 * or an absent or empty appLink gives null.
	 */
	public static Intent getAddFlightIntentForSharedFlight(Uri data) {
		Intent intent = null;
		String shareid = null;

		String scheme = data.getScheme();
		if ("http".equals(scheme)) {
			String path = data.getPath();
			if (path != null && path.length() >= 8) {
				//Remove the last (".app") from the end 
				shareid = path.substring(0, path.length() - ".app".length());
				String shareapp = getFlightAppLink(shareid);
				if (shareapp != null && shareapp.length() > 0) {
					Uri appdata = Uri.parse(shareapp);
					// The appLink is parsed as a URI and handed to the scheme utilities, which
					// build an intent and then change it in place into an add-flights intent.
					intent = MOFlightTrackSchemeUtils.buildIntentFromUri(appdata);
					MOFlightTrackSchemeUtils.modifyMOFlightTrackIntentToAddFlightsIntent(intent);
				}
			}
		}
		return intent;
	}

	//	---------------------------
	//	PRIVATE CLIENT
	//	---------------------------
	private static JSONObject prepareJsonForPost(ArrayList<Flight> ff, Context c) throws JSONException {
		// The top-level fields describe the sender: platform name, SDK integer, package name,
		// version name and the default locale's language code, such as "en". If the package lookup
		// fails, app_version is left out and the rest is still sent.
		JSONObject all = new JSONObject();
		//Top level information
		all.put("platform", "android");
		all.put("platform_version", Build.VERSION.SDK_INT);
		all.put("app_package", c.getPackageName());
		try {
			PackageInfo pkgInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
			all.put("app_version", pkgInfo.versionName);
		}
		catch (PackageManager.NameNotFoundException nnfe) {
			Log.d("Unable to retrieve versionName from package", nnfe);
		}
		all.put("language", Locale.getDefault().getLanguage());

		//Add an array of sub-JSONObject
		JSONArray flightsjson = new JSONArray();
		for (Flight f : ff){
			flightsjson.put(createJsonForFlight(f));
		}
		all.put("flights", flightsjson);
		return all;
	}
	
	/**
	 * Departure fields come from mOrigin. The arrival airport code comes from mDestination, while
	 * the arrival date comes from getArrivalWaypoint. Both dates use each waypoint's
	 * getBestSearchDateTime.
	 */
	private static JSONObject createJsonForFlight(Flight f) throws JSONException{
		JSONObject flightjson = new JSONObject();
		flightjson.put("airlineCode", f.getPrimaryFlightCode().mAirlineCode);
		flightjson.put("flightNumber", f.getPrimaryFlightCode().mNumber);
		flightjson.put("departureAirport", f.mOrigin.mAirportCode);
		flightjson.put("departureDate", formatDate(f.mOrigin.getBestSearchDateTime()));
		flightjson.put("arrivalAirport", f.mDestination.mAirportCode);
		flightjson.put("arrivalDate", formatDate(f.getArrivalWaypoint().getBestSearchDateTime()));
		return flightjson;
	}

	/**
	 * The single static formatter is given each calendar's own zone before formatting. The text
	 * thus shows the wall-clock time in that calendar's zone, with no offset, whatever the device
	 * zone.
	 */
	private static String formatDate(Calendar cal){
		mDateFormatter.setTimeZone(cal.getTimeZone());
		return mDateFormatter.format(cal.getTime());
	}

	/**
	 * Sends the JSON as the request body with JSON Accept and Content-type headers and expects a
	 * reply shaped like {"url":{"display":"..."}}. BasicResponseHandler throws
	 * HttpResponseException for status codes of 300 and above. Every parse, protocol, timeout or
	 * I/O failure is logged and leaves the result null.
	 */
	private static String postJson(JSONObject json) {
		String shareurl = null;

		AndroidHttpClient httpClient = AndroidHttpClient.newInstance("FlightApp/1.0");
		HttpParams httpParams = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT_MILLIS);
		HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT_MILLIS);

		HttpPost request = new HttpPost(URL);
		String jsonstring = json.toString();
		try {
			Log.i("Sending request to share server:" + jsonstring);
			StringEntity se = new StringEntity(jsonstring);
			request.setEntity(se);
			request.setHeader("Accept", "application/json");
			request.setHeader("Content-type", "application/json");

			try {
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				String response = httpClient.execute(request, responseHandler);

				JSONObject responsejson = new JSONObject(response);
				shareurl = responsejson.getJSONObject("url").getString("display");
			}

			catch (JSONException jsone) {
				Log.w("Failed to parse JSON response from sharing service", jsone);
			}
			catch (HttpResponseException httpe) {
				Log.w("Sharing service server gave error response", httpe);
			}
			catch (ClientProtocolException cpe) {
				Log.w("Protocol failure while attempting to contact sharing service", cpe);
			}
			catch (ConnectTimeoutException cte) {
				Log.w("Timeout waiting on response from sharing service", cte);
			}
			catch (IOException ioe) {
				Log.w("Unexpected error while working with sharing service", ioe);
			}
			finally {
				// A client is created for each call, so it is closed here whether or not the
				// request succeeded.
				httpClient.close();
			}
		}
		catch (UnsupportedEncodingException uee) {
			Log.w("Invalid input JSON for sharing service", uee);
		}

		return shareurl;
	}

	private static String getFlightAppLink(String paramhash) {
		//Make and send a simple GET request for the appLink
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("fields", "appLink"));
		// Uri.encode leaves '/' unescaped, so an id with several segments keeps its path
		// structure. The query asks only for the appLink field.
		String sharelinkurl = "https://links.example/" + Uri.encode(paramhash, "/") + ".json?";
		return doGet(sharelinkurl, params, new SollazaShareResponseHandler());
	}


	/**
	 * A null params list sends the URL unchanged; otherwise NetUtils.createHttpGet adds the pairs.
	 * Each call uses its own gzip-accepting client with the 8-second timeouts, and any IOException
	 * is logged and yields null.
	 */
	private static <T> T doGet(String url, ArrayList<BasicNameValuePair> params, ResponseHandler<T> responseHandler) {
		HttpGet request;
		if (params == null) {
			request = new HttpGet(url);
		}
		else {
			request = NetUtils.createHttpGet(url, params);
		}

		Log.i("Making request: " + request.getURI().toString());
		T results = null;

		AndroidHttpClient httpClient = AndroidHttpClient.newInstance("FlightApp-FlightLib/1.0");
		AndroidHttpClient.modifyRequestToAcceptGzipResponse(request);
		HttpParams httpParameters = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_MILLIS);
		HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_MILLIS);

		try {
			results = httpClient.execute(request, responseHandler);
		}
		catch (IOException e) {
			Log.e("Error doing request.", e);
		}
		finally {
			httpClient.close();
		}

		return results;
	}

	/**
	 * Returns appLink when the reply has that key, and null for a null reply or one without it.
	 * The caller also rejects an empty string.
	 */
	private static class SollazaShareResponseHandler extends JsonResponseHandler<String> {
		@Override
		public String handleJson(JSONObject response) {
			if (response != null && response.has("appLink")) {
				return response.optString("appLink");
			}
			else {
				return null;
			}
		}
	}
}
