package com.sollaza.testing;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host support for Robolectric: its built-in TabHost shadow keeps tabs in a list of its own and
 * never adds indicators or switches the content views. This shadow, with {@link TabSpecReal} and
 * {@link TabActivityReal}, replaces it and leaves every method to the real classes, as on a device.
 */
@Implements(TabHost.class)
public class ShadowTabHostReal extends ShadowViewGroup {

	/**
	 * Leaves every method of TabSpec to the real class.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class TabSpecReal {
	}

	/**
	 * Leaves every method of TabActivity to the real class, which sets its TabHost up.
	 */
	@Implements(TabActivity.class)
	public static class TabActivityReal extends ShadowActivityGroup {
	}
}
