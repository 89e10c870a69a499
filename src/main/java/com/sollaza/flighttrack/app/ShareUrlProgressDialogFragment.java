/*
 * Shows the ProgressDialog supplied by the host activity, which must implement
 * ShareUrlProgressDialogListener or the cast in onCreateDialog throws ClassCastException.
 */
package com.sollaza.flighttrack.app;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class ShareUrlProgressDialogFragment extends DialogFragment {
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return ((ShareUrlProgressDialogListener) getActivity()).getShareUrlProgressDialog();
	}

	public interface ShareUrlProgressDialogListener {
		public ProgressDialog getShareUrlProgressDialog();
	}
}
