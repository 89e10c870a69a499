package com.jhlabs.map;

/**
 * Stand-in for com.jhlabs.map.Ellipsoid of Jerry Huxtable's Java Map Projection Library
 * (javaproj), whose served jar works on java.awt.geom points, which Android lacks: only the
 * equator radius of the sphere that the projections use.
 */
public class Ellipsoid {

	private final double mEquatorRadius;

	public Ellipsoid(double equatorRadius) {
		mEquatorRadius = equatorRadius;
	}

	public double getEquatorRadius() {
		return mEquatorRadius;
	}
}
