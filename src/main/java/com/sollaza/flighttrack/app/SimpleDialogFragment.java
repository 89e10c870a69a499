/*
 * Builds an alert with a message, an optional title and an OK button from resource ids stored in
 * the fragment arguments.
 */
package com.sollaza.flighttrack.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Simple dialog fragment.
 * Can provide a title and message.
 */
public class SimpleDialogFragment extends DialogFragment {

	private static final String DIALOG_MESSAGE_ID = "DIALOG_MESSAGE_ID";
	private static final String DIALOG_TITLE_ID = "DIALOG_TITLE_ID";

	/**
	 * Both ids are stored in the arguments, so the dialog can be rebuilt after the fragment is
	 * re-created.
	 */
	public static SimpleDialogFragment newInstance(int titleId, int messageId) {
		Bundle args = new Bundle();
		args.putInt(DIALOG_TITLE_ID, titleId);
		args.putInt(DIALOG_MESSAGE_ID, messageId);

		SimpleDialogFragment f = new SimpleDialogFragment();
		f.setArguments(args);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		int messageId = getArguments().getInt(DIALOG_MESSAGE_ID);
		int titleId = getArguments().getInt(DIALOG_TITLE_ID);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(messageId);
		// Bundle.getInt returns 0 when no title was stored, so passing 0 (or any non-positive id)
		// shows the dialog without a title.
		if (titleId > 0) {
			builder.setTitle(titleId);
		}
		// A null listener leaves the button with the default behaviour of just dismissing the
		// dialog.
		builder.setNeutralButton(android.R.string.ok, null);

		return builder.create();
	}
}
