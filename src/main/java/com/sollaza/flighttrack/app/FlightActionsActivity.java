/*
 * Screen of actions for the current flight. CurrentFlightHelper supplies the flight and receives
 * this activity's onResume and onPause. Each flight it reports through onFlightDataChanged is
 * reloaded into FlightActionsHelper, which draws the action buttons. The activity wires those
 * buttons to other screens and builds its simple dialogs by id. It also acts as the listener for
 * ChooseAirportDialogFragment and FTProUpsellDialogFragment.
 */
package com.sollaza.flighttrack.app;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.sollaza.flightlib.data.Flight;
import com.sollaza.flightlib.utils.OpenAirportIntentUtils;
import com.sollaza.flighttrack.R;
import com.sollaza.flighttrack.helper.CurrentFlightHelper;
import com.sollaza.flighttrack.helper.FlightActionsHelper;
import com.sollaza.flighttrack.utils.AboutActivityIntentUtils;
import com.sollaza.flighttrack.utils.LayoutUtils;

public class FlightActionsActivity extends FTActivity implements CurrentFlightHelper.CurrentFlightChangedListener,
		ChooseAirportDialogFragment.ChooseAirportDialogListener, FTProUpsellDialogFragment.FTProUpsellListener {

	private CurrentFlightHelper mCurrentFlightHelper;
	private FlightActionsHelper mFlightActionsHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created before FlightActionsHelper, because that helper's constructor takes the flight
		// and the saved flag read from this helper.
		mCurrentFlightHelper = new CurrentFlightHelper(this, this);
		setContentView(R.layout.flight_actions);

		View.OnClickListener findAlternateFlightsClickedListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(FlightActionsActivity.this, FlightSearchActivity.class);
				// The flight is read at click time, so the search uses whatever flight the helper
				// holds then, not the one present at creation.
				i.setData(mCurrentFlightHelper.getFlight().getAlternateData());
				startActivity(i);
			}
		};

		View.OnClickListener flightNotesClickedListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FlightActionsActivity.this, TravelDetailsActivity.class);
				// The new intent names only its target, so fillIn copies this screen's launch
				// action, data and extras into it.
				intent.fillIn(getIntent(), 0);
				startActivity(intent);
			}
		};

		FlightActionsHelper.OnSeatGuruButtonClickedListener onSeatGuruClickedListener = new FlightActionsHelper.OnSeatGuruButtonClickedListener() {
			@Override
			public void onSeatGuruClicked() {
				Intent intent = new Intent(FlightActionsActivity.this, SeatGuruActivity.class);
				// SeatGuruActivity receives the flight as JSON text under the CURRENT_FLIGHT
				// extra.
				intent.putExtra("CURRENT_FLIGHT", mCurrentFlightHelper.getFlight().toJson().toString());
				startActivity(intent);
			}
		};

		// The initial flight and saved flag are given here, and later flights arrive through
		// onFlightDataChanged.
		mFlightActionsHelper = new FlightActionsHelper(this, null, mCurrentFlightHelper.getFlight(),
				mCurrentFlightHelper.isSavedFlight(), findAlternateFlightsClickedListener, flightNotesClickedListener,
				onSeatGuruClickedListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mCurrentFlightHelper.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mCurrentFlightHelper.onPause();
	}

	@Override
	public void onFlightDataChanged(Flight flight) {
		mFlightActionsHelper.loadFlight(flight);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Ids 18, 19 and 20 each build a simple dialog titled sorry, with its own message, and
		// pass the same id to createSimpleDialog. Any other id goes to Activity's default, which
		// returns null.
		switch (id) {
		case 18:
			dialog = LayoutUtils.createSimpleDialog(this, 18,
					R.string.sorry, R.string.no_phone_number);
			break;
		case 19:
			dialog = LayoutUtils.createSimpleDialog(this, 19,
					R.string.sorry, R.string.no_seat_map);
			break;
		case 20:
			dialog = LayoutUtils.createSimpleDialog(this, 20,
					R.string.sorry, R.string.no_internet_for_seat_map);
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public void onAirportSelected(int mode, String airportCode) {

		// Mode is the value the dialog was created with. A mode other than 1 or 2 matches no case
		// and does nothing.
		switch (mode) {
		// Terminal map
		case 1:
			Intent intent = new Intent(this, TerminalMapActivity.class);
			intent.putExtra("AIRPORT_CODE", airportCode);
			startActivity(intent);
			break;

		// FlightBoard
		case 2:
			// A three-way fallback. If some app can handle the airport intent, the airport opens
			// there directly. Otherwise, if FlightBoard is installed, the upgrade dialog is shown.
			// If it is not installed, the upsell screen opens.
			if (OpenAirportIntentUtils.isIntentHandlerAvailable(this)) {
				startActivity(OpenAirportIntentUtils.getIntent(airportCode, true));
			}
			else if (OpenAirportIntentUtils.isFlightBoardInstalled(this)) {
				new FlightBoardUpgradeDialogFragment().show(getSupportFragmentManager(), "FlightBoardUpgradeDialog");
			}
			else {
				startActivity(new Intent(this, FlightBoardUpsellActivity.class));
			}
			break;
		}
	}

	@Override
	public void onFTProUpsellLearnMore() {
		startActivity(AboutActivityIntentUtils.getAboutActivityIntentForUpsell(this));
	}

	@Override
	public void onFTProUpsellNoThanks() {
	}
}
