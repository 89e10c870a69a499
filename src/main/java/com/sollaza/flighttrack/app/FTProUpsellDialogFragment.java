/*
 * Shows an alert with an upgrade button and a no-thanks button, and forwards each choice to the
 * hosting activity through FTProUpsellListener. newInstance stores the title and message string
 * resource ids in the fragment arguments, and onCreateDialog reads them back, so they survive
 * recreation.
 */
package com.sollaza.flighttrack.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.sollaza.flighttrack.R;

public class FTProUpsellDialogFragment extends DialogFragment {

	public interface FTProUpsellListener {
		public void onFTProUpsellLearnMore();

		public void onFTProUpsellNoThanks();
	}

	private static final String DIALOG_TITLE_ID = "DIALOG_TITLE_ID";
	private static final String DIALOG_MESSAGE_ID = "DIALOG_MESSAGE_ID";

	public static FTProUpsellDialogFragment newInstance(int titleId, int messageId) {
		Bundle args = new Bundle();
		args.putInt(DIALOG_TITLE_ID, titleId);
		args.putInt(DIALOG_MESSAGE_ID, messageId);

		FTProUpsellDialogFragment fragment = new FTProUpsellDialogFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int messageId = getArguments().getInt(DIALOG_MESSAGE_ID);
		int titleId = getArguments().getInt(DIALOG_TITLE_ID);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(messageId);

		// A title id of zero or less leaves the dialog untitled, so a caller can pass 0 for a
		// message-only alert.
		if (titleId > 0) {
			builder.setTitle(titleId);
		}

		// Both buttons cast the activity to FTProUpsellListener, so the host must implement it.
		// The alert closes itself after either button is clicked.
		builder.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				((FTProUpsellListener) getActivity()).onFTProUpsellLearnMore();
			}
		});
		builder.setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				((FTProUpsellListener) getActivity()).onFTProUpsellNoThanks();
			}
		});

		return builder.create();
	}
}
