/*
 * Builds the text behind flight sharing: a short one-line message for generic share targets and a
 * long HTML e-mail body with departure, arrival, times, gates and status. sendFlightInfo shows a
 * two-item dialog that routes to shareFlight or emailFlight, and the many overloads fill each
 * missing argument with null (or 0) and forward to the fullest version. formatFlight,
 * appendWaypoint, appendNameValuePair and getTimeZoneAbbreviation all append into one caller-owned
 * StringBuilder using '\n'. The e-mail paths turn those newlines into <br> just before
 * Html.fromHtml, so inline <b> tags render. emailFlight, shareFlight and the multi-flight branch
 * log a FlurryAgent event before launching.
 */
package com.sollaza.flightlib.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.text.Html;

import com.flurry.android.FlurryAgent;
import com.sollaza.android.Log;
import com.sollaza.flightlib.R;
import com.sollaza.flightlib.data.Airport;
import com.sollaza.flightlib.data.Flight;
import com.sollaza.flightlib.data.Waypoint;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class SocialUtils {

	////////////////////////////////////////////////////////////////////////////////////////////////////
	// E-mail

	public static void sendFlightInfo(final Context context, final Flight flight) {
		sendFlightInfo(context, flight, null);
	}

	public static void sendFlightInfo(final Context context, final Flight flight, String shareUrl) {
		sendFlightInfo(context, flight, shareUrl, null);
	}

	/**
	 * The dialog items come from R.array.MessageType. Index 0 takes the short share route and
	 * index 1 the e-mail route, with footer 0 so a default footer is picked. Any other index does
	 * nothing, so new array entries need matching cases here. shareUrl and appName may be null.
	 */
	public static void sendFlightInfo(final Context context, final Flight flight, String shareUrl, String appName) {
		Log.v("Creating mail for user to send flight info");

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.msg_title));
		builder.setItems(R.array.MessageType, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0:
					shareFlight(context, flight, shareUrl);
					break;
				case 1:
					emailFlight(context, flight, 0, shareUrl, appName);
					break;
				}
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Sends e-mail for a specified flight.
	 * 
	 * @param context
	 * @param flight
	 * @param footerStrId
	 *            A resource of the e-mail "footer" form string.  If this is 0,
	 *            a default footer will be used.
	 */
	public static void emailFlight(final Context context, final Flight flight, int footerStrId) {
		emailFlight(context, flight, footerStrId, null);
	}

	/**
	 * Generates an {@link Intent} to be used for sending an e-mail of the specified flight.
	 * 
	 * @param context
	 * @param flight
	 * @param footerStrId
	 *            A resource of the e-mail "footer" form string.  If this is 0,
	 *            a default footer will be used.
	 * @return An Intent that can be launched with
	 *         {@link Context#startActivity(Intent)}.
	 */
	public static Intent getEmailFlightIntent(final Context context, final Flight flight, int footerStrId) {
		return getEmailFlightIntent(context, flight, footerStrId, null);
	}

	public static void emailFlight(final Context context, final Flight flight, int footerStrId, String shareUrl) {
		emailFlight(context, flight, footerStrId, shareUrl, null);
	}

	public static Intent getEmailFlightIntent(final Context context, final Flight flight, int footerStrId,
			String shareUrl) {
		return getEmailFlightIntent(context, flight, footerStrId, shareUrl, null);
	}

	public static void emailFlight(final Context context, final Flight flight, int footerStrId, String shareUrl,
			String appName) {
		FlurryAgent.onEvent("User Shared Flight Info - Long");

		Intent intent = getEmailFlightIntent(context, flight, footerStrId, shareUrl, appName);
		context.startActivity(intent);
	}

	/**
	 * The subject comes from a template filled with the app name, the formatted flight number and
	 * the flight path. The body is mail_flight_start, then formatFlight's block, then a footer. A
	 * null appName falls back to R.string.app_name.
	 */
	public static Intent getEmailFlightIntent(final Context context, final Flight flight, int footerStrId,
			String shareUrl, String appName) {
		if (appName == null) {
			appName = context.getString(R.string.app_name);
		}

		String subject = context.getString(R.string.mail_flight_subject_template, appName,
				FormatUtils.formatFlightNumber(flight, context), FormatUtils.formatFlightPath(flight, context));
		StringBuilder body = new StringBuilder();

		body.append(context.getString(R.string.mail_flight_start));
		formatFlight(context, flight, body, shareUrl);

		// A nonzero footerStrId is used as given; 0 picks a footer by whether shareUrl is null.
		// Every footer is formatted with the same three arguments (info URL, app name, shareUrl),
		// so a custom footer resource receives them in that order.
		if (footerStrId == 0) {
			// If shareUrl exists, change the form string.
			if (shareUrl == null) {
				footerStrId = R.string.mail_flight_footer;
			}
			else {
				footerStrId = R.string.mail_flight_footer_with_share_url;
			}
		}

		body.append(context.getString(footerStrId, context.getString(R.string.app_sollaza_info_url), appName, shareUrl));

		// Newlines become <br> before Html.fromHtml, because HTML parsing would otherwise collapse
		// them into spaces; the resulting styled text keeps the <b> status line bold.
		return com.sollaza.android.SocialUtils.getEmailIntent(context, subject, Html.fromHtml(body.toString()
				.replaceAll("\n", "<br>")));
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////
	// Share

	/**
	 * Returns an intent for sharing the status and times of the flight.
	 * 
	 * @param context
	 * @param flight
	 */
	public static Intent getShareFlightIntent(final Context context, Flight flight) {
		return getShareFlightIntent(context, flight, null);
	}

	/**
	 * With no shareUrl the message stands on its own: status, flight number, and the departure and
	 * arrival airport codes. Each code is paired with a time in the device's time format and the
	 * airport's zone abbreviation. With a shareUrl it shrinks to the arrival city name plus the
	 * link. Times come from getMostRelevantDateTime of the origin and of getArrivalWaypoint,
	 * passed through DateTimeUtils.getTimeInLocalTimeZone.
	 */
	public static Intent getShareFlightIntent(Context context, Flight flight, String shareUrl) {
		String extraText;

		Waypoint waypoint = flight.getArrivalWaypoint();

		if (shareUrl == null) {
			DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
			Date relOrigin = DateTimeUtils.getTimeInLocalTimeZone(flight.mOrigin.getMostRelevantDateTime());
			Date relDest = DateTimeUtils.getTimeInLocalTimeZone(waypoint.getMostRelevantDateTime());

			String fmtFlightStatus = context.getString(flight.getFlightStatusStrId());
			String fmtFlightNumber = FormatUtils.formatFlightNumber(flight, context);
			String fmtDepartureAirport = flight.mOrigin.mAirportCode;
			String fmtDepartureTime = timeFormat.format(relOrigin) + " "
					+ getTimeZoneAbbreviation(flight.mOrigin, relOrigin);
			String fmtArrivalAirport = waypoint.mAirportCode;
			String fmtArrivalTime = timeFormat.format(relDest) + " " + getTimeZoneAbbreviation(waypoint, relDest);

			extraText = context.getString(R.string.short_message_template, fmtFlightStatus, fmtFlightNumber,
					fmtDepartureAirport, fmtDepartureTime, fmtArrivalAirport, fmtArrivalTime);
		}
		else {
			extraText = context.getString(R.string.short_message_template_with_share_url,
					FormatUtils.getCityName(waypoint, context), shareUrl);
		}

		String title = "";

		return com.sollaza.android.SocialUtils.getShareIntent(title, extraText);
	}

	public static void shareFlight(final Context context, Flight flight) {
		shareFlight(context, flight, null);
	}

	/**
	 * Allows a user to share a flight via their other installed applications.
	 * 
	 * @param context
	 * 
	 * @param flight
	 *            The flight to share.
	 */
	public static void shareFlight(final Context context, Flight flight, String shareUrl) {
		FlurryAgent.onEvent("User Shared Flight Info - Short");

		context.startActivity(getShareFlightIntent(context, flight, shareUrl));
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////
	// Multiple flights

	/**
	 * E-mails information for multiple flights.
	 * 
	 * @param context
	 * @param flights
	 */
	public static void sendMultipleFlights(Context context, ArrayList<Flight> flights) {
		sendMultipleFlights(context, flights, null);
	}

	/**
	 * A null or empty list only logs a warning. A single flight goes through sendFlightInfo, so
	 * the user still gets the share-or-email dialog. Two or more flights skip the dialog and send
	 * one e-mail straight away.
	 */
	public static void sendMultipleFlights(Context context, ArrayList<Flight> flights, String appName) {
		if (flights == null || flights.size() == 0) {
			Log.w("Share multiple flights called, but no flights provided!");
			return;
		}

		if (appName == null) {
			appName = context.getString(R.string.app_name);
		}

		final int numFlights = flights.size();
		if (numFlights == 1) {
			sendFlightInfo(context, flights.get(0), null, appName);
		}
		else {
			Log.v("Sharing multiple flights...");

			FlurryAgent.onEvent("User Shared Flight Info - Multiple");

			final String subject = context.getString(R.string.mail_multiple_flights_subject);
			final StringBuilder sb = new StringBuilder();

			sb.append(context.getString(R.string.mail_flight_start));

			// Build out the e-mail body
			for (int a = 0; a < numFlights; a++) {
				// A dashed divider goes before every flight except the first, so three flights
				// yield two dividers.
				if (a != 0) {
					// Add a divider between flights
					sb.append("----------\n\n");
				}

				// Passing a null shareUrl makes every block use the status template without a
				// link.
				formatFlight(context, flights.get(a), sb, null, appName);
			}

			// The multi-flight footer is always the plain mail_flight_footer with two arguments.
			// The e-mail is sent through email() directly rather than returned as an Intent.
			sb.append(context.getString(R.string.mail_flight_footer, context.getString(R.string.app_sollaza_info_url),
					appName));

			com.sollaza.android.SocialUtils.email(context, subject, Html.fromHtml(sb.toString()
					.replaceAll("\n", "<br>")));
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////
	// Helper Methods

	private static void formatFlight(Context context, Flight flight, StringBuilder sb, String shareUrl) {
		formatFlight(context, flight, sb, shareUrl, null);
	}

	/**
	 * Performs the common formatting for the entire flight
	 * 
	 * @param context
	 * @param flight
	 * @param sb
	 */
	private static void formatFlight(Context context, Flight flight, StringBuilder sb, String shareUrl, String appName) {
		// A flight block is a status headline naming the destination airport, a departure section,
		// an arrival section and a bold status line. Both a null and an empty shareUrl select the
		// headline template without a link.
		if (appName == null) {
			appName = context.getString(R.string.app_name);
		}

		// Create the status update
		if (shareUrl == null || shareUrl.length() == 0) {
			sb.append(context.getString(R.string.mail_flight_status_update_template, FormatUtils.formatAirportName(
					flight.mDestination.getAirport(), context), appName));
		}
		else {
			sb.append(context.getString(R.string.mail_flight_status_update_template_with_share_url,
					FormatUtils.formatAirportName(flight.mDestination.getAirport(), context), appName, shareUrl));
		}
		sb.append("\n\n");

		// Output departure stuff
		sb.append(context.getString(R.string.mail_flight_departure));
		sb.append("\n");
		appendWaypoint(sb, context, flight.mOrigin);
		sb.append("\n");

		// Output arrival stuff
		if (flight.isDiverted()) {
			appendNameValuePair(sb, context, R.string.original_destination,
					FormatUtils.formatAirport(flight.mDestination.getAirport(), context));
			sb.append("\n");
			sb.append(context.getString(R.string.mail_flight_diverted));
		}
		else {
			sb.append(context.getString(R.string.mail_flight_arrival));
		}
		sb.append("\n");
		appendWaypoint(sb, context, flight.getArrivalWaypoint());
		if (flight.mBaggageClaim != null && flight.mBaggageClaim.length() > 0) {
			appendNameValuePair(sb, context, R.string.baggage_claim, flight.mBaggageClaim);
		}

		sb.append("\n");
		appendNameValuePair(sb, context, R.string.mail_flight_status,
				"<b>" + context.getString(flight.getFlightStatusStrId()) + "</b>");
		sb.append("\n");

		// On 4.1.0 and 4.1.1, remove <b> and </b> from the text.
		boolean preventBold = false;
		// The bold tags are removed only when the release string is exactly "4.1.0" or "4.1.1",
		// leaving the status text plain.
		if (android.os.Build.VERSION.RELEASE.equals("4.1.0") || android.os.Build.VERSION.RELEASE.equals("4.1.1")) {
			preventBold = true;
		}

		if (preventBold) {
			// Each loop repeats indexOf from the start after every removal until no tag remains.
			// The search covers the whole builder, not just this block, so in the multi-flight
			// e-mail the earlier blocks are scanned again; they were already stripped on their own
			// pass.
			int index = sb.indexOf("<b>");
			while (index > -1) {
				sb.replace(index, index + "<b>".length(), "");
				index = sb.indexOf("<b>");
			}

			index = sb.indexOf("</b>");
			while (index > -1) {
				sb.replace(index, index + "</b>".length(), "");
				index = sb.indexOf("</b>");
			}
		}
	}

	/**
	 * The block starts with the medium date and the airport, then adds labelled time lines and,
	 * when present, terminal and gate.
	 */
	private static void appendWaypoint(StringBuilder sb, Context context, Waypoint waypoint) {
		// Time/Location
		DateFormat formatDate = android.text.format.DateFormat.getMediumDateFormat(context);
		DateFormat formatTime = android.text.format.DateFormat.getTimeFormat(context);
		Calendar relevantCal = waypoint.getMostRelevantDateTime();
		sb.append(formatDate.format(DateTimeUtils.getTimeInLocalTimeZone(relevantCal)));
		sb.append(", ");
		sb.append(FormatUtils.formatAirport(waypoint.getAirport(), context));
		sb.append("\n");

		// One abbreviation, computed from the most relevant time, is appended to every time in
		// this block. A scheduled and an actual time on opposite sides of a daylight-saving change
		// therefore share the same label.
		String tzName = getTimeZoneAbbreviation(waypoint, relevantCal.getTime());

		// Scheduled
		Calendar cal = waypoint.getBestPositionForDateTime(2);
		if (cal != null) {
			appendNameValuePair(sb, context, R.string.scheduled,
					formatTime.format(DateTimeUtils.getTimeInLocalTimeZone(cal)) + " " + tzName);
		}

		// Actual (or estimated)
		cal = waypoint.getBestPositionForDateTime(4);
		if (cal != null) {
			appendNameValuePair(sb, context, R.string.actual,
					formatTime.format(DateTimeUtils.getTimeInLocalTimeZone(cal)) + " " + tzName);
		}
		else {
			cal = waypoint.getBestPositionForDateTime(3);
			if (cal != null) {
				appendNameValuePair(sb, context, R.string.estimated,
						formatTime.format(DateTimeUtils.getTimeInLocalTimeZone(cal)) + " " + tzName);
			}
		}

		// Terminal/Gate
		if (waypoint.hasTerminal()) {
			appendNameValuePair(sb, context, R.string.terminal, waypoint.getTerminal());
		}
		if (waypoint.hasGate()) {
			appendNameValuePair(sb, context, R.string.gate, waypoint.getGate());
		}
	}

	/**
	 * Produces one "Label: value" line ending in a newline; for example, a label resolving to Gate
	 * with value B12 gives "Gate: B12". The value is appended as given, so HTML in it, such as the
	 * status's <b>, passes through.
	 */
	private static void appendNameValuePair(StringBuilder sb, Context context, int nameStrId, String value) {
		sb.append(context.getString(nameStrId));
		sb.append(": ");
		sb.append(value);
		sb.append("\n");
	}

	/**
	 * Returns an empty string when the waypoint has no airport or the airport has no zone, which
	 * leaves a bare trailing space after callers' times. Otherwise inDaylightTime picks the
	 * daylight or standard short name for that instant. For America/New_York, a July instant gives
	 * "EDT" and a January one "EST".
	 */
	private static String getTimeZoneAbbreviation(Waypoint waypoint, Date date) {
		String tzName = "";

		Airport airport = waypoint.getAirport();
		if (airport != null && airport.mTimeZone != null) {
			// Take the daylight savings time into account
			boolean isDaylightSavings = airport.mTimeZone.inDaylightTime(date);
			tzName = airport.mTimeZone.getDisplayName(isDaylightSavings, TimeZone.SHORT);
		}

		return tzName;
	}
}
