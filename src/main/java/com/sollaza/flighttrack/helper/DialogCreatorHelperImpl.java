/*
 * Shows and removes dialogs through the Activity's own id-based dialog methods, ignoring the
 * bundle and tag arguments.
 */
package com.sollaza.flighttrack.helper;

import android.app.Activity;
import android.os.Bundle;

public class DialogCreatorHelperImpl extends DialogCreatorHelper {
	@Override
	public void showDialog(Activity activity, int id) {
		activity.showDialog(id);
	}

	@Override
	public void showDialog(Activity activity, int id, Bundle bundle) {
		// The bundle is not used here
		showDialog(activity, id);
	}

	/**
	 * Removal goes by id alone; the tag plays no part.
	 */
	@Override
	public void removeDialog(Activity activity, int id, String tag) {
		activity.removeDialog(id);
	}
}
