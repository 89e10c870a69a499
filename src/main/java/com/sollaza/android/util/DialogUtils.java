package com.sollaza.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

/**
 * Plain message dialogs.
 */
public class DialogUtils {

	/**
	 * A dialog with a title and message from resources and an OK button. A titleResId of 0 or
	 * less means no title. OK and cancel both call removeDialog(id), so a managed dialog is built
	 * anew the next time it is shown.
	 */
	public static Dialog createSimpleDialog(Activity activity, int id, int titleResId, int messageResId) {
		String title = titleResId > 0 ? activity.getString(titleResId) : null;
		return createSimpleDialog(activity, id, title, activity.getString(messageResId));
	}

	/**
	 * A dialog with title (none if null) and message and an OK button. OK and cancel both call
	 * removeDialog(id).
	 */
	public static Dialog createSimpleDialog(final Activity activity, final int id, String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		if (title != null) {
			builder.setTitle(title);
		}
		builder.setMessage(message);

		builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				activity.removeDialog(id);
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				activity.removeDialog(id);
			}
		});

		return builder.create();
	}
}
