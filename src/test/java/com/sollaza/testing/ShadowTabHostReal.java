package com.sollaza.testing;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host support for Robolectric: its built-in TabHost shadow keeps tabs in a list of its own and
 * never adds indicators or switches the content views. This shadow, with {@link TabSpecReal} and
 * {@link TabActivityReal}, replaces it and leaves every method to the real classes, as on a device.
 * Tabs whose content is an activity get it from {@link LocalActivities}, since Robolectric cannot
 * launch activities inside another one.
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
	public static class TabActivityReal extends ShadowManagedDialogs.ActivityGroupReal {
	}

	/**
	 * Runs the activities that tabs show as content through Robolectric's activity controllers and
	 * hands their windows to the TabHost, as LocalActivityManager does on a device.
	 */
	@Implements(LocalActivityManager.class)
	public static class LocalActivities {

		private final Map<String, ActivityController<? extends Activity>> mActivities = new LinkedHashMap<String, ActivityController<? extends Activity>>();
		private final Set<String> mResumed = new HashSet<String>();
		private String mCurrentId;

		@Implementation
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			if (mCurrentId != null && !mCurrentId.equals(id)) {
				pause(mCurrentId);
			}
			ActivityController<? extends Activity> controller = mActivities.get(id);
			if (controller == null) {
				Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				controller = Robolectric.buildActivity(cls, intent).create().start().postCreate(null);
				mActivities.put(id, controller);
			}
			mCurrentId = id;
			resume(id);
			return controller.get().getWindow();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return mCurrentId == null ? null : mActivities.get(mCurrentId).get();
		}

		@Implementation
		protected String getCurrentId() {
			return mCurrentId;
		}

		@Implementation
		protected Activity getActivity(String id) {
			ActivityController<? extends Activity> controller = mActivities.get(id);
			return controller == null ? null : controller.get();
		}

		@Implementation
		protected void dispatchCreate(Bundle state) {
		}

		@Implementation
		protected Bundle saveInstanceState() {
			return null;
		}

		@Implementation
		protected void dispatchResume() {
			if (mCurrentId != null) {
				resume(mCurrentId);
			}
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			if (mCurrentId != null) {
				pause(mCurrentId);
			}
		}

		@Implementation
		protected void dispatchStop() {
			for (ActivityController<? extends Activity> controller : mActivities.values()) {
				controller.stop();
			}
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
			for (ActivityController<? extends Activity> controller : mActivities.values()) {
				controller.destroy();
			}
			mActivities.clear();
			mResumed.clear();
			mCurrentId = null;
		}

		private void resume(String id) {
			if (mResumed.add(id)) {
				mActivities.get(id).resume();
			}
		}

		private void pause(String id) {
			if (mResumed.remove(id)) {
				mActivities.get(id).pause();
			}
		}
	}
}
