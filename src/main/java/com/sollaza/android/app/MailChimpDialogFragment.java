/*
 * Shows a dialog with an email field and hands the entered address to the hosting activity through
 * OnSubscribeEmailClickedListener. The host is cast to that interface when the dialog is created;
 * if it does not implement it, the error is logged and rethrown. OK with an empty field shows a
 * toast instead of calling back.
 */
package com.sollaza.android.app;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.sollaza.android.Log;
import com.sollaza.android.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MailChimpDialogFragment extends DialogFragment {
	
	public interface OnSubscribeEmailClickedListener {
		public void onSubscribeEmail(String emailText);
	}

	private OnSubscribeEmailClickedListener mListener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		try {
			// A ClassCastException here means the hosting activity does not implement the listener
			// interface.
			mListener = (OnSubscribeEmailClickedListener) getActivity();
		}
		catch (ClassCastException e) {
			Log.e(this.getClass().getSimpleName() + " must implement "
					+ OnSubscribeEmailClickedListener.class.getSimpleName());   
					throw e;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.MailChimpDialogTitle);
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate the view for a MailChimp subscription dialog
        LinearLayout emailContainer = (LinearLayout) inflater.inflate(R.layout.mailchimp_email, null);
        final EditText emailField = (EditText)emailContainer.findViewById(R.id.Email);
        // Add email
        builder.setView(emailContainer);
        
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String email = emailField.getText().toString();
							
				// Only the empty string is rejected; whitespace or malformed text is passed on
				// unchanged.
				if (email.length() == 0) {
			        Toast.makeText(getActivity(), R.string.MailChimpNoEmailToast, Toast.LENGTH_LONG).show();
				}
				else {
					mListener.onSubscribeEmail(email);
				}				
			}        	
        });
        
        // A null listener means Cancel just dismisses the dialog without calling back.
        builder.setNegativeButton(android.R.string.cancel, null);
		
		return builder.create();
	}
}
