package localserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.CRC32;

/**
 * The replacement server's model: the airports, airlines, aircraft and flight schedule of its data folder, and
 * the rules that turn a schedule row, a date and the current time into a flight's status, times, gates and
 * position, and an airport and a date into its weather.
 */
class Schedule {

	static class Airport {
		String mCode, mName, mCity, mState, mCountry;
		double mLat, mLon;
		ZoneId mZone;
		int mTerminals, mMeanF, mSwingF, mRangeF, mWetPercent;
	}

	/** One line of schedule.csv; mIndex is its place in the table and part of every flight id. */
	static class Row {
		int mIndex;
		String mAirline, mNumber, mDays, mAircraft;
		Airport mOrigin, mDestination;
		LocalTime mDeparture, mArrival;
		int mArrivalDays;
		/** Other airlines' codes sold on this flight: {airline, number}. */
		List<String[]> mCodeshares = new ArrayList<String[]>();
	}

	/** A day's weather at one airport. */
	static class Weather {
		LocalDate mDate;
		String mConditions;
		int mHighF, mLowF, mPop;
	}

	/** One flight of the schedule on one date, as it stands at mNow. */
	static class Flight {
		Row mRow;
		/** The departure date, local at the origin. */
		LocalDate mDate;
		Instant mNow;
		int mId;
		String mStatus;
		boolean mCancelled;
		/** Minutes late at the gate, both ways; mWeatherDelay of them come from the origin's weather. */
		int mDelay, mWeatherDelay;
		ZonedDateTime mScheduledOut, mScheduledOff, mScheduledOn, mScheduledIn;
		ZonedDateTime mOut, mOff, mOn, mIn;
		String mDepartureTerminal, mDepartureGate, mArrivalTerminal, mArrivalGate, mBaggage;

		boolean happened(ZonedDateTime time) {
			return !mCancelled && !mNow.isBefore(time.toInstant());
		}

		String code() {
			return mRow.mAirline + mRow.mNumber;
		}
	}

	/** Where an airborne flight is at mNow. */
	static class Position {
		double mLat, mLon;
		int mAltitude, mSpeed, mMilesTraveled, mMilesToGo, mBearing;
	}

	final Map<String, Airport> mAirports = new LinkedHashMap<String, Airport>();
	final Map<String, String> mAirlines = new LinkedHashMap<String, String>();
	/** Aircraft code to {name, cabins}. */
	final Map<String, String[]> mAircraft = new LinkedHashMap<String, String[]>();
	final List<Row> mRows = new ArrayList<Row>();
	final File mDataDir;
	private final Properties mRules = new Properties();

	Schedule(File dataDir) throws IOException {
		mDataDir = dataDir;
		try (InputStream in = new FileInputStream(new File(dataDir, "rules.properties"))) {
			mRules.load(in);
		}
		for (String[] f : readCsv("airports.csv")) {
			Airport a = new Airport();
			a.mCode = f[0];
			a.mName = f[1];
			a.mCity = f[2];
			a.mState = f[3];
			a.mCountry = f[4];
			a.mLat = Double.parseDouble(f[5]);
			a.mLon = Double.parseDouble(f[6]);
			a.mZone = ZoneId.of(f[7]);
			a.mTerminals = Integer.parseInt(f[8]);
			a.mMeanF = Integer.parseInt(f[9]);
			a.mSwingF = Integer.parseInt(f[10]);
			a.mRangeF = Integer.parseInt(f[11]);
			a.mWetPercent = Integer.parseInt(f[12]);
			mAirports.put(a.mCode, a);
		}
		for (String[] f : readCsv("airlines.csv")) {
			mAirlines.put(f[0], f[1]);
		}
		for (String[] f : readCsv("aircraft.csv")) {
			mAircraft.put(f[0], new String[] { f[1], f[2] });
		}
		for (String[] f : readCsv("schedule.csv")) {
			Row r = new Row();
			r.mIndex = mRows.size();
			r.mAirline = f[0];
			r.mNumber = f[1];
			r.mOrigin = mAirports.get(f[2]);
			r.mDestination = mAirports.get(f[3]);
			r.mDeparture = LocalTime.parse(f[4]);
			// hh:mm, then +1 (next day) or -1 (the day before, across the date line)
			r.mArrival = LocalTime.parse(f[5].substring(0, 5));
			if (f[5].length() > 5) {
				r.mArrivalDays = Integer.parseInt(f[5].substring(f[5].charAt(5) == '+' ? 6 : 5));
			}
			r.mDays = f[6];
			r.mAircraft = f[7];
			if (f.length > 8) {
				for (String code : f[8].trim().split(" +")) {
					if (code.length() > 2) {
						r.mCodeshares.add(new String[] { code.substring(0, 2), code.substring(2) });
					}
				}
			}
			mRows.add(r);
		}
	}

	/** The lines of a data file that are not blank or comments, split at commas. */
	List<String[]> readCsv(String name) throws IOException {
		List<String[]> lines = new ArrayList<String[]>();
		for (String line : Files.readAllLines(new File(mDataDir, name).toPath(), StandardCharsets.UTF_8)) {
			if (line.trim().length() > 0 && !line.startsWith("#")) {
				lines.add(line.split(",", -1));
			}
		}
		return lines;
	}

	int rule(String name) {
		return Integer.parseInt(mRules.getProperty(name).trim());
	}

	static long hash(String s) {
		CRC32 crc = new CRC32();
		crc.update(s.getBytes(StandardCharsets.UTF_8));
		return crc.getValue();
	}

	// ---------------------------------------------------------------------------------------------
	// Flights

	/** A flight id holds the row and the departure date: (row + 1) * 100000 + days since 1970. */
	static int idOf(Row row, LocalDate date) {
		return (row.mIndex + 1) * 100000 + (int) date.toEpochDay();
	}

	/** The flight an id names, or null when it names none. */
	Flight byId(int id, Instant now) {
		int index = id / 100000 - 1;
		if (index < 0 || index >= mRows.size()) {
			return null;
		}
		return flight(mRows.get(index), LocalDate.ofEpochDay(id % 100000), now);
	}

	static boolean operates(Row row, LocalDate date) {
		return row.mDays.indexOf((char) ('0' + date.getDayOfWeek().getValue())) >= 0;
	}

	/** Works out the row's flight on a departure date as it stands at now. */
	Flight flight(Row row, LocalDate date, Instant now) {
		Flight f = new Flight();
		f.mRow = row;
		f.mDate = date;
		f.mNow = now;
		f.mId = idOf(row, date);

		long h = hash(row.mAirline + row.mNumber + " " + date);
		f.mCancelled = h % 1000 < rule("cancel.per.mille");
		if ((h / 1000) % 100 < rule("late.percent")) {
			long x = (h / 100000) % 100;
			f.mDelay = (int) (5 + x * x * (rule("late.max.minutes") - 5) / 9999);
		}
		String conditions = weather(row.mOrigin, date).mConditions;
		int hour = row.mDeparture.getHour();
		if (conditions.equals("Snow")) {
			f.mWeatherDelay = rule("weather.delay.snow");
		}
		else if (conditions.equals("Thunderstorms") && hour >= 13 && hour < 21) {
			f.mWeatherDelay = rule("weather.delay.thunderstorms");
		}
		f.mDelay += f.mWeatherDelay;

		f.mScheduledOut = ZonedDateTime.of(date, row.mDeparture, row.mOrigin.mZone);
		f.mScheduledIn = ZonedDateTime.of(date.plusDays(row.mArrivalDays), row.mArrival, row.mDestination.mZone);
		f.mScheduledOff = f.mScheduledOut.plusMinutes(rule("taxi.out.minutes"));
		f.mScheduledOn = f.mScheduledIn.minusMinutes(rule("taxi.in.minutes"));
		f.mOut = f.mScheduledOut.plusMinutes(f.mDelay);
		f.mOff = f.mScheduledOff.plusMinutes(f.mDelay);
		f.mOn = f.mScheduledOn.plusMinutes(f.mDelay);
		f.mIn = f.mScheduledIn.plusMinutes(f.mDelay);

		if (f.mCancelled) {
			f.mStatus = "C";
		}
		else if (now.isBefore(f.mOut.toInstant())) {
			f.mStatus = "S";
		}
		else if (now.isBefore(f.mIn.toInstant())) {
			f.mStatus = "A";
		}
		else {
			f.mStatus = "L";
		}

		String[] departure = gate(row, date, row.mOrigin);
		f.mDepartureTerminal = departure[0];
		f.mDepartureGate = departure[1];
		String[] arrival = gate(row, date, row.mDestination);
		f.mArrivalTerminal = arrival[0];
		f.mArrivalGate = arrival[1];
		f.mBaggage = arrival[2];
		return f;
	}

	/** {terminal, gate, baggage belt} of a flight at one of its airports; terminal n has gates of letter n. */
	String[] gate(Row row, LocalDate date, Airport airport) {
		long h = hash(row.mAirline + row.mNumber + " " + date + " " + airport.mCode);
		int terminal = (int) (h % airport.mTerminals) + 1;
		int gate = (int) ((h / 10) % rule("gates.per.terminal")) + 1;
		int belt = (int) ((h / 1000) % rule("baggage.belts")) + 1;
		return new String[] { String.valueOf(terminal), (char) ('A' + terminal - 1) + String.valueOf(gate),
				String.valueOf(belt) };
	}

	/** Where an airborne flight is: at the origin while taxiing out, on the great circle, then at the destination. */
	Position position(Flight f) {
		Position p = new Position();
		Airport from = f.mRow.mOrigin;
		Airport to = f.mRow.mDestination;
		double total = miles(from.mLat, from.mLon, to.mLat, to.mLon);
		long air = Duration.between(f.mOff, f.mOn).getSeconds();
		long flown = Duration.between(f.mOff.toInstant(), f.mNow).getSeconds();
		double fraction = Math.max(0, Math.min(1, flown / (double) air));
		double[] point = interpolate(from.mLat, from.mLon, to.mLat, to.mLon, fraction);
		p.mLat = point[0];
		p.mLon = point[1];
		p.mMilesTraveled = (int) Math.round(total * fraction);
		p.mMilesToGo = (int) Math.round(total - p.mMilesTraveled);
		p.mBearing = (int) Math.round(bearing(p.mLat, p.mLon, to.mLat, to.mLon));
		if (fraction <= 0 || fraction >= 1) {
			p.mSpeed = 10;
			return p;
		}
		// Climb and descent take the rules' minutes, or shares of a flight too short for both
		double climb = rule("climb.minutes") * 60.0;
		double descent = rule("descent.minutes") * 60.0;
		double scale = Math.min(1, air / (climb + descent));
		double left = air - flown;
		double level = Math.min(1, Math.min(flown / (climb * scale), left / (descent * scale)));
		int cruise = (int) Math.round(rule("cruise.altitude") * Math.min(1, air / 5400.0 + 0.3));
		p.mAltitude = (int) Math.round(cruise * level / 100) * 100;
		double cruiseSpeed = total / (air / 3600.0) * 1.1;
		p.mSpeed = (int) Math.round(cruiseSpeed * (0.5 + 0.5 * level));
		return p;
	}

	// ---------------------------------------------------------------------------------------------
	// Searches

	/** Flights of a flight number (operating or codeshare) departing, or arriving, on a local date. */
	List<Flight> byNumber(String airline, String number, LocalDate date, boolean arriving, Instant now) {
		String n = trimZeros(number);
		List<Flight> flights = new ArrayList<Flight>();
		for (Row row : mRows) {
			boolean match = row.mAirline.equalsIgnoreCase(airline) && row.mNumber.equals(n);
			for (String[] code : row.mCodeshares) {
				match |= code[0].equalsIgnoreCase(airline) && code[1].equals(n);
			}
			addOnDate(flights, match, row, date, arriving, now);
		}
		return flights;
	}

	/** Flights from one airport to another departing, or arriving, on a local date; airline may be null. */
	List<Flight> byRoute(String airline, String origin, String destination, LocalDate date, boolean arriving,
			Instant now) {
		List<Flight> flights = new ArrayList<Flight>();
		for (Row row : mRows) {
			boolean match = row.mOrigin.mCode.equalsIgnoreCase(origin) && row.mDestination.mCode.equalsIgnoreCase(destination)
					&& (airline == null || airline.length() == 0 || row.mAirline.equalsIgnoreCase(airline));
			addOnDate(flights, match, row, date, arriving, now);
		}
		return flights;
	}

	private void addOnDate(List<Flight> flights, boolean match, Row row, LocalDate date, boolean arriving, Instant now) {
		if (match) {
			LocalDate departure = arriving ? date.minusDays(row.mArrivalDays) : date;
			if (operates(row, departure)) {
				flights.add(flight(row, departure, now));
			}
		}
	}

	/**
	 * The records search: flights whose scheduled departure (or arrival, when arriving) local time lies in
	 * [min, max], filtered by airline, departure and arrival airport and status when these are not null.
	 */
	List<Flight> records(String airline, String origin, String destination, String status, LocalDateTime min,
			LocalDateTime max, boolean arriving, Instant now) {
		List<Flight> flights = new ArrayList<Flight>();
		for (Row row : mRows) {
			if ((airline != null && !row.mAirline.equalsIgnoreCase(airline))
					|| (origin != null && !row.mOrigin.mCode.equalsIgnoreCase(origin))
					|| (destination != null && !row.mDestination.mCode.equalsIgnoreCase(destination))) {
				continue;
			}
			for (LocalDate d = min.toLocalDate().minusDays(2); !d.isAfter(max.toLocalDate().plusDays(1)); d = d.plusDays(1)) {
				if (!operates(row, d)) {
					continue;
				}
				Flight f = flight(row, d, now);
				LocalDateTime t = (arriving ? f.mScheduledIn : f.mScheduledOut).toLocalDateTime();
				if (!t.isBefore(min) && !t.isAfter(max) && (status == null || status.equals(f.mStatus))) {
					flights.add(f);
				}
			}
		}
		return flights;
	}

	/** Flights departing on the dates around now (yesterday to tomorrow at the origin). */
	List<Flight> current(Instant now) {
		List<Flight> flights = new ArrayList<Flight>();
		for (Row row : mRows) {
			LocalDate today = now.atZone(row.mOrigin.mZone).toLocalDate();
			for (LocalDate d = today.minusDays(1); !d.isAfter(today.plusDays(1)); d = d.plusDays(1)) {
				if (operates(row, d)) {
					flights.add(flight(row, d, now));
				}
			}
		}
		return flights;
	}

	/** The first date on or after the given one on which the row operates. */
	static LocalDate nextOperating(Row row, LocalDate date) {
		LocalDate d = date;
		while (!operates(row, d)) {
			d = d.plusDays(1);
		}
		return d;
	}

	Row row(String airline, String number) {
		for (Row row : mRows) {
			if (row.mAirline.equalsIgnoreCase(airline) && row.mNumber.equals(trimZeros(number))) {
				return row;
			}
		}
		return null;
	}

	/**
	 * Counts a row's outcomes over the rating days before a date: {observations, ontime, late15, late30,
	 * late45, cancelled}.
	 */
	int[] rating(Row row, LocalDate date) {
		int[] counts = new int[6];
		for (int i = 1; i <= rule("rating.days"); i++) {
			LocalDate d = date.minusDays(i);
			if (!operates(row, d)) {
				continue;
			}
			Flight f = flight(row, d, Instant.MAX);
			counts[0]++;
			if (f.mCancelled) {
				counts[5]++;
			}
			else {
				counts[f.mDelay < 15 ? 1 : f.mDelay < 30 ? 2 : f.mDelay < 45 ? 3 : 4]++;
			}
		}
		return counts;
	}

	// ---------------------------------------------------------------------------------------------
	// Airports and weather

	/** A day's weather: a seasonal mean, the day's spread, and the airport's share of wet days. */
	Weather weather(Airport a, LocalDate date) {
		long h = hash(a.mCode + " " + date + " weather");
		Weather w = new Weather();
		w.mDate = date;
		double season = Math.cos(2 * Math.PI * (date.getDayOfYear() - 200) / 365.25);
		double mean = a.mMeanF + a.mSwingF * season;
		w.mHighF = (int) Math.round(mean + a.mRangeF / 2.0 + (h % 11) - 5);
		w.mLowF = w.mHighF - a.mRangeF;
		long r = (h / 11) % 100;
		long more = h / 1100;
		if (r < a.mWetPercent) {
			w.mConditions = w.mHighF <= 36 ? "Snow" : (r < a.mWetPercent / 3 && w.mHighF >= 60) ? "Thunderstorms" : "Rain";
			w.mPop = 50 + (int) (more % 45);
		}
		else {
			w.mConditions = new String[] { "Clear", "Partly Cloudy", "Mostly Cloudy", "Overcast" }[(int) ((more / 45) % 4)];
			w.mPop = (int) (more % 20);
		}
		return w;
	}

	/** The temperature now: the day's low at 05:00 local, its high at 17:00. */
	int temperature(Airport a, Instant now) {
		ZonedDateTime local = now.atZone(a.mZone);
		Weather w = weather(a, local.toLocalDate());
		double hour = local.getHour() + local.getMinute() / 60.0;
		return (int) Math.round(w.mLowF + (w.mHighF - w.mLowF) * (1 - Math.cos(2 * Math.PI * (hour - 5) / 24)) / 2);
	}

	/**
	 * Average minutes late of the flights (of current) leaving, or reaching, an airport within an hour of now; -1
	 * if none.
	 */
	double averageDelay(Airport a, boolean arriving, List<Flight> current, Instant now) {
		int count = 0;
		double total = 0;
		for (Flight f : current) {
			Airport at = arriving ? f.mRow.mDestination : f.mRow.mOrigin;
			ZonedDateTime t = arriving ? f.mScheduledIn : f.mScheduledOut;
			if (at == a && Math.abs(Duration.between(now, t.toInstant()).toMinutes()) <= 60) {
				count++;
				total += f.mCancelled ? 90 : f.mDelay;
			}
		}
		return count == 0 ? -1 : total / count;
	}

	/** The weather delay in force at an airport now, in minutes. */
	int weatherDelay(Airport a, Instant now) {
		ZonedDateTime local = now.atZone(a.mZone);
		String conditions = weather(a, local.toLocalDate()).mConditions;
		if (conditions.equals("Snow")) {
			return rule("weather.delay.snow");
		}
		if (conditions.equals("Thunderstorms") && local.getHour() >= 13 && local.getHour() < 21) {
			return rule("weather.delay.thunderstorms");
		}
		return 0;
	}

	/** The delay index, 0 to 5: departures' average delay in quarter hours, or the weather's when none leave. */
	double delayScore(Airport a, List<Flight> current, Instant now) {
		double average = averageDelay(a, false, current, now);
		if (average < 0) {
			average = weatherDelay(a, now);
		}
		return Math.min(5, Math.round(average / 15 * 10) / 10.0);
	}

	/** The airport nearest a point. */
	Airport nearest(double lat, double lon) {
		Airport best = null;
		double bestMiles = Double.MAX_VALUE;
		for (Airport a : mAirports.values()) {
			double d = miles(lat, lon, a.mLat, a.mLon);
			if (d < bestMiles) {
				bestMiles = d;
				best = a;
			}
		}
		return best;
	}

	// ---------------------------------------------------------------------------------------------
	// Geometry

	static double miles(double lat1, double lon1, double lat2, double lon2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dl = Math.toRadians(lon2 - lon1);
		double c = Math.sin(p1) * Math.sin(p2) + Math.cos(p1) * Math.cos(p2) * Math.cos(dl);
		return 3958.8 * Math.acos(Math.max(-1, Math.min(1, c)));
	}

	static double bearing(double lat1, double lon1, double lat2, double lon2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dl = Math.toRadians(lon2 - lon1);
		double y = Math.sin(dl) * Math.cos(p2);
		double x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl);
		return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
	}

	/** The point a fraction of the way along the great circle between two points: {lat, lon}. */
	static double[] interpolate(double lat1, double lon1, double lat2, double lon2, double fraction) {
		double p1 = Math.toRadians(lat1), l1 = Math.toRadians(lon1), p2 = Math.toRadians(lat2), l2 = Math.toRadians(lon2);
		double d = miles(lat1, lon1, lat2, lon2) / 3958.8;
		if (d == 0) {
			return new double[] { lat1, lon1 };
		}
		double a = Math.sin((1 - fraction) * d) / Math.sin(d);
		double b = Math.sin(fraction * d) / Math.sin(d);
		double x = a * Math.cos(p1) * Math.cos(l1) + b * Math.cos(p2) * Math.cos(l2);
		double y = a * Math.cos(p1) * Math.sin(l1) + b * Math.cos(p2) * Math.sin(l2);
		double z = a * Math.sin(p1) + b * Math.sin(p2);
		return new double[] { Math.toDegrees(Math.atan2(z, Math.sqrt(x * x + y * y))), Math.toDegrees(Math.atan2(y, x)) };
	}

	static String trimZeros(String number) {
		String n = number == null ? "" : number.trim();
		while (n.length() > 1 && n.charAt(0) == '0') {
			n = n.substring(1);
		}
		return n;
	}

	static String weekday(LocalDate date) {
		DayOfWeek d = date.getDayOfWeek();
		return d.name().charAt(0) + d.name().substring(1).toLowerCase();
	}
}
