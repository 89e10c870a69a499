/*
 * Tests calculateGeodesicPolyline with two points on the 30th parallel, at 0E and 90E. The route
 * fills a 21-slot array, and the shadow, when one is passed, fills a second array.
 */
package com.sollaza.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.google.android.maps.GeoPoint;

public class MapUtilsTest {

	/**
	 * Coordinates are in microdegrees: 30000000 is 30 degrees.
	 */
	private static final GeoPoint FROM = new GeoPoint(30000000, 0);
	private static final GeoPoint TO = new GeoPoint(30000000, 90000000);

	@Test
	public void polylineRunsAlongTheGreatCircleFromEndToEnd() {
		GeoPoint[] line = new GeoPoint[21];
		MapUtils.calculateGeodesicPolyline(FROM, TO, line, null);

		// The end slots hold the very instances passed in; the shadow ends are only required to be
		// equal to them.
		assertSame(FROM, line[0]);
		assertSame(TO, line[20]);
		// The great circle between two points on the 30th parallel bows north: its middle is
		// at 39.23N 45E, not on the parallel.
		assertEquals(39.2315, MapUtils.getLatitude(line[10]), 0.001);
		assertEquals(45.0, MapUtils.getLongitude(line[10]), 0.001);
		// Strictly rising longitudes show the points run in order from FROM to TO with no wrap.
		for (int i = 1; i < 21; i++) {
			assertTrue(line[i].getLongitudeE6() > line[i - 1].getLongitudeE6());
		}
	}

	@Test
	public void shadowMeetsTheRouteAtItsEndsAndLiesSouthOfItBetween() {
		GeoPoint[] line = new GeoPoint[21];
		GeoPoint[] shadow = new GeoPoint[21];
		MapUtils.calculateGeodesicPolyline(FROM, TO, line, shadow);

		assertEquals(FROM, shadow[0]);
		assertEquals(TO, shadow[20]);
		for (int i = 1; i < 20; i++) {
			assertNotNull(shadow[i]);
			// Each shadow point shares its route point's longitude and lies south of it.
			assertEquals(line[i].getLongitudeE6(), shadow[i].getLongitudeE6());
			assertTrue(shadow[i].getLatitudeE6() < line[i].getLatitudeE6());
		}
		// Furthest below the route in the middle.
		assertTrue(line[10].getLatitudeE6() - shadow[10].getLatitudeE6() > line[2].getLatitudeE6()
				- shadow[2].getLatitudeE6());
	}
}
