package com.sollaza.flightlib.data;

/**
 * How far a waypoint's best known time is from its schedule. Built by Waypoint.getDelay().
 */
public class Delay {

	/**
	 * Which time the delay was measured with: 0 only the schedule is known, 1 actual gate, 2
	 * estimated gate, 3 actual runway, 4 estimated runway.
	 */
	public static final int TYPE_SCHEDULED = 0;
	public static final int TYPE_ACTUAL_GATE = 1;
	public static final int TYPE_ESTIMATED_GATE = 2;
	public static final int TYPE_ACTUAL_RUNWAY = 3;
	public static final int TYPE_ESTIMATED_RUNWAY = 4;

	// Minutes; positive is late, 0 on time, negative early
	public int mDelay;

	public int mDelayType;

	// The waypoint's action: 1 departure, anything else arrival
	public int mAction;
}
