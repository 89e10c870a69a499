/*
 * Turns an HTTP response into a MockGroupResponse. It reads only the first body line and splits it
 * on '%' into group strings. It then marks the result successful and attaches the groups only when
 * the status is 200.
 */
package com.sollaza.flightlib.data.mock;

import com.sollaza.android.Log;
import com.sollaza.android.net.AndroidHttpClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;

public class MockGroupResponseHandler implements ResponseHandler<MockGroupResponse> {
	/**
	 * Kept across calls rather than created per response, so a second handleResponse on the same
	 * instance appends to the groups from the first.
	 */
	public List<String> mGroups;

	public MockGroupResponseHandler() {
		mGroups = new ArrayList<String>();
	}

	public MockGroupResponse handleResponse(HttpResponse response) throws ClientProtocolException,
			IOException {
		InputStream in = AndroidHttpClient.getUngzippedContent(response.getEntity());
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		// Read the first line of the response
		String currentLine = reader.readLine();
		// Groups are separated by %
		String[] currentLineSplit = currentLine == null ? new String[0] : currentLine.split("%");
		// An empty body yields no groups. A line such as "3:Alpha%7:Beta" yields two entries,
		// "3:Alpha" and "7:Beta".
		for (String group : currentLineSplit) {
			Log.v("adding: " + group);
			mGroups.add(group);
		}

		MockGroupResponse mockResponse = new MockGroupResponse();

		StatusLine statusLine = response.getStatusLine();
		// The body is already read before the status is checked. A non-200 response keeps the
		// default empty group list of a new MockGroupResponse.
		if (statusLine.getStatusCode() != 200) {
			mockResponse.setSuccess(false);
		}
		else {
			mockResponse.setSuccess(true);
			mockResponse.setGroups(mGroups);
		}

		return mockResponse;
	}
}
