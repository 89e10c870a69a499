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
import com.sollaza.flightlib.widget.AirlineAdapter;
import com.sollaza.flightlib.widget.RecentSearchAdapter;

/**
 * Lists airlines filtered by the text typed in the filter field. The picked airline's code is
 * returned with RESULT_OK under EXTRA_AIRLINE_CODE and added to the recent list, which is shown
 * while the filter is empty.
 */
public class AirlinePickerActivity extends ListActivity {
	public static final String EXTRA_AIRLINE_CODE = "EXTRA_AIRLINE_CODE";

	/**
	 * Shared with the tablet's AirlinePickerHelper, so both show the same recent airlines.
	 */
	private static final String RECENT_SEARCH_LIST_FILE = "recent-airlines.dat";

	private AirlineAdapter mAdapter;
	private EditText mAirlineFilterField;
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
		setContentView(R.layout.airline_picker);

		// The database is opened and the recent list attached before the first filter, so an
		// empty filter already lists the recent airlines.
		mAdapter = new AirlineAdapter(this);
		mAdapter.openDb();

		mRecentSearchList = new RecentSearchList(this, RECENT_SEARCH_LIST_FILE);
		mAdapter.mRecentSearchList = mRecentSearchList;

		mAirlineFilterField = (EditText) findViewById(R.id.AirlineFilterField);
		mAirlineFilterField.addTextChangedListener(mFilterTextWatcher);

		mAdapter.filter(mAirlineFilterField.getText().toString());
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
			String airlineCode = mAdapter.getAirlineCode(position);

			// Add the selected airline to the recent search list
			mRecentSearchList.addItem(airlineCode);
			mRecentSearchList.saveList(this, RECENT_SEARCH_LIST_FILE);

			// Return the selected airline
			Intent result = new Intent();
			result.putExtra(EXTRA_AIRLINE_CODE, airlineCode);
			setResult(RESULT_OK, result);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		mAirlineFilterField.removeTextChangedListener(mFilterTextWatcher);
		// Detach the adapter so the list stops asking it for rows after its database is closed.
		setListAdapter(null);
		mAdapter.closeDb();

		super.onDestroy();
	}
}
