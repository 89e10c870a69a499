/*
 * Tests the app's HTTP client against an in-process JDK HttpServer on a loopback port. The server
 * records the request path and User-Agent and answers with mBody, gzipped when the request accepts
 * gzip. When NetUtils.SERVER_PROPERTY is set, a request for any host reaches this server with its
 * path and query kept; without the property, a request goes to its own URL. A JsonResponseHandler
 * turns a JSON body into a value and yields null for a body that is not JSON.
 */
package com.sollaza.android.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sollaza.android.util.NetUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The app's HTTP client (the reflective facade over AndroidHttpClientV3) against a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidHttpClientTest {

	private HttpServer mServer;
	private String mServerUrl;
	/**
	 * volatile because the server thread writes these fields and the test thread reads them.
	 */
	private volatile String mLastRequest;
	private volatile String mLastUserAgent;
	private volatile String mBody = "hello";

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
		// The actual port is known only once the server is bound, so the base URL is built here.
		mServerUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	@After
	public void tearDown() {
		// The property is JVM-wide; leaving it set would redirect the requests of later tests.
		System.clearProperty(NetUtils.SERVER_PROPERTY);
		mServer.stop(0);
	}

	/**
	 * Answers with mBody, gzipped when the request accepts gzip.
	 */
	private void handle(HttpExchange exchange) throws IOException {
		mLastRequest = exchange.getRequestURI().toString();
		mLastUserAgent = exchange.getRequestHeaders().getFirst("User-Agent");
		byte[] body = mBody.getBytes(StandardCharsets.UTF_8);
		String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
		// The body is compressed only when Accept-Encoding mentions gzip, so a request that never
		// asked for gzip gets plain text and no Content-Encoding header.
		if (accept != null && accept.contains("gzip")) {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			GZIPOutputStream gzip = new GZIPOutputStream(zipped);
			gzip.write(body);
			gzip.close();
			body = zipped.toByteArray();
			exchange.getResponseHeaders().add("Content-Encoding", "gzip");
		}
		// The body is fully built at this point, so its exact length goes in the headers.
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		// Closes the stream once it has been read to the end.
		in.close();
		return out.toString("UTF-8");
	}

	@Test
	public void serverSettingSendsEveryHostToTheServerAndGzipIsUnpacked() throws IOException {
		System.setProperty(NetUtils.SERVER_PROPERTY, mServerUrl);
		AndroidHttpClient client = AndroidHttpClient.newInstance("FlightApp-Test/1.0");
		try {
			HttpGet get = new HttpGet("https://links.example/api/v1/share?id=AA%20100");
			AndroidHttpClient.modifyRequestToAcceptGzipResponse(get);
			HttpResponse response = client.execute(get);

			// The scheme and host are replaced by the server's, while the path and the
			// still-encoded query (%20) arrive unchanged.
			assertEquals("/api/v1/share?id=AA%20100", mLastRequest);
			assertEquals("FlightApp-Test/1.0", mLastUserAgent);
			// The gzip header shows the server compressed the reply; getUngzippedContent must
			// unpack it back to "hello".
			assertEquals("gzip", response.getEntity().getContentEncoding().getValue());
			assertEquals("hello", read(AndroidHttpClient.getUngzippedContent(response.getEntity())));
		}
		finally {
			client.close();
		}
	}

	@Test
	public void withoutTheSettingRequestsGoToTheirOwnHost() throws IOException {
		AndroidHttpClient client = AndroidHttpClient.newInstance("FlightApp-Test/1.0");
		try {
			HttpResponse response = client.execute(new HttpGet(mServerUrl + "/direct"));
			assertEquals("/direct", mLastRequest);
			// Without modifyRequestToAcceptGzipResponse, no gzip is requested, so the entity has
			// no content encoding.
			assertNull(response.getEntity().getContentEncoding());
			assertEquals("hello", read(AndroidHttpClient.getUngzippedContent(response.getEntity())));
		}
		finally {
			client.close();
		}
	}

	private static class RecordingJsonHandler extends JsonResponseHandler<String> {
		boolean mCalled;

		@Override
		public String handleJson(JSONObject response) {
			mCalled = true;
			// optString returns an empty string when the key is missing.
			return response.optString("appLink");
		}
	}

	@Test
	public void jsonHandlerParsesTheBodyAndSkipsBadJson() throws IOException {
		System.setProperty(NetUtils.SERVER_PROPERTY, mServerUrl);
		AndroidHttpClient client = AndroidHttpClient.newInstance("FlightApp-Test/1.0");
		try {
			// The server reads mBody on each exchange, so changing it here changes the next reply.
			mBody = "{\"appLink\":\"moflighttrack://flights\"}";
			HttpGet get = new HttpGet("https://links.example/abc.json");
			AndroidHttpClient.modifyRequestToAcceptGzipResponse(get);
			assertEquals("moflighttrack://flights", client.execute(get, new RecordingJsonHandler()));

			mBody = "<html>not json</html>";
			RecordingJsonHandler handler = new RecordingJsonHandler();
			// The body is not JSON, so execute returns null and handleJson is never reached, which
			// mCalled confirms.
			assertNull(client.execute(new HttpGet("https://links.example/abc.json"), handler));
			assertFalse(handler.mCalled);
		}
		finally {
			client.close();
		}
	}
}
