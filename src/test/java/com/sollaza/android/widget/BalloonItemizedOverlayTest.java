/*
 * Drives the map balloon overlay through a tap on each item, a click, an explicit show and a
 * double hide, and checks the balloon view, the map centre and the order of the hooks. A small
 * overlay subclass supplies two items with different flags and a TextView adapter bound to each
 * item's title. It records every shown, hidden and clicked hook in a list that is compared at the
 * end.
 */
package com.sollaza.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.sollaza.android.MapUtils;

@RunWith(RobolectricTestRunner.class)
public class BalloonItemizedOverlayTest {

	/**
	 * Two items far apart: "pops" opens on tap and centres the map (flags 19), "quiet" does
	 * neither (flags 0). Records the hooks it gets.
	 */
	private static class TestOverlay extends BalloonItemizedOverlay<OverlayItem> {
		/**
		 * Backs createItem and size; populate reads both, so the items must be in place before
		 * that call.
		 */
		final List<OverlayItem> mItems = new ArrayList<OverlayItem>();
		final List<String> mEvents = new ArrayList<String>();

		TestOverlay(MapView mapView) {
			super(boundCenter(marker()), mapView);
			mItems.add(item(new GeoPoint(0, 0), "pops", 19));
			// The second item lies 40 by 100 degrees (in millionths) from the first, so a tap on
			// one cannot land on the other's marker.
			mItems.add(item(new GeoPoint(40000000, 100000000), "quiet", 0));
			setBalloonAdapter(new BalloonAdapter() {
				@Override
				public View newView(ViewGroup parent) {
					return new TextView(parent.getContext());
				}

				@Override
				public void bindView(View view, OverlayItem item, int index) {
					((TextView) view).setText(item.getTitle());
				}
			});
			// Must follow the item and adapter setup, because it reads size and createItem.
			populate();
		}

		private static ShapeDrawable marker() {
			ShapeDrawable marker = new ShapeDrawable();
			// A bare ShapeDrawable has no size of its own; 20 by 20 gives the marker an area to be
			// tapped.
			marker.setIntrinsicWidth(20);
			marker.setIntrinsicHeight(20);
			return marker;
		}

		private static OverlayItem item(GeoPoint p, String title, int flags) {
			BalloonOverlayItem item = new BalloonOverlayItem(p, title, null);
			item.setFlags(flags);
			return item;
		}

		@Override
		protected OverlayItem createItem(int i) {
			return mItems.get(i);
		}

		@Override
		public int size() {
			return mItems.size();
		}

		@Override
		public void onBalloonShown(int index) {
			mEvents.add("shown " + index);
		}

		@Override
		public void onBalloonHidden() {
			mEvents.add("hidden");
		}

		@Override
		public void onBalloonClicked(int index) {
			mEvents.add("clicked " + index);
		}
	}

	@Test
	public void tapShowsClickAndHideFollowTheItemFlags() {
		MapView map = MapUtils.createMapView(RuntimeEnvironment.getApplication());
		// The map starts away from both items, so the centring after the tap on pops can be seen.
		map.getController().setCenter(new GeoPoint(10000000, 20000000));
		TestOverlay overlay = new TestOverlay(map);
		OverlayItem pops = overlay.mItems.get(0), quiet = overlay.mItems.get(1);

		// Flags 0: a tap does not open the balloon.
		assertFalse(overlay.onTap(quiet.getPoint(), map));
		assertNull(overlay.getBalloonView());

		// Flags 19: a tap opens it on the map, bound to the item, and centres the map there.
		assertTrue(overlay.onTap(pops.getPoint(), map));
		View balloon = overlay.getBalloonView();
		// The balloon is added to the map as a child view, which the final child count of 0 shows
		// hiding undoes.
		assertSame(map, balloon.getParent());
		// The adapter's TextView is the balloon's first child, so the balloon wraps the view the
		// adapter made.
		assertEquals("pops", ((TextView) ((ViewGroup) balloon).getChildAt(0)).getText().toString());
		assertEquals(pops.getPoint(), map.getMapCenter());

		// Recorded as clicked 0, between shown 0 and shown 1 in the event list.
		balloon.performClick();

		// Shown explicitly with flags 0, the balloon moves to the item; the map stays.
		overlay.showBalloon(1, 0);
		assertSame(balloon, overlay.getBalloonView());
		assertEquals("quiet", ((TextView) ((ViewGroup) balloon).getChildAt(0)).getText().toString());
		assertEquals(pops.getPoint(), map.getMapCenter());

		overlay.hideBalloon();
		// The second hide finds no balloon shown and adds no event, so only one hidden is
		// recorded; the quiet tap recorded nothing either.
		overlay.hideBalloon();
		assertNull(overlay.getBalloonView());
		assertEquals(0, map.getChildCount());
		assertEquals("[shown 0, clicked 0, shown 1, hidden]", overlay.mEvents.toString());
	}
}
