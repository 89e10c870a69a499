/*
 * Builds an airport side panel of a search dialog: a database-backed airport list, filtered live
 * by the dialog's text field, plus a recent-picks list saved to a file. Each change to the field's
 * text refilters the adapter. After each data change whose first row is a Cursor, that airport is
 * reported to the listener as the current candidate. A row click either clears the recents or
 * records and reports the chosen code. Listener calls are wrapped in a counted pause and resume of
 * the text watcher, so text set during them does not refilter. The database opened in the
 * constructor is closed in onDestroy.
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
import com.sollaza.flightlib.widget.AirportAdapter;
import com.sollaza.flighttrack.R;
import com.sollaza.flighttrack.widget.SearchPanelAirportAdapter;

public class AirportPickerHelper extends SearchPanelHelper {
	private static final String RECENT_SEARCH_LIST_FILE = "recent-airports.dat";

	public static final String EXTRA_AIRPORT_CODE = "EXTRA_AIRPORT_CODE";

	private AirportAdapter mAdapter;
	private EditText mAirportFilterField;

	/**
	 * How many pauses are outstanding; the watcher is attached only when this is zero.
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
			// Refilters on every edit; the resulting data change can fire the observer set up in
			// the constructor.
			mAdapter.filter(s);
		}
	};

	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// The row with id -3 clears the recents; every other id is handled as an airport.
			if (id == -3L) {
				// Clear the recent search list
				mRecentSearchList.clear();
				mRecentSearchList.saveList(mActivity, RECENT_SEARCH_LIST_FILE);

				// Update the adapter
				mAdapter.filter("");
				// The query is reset to empty regardless of the field's text before the redraw.
				mAdapter.notifyDataSetChanged();
			}
			else {
				// Looked up by list position rather than by the row id.
				String airportCode = mAdapter.getAirportCode(position);

				// Add the selected airport to the recent search list
				mRecentSearchList.addItem(airportCode);
				// The list file is rewritten on each pick, so the order of recents survives a
				// restart.
				mRecentSearchList.saveList(mActivity, RECENT_SEARCH_LIST_FILE);

				// Return the selected airport
				pauseTextWatcher();
				// Runs with the watcher detached, so if the listener puts the code into the filter
				// field, no refilter follows.
				mListener.onPanelItemPicked(mPanelId, airportCode);
				resumeTextWatcher();
			}
		}
	};

	public AirportPickerHelper(SearchPanelId panelId, Activity activity, View dialogView, int filterFieldResId,
			Bundle savedInstanceState) {
		super(panelId, activity, dialogView, filterFieldResId, savedInstanceState);

		mAdapter = new SearchPanelAirportAdapter(mActivity);
		// Must be balanced by closeDb, which onDestroy does.
		mAdapter.openDb();

		mRecentSearchList = new RecentSearchList(mActivity, RECENT_SEARCH_LIST_FILE);
		// Shares the same list object with the adapter, so changes made here are visible to it.
		mAdapter.mRecentSearchList = mRecentSearchList;

		ViewGroup pickerContainer = (ViewGroup) mDialogView.findViewById(R.id.picker_container);
		// Not attached to the container here; getView hands the view to the owner.
		mRootView = mActivity.getLayoutInflater().inflate(R.layout.panel_airport_picker, pickerContainer, false);

		// Panel title
		TextView sidePanelTitle = (TextView) mRootView.findViewById(R.id.side_panel_title);
		int titleTextResId;
		// The title follows the panel id: departure, arrival, or a generic airport title for any
		// other id.
		if (panelId == SearchPanelId.DEPARTURE_AIRPORT_PICKER) {
			titleTextResId = R.string.departure_airport;
		}
		else if (panelId == SearchPanelId.ARRIVAL_AIRPORT_PICKER) {
			titleTextResId = R.string.arrival_airport;
		}
		else {
			titleTextResId = R.string.Airport;
		}
		sidePanelTitle.setText(titleTextResId);

		// Airports available blurb
		TextView sidePanelInfo = (TextView) mRootView.findViewById(R.id.count_text_view);
		sidePanelInfo.setText(mAdapter.getBlurbText());

		ListView listView = (ListView) mRootView.findViewById(android.R.id.list);

		mAirportFilterField = (EditText) mDialogView.findViewById(filterFieldResId);
		mAirportFilterField.addTextChangedListener(mFilterTextWatcher);
		mAirportFilterField.requestFocus();

		// Setup the adapter
		mAdapter.filter(mAirportFilterField.getText().toString());
		// The initial filter applies any text already in the field.
		mAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				// Reports nothing when the list is empty or its first row is not a Cursor.
				if (mAdapter.getCount() > 0 && mAdapter.getItem(0) instanceof Cursor) {
					pauseTextWatcher();

					mListener.onPanelItemUpdated(mPanelId, mAdapter.getAirportCode(0));

					resumeTextWatcher();
				}
			}
		});

		listView.setAdapter(mAdapter);
		listView.setBackgroundResource(R.drawable.dialog_side_bg);
		listView.setDividerHeight(0);
		listView.setOnItemClickListener(mOnItemClickListener);

		// On Google TV, D-pad left goes to the filter field, and up and down stay inside the list.
		if (AndroidUtils.isGoogleTv(activity)) {
			listView.setNextFocusLeftId(mFilterFieldResId);
			listView.setNextFocusUpId(listView.getId());
			listView.setNextFocusDownId(listView.getId());
		}
	}

	@Override
	public View getView() {
		return mRootView;
	}

	@Override
	public void onDestroy() {
		// Remove listeners
		mAirportFilterField.removeTextChangedListener(mFilterTextWatcher);

		// Close the db
		mAdapter.closeDb();

		// Detaches the adapter, whose database was just closed, from the list view.
		ListView listView = Ui.findView(mRootView, android.R.id.list);
		listView.setAdapter(null);
	}

	@Override
	public void pauseTextWatcher() {
		// A nested pause only raises the count; the watcher was removed by the first one.
		if (mListenerPausedCount == 0) {
			mAirportFilterField.removeTextChangedListener(mFilterTextWatcher);
		}
		mListenerPausedCount++;
	}

	@Override
	public void resumeTextWatcher() {
		// Extra resumes at zero are ignored, so the count never goes negative; the watcher returns
		// only when the last pause is undone.
		if (mListenerPausedCount > 0) {
			mListenerPausedCount--;
			if (mListenerPausedCount == 0) {
				mAirportFilterField.addTextChangedListener(mFilterTextWatcher);
			}
		}
	}
}
