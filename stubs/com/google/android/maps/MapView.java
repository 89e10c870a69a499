/*
 * Stands in for the add-on's MapView without tiles, network or an API key check, so drawing, taps
 * and child layout depend only on the centre and zoom kept here.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for com.google.android.maps.MapView of the Google APIs add-on (Maps v1), which no
 * registry serves. It loads no tiles: over a blank background it draws its overlays in list order,
 * and it places child views given MapView.LayoutParams at their map points. It keeps a centre and a
 * zoom level (1 to 21); getProjection projects them with a spherical Mercator whose world is 256 *
 * 2^zoom pixels wide. A tap is offered to the overlays, last first, as a GeoPoint; every touch
 * event is offered to their onTouchEvent first. Satellite mode, zoom controls and the reticle are
 * only remembered.
 */
public class MapView extends ViewGroup {

	public static enum ReticleDrawMode {
		DRAW_RETICLE_OVER, DRAW_RETICLE_UNDER, DRAW_RETICLE_NEVER
	}

	/**
	 * Places a child view at a map point (or, without a point, at view pixel x, y), moved by x and
	 * y pixels and aligned on that spot by alignment (Gravity bits).
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {

		public static final int TOP_LEFT = Gravity.TOP | Gravity.LEFT;
		public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

		public GeoPoint point;
		public int x;
		public int y;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int x, int y, int alignment) {
			super(width, height);
			this.point = point;
			this.x = x;
			this.y = y;
			this.alignment = alignment;
		}
	}

	private static final int TILE_SIZE = 256;
	private static final int MIN_ZOOM = 1;
	private static final int MAX_ZOOM = 21;

	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);
	private final Projection mProjection = new MercatorProjection();

	private GeoPoint mCenter = new GeoPoint(0, 0);
	private int mZoom = MIN_ZOOM;

	// A zoomToSpan asked before the view had a size; applied in onSizeChanged.
	private int mPendingLatSpanE6 = -1;
	private int mPendingLonSpanE6 = -1;

	private boolean mSatellite;
	private boolean mBuiltInZoomControls;
	private ReticleDrawMode mReticleDrawMode = ReticleDrawMode.DRAW_RETICLE_UNDER;

	private float mDownX;
	private float mDownY;
	private boolean mTapping;

	/**
	 * The apiKey is ignored and any Context is accepted, unlike the add-on, whose MapView uses the
	 * key to fetch tiles and throws unless it is created inside a MapActivity.
	 */
	public MapView(Context context, String apiKey) {
		super(context);
		setWillNotDraw(false);
		setBackgroundColor(0xFFE8E4DC);
	}

	public MapController getController() {
		return mController;
	}

	public Projection getProjection() {
		return mProjection;
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public int getZoomLevel() {
		return mZoom;
	}

	public GeoPoint getMapCenter() {
		return mCenter;
	}

	public void setSatellite(boolean on) {
		mSatellite = on;
	}

	public void setBuiltInZoomControls(boolean on) {
		mBuiltInZoomControls = on;
	}

	public void setReticleDrawMode(ReticleDrawMode mode) {
		mReticleDrawMode = mode;
	}

	void setCenter(GeoPoint center) {
		mCenter = center;
		onMapMoved();
	}

	int setZoom(int zoom) {
		mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
		onMapMoved();
		return mZoom;
	}

	void zoomToSpan(int latSpanE6, int lonSpanE6) {
		if (getWidth() == 0 || getHeight() == 0) {
			mPendingLatSpanE6 = latSpanE6;
			mPendingLonSpanE6 = lonSpanE6;
			return;
		}
		int zoom = MAX_ZOOM;
		while (zoom > MIN_ZOOM && !fits(latSpanE6, lonSpanE6, zoom)) {
			zoom--;
		}
		setZoom(zoom);
	}

	private boolean fits(int latSpanE6, int lonSpanE6, int zoom) {
		double worldSize = worldSize(zoom);
		double width = lonSpanE6 / 360e6 * worldSize;
		int centerLat = mCenter.getLatitudeE6();
		double top = latToY(Math.min(80000000, centerLat + latSpanE6 / 2), worldSize);
		double bottom = latToY(Math.max(-80000000, centerLat - latSpanE6 / 2), worldSize);
		return width <= getWidth() && bottom - top <= getHeight();
	}

	private void onMapMoved() {
		requestLayout();
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mPendingLatSpanE6 >= 0 && w > 0 && h > 0) {
			int latSpanE6 = mPendingLatSpanE6, lonSpanE6 = mPendingLonSpanE6;
			mPendingLatSpanE6 = -1;
			mPendingLonSpanE6 = -1;
			zoomToSpan(latSpanE6, lonSpanE6);
		}
	}

	private Overlay[] getOverlaySnapshot() {
		return mOverlays.toArray(new Overlay[mOverlays.size()]);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Overlay[] overlays = getOverlaySnapshot();
		for (Overlay overlay : overlays) {
			overlay.draw(canvas, this, true);
		}
		for (Overlay overlay : overlays) {
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Overlay[] overlays = getOverlaySnapshot();
		for (int i = overlays.length - 1; i >= 0; i--) {
			if (overlays[i].onTouchEvent(event, this)) {
				return true;
			}
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getX();
			mDownY = event.getY();
			mTapping = true;
			break;
		case MotionEvent.ACTION_MOVE:
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (Math.abs(event.getX() - mDownX) > slop || Math.abs(event.getY() - mDownY) > slop) {
				mTapping = false;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mTapping) {
				GeoPoint p = mProjection.fromPixels((int) event.getX(), (int) event.getY());
				for (int i = overlays.length - 1; i >= 0; i--) {
					if (overlays[i].onTap(p, this)) {
						break;
					}
				}
			}
			mTapping = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			mTapping = false;
			break;
		}
		return isClickable();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(width, height);
		measureChildren(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Point pixel = new Point();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			int x = lp.x, y = lp.y;
			if (lp.point != null) {
				mProjection.toPixels(lp.point, pixel);
				x += pixel.x;
				y += pixel.y;
			}
			int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
			int horizontal = lp.alignment & Gravity.HORIZONTAL_GRAVITY_MASK;
			int vertical = lp.alignment & Gravity.VERTICAL_GRAVITY_MASK;
			if (horizontal == Gravity.CENTER_HORIZONTAL) {
				x -= w / 2;
			}
			else if (horizontal == Gravity.RIGHT) {
				x -= w;
			}
			if (vertical == Gravity.CENTER_VERTICAL) {
				y -= h / 2;
			}
			else if (vertical == Gravity.BOTTOM) {
				y -= h;
			}
			child.layout(x, y, x + w, y + h);
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, null, 0, 0, LayoutParams.TOP_LEFT);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p.width, p.height, null, 0, 0, LayoutParams.TOP_LEFT);
	}

	private static double worldSize(int zoom) {
		return TILE_SIZE * Math.pow(2, zoom);
	}

	private static double lonToX(int lonE6, double worldSize) {
		return (lonE6 / 1e6 + 180) / 360 * worldSize;
	}

	private static double latToY(int latE6, double worldSize) {
		double lat = Math.toRadians(latE6 / 1e6);
		return (0.5 - Math.log(Math.tan(Math.PI / 4 + lat / 2)) / (2 * Math.PI)) * worldSize;
	}

	/**
	 * The Mercator of the map's current centre and zoom. Across the date line, toPixels gives the
	 * copy of the world nearest the centre.
	 */
	private class MercatorProjection implements Projection {

		@Override
		public Point toPixels(GeoPoint in, Point out) {
			double worldSize = worldSize(mZoom);
			double dx = lonToX(in.getLongitudeE6(), worldSize) - lonToX(mCenter.getLongitudeE6(), worldSize);
			if (dx >= worldSize / 2) {
				dx -= worldSize;
			}
			else if (dx < -worldSize / 2) {
				dx += worldSize;
			}
			double dy = latToY(in.getLatitudeE6(), worldSize) - latToY(mCenter.getLatitudeE6(), worldSize);
			if (out == null) {
				out = new Point();
			}
			out.set((int) Math.round(getWidth() / 2 + dx), (int) Math.round(getHeight() / 2 + dy));
			return out;
		}

		@Override
		public GeoPoint fromPixels(int x, int y) {
			double worldSize = worldSize(mZoom);
			double worldX = lonToX(mCenter.getLongitudeE6(), worldSize) + x - getWidth() / 2;
			double worldY = latToY(mCenter.getLatitudeE6(), worldSize) + y - getHeight() / 2;
			double lon = worldX / worldSize * 360 - 180;
			double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY / worldSize))));
			return new GeoPoint((int) Math.round(lat * 1e6), (int) Math.round(lon * 1e6));
		}
	}
}
