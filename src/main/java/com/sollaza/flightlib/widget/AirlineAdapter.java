package com.sollaza.flightlib.widget;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FilterQueryProvider;
import android.widget.TextView;

import com.sollaza.android.Log;
import com.sollaza.android.util.SQLiteUtils;
import com.sollaza.flightlib.R;
import com.sollaza.flightlib.data.sources.FlightStatsDbUtils;

import java.util.ArrayList;

/**
 * Adapter designed to serve airlines to users based on their search query.
 */
public class AirlineAdapter extends RecentSearchAdapter implements FilterQueryProvider {
	/**
	 * Column order is fixed: getView and getAirlineCode read name at index 1 and code at index 2.
	 * Every empty or custom-code cursor uses these same columns so the MergeCursor parts line up.
	 */
	private static final String[] COLUMNS = new String[] { "_id", "name", "code" };
	private static final String ORDER_BY = "name";

	public SQLiteDatabase mDb = null;

	private int mRowResId;

	public AirlineAdapter(Context context) {
		super(context);
		mRowResId = R.layout.airline_picker_row;
	}

	/**
	 * @param context
	 * @param rowResId
	 *            The layout for this row must contain views with IDs as follows<br>
	 *            R.id.airline_code must be a TextView that displays the airline code<br>
	 *            R.id.Airline must be a TextView that displays the airline name<br>
	 **/
	public AirlineAdapter(Context context, int rowResId, boolean showBlurbWhenListEmptyOnlyIn) {
		super(context, showBlurbWhenListEmptyOnlyIn);
		mRowResId = rowResId;
	}

	/**
	 * Return the code for the airline that is at a given position
	 * 
	 * @param position
	 *            The ARRAY position not the DB position
	 * @return
	 */
	public String getAirlineCode(int position) {
		// Only valid for row positions. Blurb, header and clear positions make getItem return an
		// Integer, and this cast fails. The result is the adapter's shared cursor, moved to this
		// row.
		Cursor airlineCursor = (Cursor) getItem(position);
		return airlineCursor.getString(2);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View retval;

		int type = getItemViewType(position);

		if (type == TYPE_ROW) {
			AirlineHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(mRowResId, null);

				holder = new AirlineHolder();
				holder.mAirlineCodeView = (TextView) convertView.findViewById(R.id.airline_code);
				holder.mAirlineView = (TextView) convertView.findViewById(R.id.Airline);

				convertView.setTag(holder);
			}
			else {
				holder = (AirlineHolder) convertView.getTag();
			}

			Cursor entry = (Cursor) getItem(position);
			String airlineName = entry.getString(1);
			String airlineCode = entry.getString(2);

			// Without an airline_code view in the layout, name and code are combined into the
			// Airline view.
			if (holder.mAirlineCodeView == null) {
				holder.mAirlineView.setText(mContext.getString(R.string.airline_template, airlineName, airlineCode));
			}
			else {
				holder.mAirlineCodeView.setText(airlineCode);
				holder.mAirlineView.setText(airlineName);
			}

			retval = convertView;
		}
		else {
			retval = super.getView(position, convertView, parent);
		}

		return retval;
	}

	public void openDb() {
		if (mDb == null || !mDb.isOpen()) {
			mDb = FlightStatsDbUtils.getStaticDb();
		}
	}

	@Override
	public void closeDb() {
		super.closeDb();
		SQLiteUtils.closeDbSafe(mDb);
	}

	@Override
	public Cursor runQuery(CharSequence constraint) {
		// openDb must have run first, since mDb starts null and is dereferenced below.
		Cursor retval;

		// Don't try to run queries if db is not open
		if (!mDb.isOpen()) {
			Log.w("AirlineAdapter: tried to access closed db for query.");
			retval = new MatrixCursor(COLUMNS);
		}

		// Empty constraints show recently used
		else if (constraint == null || constraint.length() == 0) {
			if (mRecentSearchList == null || mRecentSearchList.isEmpty()) {
				retval = new MatrixCursor(COLUMNS);
			}
			else {
				ArrayList<String> recentAirlines = mRecentSearchList.getList();
				int size = recentAirlines.size();
				Cursor[] cursorArray = new Cursor[size];

				for (int i = 0; i < size; i++) {
					// One query per recent code, merged in list order, so recents keep their
					// recorded order instead of name order.
					cursorArray[i] = mDb.query("airlines", COLUMNS, "code = ?", new String[] { recentAirlines.get(i) },
							null, null, null);

					if (cursorArray[i].getCount() == 0) {
						// If this code is not in our database, show the code instead.
						cursorArray[i].close();
						cursorArray[i] = generateCursorForCustomCode(recentAirlines.get(i));
					}
				}

				retval = new MergeCursor(cursorArray);
			}
		}
		// Allow users to enter their own airline code by adding a "fake" row
		// that the caller can interpret as an entered code.
		//
		// There are two possible cases:
		// (1) They don't enter a space such as DL or DL123
		// (2) They enter a space such as DL 123
		else {
			String query = constraint.toString();
			retval = runQuery(query);
			// Only spaced input is ever retried. A space-free query with no exact code match
			// already gets a custom row, so its count is at least 1. E.g. "DL 123" with no matches
			// is retried as "DL123".
			if (retval.getCount() <= 0) {
				// Maybe the users entered spaces, which is fine, but we need to account for that
				retval.close();
				query = query.replaceAll(" ", "");
				retval = runQuery(query);
			}
		}

		return retval;
	}

	private Cursor runQuery(String query) {
		Cursor originalCursor;
		// E.g. "DL" becomes "DL%" for the prefix matches.
		String queryPlusWild = query + "%";

		// Codes that match the query exactly come first, ordered by name
		String condition = "code LIKE ?";
		String[] arg = new String[] { query };
		Cursor nameCursor = mDb.query("airlines", COLUMNS, condition, arg, null, null, ORDER_BY);

		// Then codes or names that start with the query
		condition = "code NOT LIKE ? AND (code LIKE ? OR name LIKE ?)";
		// NOT LIKE on the bare query keeps exact code matches out of this cursor, so no airline
		// appears twice.
		arg = new String[] { query, queryPlusWild, queryPlusWild };
		Cursor idCursor = mDb.query("airlines", COLUMNS, condition, arg, null, null, ORDER_BY);

		// Make a list of cursors to pass in
		// Guarantee both the ID and name cursor always exist,
		// even if they are empty.
		ArrayList<Cursor> cursors = new ArrayList<Cursor>();
		cursors.add(nameCursor);
		cursors.add(idCursor);

		// UX: If the user enters no spaces, they might be manually entering their code. Bias with that.
		if (!query.contains(" ")) {
			// The custom row is added whenever no code matches exactly, even if prefix matches
			// exist, and it always comes last.
			if (nameCursor.getCount() == 0) {
				Cursor fakeCursor = generateCursorForCustomCode(query);
				cursors.add(fakeCursor);
			}
		}

		originalCursor = new MergeCursor(cursors.toArray(new Cursor[0]));

		return originalCursor;

	}

	private Cursor generateCursorForCustomCode(String customCode) {
		MatrixCursor fakeCursor = new MatrixCursor(COLUMNS, 1);
		// The _id -1000 stays clear of the negative ID_ constants in RecentSearchAdapter. The code
		// is upper-cased, e.g. "dl" becomes "DL".
		fakeCursor.addRow(new Object[] { -1000, mContext.getString(R.string.custom_code), customCode.toUpperCase() });
		return fakeCursor;
	}

	@Override
	public String getBlurbText() {
		String message;
		if (!mDb.isOpen()) {
			Log.w("AirlineAdapter: tried to access closed db for blurb.");
			// With the database closed, the blurb uses a fixed count instead of querying.
			message = mContext.getString(R.string.num_airlines_template, 4000);
		}
		else {
			String sql = "SELECT COUNT(*) FROM airlines";
			Cursor cursor = mDb.rawQuery(sql, null);
			// COUNT(*) always yields exactly one row, so moveToFirst always lands on a row.
			cursor.moveToFirst();
			int count = cursor.getInt(0);
			cursor.close();

			message = mContext.getString(R.string.num_airlines_template, count);
		}
		return message;
	}

	static class AirlineHolder {
		TextView mAirlineCodeView;
		TextView mAirlineView;
	}
}
