package com.jhlabs.map.proj;

import com.jhlabs.map.Ellipsoid;
import com.sollaza.flighttrack.data.Point2D;

/**
 * Stand-in for com.jhlabs.map.proj.Projection of Jerry Huxtable's Java Map Projection Library
 * (javaproj), whose served jar works on java.awt.geom points, which Android lacks: a projection of
 * longitude and latitude in degrees on a sphere, scaled by fromMetres and shifted by the false
 * easting and northing (given in metres).
 */
public abstract class Projection {

	private final Ellipsoid mEllipsoid = new Ellipsoid(6371008.7714);
	private double mFalseEasting;
	private double mFalseNorthing;
	private double mFromMetres = 1;
	private double mTotalScale;
	private double mTotalFalseEasting;
	private double mTotalFalseNorthing;

	public Ellipsoid getEllipsoid() {
		return mEllipsoid;
	}

	public void setFalseEasting(double falseEasting) {
		mFalseEasting = falseEasting;
	}

	public void setFalseNorthing(double falseNorthing) {
		mFalseNorthing = falseNorthing;
	}

	public void setFromMetres(double fromMetres) {
		mFromMetres = fromMetres;
	}

	/** Takes the settings made since construction or the last call. */
	public void initialize() {
		mTotalScale = mEllipsoid.getEquatorRadius() * mFromMetres;
		mTotalFalseEasting = mFalseEasting * mFromMetres;
		mTotalFalseNorthing = mFalseNorthing * mFromMetres;
	}

	/**
	 * @return dst, holding the projection of the given longitude and latitude
	 */
	public Point2D.Double transform(double longitude, double latitude, Point2D.Double dst) {
		project(Math.toRadians(longitude), Math.toRadians(latitude), dst);
		dst.x = mTotalScale * dst.x + mTotalFalseEasting;
		dst.y = mTotalScale * dst.y + mTotalFalseNorthing;
		return dst;
	}

	/** Sets dst to the projection, on the unit sphere, of the given angles in radians. */
	protected abstract void project(double lambda, double phi, Point2D.Double dst);
}
