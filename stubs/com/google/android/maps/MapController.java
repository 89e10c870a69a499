package com.google.android.maps;

/**
 * Stand-in for com.google.android.maps.MapController of the Google APIs add-on (Maps v1), which no
 * registry serves: moves and zooms its MapView. Animations are not played; animateTo moves at once.
 */
public class MapController {

	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mMapView.setCenter(point);
	}

	public void animateTo(GeoPoint point) {
		mMapView.setCenter(point);
	}

	/**
	 * @return the zoom level now set, between 1 and 21
	 */
	public int setZoom(int zoomLevel) {
		return mMapView.setZoom(zoomLevel);
	}

	public boolean zoomIn() {
		int zoom = mMapView.getZoomLevel();
		return mMapView.setZoom(zoom + 1) != zoom;
	}

	public boolean zoomOut() {
		int zoom = mMapView.getZoomLevel();
		return mMapView.setZoom(zoom - 1) != zoom;
	}

	/**
	 * Zooms in one level, keeping the map point under pixel (x, y) where it is.
	 */
	public boolean zoomInFixing(int x, int y) {
		GeoPoint fixed = mMapView.getProjection().fromPixels(x, y);
		if (!zoomIn()) {
			return false;
		}
		android.graphics.Point now = mMapView.getProjection().toPixels(fixed, null);
		scrollBy(now.x - x, now.y - y);
		return true;
	}

	/**
	 * Moves the map by the given pixels: positive x shows more of the east, positive y more of the
	 * south.
	 */
	public void scrollBy(int x, int y) {
		mMapView.setCenter(mMapView.getProjection().fromPixels(mMapView.getWidth() / 2 + x,
				mMapView.getHeight() / 2 + y));
	}

	/**
	 * Sets the highest zoom at which the spans fit in the view. Before the view has a size, the
	 * spans are kept and applied when it gets one.
	 */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		mMapView.zoomToSpan(latSpanE6, lonSpanE6);
	}
}
