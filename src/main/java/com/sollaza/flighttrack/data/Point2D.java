package com.sollaza.flighttrack.data;

/**
 * A point in a plane, held in the nested class of its precision (as java.awt.geom.Point2D, which
 * Android lacks).
 */
public abstract class Point2D {

	public static class Double extends Point2D {
		public double x;
		public double y;
	}
}
