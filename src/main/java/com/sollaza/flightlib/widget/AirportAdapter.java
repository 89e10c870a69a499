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
import com.sollaza.android.util.Ui;
import com.sollaza.flightlib.R;
import com.sollaza.flightlib.data.sources.FlightStatsDbUtils;

import java.util.ArrayList;

/**
 * Adapter that displays airports to the user and helps them search them.
 */
public class AirportAdapter extends RecentSearchAdapter implements FilterQueryProvider {
	/**
	 * Column order is fixed: getView reads code, name, city, state and country at indexes 1 to 5.
	 * The recents SQL, the search SQL and the custom row all follow this order.
	 */
	private static final String[] COLUMNS = new String[] { "_id", "code", "name", "city", "stateCode", "countryCode" };

	private int mRowResId;
	private SQLiteDatabase mDb = null;

	public AirportAdapter(Context context) {
		super(context);
		mRowResId = R.layout.airport_picker_row;
	}

	/**
	 * @param context
	 * @param rowResId
	 *            The layout for this row must contain views with IDs as follows<br>
	 *            R.id.airport_code may be a TextView that displays the airport code. If this ID is not present in your
	 *            layout, the code is shown inside R.id.Airport<br>
	 *            R.id.Location must be a TextView that displays the city, state, and country name<br>
	 *            R.id.Airport must be a TextView that displays the full name of the airport
	 **/
	public AirportAdapter(Context context, int rowResId, boolean showBlurbOnlyWhenListEmpty) {
		super(context, showBlurbOnlyWhenListEmpty);
		mRowResId = rowResId;
	}

	/**
	 * Return the code for the airport that is at a given position
	 * 
	 * @param position
	 *            The ARRAY position not the DB position
	 * @return
	 */
	public String getAirportCode(int position) {
		// Only valid for row positions; other positions return an Integer from getItem. Here the
		// code is at index 1, unlike AirlineAdapter.
		Cursor airlineCursor = (Cursor) getItem(position);
		return airlineCursor.getString(1);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View retval;
		int type = getItemViewType(position);

		if (type == TYPE_ROW) {
			AirportHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(mRowResId, null);

				holder = new AirportHolder();
				// The code view is optional. When it is null, the code is shown inside the Airport
				// view instead.
				holder.mAirportCodeView = Ui.findView(convertView, R.id.airport_code);

				holder.mLocationView = (TextView) convertView.findViewById(R.id.Location);
				holder.mAirportView = (TextView) convertView.findViewById(R.id.Airport);

				convertView.setTag(holder);
			}
			else {
				holder = (AirportHolder) convertView.getTag();
			}

			Cursor entry = (Cursor) getItem(position);
			String airportCode = entry.getString(1);
			String airportName = entry.getString(2);
			String airportCity = entry.getString(3);
			String airportState = entry.getString(4);
			String airportCountry = entry.getString(5);

			boolean hasAirportCode = false;
			if (holder.mAirportCodeView != null) {
				hasAirportCode = true;
				holder.mAirportCodeView.setText(airportCode);
			}

			// All three location columns null marks a custom-code row.
			if ((airportCity == null) && (airportState == null) && (airportCountry == null)) {
				holder.mLocationView.setText(mContext.getString(R.string.custom_code));

				if (hasAirportCode) {
					// The code view already shows the code, so the name view is hidden.
					holder.mAirportView.setVisibility(View.GONE);
				}
				else {
					holder.mAirportView.setText(airportCode);
				}
			}
			else {
				if (hasAirportCode) {
					// A recycled row may have been hidden for a custom code, so visibility must be
					// restored here.
					holder.mAirportView.setVisibility(View.VISIBLE);
					holder.mAirportView.setText(airportName);
				}
				else {
					holder.mAirportView.setText(mContext.getString(R.string.airport_template, airportName, airportCode));
				}

				String locationSummary;
				// A null or empty state uses the shorter city and country template.
				if (airportState != null && airportState.length() > 0) {
					locationSummary = mContext.getString(R.string.full_location_template, airportCity, airportState,
							airportCountry);
				}
				else {
					locationSummary = mContext.getString(R.string.location_template, airportCity, airportCountry);
				}
				holder.mLocationView.setText(locationSummary);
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
		Cursor retval;

		// Don't try to run queries if db is not open
		if (!mDb.isOpen()) {
			Log.w("AirportAdapter: tried to access closed db for query.");
			retval = new MatrixCursor(COLUMNS);
		}
		else if (constraint == null || constraint.length() == 0) {
			if (mRecentSearchList == null || mRecentSearchList.isEmpty()) {
				retval = new MatrixCursor(COLUMNS);
			}
			else {
				// The join takes the country code from countries, giving the same six columns in
				// the same order as COLUMNS.
				String sql = "SELECT a._id, a.code, a.name, a.city, a.stateCode, c.countryCode FROM airports a JOIN countries c ON c._id = a.countryId WHERE a.code = ?";
				ArrayList<String> recentAirports = mRecentSearchList.getList();
				int size = recentAirports.size();
				Cursor[] cursorArray = new Cursor[size];

				for (int i = 0; i < size; i++) {
					// One query per recent code, merged in list order so recents keep their
					// recorded order.
					cursorArray[i] = mDb.rawQuery(sql, new String[] { recentAirports.get(i) });
					if (cursorArray[i].getCount() == 0) {
						// If this code is not in our database, show the code instead.
						cursorArray[i].close();
						cursorArray[i] = generateCursorForCustomCode(recentAirports.get(i));
					}
				}

				retval = new MergeCursor(cursorArray);
			}
		}
		else {
			// Allow users to enter their own airport code by adding a "fake" row
			// that the caller can interpret as an airport code.
			//
			// There are two possible cases:
			// (1) They don't enter a space such as SFO
			// (2) They enter a space such as S FO
			String query = constraint.toString();
			retval = runQuery(query);
			// Same retry as for airlines. A space-free query with no matches already gets a custom
			// row, so only spaced input is retried, e.g. "S FO" becomes "SFO".
			if (retval.getCount() <= 0) {
				// Maybe the users entered spaces, which is fine, but we need to account for that
				retval.close();
				query = query.replaceAll(" ", "");
				retval = runQuery(query);
			}
		}

		return retval;
	}

	private synchronized Cursor runQuery(String query) {
		String queryPlusWild = query + "%";
		// The wildcard is built before upper-casing, so only the exact-match argument is
		// upper-case. E.g. "sfo" gives "SFO" and "sfo%".
		query = query.toUpperCase();

		// exactMatch is 1 for an exact code hit, so that row sorts first, then come classification
		// and city. This seventh column is never read by getView.
		String sql = "SELECT a._id, a.code, a.name, a.city, a.stateCode, c.countryCode, (a.code = ?) AS 'exactMatch' FROM airports a JOIN countries c ON c._id = a.countryId WHERE (code like ? or name like ? or city like ?) ORDER BY exactMatch DESC, classification, city";
		String[] arg = new String[] { query, queryPlusWild, queryPlusWild, queryPlusWild };
		Cursor initialCursor = mDb.rawQuery(sql, arg);

		ArrayList<Cursor> cursors = new ArrayList<Cursor>();
		cursors.add(initialCursor);

		// UX: We need a "dummy" cursor: (1) No spaces (2) Initial cursor is empty
		if (!query.contains(" ") && initialCursor.getCount() == 0) {
			Cursor fakeCursor = generateCursorForCustomCode(query);
			cursors.add(fakeCursor);
		}

		Cursor originalCursor = new MergeCursor(cursors.toArray(new Cursor[0]));

		return originalCursor;
	}

	@Override
	public String getBlurbText() {
		String message;
		if (!mDb.isOpen()) {
			Log.w("AirportAdapter: tried to access closed db for blurb.");
			// With the database closed, the blurb uses a fixed count instead of querying.
			message = mContext.getString(R.string.num_airports_template, 1450);
		}
		else {
			String sql = "SELECT COUNT(*) FROM airports";
			Cursor cursor = mDb.rawQuery(sql, null);
			cursor.moveToFirst();
			int count = cursor.getInt(0);
			cursor.close();

			message = mContext.getString(R.string.num_airports_template, count);
		}
		return message;
	}

	private Cursor generateCursorForCustomCode(String customCode) {
		// The _id -1001 stays clear of the negative ID_ constants in RecentSearchAdapter.
		MatrixCursor fakeCursor = new MatrixCursor(COLUMNS, 1);
		// City, state and country stay null to mark the row as a custom code
		fakeCursor.addRow(new Object[] { -1001, customCode.toUpperCase(), mContext.getString(R.string.custom_code), null,
				null, null });
		return fakeCursor;
	}

	static class AirportHolder {
		TextView mAirportCodeView;
		TextView mLocationView;
		TextView mAirportView;
	}
}
