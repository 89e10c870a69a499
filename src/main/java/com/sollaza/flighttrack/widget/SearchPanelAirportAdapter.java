/*
 * Shows an airport picker list in a search panel, with the same row handling as the airline
 * version. View types 1, 2 and 3 become a long airport hint, a recently-used row and a blue bold
 * clear-recents row. Any other type is left to the base airport adapter.
 */
package com.sollaza.flighttrack.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollaza.flightlib.widget.AirportAdapter;
import com.sollaza.flighttrack.R;

public class SearchPanelAirportAdapter extends AirportAdapter {

	public SearchPanelAirportAdapter(Context context) {
		super(context, R.layout.panel_airport_picker_row, true);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View retView;
		int uniqueKey = getItemViewType(position);
		switch (uniqueKey) {
		// Fixed-text rows are inflated only when there is no recycled view, and the recycled one
		// is returned as it is.
		case 1: {
			// long hint message row
			if (convertView != null) {
				retView = convertView;
			}
			else {
				retView = getBlurbView(R.layout.panel_picker_message_row,
						mContext.getString(R.string.long_airport_hint));
			}
			break;
		}
		case 2: {
			// recently used row
			if (convertView != null) {
				retView = convertView;
			}
			else {
				retView = getRecentlyUsedView(R.layout.panel_recently_used_row);
			}
			break;
		}
		case 3: {
			// clear recents row
			if (convertView != null) {
				retView = convertView;
			}
			else {
				// The colour and bold typeface set here stay on the view whenever it is reused for
				// this row type.
				retView = getBlurbView(R.layout.panel_picker_message_row,
						mContext.getString(R.string.clear_recents));
				TextView tv = (TextView) retView.findViewById(R.id.Message);
				tv.setTextColor(mContext.getResources().getColor(R.color.ft_blue));
				tv.setTypeface(Typeface.DEFAULT_BOLD);
			}
			break;
		}
		default: {
			// if it's default we don't need to carry on because the super will do all our work
			retView = super.getView(position, convertView, parent);
			break;
		}
		}
		return retView;
	}
}
