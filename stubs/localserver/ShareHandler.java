package localserver;

import static localserver.LocalServer.quote;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import localserver.LocalServer.Request;
import localserver.LocalServer.Response;

/**
 * The share-link service and the newsletter signup. A share link's id carries its flights itself (base64url of
 * "airline number origin departure destination arrival" per flight), so a link resolves for as long as it exists.
 */
class ShareHandler {

	/** The field names of one posted flight, in the order the id keeps them. */
	static final String[] FLIGHT_FIELDS = { "airlineCode", "flightNumber", "departureAirport", "departureDate",
			"arrivalAirport", "arrivalDate" };

	/** The field names of the moflighttrack:// flights JSON, in the same order. */
	static final String[] APP_FIELDS = { "airline", "flightNum", "origin", "originDateTime", "arrival", "arrivalDateTime" };

	private final Set<String> mSubscribers = new HashSet<String>();

	/** POST /api/v1/share with the flights as JSON: answers {"url":{"display":"http://links.example/s/ID.app"}}. */
	Response create(Request r) {
		Matcher flights = Pattern.compile("\"flights\"\\s*:\\s*\\[(.*)\\]").matcher(r.mBody);
		if (!flights.find()) {
			return LocalServer.text(400, "No flights");
		}
		StringBuilder text = new StringBuilder();
		Matcher flight = Pattern.compile("\\{[^{}]*\\}").matcher(flights.group(1));
		while (flight.find()) {
			text.append(text.length() > 0 ? ";" : "");
			for (int i = 0; i < FLIGHT_FIELDS.length; i++) {
				Matcher field = Pattern.compile("\"" + FLIGHT_FIELDS[i] + "\"\\s*:\\s*\"([^\"]*)\"").matcher(flight.group());
				if (!field.find()) {
					return LocalServer.text(400, "Flight without " + FLIGHT_FIELDS[i]);
				}
				String value = field.group(1).replace("\\/", "/");
				// The app's JSON times are yyyy-MM-ddTHH:mm
				text.append(i > 0 ? " " : "").append(FLIGHT_FIELDS[i].endsWith("Date") ? value.substring(0, 16) : value);
			}
		}
		String id = Base64.getUrlEncoder().withoutPadding().encodeToString(text.toString().getBytes(StandardCharsets.UTF_8));
		return LocalServer.json("{\"url\":{\"display\":" + quote("http://links.example/s/" + id + ".app") + "}}");
	}

	/**
	 * GET /s/ID.json: answers {"appLink":"moflighttrack://flights?json=..."}. The app keeps the link's leading
	 * slash and sends //s/ID.json, which this server reads as host "s" and path /ID.json (a path of only //ID.json
	 * would find no handler), so both forms are taken.
	 */
	Response resolve(Request r) {
		String id = r.mPath.replaceAll("^/+(s/)?", "");
		id = id.substring(0, id.length() - ".json".length());
		String text;
		try {
			text = new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8);
		}
		catch (IllegalArgumentException e) {
			return LocalServer.text(404, "No such link");
		}
		StringBuilder json = new StringBuilder("{\"flights\":[");
		String[] flights = text.split(";");
		for (int f = 0; f < flights.length; f++) {
			String[] values = flights[f].split(" ");
			if (values.length != APP_FIELDS.length) {
				return LocalServer.text(404, "No such link");
			}
			json.append(f > 0 ? "," : "").append('{');
			for (int i = 0; i < APP_FIELDS.length; i++) {
				json.append(i > 0 ? "," : "").append(quote(APP_FIELDS[i])).append(':').append(quote(values[i]));
			}
			json.append('}');
		}
		json.append("]}");
		String appLink = "moflighttrack://flights?json=" + URLEncoder.encode(json.toString(), StandardCharsets.UTF_8);
		return LocalServer.json("{\"appLink\":" + quote(appLink) + "}");
	}

	/** POST /signup email=...: success once per address, then "already subscribed" (214); a bad address is refused. */
	Response signup(Request r) {
		String email = String.valueOf(r.param("email")).trim().toLowerCase(Locale.US);
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			return LocalServer.json("{\"error\":\"InvalidEmailException\",\"code\":502}");
		}
		synchronized (mSubscribers) {
			if (!mSubscribers.add(email)) {
				return LocalServer.json("{\"error\":" + quote(email + " is already subscribed to the list") + ",\"code\":214}");
			}
		}
		return LocalServer.json("{\"success\":true}");
	}
}
