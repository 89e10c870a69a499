package com.jhlabs.map.proj;

import com.sollaza.flighttrack.data.Point2D;

/**
 * Stand-in for com.jhlabs.map.proj.MercatorProjection of Jerry Huxtable's Java Map Projection
 * Library (javaproj), whose served jar works on java.awt.geom points, which Android lacks: the
 * Mercator projection of the sphere.
 */
public class MercatorProjection extends Projection {

	@Override
	protected void project(double lambda, double phi, Point2D.Double dst) {
		dst.x = lambda;
		dst.y = Math.log(Math.tan(Math.PI / 4 + phi / 2));
	}
}
