package localserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** The share-link service over HTTP: a created link resolves, through the path the app sends, to its flights. */
public class LocalServerTest {

	private static String request(String url, String json) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (json != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-type", "application/json");
			try (OutputStream out = c.getOutputStream()) {
				out.write(json.getBytes(StandardCharsets.UTF_8));
			}
		}
		assertEquals(200, c.getResponseCode());
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	public void sharedLinkResolvesToItsFlights() throws Exception {
		LocalServer server = new LocalServer(new File("stubs/localserver/data"));
		String base = server.start();
		try {
			String created = request(base + "/api/v1/share", "{\"platform\":\"android\",\"flights\":[{\"airlineCode\":\"UA\","
					+ "\"flightNumber\":\"2\",\"departureAirport\":\"SFO\",\"departureDate\":\"2026-12-17T15:05:00\","
					+ "\"arrivalAirport\":\"ORD\",\"arrivalDate\":\"2026-12-17T21:10:00\"}]}");
			String link = created.replaceAll(".*\"display\":\"([^\"]*)\".*", "$1");
			assertTrue(link, link.startsWith("http://links.example/") && link.endsWith(".app"));

			// The app drops ".app" and asks for base + "/" + path + ".json", keeping the path's own slash
			String path = new URL(link).getPath();
			String resolved = request(base + "/" + path.substring(0, path.length() - 4) + ".json?fields=appLink", null);
			String appLink = resolved.replaceAll(".*\"appLink\":\"([^\"]*)\".*", "$1");
			assertTrue(appLink, appLink.startsWith("moflighttrack://flights?json="));
			assertEquals("{\"flights\":[{\"airline\":\"UA\",\"flightNum\":\"2\",\"origin\":\"SFO\",\"originDateTime\":"
					+ "\"2026-12-17T15:05\",\"arrival\":\"ORD\",\"arrivalDateTime\":\"2026-12-17T21:10\"}]}",
					URLDecoder.decode(appLink.substring(appLink.indexOf('=') + 1), StandardCharsets.UTF_8));
		}
		finally {
			server.stop();
		}
	}
}
