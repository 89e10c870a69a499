package com.sollaza.flighttrack.data.sources;

import com.sollaza.android.Log;
import com.sollaza.android.net.AndroidHttpClient;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * Base of the web data sources. Requests are GETs of the base URL (which ends in "?") followed by
 * the encoded parameters.
 */
public abstract class DataSource {

	private static final String USER_AGENT = "Sollaza/1.0";

	/**
	 * Runs one request and hands the response to the handler.
	 *
	 * @return the handler's result, or null when the request failed
	 */
	protected static <T> T doRequest(String url, ArrayList<BasicNameValuePair> params, ResponseHandler<T> handler) {
		String requestUrl = url;
		if (params != null) {
			requestUrl += URLEncodedUtils.format(params, "UTF-8");
		}

		AndroidHttpClient client = AndroidHttpClient.newInstance(USER_AGENT);
		try {
			HttpGet request = new HttpGet(requestUrl);
			AndroidHttpClient.modifyRequestToAcceptGzipResponse(request);

			Log.i("Making request: " + requestUrl);
			return client.execute(request, handler);
		}
		catch (IOException e) {
			Log.e("Request failed: " + requestUrl, e);
		}
		catch (RuntimeException e) {
			Log.e("Request could not be handled: " + requestUrl, e);
		}
		finally {
			client.close();
		}

		return null;
	}
}
