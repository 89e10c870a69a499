package com.sollaza.flighttrack.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.sollaza.android.SocialUtils;
import com.sollaza.flighttrack.R;

/**
 * Shown when FlightBoard is installed but too old to handle the open-airport intent. The positive
 * button opens FlightBoard's market page so the user can upgrade, and Cancel only dismisses.
 */
public class FlightBoardUpgradeDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.flighboard_upgrade_to_1_3_message);
		builder.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SocialUtils.openSite(getActivity(), "market://details?id=com.sollaza.flightboard");
			}
		});
		// A null listener just dismisses the dialog.
		builder.setNegativeButton(android.R.string.cancel, null);

		return builder.create();
	}
}
