/*
 * Shows a dialog with the cannot-edit-TripIt message. OK just closes it, and the other button
 * opens the TripIt mobile site.
 */
package com.sollaza.flighttrack.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.sollaza.android.SocialUtils;
import com.sollaza.flighttrack.R;

public class CannotEditTripItDialogFragment extends DialogFragment {

	public static final String TAG = CannotEditTripItDialogFragment.class.getName();

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.cannot_edit_tripit);
		// A null listener means OK only dismisses the dialog.
		builder.setNegativeButton(android.R.string.ok, null);
		builder.setPositiveButton(R.string.go_to_tripit, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// getActivity() is read when the button is tapped, so the site opens from the
				// current host activity.
				SocialUtils.openSite(getActivity(), "http://m.tripit.com");
			}
		});

		return builder.create();
	}

}
