package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * Stand-in for com.google.android.maps.ItemizedOverlay of the Google APIs add-on (Maps v1), which
 * no registry serves: an overlay of OverlayItems, each drawn as its marker (or the default marker)
 * at its point. Subclasses give createItem and size and call populate whenever their items change.
 * A tap on a marker (edges included) calls onTap(int) with the item's index; the last item drawn
 * is hit first.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final Drawable mDefaultMarker;
	private ArrayList<Item> mItems = new ArrayList<Item>();
	private int mLastFocusedIndex = -1;

	private int mLatSpanE6;
	private int mLonSpanE6;
	private GeoPoint mCenter;

	public ItemizedOverlay(Drawable defaultMarker) {
		mDefaultMarker = defaultMarker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/**
	 * Reads every item through createItem and works out their spans and centre.
	 */
	protected final void populate() {
		ArrayList<Item> items = new ArrayList<Item>();
		int minLat = Integer.MAX_VALUE, maxLat = Integer.MIN_VALUE;
		int minLon = Integer.MAX_VALUE, maxLon = Integer.MIN_VALUE;
		int n = size();
		for (int i = 0; i < n; i++) {
			Item item = createItem(i);
			items.add(item);
			GeoPoint p = item.getPoint();
			minLat = Math.min(minLat, p.getLatitudeE6());
			maxLat = Math.max(maxLat, p.getLatitudeE6());
			minLon = Math.min(minLon, p.getLongitudeE6());
			maxLon = Math.max(maxLon, p.getLongitudeE6());
		}
		mItems = items;
		if (items.isEmpty()) {
			mLatSpanE6 = 0;
			mLonSpanE6 = 0;
			mCenter = null;
		}
		else {
			mLatSpanE6 = maxLat - minLat;
			mLonSpanE6 = maxLon - minLon;
			mCenter = new GeoPoint(minLat + mLatSpanE6 / 2, minLon + mLonSpanE6 / 2);
		}
	}

	public final Item getItem(int position) {
		return mItems.get(position);
	}

	public int getLatSpanE6() {
		return mLatSpanE6;
	}

	public int getLonSpanE6() {
		return mLonSpanE6;
	}

	/**
	 * @return the centre of the populated items' bounds, or null without items
	 */
	public GeoPoint getCenter() {
		return mCenter;
	}

	protected int getLastFocusedIndex() {
		return mLastFocusedIndex;
	}

	protected void setLastFocusedIndex(int lastFocusedIndex) {
		mLastFocusedIndex = lastFocusedIndex;
	}

	/**
	 * Sets the drawable's bounds so that its centre lies on the item's point.
	 */
	protected static Drawable boundCenter(Drawable balloon) {
		int w = balloon.getIntrinsicWidth(), h = balloon.getIntrinsicHeight();
		balloon.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
		return balloon;
	}

	/**
	 * Sets the drawable's bounds so that the middle of its bottom edge lies on the item's point.
	 */
	protected static Drawable boundCenterBottom(Drawable balloon) {
		int w = balloon.getIntrinsicWidth(), h = balloon.getIntrinsicHeight();
		balloon.setBounds(-w / 2, -h, w - w / 2, 0);
		return balloon;
	}

	/**
	 * Called with the index of a tapped item.
	 * 
	 * @return true if the tap was handled
	 */
	protected boolean onTap(int index) {
		return false;
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Projection projection = mapView.getProjection();
		Point tap = projection.toPixels(p, null);
		Point itemPixel = new Point();
		for (int i = mItems.size() - 1; i >= 0; i--) {
			Item item = mItems.get(i);
			projection.toPixels(item.getPoint(), itemPixel);
			// The marker's edges count too, so a tap on the point of a pin drawn above it hits.
			Rect bounds = getMarker(item).getBounds();
			int x = tap.x - itemPixel.x, y = tap.y - itemPixel.y;
			if (x >= bounds.left && x <= bounds.right && y >= bounds.top && y <= bounds.bottom) {
				return onTap(i);
			}
		}
		return false;
	}

	/**
	 * Draws the markers in item order; the shadow pass draws nothing.
	 */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow) {
			return;
		}
		Projection projection = mapView.getProjection();
		Point pixel = new Point();
		for (Item item : mItems) {
			projection.toPixels(item.getPoint(), pixel);
			drawAt(canvas, getMarker(item), pixel.x, pixel.y, false);
		}
	}

	private Drawable getMarker(Item item) {
		Drawable marker = item.getMarker(0);
		return marker != null ? marker : mDefaultMarker;
	}
}
