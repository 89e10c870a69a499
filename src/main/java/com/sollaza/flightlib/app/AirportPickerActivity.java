package com.sollaza.flightlib.app;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.sollaza.flightlib.R;
import com.sollaza.flightlib.data.RecentSearchList;
import com.sollaza.flightlib.widget.AirportAdapter;
import com.sollaza.flightlib.widget.RecentSearchAdapter;

/**
 * Lists airports filtered by the text typed in the filter field. The picked airport's code is
 * returned with RESULT_OK under EXTRA_AIRPORT_CODE and added to the recent list, which is shown
 * while the filter is empty.
 */
public class AirportPickerActivity extends ListActivity {
	public static final String EXTRA_AIRPORT_CODE = "EXTRA_AIRPORT_CODE";

	/**
	 * Shared with the tablet's AirportPickerHelper and the airport tab of the search screen, so all
	 * show the same recent airports.
	 */
	private static final String RECENT_SEARCH_LIST_FILE = "recent-airports.dat";

	private AirportAdapter mAdapter;
	private EditText mAirportFilterField;
	private RecentSearchList mRecentSearchList;

	private TextWatcher mFilterTextWatcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {
			// Do nothing
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// Do nothing
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			mAdapter.filter(s);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.airport_picker);

		// The database is opened and the recent list attached before the first filter, so an
		// empty filter already lists the recent airports.
		mAdapter = new AirportAdapter(this);
		mAdapter.openDb();

		mRecentSearchList = new RecentSearchList(this, RECENT_SEARCH_LIST_FILE);
		mAdapter.mRecentSearchList = mRecentSearchList;

		mAirportFilterField = (EditText) findViewById(R.id.AirportFilterField);
		mAirportFilterField.addTextChangedListener(mFilterTextWatcher);

		mAdapter.filter(mAirportFilterField.getText().toString());
		setListAdapter(mAdapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (id == RecentSearchAdapter.ID_CLEAR_RECENT) {
			// Clear the recent search list
			mRecentSearchList.clear();
			mRecentSearchList.saveList(this, RECENT_SEARCH_LIST_FILE);

			// Update the adapter
			mAdapter.filter("");
			mAdapter.notifyDataSetChanged();
		}
		else {
			String airportCode = mAdapter.getAirportCode(position);

			// Add the selected airport to the recent search list
			mRecentSearchList.addItem(airportCode);
			mRecentSearchList.saveList(this, RECENT_SEARCH_LIST_FILE);

			// Return the selected airport
			Intent result = new Intent();
			result.putExtra(EXTRA_AIRPORT_CODE, airportCode);
			setResult(RESULT_OK, result);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		mAirportFilterField.removeTextChangedListener(mFilterTextWatcher);
		// Detach the adapter so the list stops asking it for rows after its database is closed.
		setListAdapter(null);
		mAdapter.closeDb();

		super.onDestroy();
	}
}
