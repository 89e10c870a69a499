/*
 * Reads a possibly gzipped HTTP body and builds an SVG from it with SVGBuilder, logging and
 * returning null if reading or SVG parsing fails.
 */
package com.sollaza.flighttrack.data.sources;

import com.larvalabs.svgandroid.SVG;
import com.larvalabs.svgandroid.SVGBuilder;
import com.larvalabs.svgandroid.SVGParseException;
import com.sollaza.android.Log;
import com.sollaza.android.net.AndroidHttpClient;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;

public class SVGResponseHandler implements ResponseHandler<SVG> {

	public SVG handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
		// Stays null when either caught exception occurs, since it is assigned only after build
		// succeeds.
		SVG svg = null;
		try {
			InputStream in = AndroidHttpClient.getUngzippedContent(response.getEntity());
			svg = new SVGBuilder().readFromInputStream(in).build();
		}
		catch (IOException e) {
			Log.e("Error reading SVG stream.", e);
		}
		catch (SVGParseException e) {
			Log.e("Error parsing SVG stream.", e);
		}
		return svg;
	}

}
