/*
 * Builds an alert dialog around an inflated notes field. The flight is rebuilt from its JSON
 * argument, its stored notes prefill the field on a first creation only, and Save sends both the
 * flight and the field's current text to the host activity. Cancel does nothing but close the
 * dialog.
 */
package com.sollaza.flighttrack.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

import com.sollaza.android.Log;
import com.sollaza.flightlib.data.Flight;
import com.sollaza.flighttrack.R;
import com.sollaza.flighttrack.app.OnFTFragmentEventListener.FTFragmentEvent;

/**
 * Edits the notes of the flight in the CURRENT_FLIGHT argument and hands the text to the host
 * activity with ON_FLIGHT_NOTES_SAVED. The typed text survives rotation with the EditText's own
 * state.
 */
public class EditNotesDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Flight flight;
		try {
			// The argument is the flight's JSON string, so this Flight is a new object and not the
			// one the host keeps in its list.
			flight = new Flight(new JSONObject(getArguments().getString("CURRENT_FLIGHT")));
		}
		catch (JSONException e) {
			Log.e("Could not recreate Flight from JSON.", e);
			// On bad JSON the plain DialogFragment dialog is returned, so no notes editor is
			// shown.
			return super.onCreateDialog(savedInstanceState);
		}

		View editTextView = getActivity().getLayoutInflater().inflate(R.layout.dialog_edit_notes, null);
		final EditText editText = (EditText) editTextView.findViewById(R.id.Notes);
		// A recreated dialog skips this step, so the stored notes never overwrite the text the
		// EditText restores.
		if (savedInstanceState == null && flight.mUserNotes != null) {
			editText.setText(flight.mUserNotes);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.flight_notes);
		builder.setView(editTextView);
		builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
			// The host activity must implement OnFTFragmentEventListener, or this cast throws
			// ClassCastException.
			public void onClick(DialogInterface dialog, int which) {
				((OnFTFragmentEventListener) getActivity()).onFragmentEvent(FTFragmentEvent.ON_FLIGHT_NOTES_SAVED,
						new Object[] { flight, editText.getText().toString() });
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		return builder.create();
	}
}
