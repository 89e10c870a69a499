/*
 * Each findView casts the platform lookup to whatever type the caller assigns it to. A wrong type
 * therefore fails with ClassCastException where the result is used, not inside these methods.
 */
package com.sollaza.android.util;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

/**
 * View lookups without casts.
 */
public class Ui {

	@SuppressWarnings("unchecked")
	public static <T extends View> T findView(View parent, int id) {
		return (T) parent.findViewById(id);
	}

	@SuppressWarnings("unchecked")
	public static <T extends View> T findView(Activity activity, int id) {
		return (T) activity.findViewById(id);
	}

	@SuppressWarnings("unchecked")
	public static <T extends View> T findView(Dialog dialog, int id) {
		return (T) dialog.findViewById(id);
	}

	public static void setText(Activity activity, int id, CharSequence text) {
		TextView view = findView(activity, id);
		// An id with no view in the activity is skipped without error.
		if (view != null) {
			view.setText(text);
		}
	}
}
