/*
 * Supplies one shared dialog-showing strategy: the first getInstance call picks the
 * Honeycomb-tablet or the plain implementation from a device check, caches it statically, and
 * returns that object on every later call.
 */
package com.sollaza.flighttrack.helper;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.sollaza.android.util.AndroidUtils;

public abstract class DialogCreatorHelper {

	private static DialogCreatorHelper mDialogCreatorHelper;

	/**
	 * Only the first call's context matters; later calls return the cached instance whatever
	 * context they pass.
	 */
	static public DialogCreatorHelper getInstance(Context context) {
		if (mDialogCreatorHelper == null) {
			if (AndroidUtils.isHoneycombTablet(context)) {
				mDialogCreatorHelper = new HoneycombDialogCreatorHelperImpl();
			}
			else {
				mDialogCreatorHelper = new DialogCreatorHelperImpl();
			}
		}
		return mDialogCreatorHelper;
	}

	public abstract void showDialog(Activity activity, int id, Bundle bundle);

	public abstract void showDialog(Activity activity, int id);

	public abstract void removeDialog(Activity activity, int id, String tag);
}
