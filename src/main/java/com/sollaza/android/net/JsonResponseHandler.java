package com.sollaza.android.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.json.JSONException;
import org.json.JSONObject;

import com.sollaza.android.Log;

/**
 * Reads a response body (gzipped or not) as a JSON object and hands it to handleJson. A body
 * that is not a JSON object is logged and yields null; handleJson is not called then.
 */
public abstract class JsonResponseHandler<T> implements ResponseHandler<T> {

	public abstract T handleJson(JSONObject response);

	@Override
	public T handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
		HttpEntity entity = response.getEntity();
		InputStream in = entity == null ? null : AndroidHttpClient.getUngzippedContent(entity);
		if (in == null) {
			Log.w("Response has no body to read as JSON: " + response.getStatusLine());
			return null;
		}

		String body;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			body = out.toString("UTF-8");
		}
		finally {
			in.close();
		}

		JSONObject json;
		try {
			json = new JSONObject(body);
		}
		catch (JSONException e) {
			Log.w("Response is not a JSON object: " + response.getStatusLine(), e);
			return null;
		}
		return handleJson(json);
	}
}
