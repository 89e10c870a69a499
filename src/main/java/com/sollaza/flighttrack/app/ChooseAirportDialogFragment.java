/*
 * Builds a dialog that offers up to two airport buttons and reports the tapped airport's code,
 * together with a caller-chosen mode, to the hosting activity. newInstance checks the title and
 * codes and stores them with the mode in the fragment arguments. onCreateDialog reads them back
 * when the dialog is built, so the values survive the fragment being recreated. The hosting
 * activity must implement ChooseAirportDialogListener, because each button casts getActivity() to
 * it, calls back, and then dismisses the dialog.
 */
package com.sollaza.flighttrack.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sollaza.android.util.Ui;
import com.sollaza.flightlib.data.sources.FlightStatsDbUtils;
import com.sollaza.flighttrack.R;

public class ChooseAirportDialogFragment extends DialogFragment {
	private static final String TITLE = "TITLE";
	private static final String AIRPORT_CODE_ONE = "AIRPORT_CODE_ONE";
	private static final String AIRPORT_CODE_TWO = "AIRPORT_CODE_TWO";
	private static final String MODE = "MODE";

	/**
	 * The mode passed to newInstance comes back unchanged, so one listener can tell apart the
	 * purposes the dialog was shown for.
	 */
	public interface ChooseAirportDialogListener {
		public void onAirportSelected(int mode, String airportCode);
	}

	public static ChooseAirportDialogFragment newInstance(String title, String airportCodeOne, String airportCodeTwo,
			int mode) {
		Bundle args = new Bundle();

		if (title == null) {
			throw new IllegalArgumentException("title is required");
		}
		// Either code may be null, and its button is then hidden. If both were null the dialog
		// would offer no choice, so that case is rejected.
		if (airportCodeOne == null && airportCodeTwo == null) {
			throw new IllegalArgumentException("at least one airport code is required");
		}

		args.putString(TITLE, title);
		args.putString(AIRPORT_CODE_ONE, airportCodeOne);
		args.putString(AIRPORT_CODE_TWO, airportCodeTwo);
		args.putInt(MODE, mode);

		ChooseAirportDialogFragment fragment = new ChooseAirportDialogFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_choose_airport, null);

		Bundle args = getArguments();
		final String airportCodeOne = args.getString(AIRPORT_CODE_ONE);
		final String airportCodeTwo = args.getString(AIRPORT_CODE_TWO);
		final int mode = args.getInt(MODE);

		TextView titleTextView = Ui.findView(v, R.id.title);
		titleTextView.setText(args.getString(TITLE));

		Button airportButton = Ui.findView(v, R.id.airport_one_button);
		if (airportCodeOne != null) {
			// The button shows the airport's name, looked up by its code, rather than the code
			// itself.
			airportButton.setText(FlightStatsDbUtils.getAirport(airportCodeOne).mName);

			airportButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((ChooseAirportDialogListener) getActivity()).onAirportSelected(mode, airportCodeOne);
					dismiss();
				}
			});
		}
		else {
			// GONE rather than INVISIBLE, so a hidden button takes no space in the layout.
			airportButton.setVisibility(View.GONE);
		}

		airportButton = Ui.findView(v, R.id.airport_two_button);
		if (airportCodeTwo != null) {
			airportButton.setText(FlightStatsDbUtils.getAirport(airportCodeTwo).mName);

			airportButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((ChooseAirportDialogListener) getActivity()).onAirportSelected(mode, airportCodeTwo);
					dismiss();
				}
			});
		}
		else {
			airportButton.setVisibility(View.GONE);
		}

		// The inflated view carries its own title, so the builder is given no title or buttons.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(v);
		return builder.create();
	}
}
