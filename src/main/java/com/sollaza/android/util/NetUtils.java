package com.sollaza.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;

import com.sollaza.android.Log;

/**
 * Network state and request helpers.
 */
public class NetUtils {

	/**
	 * System property that points every outside request at one server, e.g.
	 * http://127.0.0.1:8080. Without it each request goes to its own host.
	 */
	public static final String SERVER_PROPERTY = "flighttrack.server";

	public static boolean isOnline(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * @return url with its scheme, host and port replaced by the server setting's, or url itself
	 *         when the setting is absent.
	 */
	public static String toServerUrl(String url) {
		String server = System.getProperty(SERVER_PROPERTY);
		if (server == null || server.length() == 0 || url == null) {
			return url;
		}
		int authority = url.indexOf("://");
		if (authority < 0) {
			return url;
		}
		int path = url.indexOf('/', authority + 3);
		String rest = path < 0 ? "/" : url.substring(path);
		if (server.endsWith("/")) {
			server = server.substring(0, server.length() - 1);
		}
		return server + rest;
	}

	public static HttpPost createHttpPost(String url, List<? extends NameValuePair> params) {
		HttpPost post = new HttpPost(url);
		try {
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		}
		catch (UnsupportedEncodingException e) {
			Log.e("UTF-8 is not supported", e);
		}
		return post;
	}

	public static HttpGet createHttpGet(String url, List<? extends NameValuePair> params) {
		String query = URLEncodedUtils.format(params, "UTF-8");
		if (!url.endsWith("?") && !url.endsWith("&")) {
			url += url.indexOf('?') < 0 ? "?" : "&";
		}
		return new HttpGet(url + query);
	}
}
