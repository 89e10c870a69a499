/*
 * Builds the airline side panel of a search dialog: a database-backed list, filtered live by the
 * dialog's text field, plus a recent-picks list saved to a file. Each change to the field's text
 * refilters the adapter. Whenever the adapter's data changes and its first row is a Cursor, that
 * airline is reported as the current candidate. A row click either clears the recents or records
 * and reports the pick. Every listener callback is wrapped in a counted pause and resume of the
 * text watcher. The constructor opens the database, and onDestroy closes it.
 */
package com.sollaza.flighttrack.helper;

import android.app.Activity;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sollaza.android.util.AndroidUtils;
import com.sollaza.android.util.Ui;
import com.sollaza.flightlib.data.RecentSearchList;
import com.sollaza.flightlib.widget.AirlineAdapter;
import com.sollaza.flighttrack.R;
import com.sollaza.flighttrack.widget.SearchPanelAirlineAdapter;

public class AirlinePickerHelper extends SearchPanelHelper {
	private static final String RECENT_SEARCH_LIST_FILE = "recent-airlines.dat";

	private AirlineAdapter mAdapter;
	private EditText mAirlineFilterField;

	/**
	 * Depth of nested pauseTextWatcher calls; the watcher stays detached while this is above zero.
	 */
	private int mListenerPausedCount = 0;

	private RecentSearchList mRecentSearchList;

	private TextWatcher mFilterTextWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			// Do nothing
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// Do nothing
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Each edit refilters, which in turn can fire the data-set observer registered in the
			// constructor.
			mAdapter.filter(s);
		}
	};

	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// A row with id -3 clears the recents instead of being picked; any other row is
			// treated as an airline.
			if (id == -3L) {
				// Clear the recent search list
				mRecentSearchList.clear();
				mRecentSearchList.saveList(mActivity, RECENT_SEARCH_LIST_FILE);

				// Update the adapter
				mAdapter.filter("");
				// Filters on empty text whatever the field holds, then asks the list to redraw.
				mAdapter.notifyDataSetChanged();
			}
			else {
				// The adapter is indexed by position, not by the row id.
				String airlineCode = mAdapter.getAirlineCode(position);

				// Add the selected airline to the recent search list
				mRecentSearchList.addItem(airlineCode);
				// Saved right away, so the pick persists even if the panel is torn down next.
				mRecentSearchList.saveList(mActivity, RECENT_SEARCH_LIST_FILE);

				// Return the selected airline
				pauseTextWatcher();
				// With the watcher detached, any text the listener writes into the filter field
				// during this call does not trigger a refilter.
				mListener.onPanelItemPicked(mPanelId, airlineCode);
				resumeTextWatcher();
			}
		}
	};

	protected AirlinePickerHelper(SearchPanelId panelId, Activity activity, View dialogView, int filterFieldResId,
			Bundle savedInstanceState) {
		super(panelId, activity, dialogView, filterFieldResId, savedInstanceState);

		mAdapter = new SearchPanelAirlineAdapter(mActivity);
		// Paired with closeDb in onDestroy or in closeDb().
		mAdapter.openDb();

		mRecentSearchList = new RecentSearchList(mActivity, RECENT_SEARCH_LIST_FILE);
		// The adapter holds this same list object, so clear and addItem here change what it reads.
		mAdapter.mRecentSearchList = mRecentSearchList;

		ViewGroup pickerContainer = (ViewGroup) mDialogView.findViewById(R.id.picker_container);
		// Inflated with the container for layout params but not attached; the owner places it
		// using getView.
		mRootView = mActivity.getLayoutInflater().inflate(R.layout.panel_airline_picker, pickerContainer, false);

		// Panel title
		TextView sidePanelTitle = (TextView) mRootView.findViewById(R.id.side_panel_title);
		sidePanelTitle.setText(R.string.Airlines);

		// Airlines available blurb
		TextView sidePanelInfo = (TextView) mRootView.findViewById(R.id.count_text_view);

		sidePanelInfo.setText(mAdapter.getBlurbText());

		ListView listView = (ListView) mRootView.findViewById(android.R.id.list);

		mAirlineFilterField = (EditText) mDialogView.findViewById(filterFieldResId);
		mAirlineFilterField.addTextChangedListener(mFilterTextWatcher);
		mAirlineFilterField.requestFocus();

		// Setup the adapter
		mAdapter.filter(mAirlineFilterField.getText().toString());
		// The first filter uses whatever text the field already holds, such as restored text.
		mAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				// An empty result, or a first row that is not a Cursor, reports nothing.
				if (mAdapter.getCount() > 0 && mAdapter.getItem(0) instanceof Cursor) {
					pauseTextWatcher();

					mListener.onPanelItemUpdated(mPanelId, mAdapter.getAirlineCode(0));

					resumeTextWatcher();
				}
			}
		});

		listView.setAdapter(mAdapter);
		listView.setBackgroundResource(R.drawable.dialog_side_bg);
		listView.setDividerHeight(0);
		listView.setOnItemClickListener(mOnItemClickListener);

		// On Google TV, D-pad left moves to the filter field, and up and down, pointing at the
		// list itself, never move focus out of it.
		if (AndroidUtils.isGoogleTv(activity)) {
			listView.setNextFocusLeftId(mFilterFieldResId);
			listView.setNextFocusUpId(listView.getId());
			listView.setNextFocusDownId(listView.getId());
		}
	}

	/**
	 * Closes only the database; listeners stay attached until onDestroy.
	 */
	public void closeDb() {
		mAdapter.closeDb();
	}

	@Override
	public View getView() {
		return mRootView;
	}

	@Override
	public void onDestroy() {
		// Remove listeners
		mAirlineFilterField.removeTextChangedListener(mFilterTextWatcher);

		// Close DB
		mAdapter.closeDb();

		// Clears the list's reference to the adapter, whose database is now closed.
		ListView listView = Ui.findView(mRootView, android.R.id.list);
		listView.setAdapter(null);
	}

	@Override
	public void pauseTextWatcher() {
		// Only the outermost pause detaches the watcher.
		if (mListenerPausedCount == 0) {
			mAirlineFilterField.removeTextChangedListener(mFilterTextWatcher);
		}
		mListenerPausedCount++;
	}

	@Override
	public void resumeTextWatcher() {
		// A resume with the count at zero does nothing; pause, pause, resume leaves the count at 1
		// with the watcher still detached.
		if (mListenerPausedCount > 0) {
			mListenerPausedCount--;
			if (mListenerPausedCount == 0) {
				mAirlineFilterField.addTextChangedListener(mFilterTextWatcher);
			}
		}
	}
}
