package com.sollaza.flighttrack.maps;

/**
 * Overlays that refresh on their own schedule and follow pause and resume.
 */
public interface UpdateableOverlay {
	public long getUpdateInterval();

	/**
	 * Makes an overlay update itself. Note that it's up to the overlay whether or not they actually refresh.
	 */
	public void update();

	public void onPause();

	public void onResume();
}
