/*
 * Edits the user-entered travel details of a single flight. The flight arrives as a JSON string in
 * the fragment arguments and is parsed in onAttach. If the application returns its own copy, that
 * copy replaces the parsed one. Each of the four text fields writes its current text straight back
 * into that object on every change. For TripIt flights, the confirmation number and seats fields
 * take no focus and forward clicks to the host activity's listener. On Honeycomb tablets the view
 * is returned inside a header widget that has a close action.
 */
package com.sollaza.flighttrack.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.sollaza.android.util.AndroidUtils;
import com.sollaza.flightlib.data.Flight;
import com.sollaza.flighttrack.R;
import com.sollaza.flighttrack.utils.SVGCache;
import com.sollaza.flighttrack.widget.HeaderWidget;

import org.json.JSONException;
import org.json.JSONObject;

public class TravelDetailsFragment extends Fragment {

	public static final String TAG = TravelDetailsFragment.class.getName();

	private static final String ARG_FLIGHT = "ARG_FLIGHT";

	private TravelDetailsFragmentListener mListener;

	private Flight mFlight;

	private EditText mLabelEditText;
	private EditText mConfNumberEditText;
	private EditText mSeatsEditText;
	private EditText mNotesEditText;

	private HeaderWidget mHeaderWidget;

	/**
	 * Converts the flight to a JSON string so it can travel in the argument Bundle, and onAttach
	 * rebuilds it from that string. Passing a null flight throws a NullPointerException here.
	 */
	public static TravelDetailsFragment newInstance(Flight flight) {
		TravelDetailsFragment frag = new TravelDetailsFragment();
		Bundle args = new Bundle();
		args.putString(ARG_FLIGHT, flight.toJson().toString());
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Make sure the activity implements this fragment's listener
		if (!(activity instanceof TravelDetailsFragmentListener)) {
			throw new RuntimeException("TravelDetailsFragment Activity must implement TravelDetailsFragmentListener!");
		}
		else {
			mListener = (TravelDetailsFragmentListener) activity;
		}

		// The Activity passes us the flight as an argument when we're first created
		try {
			// Requires the ARG_FLIGHT argument set by newInstance. A fragment built any other way
			// has no such string to parse.
			mFlight = new Flight(new JSONObject(getArguments().getString(ARG_FLIGHT)));

			// Attempt to get the latest data for this flight
			Flight copy = ((FlightTrackApp) activity.getApplication()).getFlight(mFlight);
			// When the application returns a flight, the watchers below write into that returned
			// object rather than into the freshly parsed one.
			if (copy != null) {
				mFlight = copy;
			}
		}
		catch (JSONException e) {
			throw new RuntimeException("Could not convert JSON to Flight", e);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// First inflate the layout, making sure to use the proper theme context
		Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.TravelDetailsTheme);
		// Cloning the inflater applies TravelDetailsTheme to these views only, not to the whole
		// activity. attachToRoot is false because the fragment's view is handed back to the
		// caller.
		View v = inflater.cloneInContext(contextThemeWrapper).inflate(R.layout.fragment_travel_details, container, false);

		mLabelEditText = (EditText) v.findViewById(R.id.label_edit_text);
		mConfNumberEditText = (EditText) v.findViewById(R.id.conf_number_edit_text);
		mSeatsEditText = (EditText) v.findViewById(R.id.seats_edit_text);
		mNotesEditText = (EditText) v.findViewById(R.id.notes_edit_text);

		// Set up text fields
		mLabelEditText.setText(mFlight.mUserLabel);
		// All four fields get their text before any watcher is attached, so these setText calls
		// never write back into mFlight.
		mConfNumberEditText.setText(mFlight.mConfirmationNumber);
		mSeatsEditText.setText(mFlight.mSeats);
		mNotesEditText.setText(mFlight.mUserNotes);

		// Save back changes to the mFlight object
		mLabelEditText.addTextChangedListener(new BaseTextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Every change replaces the whole field with the current text, so clearing the box
				// stores an empty string rather than null.
				mFlight.mUserLabel = s.toString();
			}
		});
		mConfNumberEditText.addTextChangedListener(new BaseTextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				mFlight.mConfirmationNumber = s.toString();
			}
		});
		mSeatsEditText.addTextChangedListener(new BaseTextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				mFlight.mSeats = s.toString();
			}
		});
		mNotesEditText.addTextChangedListener(new BaseTextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				mFlight.mUserNotes = s.toString();
			}
		});

		if (mFlight.isTripItFlight()) {
			// TripIt fields aren't edited here; notify the listener when these are selected
			View.OnClickListener sendToTripItListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mListener.onEditTripItField();
				}
			};

			// Without focus the field can't be typed into, so a tap runs sendToTripItListener
			// instead. The watchers stay attached but receive no typed edits.
			mConfNumberEditText.setFocusable(false);
			mConfNumberEditText.setOnClickListener(sendToTripItListener);

			mSeatsEditText.setFocusable(false);
			mSeatsEditText.setOnClickListener(sendToTripItListener);
		}

		if (AndroidUtils.isHoneycombTablet(getActivity())) {
			View scrollView = v.findViewById(R.id.travel_details_scroller);
			scrollView.setBackgroundDrawable(SVGCache.getPortraitBackground(getResources()));
			scrollView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

			mHeaderWidget = new HeaderWidget(getActivity(), container, v);
			mHeaderWidget.setHeaderTitle(R.string.my_travel_details);
			mHeaderWidget.addActionBarItem(R.drawable.ic_actionbar_close_btn, new CloseFragmentListener(
					getActivity()));

			// On tablets the header widget's root is returned instead of the inflated layout.
			v = mHeaderWidget.getRoot();
		}

		return v;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Dropped on detach so the fragment keeps no reference to an activity it is no longer
		// attached to.
		mListener = null;
	}

	/**
	 * No-op TextWatcher, so each anonymous watcher above needs to override only onTextChanged.
	 */
	private class BaseTextWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

	}

	/**
	 * Must be implemented by the host activity, or onAttach throws.
	 */
	public interface TravelDetailsFragmentListener {
		public void onEditTripItField();
	}
}
