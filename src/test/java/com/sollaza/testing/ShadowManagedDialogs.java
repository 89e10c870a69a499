package com.sollaza.testing;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Host support for Robolectric: its Activity shadow forgets a managed dialog on removeDialog but
 * leaves it showing, where Android dismisses it. Activity groups (tab activities) get the same
 * through {@link ActivityGroupReal}.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {

	@Implementation
	@Override
	protected void removeDialog(int id) {
		Dialog dialog = getDialogById(id);
		if (dialog != null) {
			dialog.dismiss();
		}
		super.removeDialog(id);
	}

	/**
	 * Leaves every method of ActivityGroup to the real class, whose local activities run through
	 * {@link ShadowTabHostReal.LocalActivities}.
	 */
	@Implements(ActivityGroup.class)
	public static class ActivityGroupReal extends ShadowManagedDialogs {
	}
}
