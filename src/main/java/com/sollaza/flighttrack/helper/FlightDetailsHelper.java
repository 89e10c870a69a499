/*
 * Fills a flight details screen with a departure cell, an arrival cell and a warning box of
 * important flight notes. The constructor looks up the notes container and list once and styles
 * the container as an alert. loadData fills both cells through loadWaypointCell, then rebuilds the
 * note list on each call. loadWaypointCell picks a waypoint from its action code, using the
 * diverted waypoint in place of the destination when one exists, and writes times, delay status,
 * gate or terminal, confirmation, seat or baggage and a landed icon into the cell. Taps on a
 * cell's airport header or button pass that waypoint to the OnAirportDetailsClickedListener.
 */
package com.sollaza.flighttrack.helper;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollaza.flightlib.data.Delay;
import com.sollaza.flightlib.data.Flight;
import com.sollaza.flightlib.data.FlightNote;
import com.sollaza.flightlib.data.Waypoint;
import com.sollaza.flightlib.utils.DateTimeUtils;
import com.sollaza.flightlib.utils.FormatUtils;
import com.sollaza.flighttrack.R;
import com.sollaza.flighttrack.utils.LayoutUtils;

import java.text.DateFormat;
import java.util.Date;

public class FlightDetailsHelper {

	private Activity mActivity;
	private View mRootView;
	/**
	 * Called from the click handlers that loadWaypointCell sets, with the waypoint that the tapped
	 * cell displays.
	 */
	private OnAirportDetailsClickedListener mAirportListener;
	
	/**
	 * Looked up once here and reused by every loadData call, which clears the list before
	 * refilling it.
	 */
	private LinearLayout mImportantFlightNotesContainer;
	private LinearLayout mImportantFlightNotesList;
	
	public FlightDetailsHelper(Activity activity, View rootView, OnAirportDetailsClickedListener airportListener) {
		mActivity = activity;
		mRootView = rootView;
		mAirportListener = airportListener;
		
		mImportantFlightNotesContainer = (LinearLayout) LayoutUtils.findViewById(mActivity, mRootView, R.id.flight_notes_container);
		mImportantFlightNotesList = (LinearLayout) LayoutUtils.findViewById(mActivity, mRootView, R.id.flight_notes_list);
		
		// The warning background and header text are set only once; loadData changes only the
		// container's visibility and the list contents.
		mImportantFlightNotesContainer.setBackgroundResource(R.drawable.ticket_alert);
		((TextView) mImportantFlightNotesContainer.findViewById(R.id.NotesHeaderText)).setText(R.string.warning);
	}
	
	/**
	 * Each call hides the notes box first and shows it again only when at least one note is
	 * important, so a flight with no important notes leaves it hidden.
	 */
	public void loadData(Flight flight) {
		
		View departureCell = LayoutUtils.findViewById(mActivity, mRootView, R.id.DepartureWaypoint);
		View arrivalCell = LayoutUtils.findViewById(mActivity, mRootView, R.id.ArrivalWaypoint);
				
		// 1 = departure, 2 = arrival
		loadWaypointCell(flight, 1, departureCell);
		// Passing 2 marks the arrival cell; loadWaypointCell turns it into 3 when the flight has a
		// diverted waypoint.
		loadWaypointCell(flight, 2, arrivalCell);

		// Load the notable info

		mImportantFlightNotesContainer.setVisibility(View.GONE);
		// With a null or empty note list the old note views are not removed, but the container
		// stays hidden.
		if (flight.mFlightNotes != null && flight.mFlightNotes.size() > 0) {

			// Clear prior views
			mImportantFlightNotesList.removeAllViews();

			for (FlightNote flightNote : flight.mFlightNotes) {
				// Notes that are not important are skipped; the warning icon is set visible again
				// for each important note, which has no further effect.
				if (flightNote.isImportantNote(mActivity)) {
					// Show the notes section and icon
					mImportantFlightNotesContainer.setVisibility(View.VISIBLE);
					ImageView warningIcon = (ImageView) mImportantFlightNotesContainer.findViewById(R.id.WarningIcon);
					warningIcon.setVisibility(View.VISIBLE);

					// Special fix for Flight Diverted messages
					if (flight.isDiverted() && flightNote.mKey.equals("flightDiverted")) {
						String origAirport = FormatUtils.formatAirport(flight.mDestination.getAirport(), mActivity);
						String newAirport = FormatUtils.formatAirport(flight.mDiverted.getAirport(), mActivity);
						String message = mActivity.getString(R.string.fn_flight_diverted_template, origAirport, newAirport);
						LayoutUtils.addFlightNote(mActivity, mImportantFlightNotesList, message);
					}
					else {
						LayoutUtils.addFlightNote(mActivity, mImportantFlightNotesList, flightNote);
					}
				}
			}
		}
		
	}
	
	/**
	 * Action 1 reads the origin, and any other value is handled as an arrival. The later checks
	 * for action == 1 limit the confirmation number, seats and the "A" landed icon to the
	 * departure cell.
	 */
	public void loadWaypointCell(Flight flight, int action, View cell) {
		boolean isArrival = false;
		
		// action: 1 = departure, 2 = arrival, 3 = diverted
		Waypoint wp = null;
		int directionStrId = 0;
		if (action == 1) {
			wp = flight.mOrigin;
			directionStrId = R.string.departure;
		}
		else {
			isArrival = true;
			if (flight.mDiverted != null) {
				directionStrId = R.string.diverted;
				// Changing action to 3 keeps the later departure-only checks false, while
				// isArrival stays true, so a diverted cell still shows baggage claim.
				action = 3;
				wp = flight.mDiverted;
			}
			else {
				directionStrId = R.string.arrival;
				wp = flight.mDestination;
			}
		}

		TextView direction = (TextView) cell.findViewById(R.id.Direction);
		TextView date = (TextView) cell.findViewById(R.id.Date);
		TextView airport = (TextView) cell.findViewById(R.id.Airport);
		TextView status = (TextView) cell.findViewById(R.id.Status);
		TextView timeZone = (TextView) cell.findViewById(R.id.TimeZone);
		TextView time = (TextView) cell.findViewById(R.id.Time);
		TextView timeExtra = (TextView) cell.findViewById(R.id.TimeExtra);
		TextView location = (TextView) cell.findViewById(R.id.Location); // This is for either terminal or gate
		TextView terminalView = (TextView) cell.findViewById(R.id.Terminal);
		TextView gateOrTerminal = (TextView) cell.findViewById(R.id.GateOrTerminal);
		View airportHeader = cell.findViewById(R.id.AirportHeader);

		direction.setText(directionStrId);

        // We'll use the most relevant date/time - if we have a real time, we'll show it in the main window
        // and the scheduled time in the date line.
        Date accurateTime = DateTimeUtils.getTimeInConfiguredTimeZone(mActivity, wp.getMostRelevantDateTime());
        Date scheduledTime = DateTimeUtils.getTimeInConfiguredTimeZone(mActivity, wp.getDateTime(0, 2));
		DateFormat timeFormat =android.text.format.DateFormat.getTimeFormat(mActivity);
		DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(mActivity);
		String accurateTimeStr = timeFormat.format(accurateTime);
        String scheduledTimeStr, scheduledDateStr;
        // Without a scheduled time, the date line falls back to the accurate time, so both lines
        // show the same time.
        if (scheduledTime != null) {
            scheduledTimeStr = timeFormat.format(scheduledTime);
            scheduledDateStr = dateFormat.format(scheduledTime);
        } else {
            scheduledTimeStr = accurateTimeStr;
            scheduledDateStr = dateFormat.format(accurateTime);
        }
		date.setText(scheduledDateStr + ", " + scheduledTimeStr);
		
		// The aircraft view is looked up under the root view, not the cell, and is set only on the
		// departure pass. With no aircraft type it keeps whatever text it already had.
		if (!isArrival && flight.mAircraftType != null && flight.mAircraftType.length() > 0) {
			TextView aircraftView = (TextView) LayoutUtils.findViewById(mActivity, mRootView, R.id.Aircraft);
			aircraftView.setText(mActivity.getString(R.string.aircraft_template, flight.mAircraftType));
		}
		
		airport.setText(FormatUtils.formatAirport(wp.getAirport(), mActivity));
		
		// The anonymous listener below needs a final variable, and wp is reassigned above, so a
		// final copy is taken for it to capture.
		final Waypoint waypoint = wp;
		
		View.OnClickListener airportListener = new View.OnClickListener() {
			public void onClick(View v) {
				mAirportListener.onAirportClickedListener(waypoint);
			}
		};
		
		// Let the airport header and button notify the airport listener
		airportHeader.setOnClickListener(airportListener);
		View airportButton = cell.findViewById(R.id.AirportButton);
		airportButton.setOnClickListener(airportListener);
		
		Delay delay = wp.getDelay();
		status.setText(DateTimeUtils.formatDelayString(mActivity.getResources(), delay));
		// A delay of zero or less, meaning on time or early, shows green, and any positive delay
		// shows red.
		if (delay.mDelay <= 0) {
			status.setTextColor(mActivity.getResources().getColor(R.color.ft_green));
		} else {
			status.setTextColor(mActivity.getResources().getColor(R.color.ft_red));
		}
		// Runs after the delay status, so a cancelled flight ("C") always ends with the cancelled
		// text in red.
		if ("C".equals(flight.mStatusCode)) {
			status.setTextColor(mActivity.getResources().getColor(R.color.ft_red));
			status.setText(mActivity.getString(R.string.status_cancelled));
		}

		timeZone.setText(FormatUtils.formatConfiguredTimeZone(mActivity, wp.getAirport(), accurateTime, 6));

		//If 24-hour time, increase the spacing between the time and the timezone
		if(android.text.format.DateFormat.is24HourFormat(mActivity)) {
			//So, figure out padding
			Resources r = mActivity.getResources();
			// Density converts 10dp to pixels: at density 2.0, (int) (2.0 * 10) gives 20 pixels,
			// and at 1.5 it gives 15. The padding is not reset when the clock is not 24-hour.
			float padding = r.getDisplayMetrics().density;
			//Set padding on the left to 10dp
			int sides = (int) (padding*10);
			timeZone.setPadding(sides, 0, 0, 0);
		}
		
		LayoutUtils.configureTime(time, timeExtra, accurateTimeStr);
		
		String terminal = wp.getTerminal();
		String gate = wp.getGate();
		boolean hasTerminal = wp.hasTerminal();
		boolean hasGate = wp.hasGate();
		// With both a terminal and a gate, the terminal goes in its own view and the gate in
		// gateOrTerminal. With only one of them, that value goes in gateOrTerminal and the
		// terminal view is hidden. With neither, none of these views are changed.
		if (hasTerminal && hasGate) {
			location.setText(R.string.terminal);
			terminalView.setText(terminal);
			terminalView.setVisibility(View.VISIBLE);
			gateOrTerminal.setText(gate);
		}
		else if (hasTerminal) {
			location.setText(R.string.terminal);
			gateOrTerminal.setText(terminal);
			terminalView.setVisibility(View.GONE);
		}
		else if (hasGate) {
			location.setText(R.string.gate);
			gateOrTerminal.setText(gate);
			terminalView.setVisibility(View.GONE);
		}
		
		View confContainer = cell.findViewById(R.id.ConfContainer);
		// Only the departure cell shows a non-empty confirmation number; otherwise the container
		// is hidden so a reused cell does not keep an old value.
		if (action == 1 && flight.mConfirmationNumber != null && flight.mConfirmationNumber.length() > 0) {
			confContainer.setVisibility(View.VISIBLE);
			TextView confValue = (TextView) cell.findViewById(R.id.ConfValue);
			confValue.setText(flight.mConfirmationNumber);
		}
		else {
			confContainer.setVisibility(View.GONE);
		}
		
		// The departure cell offers seats and an arrival cell, including a diverted one, offers
		// baggage claim. A null or empty value hides the container.
		String value = null;
		int labelStrId = 0;
		if (action == 1 && flight.mSeats != null) {
			labelStrId = R.string.seat_number;
			value = flight.mSeats;
		}
		else if (isArrival && flight.mBaggageClaim != null) {
			labelStrId = R.string.baggage;
			value = flight.mBaggageClaim;
		}
		
		View seatOrBaggageContainer = cell.findViewById(R.id.SeatOrBaggageContainer);
		if (value != null && value.length() > 0) {
			seatOrBaggageContainer.setVisibility(View.VISIBLE);
			TextView seatOrBaggageLabel = (TextView) cell.findViewById(R.id.SeatOrBaggage);
			seatOrBaggageLabel.setText(labelStrId);
			TextView seatOrBaggageValue = (TextView) cell.findViewById(R.id.SeatOrBaggageValue);
			seatOrBaggageValue.setText(value);
		}
		else {
			seatOrBaggageContainer.setVisibility(View.GONE);
		}
		
		// "L" marks both cells. "A" marks only the departure cell. Otherwise the icon is hidden,
		// so it does not stay visible on a reused cell.
		if (flight.mStatusCode != null && (flight.mStatusCode.equals("L") || ((action == 1) && flight.mStatusCode.equals("A")))) {
			ImageView hasLandedIcon = (ImageView)cell.findViewById(R.id.LandedIndicator);
    		hasLandedIcon.setVisibility(View.VISIBLE);
		}
		else {
			cell.findViewById(R.id.LandedIndicator).setVisibility(View.GONE);
		}
	}
	

	/**
	 * Implemented by the screen's owner to open airport details for the waypoint actually shown,
	 * which is the diverted one when the flight was diverted.
	 */
	public interface OnAirportDetailsClickedListener {
		public void onAirportClickedListener(Waypoint wp);
	}

}
