package com.sollaza.flightlib.app;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.sollaza.flightlib.data.RecentSearchList;
import com.sollaza.flightlib.widget.RecentSearchAdapter;

/**
 * Lists codes filtered by the text typed in the filter field. The picked code is returned with
 * RESULT_OK under the subclass's extra and added to the recent list, which is shown while the
 * filter is empty.
 */
public abstract class RecentSearchPickerActivity extends ListActivity {

	private final int mLayoutId;
	private final int mFilterFieldId;
	private final String mRecentSearchListFile;
	private final String mResultExtra;

	private RecentSearchAdapter mAdapter;
	private EditText mFilterField;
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

	/**
	 * @param recentSearchListFile shared with the tablet's picker helper, so both show the same
	 *            recent codes
	 */
	protected RecentSearchPickerActivity(int layoutId, int filterFieldId, String recentSearchListFile, String resultExtra) {
		mLayoutId = layoutId;
		mFilterFieldId = filterFieldId;
		mRecentSearchListFile = recentSearchListFile;
		mResultExtra = resultExtra;
	}

	/**
	 * @return the adapter with its database open
	 */
	protected abstract RecentSearchAdapter createAdapter();

	protected abstract String getCode(int position);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(mLayoutId);

		// The database is opened and the recent list attached before the first filter, so an
		// empty filter already lists the recent codes.
		mAdapter = createAdapter();

		mRecentSearchList = new RecentSearchList(this, mRecentSearchListFile);
		mAdapter.mRecentSearchList = mRecentSearchList;

		mFilterField = (EditText) findViewById(mFilterFieldId);
		mFilterField.addTextChangedListener(mFilterTextWatcher);

		mAdapter.filter(mFilterField.getText().toString());
		setListAdapter(mAdapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (id == RecentSearchAdapter.ID_CLEAR_RECENT) {
			// Clear the recent search list
			mRecentSearchList.clear();
			mRecentSearchList.saveList(this, mRecentSearchListFile);

			// Update the adapter
			mAdapter.filter("");
			mAdapter.notifyDataSetChanged();
		}
		else {
			String code = getCode(position);

			// Add the selected code to the recent search list
			mRecentSearchList.addItem(code);
			mRecentSearchList.saveList(this, mRecentSearchListFile);

			// Return the selected code
			Intent result = new Intent();
			result.putExtra(mResultExtra, code);
			setResult(RESULT_OK, result);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		mFilterField.removeTextChangedListener(mFilterTextWatcher);
		// Detach the adapter so the list stops asking it for rows after its database is closed.
		setListAdapter(null);
		mAdapter.closeDb();

		super.onDestroy();
	}
}
