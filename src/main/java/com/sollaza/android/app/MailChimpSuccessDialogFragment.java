package com.sollaza.android.app;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.sollaza.android.R;

/**
 * Tells the user the newsletter signup worked; the counterpart of the failure dialog in
 * HoneycombAboutActivity, laid out the same way.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MailChimpSuccessDialogFragment extends DialogFragment {
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setNeutralButton(android.R.string.ok, null);
		TextView t = new TextView(getActivity());
		t.setText(Html.fromHtml(getString(R.string.MailChimpSuccess)));
		t.setTextSize(20);
		t.setMovementMethod(LinkMovementMethod.getInstance());
		builder.setView(t);

		return builder.create();
	}
}
