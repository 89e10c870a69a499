package localserver;

import static localserver.LocalServer.DATE_TIME;
import static localserver.LocalServer.esc;
import static localserver.LocalServer.quote;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import localserver.LocalServer.Request;
import localserver.LocalServer.Response;
import localserver.Schedule.Airport;
import localserver.Schedule.Flight;
import localserver.Schedule.Position;
import localserver.Schedule.Row;

/**
 * FlightStats: the pathfinder XML services (flights by number, route and id, the records search as XML or CSV,
 * airport information, the delay index), the Flex schedules JSON, and the mock-flight server, which answers in
 * the pathfinder flight format.
 */
class FlightStatsHandler {

	static final String CUSTOM_NS = "http://pathfinder-xml/FlightHistoryCustomService.xsd";
	static final String HISTORY_NS = "http://pathfinder-xml/FlightHistoryService.xsd";
	static final String AIRPORT_NS = "http://pathfinder-xml/AirportService.xsd";
	static final String DELAY_INDEX_NS = "http://pathfinder-xml/DelayIndexService.xsd";

	static final String CSV_HEADER = "ID, AirlineCode, FlightNumber, Status, DepAirportCode, DepGate, DepTerm, DepDate, "
			+ "PubDep, SchedGateDep, EstGateDep, ActGateDep, SchedRunwayDep, EstRunwayDep, ActRunwayDep, ArrAirportCode, "
			+ "ArrGate, ArrTerm, ArrDate, PubArr, SchedGateArr, EstGateArr, ActGateArr, SchedRunwayArr, EstRunwayArr, "
			+ "ActRunwayArr";

	static final String[] MOCK_GROUPS = { "Airborne now", "Delayed today", "Cancelled today",
			"Landed in the last 6 hours", "Leaving within the hour" };

	private final Schedule mSchedule;

	FlightStatsHandler(Schedule schedule) {
		mSchedule = schedule;
	}

	/** /development/xml: dispatches on the Service parameter. */
	Response pathfinder(Request r) {
		String service = String.valueOf(r.param("Service"));
		switch (service) {
		case "FlightHistoryCustomGetMultipleFlightsService":
			return LocalServer.xml(customXml(customFlights(r), null));
		case "FlightHistoryGetRecordsService":
			return records(r);
		case "AirportGetAirportsService":
			return airport(r);
		case "DelayIndexGetDelayIndexesService":
			return delayIndex(r);
		default:
			return LocalServer.text(400, "Unknown Service: " + service);
		}
	}

	/** Flights by id (info.requestedFlights[i].id), by number, or by route. */
	List<Flight> customFlights(Request r) {
		List<Flight> flights = new ArrayList<Flight>();
		if (r.param("info.requestedFlights[0].id") != null) {
			for (int i = 0; r.param("info.requestedFlights[" + i + "].id") != null; i++) {
				Flight f = mSchedule.byId(Integer.parseInt(r.param("info.requestedFlights[" + i + "].id")), r.mNow);
				if (f != null) {
					flights.add(f);
				}
			}
		}
		else if (r.param("info.requestedFlights[0].flightNumber") != null) {
			String arrival = r.param("info.requestedFlights[0].arrivalDate");
			String date = arrival != null ? arrival : r.param("info.requestedFlights[0].departureDate");
			flights = mSchedule.byNumber(r.param("info.requestedFlights[0].airline.airlineCode"),
					r.param("info.requestedFlights[0].flightNumber"), LocalDate.parse(date.substring(0, 10)),
					arrival != null, r.mNow);
		}
		else if (r.param("info.requestedRoute.originAirport.airportCode") != null) {
			String arrival = r.param("info.requestedRoute.arrivalDate");
			String date = arrival != null ? arrival : r.param("info.requestedRoute.departureDate");
			flights = mSchedule.byRoute(r.param("info.requestedRoute.airline.airlineCode"),
					r.param("info.requestedRoute.originAirport.airportCode"),
					r.param("info.requestedRoute.destinationAirport.airportCode"), LocalDate.parse(date.substring(0, 10)),
					arrival != null, r.mNow);
		}
		return flights;
	}

	String customXml(List<Flight> flights, String error) {
		StringBuilder b = new StringBuilder("<FlightHistoryCustomGetMultipleFlightsResponse xmlns=\"" + CUSTOM_NS + "\">\n");
		for (Flight f : flights) {
			appendFlight(b, f);
		}
		if (error != null) {
			b.append("<Error MajorCode=\"4\" MinorCode=\"1\"><Message>").append(esc(error)).append("</Message></Error>\n");
		}
		return b.append("</FlightHistoryCustomGetMultipleFlightsResponse>\n").toString();
	}

	private void appendFlight(StringBuilder b, Flight f) {
		Row row = f.mRow;
		b.append("<Flight");
		attr(b, "FlightHistoryId", f.mId);
		attr(b, "AirlineCode", row.mAirline);
		attr(b, "FlightNumber", row.mNumber);
		attr(b, "StatusCode", f.mStatus);
		attr(b, "OriginAirportCode", row.mOrigin.mCode);
		attr(b, "DestinationAirportCode", row.mDestination.mCode);
		attr(b, "DepartureDate", time(f.mScheduledOut));
		attr(b, "PublishedDepartureDate", time(f.mScheduledOut));
		attr(b, "ScheduledGateDepartureDate", time(f.mScheduledOut));
		attr(b, "ScheduledRunwayDepartureDate", time(f.mScheduledOff));
		attr(b, "ArrivalDate", time(f.mScheduledIn));
		attr(b, "PublishedArrivalDate", time(f.mScheduledIn));
		attr(b, "ScheduledGateArrivalDate", time(f.mScheduledIn));
		attr(b, "ScheduledRunwayArrivalDate", time(f.mScheduledOn));
		if (!f.mCancelled) {
			attr(b, "EstimatedGateDepartureDate", time(f.mOut));
			attr(b, "EstimatedRunwayDepartureDate", time(f.mOff));
			attr(b, "EstimatedRunwayArrivalDate", time(f.mOn));
			attr(b, "EstimatedGateArrivalDate", time(f.mIn));
			attr(b, "ActualGateDepartureDate", actual(f, f.mOut));
			attr(b, "ActualRunwayDepartureDate", actual(f, f.mOff));
			attr(b, "ActualRunwayArrivalDate", actual(f, f.mOn));
			attr(b, "ActualGateArrivalDate", actual(f, f.mIn));
		}
		attr(b, "DepartureTerminal", f.mDepartureTerminal);
		attr(b, "DepartureGate", f.mDepartureGate);
		attr(b, "ArrivalTerminal", f.mArrivalTerminal);
		attr(b, "ArrivalGate", f.mArrivalGate);
		attr(b, "BaggageClaim", f.mStatus.equals("S") || f.mCancelled ? null : f.mBaggage);
		attr(b, "ScheduledAircraftType", row.mAircraft);
		Position p = f.mStatus.equals("A") ? mSchedule.position(f) : null;
		if (p != null) {
			attr(b, "DistanceToTravel", p.mMilesToGo);
			attr(b, "DistanceTraveled", p.mMilesTraveled);
			attr(b, "BearingToArrival", p.mBearing);
		}
		b.append(">\n");
		for (String[] code : row.mCodeshares) {
			b.append("<Codeshare AirlineCode=\"").append(code[0]).append("\" FlightNumber=\"").append(code[1])
					.append("\" Designator=\"L\"/>\n");
		}
		int[] rating = mSchedule.rating(row, f.mDate);
		if (rating[0] > 0) {
			b.append("<Rating");
			attr(b, "OverallStars", stars(rating));
			attr(b, "PercentCancelled", percent(rating[5], rating[0]));
			attr(b, "PercentDiverted", 0);
			attr(b, "PercentLate15", percent(rating[2], rating[0]));
			attr(b, "PercentLate30", percent(rating[3], rating[0]));
			attr(b, "PercentLate45", percent(rating[4], rating[0]));
			attr(b, "PercentOntime", percent(rating[1], rating[0]));
			b.append("/>\n");
		}
		if (f.mCancelled) {
			b.append("<GeneralFlightNote>This flight has been cancelled.</GeneralFlightNote>\n");
		}
		else if (f.mWeatherDelay > 0) {
			b.append("<DepartureNote>Departures from ").append(row.mOrigin.mCode).append(" are delayed by ")
					.append(mSchedule.weather(row.mOrigin, f.mDate).mConditions.toLowerCase(Locale.US))
					.append(".</DepartureNote>\n");
		}
		if (p != null) {
			b.append("<LastKnownPosition");
			attr(b, "Altitude", p.mAltitude);
			attr(b, "Latitude", String.format(Locale.US, "%.4f", p.mLat));
			attr(b, "Longitude", String.format(Locale.US, "%.4f", p.mLon));
			attr(b, "Speed", p.mSpeed);
			attr(b, "TimestampInDepartureTZ", time(f.mNow.atZone(row.mOrigin.mZone)));
			attr(b, "TimestampInArrivalTZ", time(f.mNow.atZone(row.mDestination.mZone)));
			b.append("/>\n");
		}
		b.append("</Flight>\n");
	}

	/**
	 * The records search: XML FlightHistory ids (random flights ask for airborne flights of one airline) or,
	 * with csvFormat=true, one airport's departures or arrivals in a local time window as CSV inside Data.
	 */
	Response records(Request r) {
		boolean arriving = r.param("info.specificationDateRange.arrivalDateTimeMin") != null;
		String range = "info.specificationDateRange." + (arriving ? "arrival" : "departure") + "DateTime";
		LocalDateTime min = dateTime(r.param(range + "Min"), r.mNow.minusSeconds(86400));
		LocalDateTime max = dateTime(r.param(range + "Max"), r.mNow.plusSeconds(86400));
		List<Flight> flights = mSchedule.records(r.param("info.specificationFlights[0].airline.airlineCode"),
				r.param("info.specificationDepartures[0].airport.airportCode"),
				r.param("info.specificationArrivals[0].airport.airportCode"), r.param("info.criterionFlightStatus[0]"),
				min, max, arriving, r.mNow);
		flights.sort(Comparator.comparing(f -> (arriving ? f.mScheduledIn : f.mScheduledOut).toInstant()));
		String desired = r.param("info.flightHistoryGetRecordsRequestedData.desiredResults");
		if (desired != null && flights.size() > Integer.parseInt(desired)) {
			flights = flights.subList(0, Integer.parseInt(desired));
		}

		StringBuilder b = new StringBuilder("<FlightHistoryGetRecordsResponse xmlns=\"" + HISTORY_NS + "\">");
		if ("true".equals(r.param("info.flightHistoryGetRecordsRequestedData.csvFormat"))) {
			// The header shares the line of <Data>; every row ends in a comma, or its last field is lost
			b.append("<Data>").append(CSV_HEADER).append('\n');
			for (Flight f : flights) {
				Row row = f.mRow;
				String[] fields = { String.valueOf(f.mId), row.mAirline, row.mNumber, f.mStatus, row.mOrigin.mCode,
						f.mDepartureGate, f.mDepartureTerminal, time(f.mScheduledOut), time(f.mScheduledOut),
						time(f.mScheduledOut), estimated(f, f.mOut), actual(f, f.mOut), time(f.mScheduledOff),
						estimated(f, f.mOff), actual(f, f.mOff), row.mDestination.mCode, f.mArrivalGate,
						f.mArrivalTerminal, time(f.mScheduledIn), time(f.mScheduledIn), time(f.mScheduledIn),
						estimated(f, f.mIn), actual(f, f.mIn), time(f.mScheduledOn), estimated(f, f.mOn), actual(f, f.mOn) };
				for (String field : fields) {
					b.append(field == null ? "" : field).append(',');
				}
				b.append('\n');
			}
			b.append("</Data>");
		}
		else {
			b.append('\n');
			for (Flight f : flights) {
				b.append("<FlightHistory");
				attr(b, "FlightHistoryId", f.mId);
				attr(b, "FlightNumber", f.mRow.mNumber);
				attr(b, "StatusCode", f.mStatus);
				attr(b, "PublishedDepartureDate", time(f.mScheduledOut));
				attr(b, "PublishedArrivalDate", time(f.mScheduledIn));
				b.append("><Airline AirlineCode=\"").append(f.mRow.mAirline).append("\"/><Origin AirportCode=\"")
						.append(f.mRow.mOrigin.mCode).append("\"/><Destination AirportCode=\"")
						.append(f.mRow.mDestination.mCode).append("\"/></FlightHistory>\n");
			}
		}
		b.append("</FlightHistoryGetRecordsResponse>\n");
		return LocalServer.xml(b.toString());
	}

	/** One airport with its temperature, three days of forecast and the delays in force. */
	Response airport(Request r) {
		String code = String.valueOf(r.param("airportGetAirportsInfo.airport.airportCode")).toUpperCase(Locale.US);
		Airport a = mSchedule.mAirports.get(code);
		StringBuilder b = new StringBuilder("<AirportGetAirportsResponse xmlns=\"" + AIRPORT_NS + "\">\n");
		if (a != null) {
			b.append("<AggregatedAirport");
			attr(b, "AirportCode", a.mCode);
			attr(b, "Name", a.mName);
			attr(b, "City", a.mCity);
			attr(b, "CountryCode", a.mCountry);
			attr(b, "StateCode", a.mState.length() > 0 ? a.mState : null);
			attr(b, "Latitude", String.valueOf(a.mLat));
			attr(b, "Longitude", String.valueOf(a.mLon));
			b.append(">\n<MetarReport Temperature=\"").append(mSchedule.temperature(a, r.mNow)).append("\"/>\n");
			b.append("<WeatherForecast>\n");
			LocalDate today = r.mNow.atZone(a.mZone).toLocalDate();
			for (int i = 0; i < 3; i++) {
				Schedule.Weather w = mSchedule.weather(a, today.plusDays(i));
				b.append("<WeatherDayForecast Day=\"").append(Schedule.weekday(w.mDate)).append("\"><Forecast>")
						.append(w.mConditions).append(". High ").append(w.mHighF).append("F, low ").append(w.mLowF)
						.append("F. Chance of precipitation ").append(w.mPop).append("%.</Forecast></WeatherDayForecast>\n");
			}
			b.append("</WeatherForecast>\n");
			List<Flight> current = mSchedule.current(r.mNow);
			double departures = mSchedule.averageDelay(a, false, current, r.mNow);
			if (departures >= 15) {
				delay(b, "GeneralDepartureDelay", "Departures are running an average of " + Math.round(departures)
						+ " minutes late.");
			}
			double arrivals = mSchedule.averageDelay(a, true, current, r.mNow);
			if (arrivals >= 15) {
				delay(b, "GeneralArrivalDelay", "Arrivals are running an average of " + Math.round(arrivals)
						+ " minutes late.");
			}
			int weather = mSchedule.weatherDelay(a, r.mNow);
			if (weather > 0) {
				String conditions = mSchedule.weather(a, today).mConditions;
				delay(b, "GroundDelay", conditions + ": departing flights are held an average of " + weather + " minutes.");
			}
			b.append("</AggregatedAirport>\n");
		}
		b.append("</AirportGetAirportsResponse>\n");
		return LocalServer.xml(b.toString());
	}

	private static void delay(StringBuilder b, String element, String description) {
		b.append('<').append(element).append("><Description>").append(esc(description)).append("</Description></")
				.append(element).append(">\n");
	}

	/** Every airport's delay index, 0 to 5. */
	Response delayIndex(Request r) {
		List<Flight> current = mSchedule.current(r.mNow);
		StringBuilder b = new StringBuilder("<DelayIndexGetDelayIndexesResponse xmlns=\"" + DELAY_INDEX_NS + "\">\n");
		for (Airport a : mSchedule.mAirports.values()) {
			b.append("<DelayIndex AirportCode=\"").append(a.mCode).append("\" Score=\"")
					.append(String.format(Locale.US, "%.1f", mSchedule.delayScore(a, current, r.mNow))).append("\"/>\n");
		}
		b.append("</DelayIndexGetDelayIndexesResponse>\n");
		return LocalServer.xml(b.toString());
	}

	/**
	 * Flex schedules: /flex/connections/rest/v1/json/direct/flight/{airline}/{number}/{departing|arriving}/{y}/{m}/{d}
	 * and .../connecting/from/{origin}/to/{destination}/{departing|arriving}/{y}/{m}/{d} (carriers=airline).
	 */
	Response flex(Request r) {
		String[] p = r.mPath.substring("/flex/connections/rest/v1/json/".length()).split("/");
		List<String> legs = new ArrayList<String>();
		if (p.length == 8 && p[0].equals("direct") && p[1].equals("flight")) {
			LocalDate date = LocalDate.of(Integer.parseInt(p[5]), Integer.parseInt(p[6]), Integer.parseInt(p[7]));
			for (Flight f : mSchedule.byNumber(p[2], p[3], date, p[4].equals("arriving"), r.mNow)) {
				legs.add(flexLeg(f, p[2], Schedule.trimZeros(p[3])));
			}
		}
		else if (p.length == 9 && p[0].equals("connecting") && p[1].equals("from") && p[3].equals("to")) {
			LocalDate date = LocalDate.of(Integer.parseInt(p[6]), Integer.parseInt(p[7]), Integer.parseInt(p[8]));
			for (Flight f : mSchedule.byRoute(r.param("carriers"), p[2], p[4], date, p[5].equals("arriving"), r.mNow)) {
				legs.add(flexLeg(f, f.mRow.mAirline, f.mRow.mNumber));
			}
		}
		else {
			return LocalServer.text(404, "Unknown Flex request: " + r.mPath);
		}
		StringBuilder b = new StringBuilder("{\"flights\":[");
		for (int i = 0; i < legs.size(); i++) {
			b.append(i > 0 ? "," : "").append("{\"flightLegs\":[").append(legs.get(i)).append("]}");
		}
		return LocalServer.json(b.append("]}").toString());
	}

	/** A Flex leg sold as airline+number: the operating code becomes the operator when that is a codeshare. */
	private String flexLeg(Flight f, String airline, String number) {
		Row row = f.mRow;
		DateTimeFormatter hms = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");
		boolean codeshare = !row.mAirline.equalsIgnoreCase(airline) || !row.mNumber.equals(number);
		StringBuilder b = new StringBuilder("{");
		b.append("\"departureAirportFsCode\":").append(quote(row.mOrigin.mCode));
		b.append(",\"arrivalAirportFsCode\":").append(quote(row.mDestination.mCode));
		b.append(",\"departureTime\":").append(quote(f.mScheduledOut.format(hms)));
		b.append(",\"arrivalTime\":").append(quote(f.mScheduledIn.format(hms)));
		b.append(",\"arrivalDateAdjustment\":").append(row.mArrivalDays);
		b.append(",\"departureTerminal\":").append(quote(f.mDepartureTerminal));
		b.append(",\"arrivalTerminal\":").append(quote(f.mArrivalTerminal));
		b.append(",\"carrierFsCode\":").append(quote(codeshare ? airline.toUpperCase(Locale.US) : row.mAirline));
		b.append(",\"flightNumber\":").append(quote(codeshare ? number : row.mNumber));
		if (codeshare) {
			b.append(",\"operator\":{\"carrierFsCode\":").append(quote(row.mAirline)).append(",\"flightNumber\":")
					.append(quote(row.mNumber)).append('}');
		}
		b.append(",\"codeshares\":[");
		String separator = "";
		for (String[] code : row.mCodeshares) {
			if (!(code[0].equalsIgnoreCase(airline) && code[1].equals(number))) {
				b.append(separator).append("{\"carrierFsCode\":").append(quote(code[0])).append(",\"flightNumber\":")
						.append(quote(code[1])).append('}');
				separator = ",";
			}
		}
		b.append("],\"equipmentCodes\":[").append(quote(row.mAircraft)).append(']');
		int[] rating = mSchedule.rating(row, f.mDate);
		b.append(",\"ratings\":[{\"observations\":").append(rating[0]).append(",\"ontime\":").append(rating[1])
				.append(",\"late15\":").append(rating[2]).append(",\"late30\":").append(rating[3]).append(",\"late45\":")
				.append(rating[4]).append(",\"cancelled\":").append(rating[5]).append(",\"diverted\":0,\"allStars\":")
				.append(stars(rating)).append("}]");
		return b.append('}').toString();
	}

	/** The mock server's group list: "id:name" entries separated by '%' on one line. */
	Response mockGroups(Request r) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < MOCK_GROUPS.length; i++) {
			b.append(i > 0 ? "%" : "").append(i + 1).append(':').append(MOCK_GROUPS[i]);
		}
		return LocalServer.text(200, b.append('\n').toString());
	}

	/** /mock?id=N: up to ten flights of mock group N as they stand now, in the pathfinder flight format. */
	Response mockFlights(Request r) {
		String id = String.valueOf(r.param("id"));
		List<Flight> flights = new ArrayList<Flight>();
		for (Flight f : mSchedule.current(r.mNow)) {
			Instant now = r.mNow;
			boolean today = f.mDate.equals(now.atZone(f.mRow.mOrigin.mZone).toLocalDate());
			boolean in = false;
			switch (id) {
			case "1":
				in = f.mStatus.equals("A");
				break;
			case "2":
				in = today && f.mStatus.equals("S") && f.mDelay >= 15;
				break;
			case "3":
				in = today && f.mCancelled;
				break;
			case "4":
				in = f.mStatus.equals("L") && f.mIn.toInstant().isAfter(now.minusSeconds(6 * 3600));
				break;
			case "5":
				in = f.mStatus.equals("S") && f.mOut.toInstant().isBefore(now.plusSeconds(3600));
				break;
			default:
				return LocalServer.xml(customXml(flights, "Unknown mock group " + id));
			}
			if (in && flights.size() < 10) {
				flights.add(f);
			}
		}
		return LocalServer.xml(customXml(flights, null));
	}

	// ---------------------------------------------------------------------------------------------

	static String time(ZonedDateTime t) {
		return t.format(DATE_TIME);
	}

	static String actual(Flight f, ZonedDateTime t) {
		return f.happened(t) ? time(t) : null;
	}

	static String estimated(Flight f, ZonedDateTime t) {
		return f.mCancelled ? null : time(t);
	}

	static String percent(int count, int total) {
		return String.valueOf(Math.round(100.0 * count / total));
	}

	/** Stars from the on-time share: half a star for every ten percent. */
	static String stars(int[] rating) {
		return String.valueOf(Math.round(10.0 * rating[1] / rating[0]) / 2.0);
	}

	/** A local date-time parameter (yyyy-MM-ddTHH:mm, or the date alone), or the default in UTC. */
	static LocalDateTime dateTime(String value, Instant otherwise) {
		if (value == null || value.length() < 10) {
			return LocalDateTime.ofInstant(otherwise, ZoneOffset.UTC);
		}
		LocalDate date = LocalDate.parse(value.substring(0, 10));
		return value.length() >= 16 ? date.atTime(Integer.parseInt(value.substring(11, 13)),
				Integer.parseInt(value.substring(14, 16))) : date.atStartOfDay();
	}

	private static void attr(StringBuilder b, String name, Object value) {
		if (value != null) {
			b.append(' ').append(name).append("=\"").append(esc(String.valueOf(value))).append('"');
		}
	}
}
