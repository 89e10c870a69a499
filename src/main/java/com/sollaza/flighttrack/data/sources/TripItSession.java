package com.sollaza.flighttrack.data.sources;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.sollaza.android.Log;
import com.sollaza.android.util.NetUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthMessage;
import net.oauth.OAuthServiceProvider;
import net.oauth.client.OAuthClient;
import net.oauth.client.httpclient4.HttpClient4;
import net.oauth.client.httpclient4.HttpClientPool;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the OAuth state for one TripIt user. The steps run in order: obtainRequestToken,
 * obtainUserAuthorization, obtainAccessToken. isAuthorized only reports whether an access token is
 * set.
 */
public class TripItSession {

	private static final String CONSUMER_KEY = "YOUR_TRIPIT_CONSUMER_KEY";
	private static final String CONSUMER_SECRET = "YOUR_TRIPIT_CONSUMER_SECRET";
	private static final String CALLBACK_URL = "sollaza://flighttrack";

	private static final String REQUEST_URL = TripIt.API_URL + "/oauth/request_token";
	private static final String AUTHORIZATION_URL = "https://m.tripit.com/oauth/authorize";
	private static final String ACCESS_URL = TripIt.API_URL + "/oauth/access_token";

	private OAuthConsumer mConsumer;
	private OAuthServiceProvider mProvider;
	private OAuthAccessor mAccessor;
	private HttpClientPool mClientPool;

	public TripItSession() {
		init();
	}

	public TripItSession(JSONObject session) throws JSONException {
		init();
		loadFromJson(session);
	}

	/**
	 * Rebuilds the accessor from scratch, which discards every token. clearAuthorization depends
	 * on this.
	 */
	private void init() {
		mProvider = new OAuthServiceProvider(NetUtils.toServerUrl(REQUEST_URL), NetUtils.toServerUrl(AUTHORIZATION_URL),
				NetUtils.toServerUrl(ACCESS_URL));
		mConsumer = new OAuthConsumer(CALLBACK_URL, CONSUMER_KEY, CONSUMER_SECRET, mProvider);
		mAccessor = new OAuthAccessor(mConsumer);

		// The pool hands out a new DefaultHttpClient on every call.
		mClientPool = new HttpClientPool() {
			public HttpClient getHttpClient(URL server) {
				return new DefaultHttpClient();
			}

		};

		// Make sure we indicate we can gzip
		mConsumer.setProperty("HTTP.header.Accept-Encoding", "gzip,deflate");
	}

	/* Obtains a request token from TripIt, which we'll append to a URL and send
	 * the user to.  Once the user logs in and authorizes the app, we'll be
	 * redirected back with the original request token. */
	public boolean obtainRequestToken() {
		Log.i("Getting request token from TripIt...");
		OAuthClient client = new OAuthClient(new HttpClient4(mClientPool));
		try {
			// On success this fills the accessor's request token and token secret. Any failure is
			// logged and reported as false.
			client.getRequestToken(mAccessor, "POST");
		}
		catch (Exception e) {
			Log.e("Error trying to get request token from TripIt.", e);
			return false;
		}

		return true;
	}

	// To authorize this request token, we must open the user's web browser.
	public void obtainUserAuthorization(Context context) {
		Log.i("Sending user to browser to authorize the request token...");
		// Without a request token the browser has nothing to authorize, so return early.
		if (mAccessor.requestToken == null) {
			Log.e("OAuth Error: tried to get user authorization before getting request token.");
			return;
		}

		// Obtain the user authorization URL
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(getUserAuthUrl()));
		context.startActivity(intent);
	}

	public String getUserAuthUrl() {
		if (mAccessor.requestToken == null) {
			Log.e("OAuth Error: tried to get user authorization URL before getting request token.");
			return null;
		}
		// For example, token abc gives the authorize URL plus "?oauth_token=abc&oauth_callback="
		// followed by the callback URL.
		return mAccessor.consumer.serviceProvider.userAuthorizationURL + "?oauth_token=" + mAccessor.requestToken + "&oauth_callback="
				+ mAccessor.consumer.callbackURL;
	}

	/* Obtains an access token, used to access the user's resources. */
	public boolean obtainAccessToken(String returnUrl) {
		Log.i("Getting access token from TripIt...");
		OAuthClient client = new OAuthClient(new HttpClient4(mClientPool));
		try {
			// Exchanges the authorized request token for an access token on mAccessor. It needs
			// the token and secret from obtainRequestToken or loadFromJson.
			client.getAccessToken(mAccessor, "POST", null);
		}
		catch (Exception e) {
			Log.e("Error trying to get access token from TripIt.", e);
			return false;
		}
		return true;
	}

	/* Clears authorization for this session. */
	public void clearAuthorization() {
		init();
	}

	/* Returns true if this session is authorized to receive requests. */
	public boolean isAuthorized() {
		return mAccessor.accessToken != null;
	}

	/* Issues a signed request for a TripIt resource in JSON format. */
	public OAuthMessage getResource(String url) {
		// Every call asks for format=json, which the TripIt parsers expect. Returns null instead
		// of throwing on any failure.
		ArrayList<Map.Entry<String, String>> parameters = new ArrayList<Map.Entry<String, String>>();
		parameters.add(new OAuth.Parameter("format", "json"));
		try {
			OAuthClient client = new OAuthClient(new HttpClient4(mClientPool));
			return client.invoke(mAccessor, "POST", url, parameters);
		}
		catch (Exception e) {
			Log.e("Could not retrieve TripIt resource.", e);
			return null;
		}
	}

	public JSONObject toJson() throws JSONException {
		JSONObject ret = new JSONObject();

		// putOpt skips null tokens, so an unauthorized session is saved without those keys.
		ret.putOpt("requestToken", mAccessor.requestToken);
		ret.putOpt("accessToken", mAccessor.accessToken);
		ret.putOpt("tokenSecret", mAccessor.tokenSecret);

		return ret;
	}

	public void loadFromJson(JSONObject obj) throws JSONException {
		// Overwrites all three tokens. Any key the object lacks is cleared to null.
		mAccessor.requestToken = obj.optString("requestToken", null);
		mAccessor.accessToken = obj.optString("accessToken", null);
		mAccessor.tokenSecret = obj.optString("tokenSecret", null);
	}

}
