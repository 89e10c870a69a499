/*
 * Answers TripIt's OAuth 1.0 token and authorize requests and its two list requests. Tokens are
 * CRC32 hashes of request values, marked "rt" or "at". list reads each tripit.csv line, finds its
 * schedule row, and takes the first operating date on or after an offset from today at the origin.
 * It then groups those flights by trip id and writes trip or air-segment JSON.
 */
package localserver;

import static localserver.LocalServer.quote;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import localserver.LocalServer.Request;
import localserver.LocalServer.Response;
import localserver.Schedule.Flight;
import localserver.Schedule.Row;

/**
 * TripIt: the OAuth 1.0 token endpoints and authorize page (a sign-in stand-in: any consumer gets tokens, any
 * request token is authorized) and the two lists of the one account in tripit.csv, as JSON.
 */
class TripItHandler {

	private final Schedule mSchedule;

	TripItHandler(Schedule schedule) {
		mSchedule = schedule;
	}

	/** /oauth/request_token, /oauth/authorize and /oauth/access_token. */
	Response oauth(Request r) {
		Map<String, String> oauth = oauthParams(r);
		switch (r.mPath) {
		case "/oauth/request_token":
			String token = "rt" + Long.toHexString(Schedule.hash(oauth.get("oauth_consumer_key") + " "
					+ oauth.get("oauth_nonce") + " " + oauth.get("oauth_timestamp")));
			return tokens(token);
		case "/oauth/access_token":
			String requestToken = oauth.get("oauth_token");
			// Any token that begins with rt is exchanged here. Nothing checks that it was issued
			// or authorized, or that oauth_signature matches, whereas an OAuth 1.0 provider
			// verifies the request's signature.
			if (requestToken == null || !requestToken.startsWith("rt")) {
				return LocalServer.text(401, "oauth_problem=token_rejected");
			}
			return tokens("at" + requestToken.substring(2));
		case "/oauth/authorize":
			String callback = r.param("oauth_callback");
			String authorized = r.param("oauth_token");
			if (callback == null) {
				return new Response(200, "text/html; charset=utf-8", "<html><body><p>Request token "
						+ LocalServer.esc(authorized) + " is authorized.</p></body></html>");
			}
			Response redirect = new Response(302, "text/html; charset=utf-8", "<html><body><a href=\"" + callback
					+ "\">Continue</a></body></html>");
			redirect.mLocation = callback + (callback.contains("?") ? "&" : "?") + "oauth_token=" + authorized;
			return redirect;
		default:
			return LocalServer.text(404, "Not found: " + r.mPath);
		}
	}

	private static Response tokens(String token) {
		return new Response(200, "application/x-www-form-urlencoded", "oauth_token=" + token + "&oauth_token_secret=s"
				+ Long.toHexString(Schedule.hash(token + " secret")));
	}

	/** The oauth_* parameters of the form, the query or an "Authorization: OAuth ..." header. */
	private static Map<String, String> oauthParams(Request r) {
		Map<String, String> params = new LinkedHashMap<String, String>(r.mParams);
		if (r.mAuthorization != null && r.mAuthorization.startsWith("OAuth ")) {
			for (String part : r.mAuthorization.substring(6).split(",")) {
				String[] pair = part.trim().split("=", 2);
				if (pair.length == 2) {
					params.put(pair[0], URLDecoder.decode(pair[1].replace("\"", ""), StandardCharsets.UTF_8));
				}
			}
		}
		return params;
	}

	/** /v1/list/trip/traveler/all and /v1/list/object/type/air/traveler/all, for an access token. */
	Response list(Request r) throws IOException {
		String token = oauthParams(r).get("oauth_token");
		if (token == null || !token.startsWith("at")) {
			return LocalServer.text(401, "Unauthorized");
		}
		// trip id -> {name, confirmation}, and the flights of each trip
		Map<String, String[]> trips = new LinkedHashMap<String, String[]>();
		Map<String, List<Flight>> flights = new LinkedHashMap<String, List<Flight>>();
		Map<Flight, String> seats = new LinkedHashMap<Flight, String>();
		for (String[] f : mSchedule.readCsv("tripit.csv")) {
			Row row = mSchedule.row(f[3], f[4]);
			if (row == null) {
				continue;
			}
			LocalDate today = r.mNow.atZone(row.mOrigin.mZone).toLocalDate();
			Flight flight = mSchedule.flight(row, Schedule.nextOperating(row, today.plusDays(Integer.parseInt(f[5]))), r.mNow);
			trips.putIfAbsent(f[0], new String[] { f[1], f[2] });
			flights.computeIfAbsent(f[0], k -> new ArrayList<Flight>()).add(flight);
			seats.put(flight, f[6]);
		}

		StringBuilder b = new StringBuilder();
		if (r.mPath.equals("/v1/list/trip/traveler/all")) {
			b.append("{\"Trip\":[");
			String separator = "";
			for (Map.Entry<String, String[]> trip : trips.entrySet()) {
				List<Flight> legs = flights.get(trip.getKey());
				Flight last = legs.get(legs.size() - 1);
				b.append(separator).append("{\"id\":").append(quote(trip.getKey())).append(",\"display_name\":")
						.append(quote(trip.getValue()[0])).append(",\"start_date\":").append(quote(legs.get(0).mDate.toString()))
						.append(",\"end_date\":").append(quote(last.mScheduledIn.toLocalDate().toString()))
						.append(",\"primary_location\":").append(quote(legs.get(0).mRow.mDestination.mCity)).append('}');
				separator = ",";
			}
		}
		else if (r.mPath.equals("/v1/list/object/type/air/traveler/all")) {
			b.append("{\"AirObject\":[");
			String separator = "";
			for (Map.Entry<String, String[]> trip : trips.entrySet()) {
				b.append(separator).append("{\"id\":").append(quote("2" + trip.getKey())).append(",\"trip_id\":")
						.append(quote(trip.getKey())).append(",\"supplier_conf_num\":").append(quote(trip.getValue()[1]))
						.append(",\"Segment\":[");
				String comma = "";
				for (Flight f : flights.get(trip.getKey())) {
					b.append(comma).append(segment(f, seats.get(f)));
					comma = ",";
				}
				b.append("]}");
				separator = ",";
			}
		}
		else {
			return LocalServer.text(404, "Not found: " + r.mPath);
		}
		return LocalServer.json(b.append("],\"timestamp\":").append(r.mNow.getEpochSecond()).append('}').toString());
	}

	private static String segment(Flight f, String seats) {
		Row row = f.mRow;
		return "{\"Status\":{\"flight_status\":" + quote(String.valueOf(status(f))) + ",\"departure_gate\":"
				+ quote(f.mDepartureGate) + ",\"arrival_gate\":" + quote(f.mArrivalGate) + "},\"StartDateTime\":"
				+ dateTime(f.mScheduledOut) + ",\"EndDateTime\":" + dateTime(f.mScheduledIn) + ",\"start_airport_code\":"
				+ quote(row.mOrigin.mCode) + ",\"start_city_name\":" + quote(row.mOrigin.mCity) + ",\"end_airport_code\":"
				+ quote(row.mDestination.mCode) + ",\"end_city_name\":" + quote(row.mDestination.mCity)
				+ ",\"marketing_airline_code\":" + quote(row.mAirline) + ",\"marketing_flight_number\":"
				+ quote(row.mNumber) + ",\"aircraft\":" + quote(row.mAircraft) + ",\"seats\":" + quote(seats) + "}";
	}

	/**
	 * TripIt's flight_status: 301 on time, 401 delayed, 302 and 402 in flight (on time, late), 303 and 403
	 * arrived (on time, late), 400 cancelled.
	 */
	static int status(Flight f) {
		boolean late = f.mDelay >= 15;
		switch (f.mStatus) {
		case "C":
			return 400;
		case "A":
			return late ? 402 : 302;
		case "L":
			return late ? 403 : 303;
		default:
			return late ? 401 : 301;
		}
	}

	private static String dateTime(ZonedDateTime t) {
		return "{\"date\":" + quote(t.toLocalDate().toString()) + ",\"time\":"
				+ quote(t.format(DateTimeFormatter.ofPattern("HH:mm:ss"))) + ",\"timezone\":" + quote(t.getZone().getId())
				+ ",\"utc_offset\":" + quote(t.getOffset().getId()) + "}";
	}
}
