/*
 * Callback through which fragments report navigation and data events to their host activity, each
 * identified by an FTFragmentEvent.
 */
package com.sollaza.flighttrack.app;

public interface OnFTFragmentEventListener {

	public enum FTFragmentEvent {
		SAVE_FLIGHT,
		SAVE_FLIGHT_WITH_NO_NAVIGATION,
		ON_FLIGHTS_SAVED,
		DELETE_FLIGHT,
		DELETE_FLIGHTS,
		ON_TRIPIT_LOGOUT,
		ON_FLIGHT_CLICKED_IN_LIST,
		ON_UNSAVED_FLIGHT_OPENED,
		NAVIGATE_AWAY_FROM_UNSAVED_FLIGHT,
		NAVIGATE_HOME_ON_FRAGMENT_CLOSE,
		ON_AIRPORT_CLICKED_IN_LIST,
		ON_FLIGHT_NOTES_SAVED,
		ON_FLIGHT_SEARCH_DATE_PICKED,
		ON_BALLOON_OPENED_FOR_AIRPORT,
		ON_BALLOON_OPENED_FOR_FLIGHT,
		ON_FLIGHT_LIST_FRAGMENT_OPENED,
		ON_FLIGHT_LIST_FRAGMENT_CLOSED,
		ON_FRAGMENT_CLOSED
	}

	/**
	 * In MyFlightsFragment, extra is null for open and close events and the clicked Flight for
	 * ON_FLIGHT_CLICKED_IN_LIST.
	 */
	public void onFragmentEvent(FTFragmentEvent event, Object extra);
}
