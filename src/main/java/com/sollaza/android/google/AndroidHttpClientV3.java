package com.sollaza.android.google;

import android.content.ContentResolver;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;

import com.sollaza.android.util.NetUtils;

/**
 * An HttpClient with settings fit for a phone (timeouts, a user agent, no redirects, one pool
 * of connections shared by threads) and gzip helpers: the platform's AndroidHttpClient for
 * platforms that lack it. com.sollaza.android.net.AndroidHttpClient reaches these members by
 * name and parameter types, so their signatures must stay as they are.
 * <p>
 * Every request goes to the host that NetUtils.toServerUrl gives for its own, so the server
 * setting sends all of this client's traffic to one server.
 * <p>
 * close() must be called when done, or the connections are never released.
 */
public final class AndroidHttpClientV3 implements HttpClient {

	/**
	 * Entities smaller than this are not worth compressing.
	 */
	public static long DEFAULT_SYNC_MIN_GZIP_BYTES = 256;

	private static final int SOCKET_OPERATION_TIMEOUT = 60 * 1000;

	private static final int SOCKET_BUFFER_SIZE = 8192;

	/**
	 * Request bodies up to this size are shown in the curl log.
	 */
	private static final int MAX_CURL_DATA = 1024;

	private final DefaultHttpClient mDelegate;

	/**
	 * Where enableCurlLogging sends each request as a curl command; null when off.
	 */
	private volatile CurlLogging mCurlLogging;

	/**
	 * @param userAgent sent with every request
	 * @param context unused; may be null
	 */
	public static AndroidHttpClientV3 newInstance(String userAgent, Context context) {
		HttpParams params = new BasicHttpParams();

		// Stale checks cost about 15-30ms per request; a failed request on a stale connection
		// is retried anyway.
		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		HttpConnectionParams.setConnectionTimeout(params, SOCKET_OPERATION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SOCKET_OPERATION_TIMEOUT);
		HttpConnectionParams.setSocketBufferSize(params, SOCKET_BUFFER_SIZE);

		// Redirects are left to the caller.
		HttpClientParams.setRedirecting(params, false);

		HttpProtocolParams.setUserAgent(params, userAgent);

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		ClientConnectionManager manager = new ThreadSafeClientConnManager(params, schemeRegistry);
		return new AndroidHttpClientV3(manager, params);
	}

	private AndroidHttpClientV3(ClientConnectionManager ccm, HttpParams params) {
		mDelegate = new DefaultHttpClient(ccm, params) {
			@Override
			protected BasicHttpProcessor createHttpProcessor() {
				BasicHttpProcessor processor = super.createHttpProcessor();
				processor.addRequestInterceptor(new CurlLogger());
				return processor;
			}

			@Override
			protected HttpRoutePlanner createHttpRoutePlanner() {
				final HttpRoutePlanner planner = super.createHttpRoutePlanner();
				return new HttpRoutePlanner() {
					@Override
					public HttpRoute determineRoute(HttpHost target, HttpRequest request, HttpContext context)
							throws HttpException {
						return planner.determineRoute(toServerHost(target), request, context);
					}
				};
			}
		};
	}

	/**
	 * @return the host of the server setting in place of target, or target when there is no
	 *         setting.
	 */
	private static HttpHost toServerHost(HttpHost target) {
		if (target == null) {
			return null;
		}
		String url = target.toURI();
		String serverUrl = NetUtils.toServerUrl(url);
		if (serverUrl.equals(url)) {
			return target;
		}
		URI server = URI.create(serverUrl);
		return new HttpHost(server.getHost(), server.getPort(), server.getScheme());
	}

	/**
	 * Asks the server for a gzipped response; read it with getUngzippedContent.
	 */
	public static void modifyRequestToAcceptGzipResponse(HttpRequest request) {
		request.addHeader("Accept-Encoding", "gzip");
	}

	/**
	 * @return the entity's content, unzipped when its Content-Encoding is gzip.
	 */
	public static InputStream getUngzippedContent(HttpEntity entity) throws IOException {
		InputStream responseStream = entity.getContent();
		if (responseStream == null) {
			return responseStream;
		}
		Header header = entity.getContentEncoding();
		if (header == null) {
			return responseStream;
		}
		String contentEncoding = header.getValue();
		if (contentEncoding == null) {
			return responseStream;
		}
		if (contentEncoding.contains("gzip")) {
			responseStream = new GZIPInputStream(responseStream);
		}
		return responseStream;
	}

	/**
	 * Releases the connections. The client can't be used afterwards.
	 */
	public void close() {
		getConnectionManager().shutdown();
	}

	@Override
	public HttpParams getParams() {
		return mDelegate.getParams();
	}

	@Override
	public ClientConnectionManager getConnectionManager() {
		return mDelegate.getConnectionManager();
	}

	@Override
	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return mDelegate.execute(request);
	}

	@Override
	public HttpResponse execute(HttpUriRequest request, HttpContext context) throws IOException {
		return mDelegate.execute(request, context);
	}

	@Override
	public HttpResponse execute(HttpHost target, HttpRequest request) throws IOException {
		return mDelegate.execute(target, request);
	}

	@Override
	public HttpResponse execute(HttpHost target, HttpRequest request, HttpContext context) throws IOException {
		return mDelegate.execute(target, request, context);
	}

	@Override
	public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler) throws IOException,
			ClientProtocolException {
		return mDelegate.execute(request, responseHandler);
	}

	@Override
	public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler, HttpContext context)
			throws IOException, ClientProtocolException {
		return mDelegate.execute(request, responseHandler, context);
	}

	@Override
	public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> responseHandler)
			throws IOException, ClientProtocolException {
		return mDelegate.execute(target, request, responseHandler);
	}

	@Override
	public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> responseHandler,
			HttpContext context) throws IOException, ClientProtocolException {
		return mDelegate.execute(target, request, responseHandler, context);
	}

	/**
	 * @return an entity holding data, gzipped (with Content-Encoding gzip) when it is at least
	 *         getMinGzipSize bytes.
	 */
	public static AbstractHttpEntity getCompressedEntity(byte[] data, ContentResolver resolver) throws IOException {
		AbstractHttpEntity entity;
		if (data.length < getMinGzipSize(resolver)) {
			entity = new ByteArrayEntity(data);
		}
		else {
			ByteArrayOutputStream arr = new ByteArrayOutputStream();
			OutputStream zipper = new GZIPOutputStream(arr);
			zipper.write(data);
			zipper.close();
			entity = new ByteArrayEntity(arr.toByteArray());
			entity.setContentEncoding("gzip");
		}
		return entity;
	}

	public static long getMinGzipSize(ContentResolver resolver) {
		return DEFAULT_SYNC_MIN_GZIP_BYTES;
	}

	/**
	 * Logs each request from now on as a curl command line under the tag name at level (an
	 * android.util.Log priority, VERBOSE to ASSERT), when that tag is loggable there.
	 * Authorization and Cookie headers are left out.
	 */
	public void enableCurlLogging(String name, int level) {
		if (name == null) {
			throw new NullPointerException("name");
		}
		if (level < android.util.Log.VERBOSE || level > android.util.Log.ASSERT) {
			throw new IllegalArgumentException("Level is out of range [" + android.util.Log.VERBOSE + ".."
					+ android.util.Log.ASSERT + "]");
		}
		mCurlLogging = new CurlLogging(name, level);
	}

	public void disableCurlLogging() {
		mCurlLogging = null;
	}

	/**
	 * @return the time of an HTTP date (RFC 1123, RFC 1036 or asctime) in milliseconds.
	 * @throws IllegalArgumentException if dateString is not such a date
	 */
	public static long parseDate(String dateString) {
		try {
			return DateUtils.parseDate(dateString).getTime();
		}
		catch (DateParseException e) {
			throw new IllegalArgumentException("Invalid date: " + dateString, e);
		}
	}

	private static class CurlLogging {
		private final String mTag;
		private final int mLevel;

		private CurlLogging(String tag, int level) {
			mTag = tag;
			mLevel = level;
		}
	}

	/**
	 * Writes each request as a curl command while curl logging is on.
	 */
	private class CurlLogger implements HttpRequestInterceptor {
		@Override
		public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
			CurlLogging logging = mCurlLogging;
			if (logging != null && android.util.Log.isLoggable(logging.mTag, logging.mLevel)
					&& request instanceof HttpUriRequest) {
				android.util.Log.println(logging.mLevel, logging.mTag, toCurl((HttpUriRequest) request));
			}
		}
	}

	private static String toCurl(HttpUriRequest request) throws IOException {
		StringBuilder builder = new StringBuilder();
		builder.append("curl ");

		for (Header header : request.getAllHeaders()) {
			String name = header.getName();
			if (name.equals("Authorization") || name.equals("Cookie")) {
				continue;
			}
			builder.append("--header \"");
			builder.append(header.toString().trim());
			builder.append("\" ");
		}

		builder.append("\"");
		builder.append(request.getURI());
		builder.append("\"");

		if (request instanceof HttpEntityEnclosingRequest) {
			HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
			if (entity != null && entity.isRepeatable()) {
				if (entity.getContentLength() < MAX_CURL_DATA) {
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					entity.writeTo(stream);
					builder.append(" --data-ascii \"").append(stream.toString()).append("\"");
				}
				else {
					builder.append(" [TOO MUCH DATA TO INCLUDE]");
				}
			}
		}

		return builder.toString();
	}
}
