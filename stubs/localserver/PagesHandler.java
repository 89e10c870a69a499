package localserver;

import static localserver.LocalServer.esc;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import localserver.LocalServer.Request;
import localserver.LocalServer.Response;
import localserver.Schedule.Airport;
import localserver.Schedule.Flight;
import localserver.Schedule.Weather;

/**
 * Weather Underground's forecast XML and radar image, the terminal-map SVGs (/terminals/AIRPORT/n.svg) and the
 * seat-map pages (/seatmaps/AIRLINE/AIRCRAFT.html).
 */
class PagesHandler {

	private final Schedule mSchedule;

	PagesHandler(Schedule schedule) {
		mSchedule = schedule;
	}

	/** The forecast for query=lat,lon (the nearest airport) or query=airport code: four days from today. */
	Response forecast(Request r) {
		String query = String.valueOf(r.param("query"));
		Airport a = mSchedule.mAirports.get(query.toUpperCase(Locale.US));
		String[] latLon = query.split(",");
		if (a == null && latLon.length == 2) {
			a = mSchedule.nearest(Double.parseDouble(latLon[0].trim()), Double.parseDouble(latLon[1].trim()));
		}
		if (a == null) {
			return LocalServer.text(404, "No forecast for " + query);
		}
		StringBuilder b = new StringBuilder("<forecast>\n<simpleforecast>\n");
		LocalDate today = r.mNow.atZone(a.mZone).toLocalDate();
		for (int i = 0; i < 4; i++) {
			Weather w = mSchedule.weather(a, today.plusDays(i));
			b.append("<forecastday>\n<period>").append(i + 1).append("</period>\n<date><day>")
					.append(w.mDate.getDayOfMonth()).append("</day><month>").append(w.mDate.getMonthValue())
					.append("</month><year>").append(w.mDate.getYear()).append("</year><weekday>")
					.append(Schedule.weekday(w.mDate)).append("</weekday></date>\n<high><fahrenheit>").append(w.mHighF)
					.append("</fahrenheit><celsius>").append(celsius(w.mHighF)).append("</celsius></high>\n<low><fahrenheit>")
					.append(w.mLowF).append("</fahrenheit><celsius>").append(celsius(w.mLowF))
					.append("</celsius></low>\n<conditions>").append(w.mConditions).append("</conditions>\n<pop>")
					.append(w.mPop).append("</pop>\n</forecastday>\n");
		}
		b.append("</simpleforecast>\n</forecast>\n");
		return LocalServer.xml(b.toString());
	}

	static int celsius(int fahrenheit) {
		return (int) Math.round((fahrenheit - 32) * 5 / 9.0);
	}

	/**
	 * The radar image for the box minlat..maxlat, minlon..maxlon (Mercator, width x height): transparent, with
	 * an echo over each airport whose weather today is wet, sized by its chance of rain.
	 */
	Response radar(Request r) throws IOException {
		double minLat = number(r, "minlat", 25), maxLat = number(r, "maxlat", 50);
		double minLon = number(r, "minlon", -125.95), maxLon = number(r, "maxlon", -64.25);
		int width = (int) Math.min(2000, number(r, "width", 1260));
		int height = (int) Math.min(2000, number(r, "height", 900));
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		double top = mercator(maxLat), bottom = mercator(minLat);
		for (Airport a : mSchedule.mAirports.values()) {
			Weather w = mSchedule.weather(a, r.mNow.atZone(a.mZone).toLocalDate());
			boolean storm = w.mConditions.equals("Thunderstorms");
			if (!(storm || w.mConditions.equals("Rain") || w.mConditions.equals("Snow"))) {
				continue;
			}
			int x = (int) Math.round((a.mLon - minLon) / (maxLon - minLon) * width);
			int y = (int) Math.round((top - mercator(a.mLat)) / (top - bottom) * height);
			int radius = (int) Math.round(w.mPop * 0.6 * width / 1260);
			Color outer = w.mConditions.equals("Snow") ? new Color(120, 160, 255) : new Color(40, 200, 40);
			Color inner = storm ? new Color(230, 40, 30) : w.mConditions.equals("Snow") ? Color.WHITE : new Color(240, 230, 40);
			g.setColor(outer);
			g.fillOval(x - radius, y - radius * 2 / 3, radius * 2, radius * 4 / 3);
			g.setColor(inner);
			g.fillOval(x - radius / 3, y - radius / 4, radius * 2 / 3, radius / 2);
		}
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return new Response(200, "image/png", png.toByteArray());
	}

	private static double number(Request r, String name, double otherwise) {
		String value = r.param(name);
		return value == null ? otherwise : Double.parseDouble(value);
	}

	private static double mercator(double lat) {
		return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2));
	}

	/**
	 * /terminals/AIRPORT/n.svg: terminal n's concourse with its gates (letter n, numbers 1..gates.per.terminal);
	 * gates with a flight within the hour are filled and labelled with it.
	 */
	Response terminalMap(Request r) {
		String[] p = r.mPath.split("/");
		Airport a = p.length == 4 ? mSchedule.mAirports.get(p[2].toUpperCase(Locale.US)) : null;
		int n = p.length == 4 && p[3].matches("\\d+\\.svg") ? Integer.parseInt(p[3].substring(0, p[3].length() - 4)) : 0;
		if (a == null || n < 1 || n > a.mTerminals) {
			return LocalServer.text(404, "No terminal map " + r.mPath);
		}
		Map<String, String> busy = new LinkedHashMap<String, String>();
		for (Flight f : mSchedule.current(r.mNow)) {
			if (f.mCancelled) {
				continue;
			}
			ZonedDateTime at = f.mRow.mOrigin == a ? f.mOut : f.mRow.mDestination == a ? f.mIn : null;
			long minutes = at == null ? 999 : java.time.Duration.between(r.mNow, at.toInstant()).toMinutes();
			if (minutes >= -30 && minutes <= 60) {
				busy.put(f.mRow.mOrigin == a ? f.mDepartureGate : f.mArrivalGate, f.code());
			}
		}
		int gates = mSchedule.rule("gates.per.terminal");
		int perSide = (gates + 1) / 2;
		int width = 60 + perSide * 60;
		char letter = (char) ('A' + n - 1);
		StringBuilder b = new StringBuilder();
		b.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		b.append("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"").append(width).append("\" height=\"360\" viewBox=\"0 0 ")
				.append(width).append(" 360\">\n");
		b.append("<rect x=\"0\" y=\"0\" width=\"").append(width).append("\" height=\"360\" fill=\"#f4f1e8\"/>\n");
		b.append("<text x=\"20\" y=\"36\" font-size=\"22\" fill=\"#333333\">").append(esc(a.mName)).append(" - Terminal ")
				.append(n).append(" (gates ").append(letter).append(")</text>\n");
		b.append("<rect x=\"30\" y=\"160\" width=\"").append(width - 60).append("\" height=\"50\" fill=\"#c9c3b3\"/>\n");
		b.append("<text x=\"40\" y=\"192\" font-size=\"16\" fill=\"#333333\">Concourse ").append(letter).append("</text>\n");
		for (int i = 1; i <= gates; i++) {
			String gate = letter + String.valueOf(i);
			int x = 40 + ((i - 1) / 2) * 60;
			int y = i % 2 == 1 ? 90 : 230;
			String flight = busy.get(gate);
			b.append("<rect x=\"").append(x).append("\" y=\"").append(y).append("\" width=\"50\" height=\"60\" fill=\"")
					.append(flight != null ? "#f2b134" : "#ffffff").append("\" stroke=\"#555555\" stroke-width=\"2\"/>\n");
			b.append("<text x=\"").append(x + 8).append("\" y=\"").append(y + 25).append("\" font-size=\"16\" fill=\"#000000\">")
					.append(gate).append("</text>\n");
			if (flight != null) {
				b.append("<text x=\"").append(x + 4).append("\" y=\"").append(y + 48)
						.append("\" font-size=\"12\" fill=\"#000000\">").append(flight).append("</text>\n");
			}
		}
		b.append("</svg>\n");
		return new Response(200, "image/svg+xml", b.toString());
	}

	/**
	 * /seatmaps/AIRLINE/AIRCRAFT.html: the aircraft's cabins seat by seat, the airline's flights on it and links
	 * to its other aircraft.
	 */
	Response seatMap(Request r) {
		String[] p = r.mPath.split("/");
		String airline = p.length == 4 ? mSchedule.mAirlines.get(p[2].toUpperCase(Locale.US)) : null;
		String type = p.length == 4 && p[3].endsWith(".html") ? p[3].substring(0, p[3].length() - 5).toUpperCase(Locale.US) : "";
		String[] aircraft = mSchedule.mAircraft.get(type);
		if (airline == null || aircraft == null) {
			return LocalServer.text(404, "No seat map " + r.mPath);
		}
		StringBuilder seats = new StringBuilder();
		StringBuilder facts = new StringBuilder();
		int row = 1;
		for (String cabin : aircraft[1].split(" ")) {
			String[] c = cabin.split(":");
			String name = c[0].equals("F") ? "First" : c[0].equals("J") ? "Business" : c[0].equals("W") ? "Premium Economy" : "Economy";
			int rows = Integer.parseInt(c[1]);
			int perRow = c[2].replace("-", "").length();
			facts.append("<li>").append(name).append(": ").append(rows * perRow).append(" seats, rows ").append(row)
					.append("-").append(row + rows - 1).append("</li>\n");
			seats.append("<h2>").append(name).append("</h2>\n<table class=\"cabin\">\n");
			for (int i = 0; i < rows; i++, row++) {
				seats.append("<tr><th>").append(row).append("</th>");
				String aisle = "";
				for (String group : c[2].split("-")) {
					seats.append(aisle);
					for (char seat : group.toCharArray()) {
						seats.append("<td>").append(row).append(seat).append("</td>");
					}
					aisle = "<td class=\"aisle\"></td>";
				}
				seats.append("</tr>\n");
			}
			seats.append("</table>\n");
		}
		int flights = 0;
		Map<String, String> others = new LinkedHashMap<String, String>();
		for (Schedule.Row s : mSchedule.mRows) {
			if (s.mAirline.equalsIgnoreCase(p[2])) {
				if (s.mAircraft.equals(type)) {
					flights++;
				}
				else {
					others.put(s.mAircraft, "<a href=\"/seatmaps/" + s.mAirline + "/" + s.mAircraft + ".html\">"
							+ esc(mSchedule.mAircraft.get(s.mAircraft)[0]) + "</a>\n");
				}
			}
		}
		facts.append("<li>").append(airline).append(" flies it on ").append(flights).append(" scheduled flights.</li>\n");
		String title = esc(airline) + " " + esc(aircraft[0]);
		String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title + " seat map</title></head><body>\n"
				+ "<div id=\"masthead\">Seat maps</div>\n<h1>" + title + "</h1>\n<div id=\"seatmapwrapper\">\n" + seats
				+ "</div>\n<div id=\"AltSeatmaps\">" + String.join("", others.values()) + "</div>\n<div id=\"fastFacts\"><ul>\n" + facts + "</ul></div>\n</body></html>\n";
		return new Response(200, "text/html; charset=utf-8", html);
	}
}
