/*
 * Feeds a list view with a mixed row list that FlightViewsHelper builds from the flights: flight
 * rows (types 0 and 1), header strings (type 2) and Layover entries (type 3). Each row kind has
 * its own layout and view holder, reused through the convert view. Checking a flight row adds that
 * Flight to a selection set shared by all row listeners, and each change is reported as a count
 * through OnSelectionChangedListener. setFlights rebuilds the rows and then notifies, and each
 * notify drops selected flights that are no longer among the rows.
 */
package com.sollaza.flighttrack.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollaza.flightlib.data.Flight;
import com.sollaza.flightlib.utils.DateTimeUtils;
import com.sollaza.flightlib.utils.FormatUtils;
import com.sollaza.flighttrack.R;
import com.sollaza.flighttrack.app.FlightListActivity;
import com.sollaza.flighttrack.data.Layover;
import com.sollaza.flighttrack.helper.FlightViewsHelper;
import com.sollaza.flighttrack.utils.DataUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;

public class FlightViewAdapter extends BaseAdapter {
	/**
	 * Receives the number of selected flights after a checkbox change, a clear, or a pruning of
	 * flights that left the list.
	 */
	public interface OnSelectionChangedListener {
		public void onSelectionChanged(int selectionCount);
	}

	protected static final int TRANSITION_START_INTERVAL = 3000;
	protected static final int TRANSITION_DURATION_INTERVAL = 2000;

	private final Context mContext;
	private final LayoutInflater mInflater;
	private final Resources mResources;

	private FlightViewsHelper mFlightViewHelper;

	/**
	 * These are the source flights; mList is derived from them by calculateList and must be
	 * recomputed whenever this changes.
	 */
	private ArrayList<Flight> mFlights;
	private HashSet<Flight> mSelectedFlights;

	/**
	 * Rows in display order, held as Flight, String header or Layover objects; the helper's
	 * getItemViewType maps each one to a type from 0 to 3.
	 */
	private ArrayList<Object> mList;

	/**
	 * Set once in the constructor. When false the row checkboxes are hidden, but the stored
	 * selection is still kept.
	 */
	private boolean mShowSelection;
	private OnSelectionChangedListener mOnSelectionChangedListener;

	public FlightViewAdapter(Context context, ArrayList<Flight> flights) {
		mContext = context;
		mResources = context.getResources();
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mFlights = flights;
		mSelectedFlights = new HashSet<Flight>();

		mFlightViewHelper = new FlightViewsHelper(context);

		// Whether or not to show selection is tied to whether we are showing
		// the FlightListActivity.  Hacky but it is what it is.
		mShowSelection = context instanceof FlightListActivity;

		// mList must exist before getCount or getView run, so it is built here rather than on
		// first use.
		calculateList();
	}

	public void setFlights(ArrayList<Flight> flights) {
		mFlights = flights;

		calculateList();
		notifyDataSetChanged();
	}

	/**
	 * Returns whether anything was selected before. The listener is told the new count of zero
	 * even when nothing was selected, and because the set is replaced, the notify below finds
	 * nothing to prune.
	 */
	public boolean clearSelection() {
		boolean hadSelection = mSelectedFlights.size() > 0;

		// Clear existing selection
		mSelectedFlights = new HashSet<Flight>();
		notifyDataSetChanged();

		if (mOnSelectionChangedListener != null) {
			mOnSelectionChangedListener.onSelectionChanged(mSelectedFlights.size());
		}

		return hadSelection;
	}

	/**
	 * Replaces the selection without notifying the view or the listener, so rows show the new
	 * checks only when they are next bound; flights not in the list stay until the next notify
	 * prunes them.
	 */
	public void setSelection(Collection<? extends Flight> flights) {
		mSelectedFlights = new HashSet<Flight>();
		mSelectedFlights.addAll(flights);
	}

	/**
	 * Returns a copy, so callers can change it without touching the adapter's selection; its order
	 * follows the hash set, not the row order.
	 */
	public ArrayList<Flight> getSelection() {
		ArrayList<Flight> flights = new ArrayList<Flight>();
		flights.addAll(mSelectedFlights);
		return flights;
	}

	public void setOnSelectionChangedListener(OnSelectionChangedListener onSelectionChangedListener) {
		mOnSelectionChangedListener = onSelectionChangedListener;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row positions double as ids, so an id does not stay with its item once the list is
		// rebuilt.
		return position;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Headers and layovers are not enabled
		boolean parent = super.areAllItemsEnabled();
		// True only when the built list has exactly as many rows as there are flights; with 5
		// flights and 7 rows, the two extra rows make it false.
		return parent && mList.size() == mFlights.size();
	}

	@Override
	public int getViewTypeCount() {
		// Four kinds: normal flight, overnight flight, header and layover, matching the type
		// values handled in getView.
		return 4;
	}

	@Override
	public int getItemViewType(int position) {
		Object item = mList.get(position);
		return mFlightViewHelper.getItemViewType(item);
	}

	@Override
	public boolean isEnabled(int position) {
		int type = getItemViewType(position);
		// 2 = header, 3 = layover
		return type != 2 && type != 3;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		// 0 = normal flight, 1 = overnight flight, 2 = header, 3 = layover
		int type = getItemViewType(position);
		if (type == 0 || type == 1) {
			final FlightViewHolder holder;
			// The list only hands back a recycled view of the same type, so its tag is a
			// FlightViewHolder here.
			if (v == null) {
				v = mInflater.inflate(R.layout.flight_row, parent, false);

				holder = new FlightViewHolder();
				holder.row = (LinearLayout) v.findViewById(R.id.Row);
				holder.selected = (CheckBox) v.findViewById(R.id.Selected);
				holder.planeIcon = (ImageView) v.findViewById(R.id.FlightIcon);
				holder.tripitIcon = (ImageView) v.findViewById(R.id.TripItIcon);
				holder.airline = (TextView) v.findViewById(R.id.Airline);
				holder.time = (TextView) v.findViewById(R.id.Date);
				holder.arrives = (TextView) v.findViewById(R.id.ArrivalTime);
				holder.departs = (TextView) v.findViewById(R.id.DepartureTime);
				holder.flightPath = (TextView) v.findViewById(R.id.FlightPath);
				holder.departureIcon = (ImageView) v.findViewById(R.id.DepartureIcon);
				holder.arrivalIcon = (ImageView) v.findViewById(R.id.ArrivalIcon);
				holder.divider = v.findViewById(R.id.Divider);
				v.setTag(holder);
			}
			else {
				holder = (FlightViewHolder) v.getTag();
			}

			final Flight flight = (Flight) mList.get(position);

			// Check
			holder.selected.setVisibility(mShowSelection ? View.VISIBLE : View.GONE);
			// The listener is replaced before setChecked so that a recycled checkbox cannot add or
			// remove the flight it showed earlier; setChecked then fires this listener only to
			// restore a state already in the set.
			holder.selected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						mSelectedFlights.add(flight);
					}
					else {
						mSelectedFlights.remove(flight);
					}

					if (mOnSelectionChangedListener != null) {
						mOnSelectionChangedListener.onSelectionChanged(mSelectedFlights.size());
					}
				}
			});
			holder.selected.setChecked(mSelectedFlights.contains(flight));
			final View delegate = holder.selected;
			final View delegateParent = v;
			// Posted so the checkbox has been laid out and its hit rect is known. The touch area
			// then grows by the checkbox width on each side, e.g. a 30px box at (0,10)-(30,40)
			// becomes (-30,-20)-(60,70).
			delegateParent.post(new Runnable() {
				@Override
				public void run() {
					Rect r = new Rect();
					delegate.getHitRect(r);
					int width = delegate.getWidth();
					r.left -= width;
					r.right += width;
					r.top -= width;
					r.bottom += width;

					if (View.class.isInstance(delegateParent)) {
						delegateParent.setTouchDelegate(new TouchDelegate(r, delegate));
					}
				}
			});

			holder.flightPath.setText(flight.getLabel(mContext, true));
			holder.airline.setText(FormatUtils.formatFlightNumber(flight, mContext));

			// Either date can be null, and the matching time field then shows the unknown string
			// instead.
			Date originDate = DateTimeUtils.getTimeInConfiguredTimeZone(mContext, flight.mOrigin
					.getMostRelevantDateTime());
			Date destDate = DateTimeUtils.getTimeInConfiguredTimeZone(mContext, flight.getArrivalWaypoint()
					.getMostRelevantDateTime());
			// Status code A switches the departure arrow to departed, and L switches the arrival
			// arrow to arrived.
			boolean active = flight.mStatusCode.equals("A");
			boolean landed = flight.mStatusCode.equals("L");
			boolean isYellowAlert = flight.isYellowAlert();
			boolean isRedAlert = flight.isRedAlert();

			// Set up the date of the flight, if any
			holder.time.setText(mFlightViewHelper.getDateStatusString(flight));
			holder.time.setTypeface(mFlightViewHelper.getDateStatusTypeface(flight));
			holder.time.setTextColor(mFlightViewHelper.getDateStatusColorStateList(flight));

			// Setup the departure/arrival times
			if (originDate != null) {
				holder.departs.setText(mFlightViewHelper.getTimeFormat().format(originDate));
			}
			else {
				holder.departs.setText(R.string.unknown);
			}
			if (destDate != null) {
				holder.arrives.setText(mFlightViewHelper.getTimeFormat().format(destDate));
			}
			else {
				holder.arrives.setText(R.string.unknown);
			}

			// Text color is blue, but red on alert
			holder.flightPath.setTextColor(isYellowAlert ? mFlightViewHelper.getRedColorStateList() : mFlightViewHelper
					.getBlueColorStateList());
			holder.airline.setTextColor(isRedAlert ? mFlightViewHelper.getRedColorStateList() : mFlightViewHelper
					.getBlueColorStateList());

			// The canceled icon is chosen from the yellow alert alone. It is shown only for
			// repeating flights and may still be replaced by a grey icon below.
			int imgId;
			if (isYellowAlert) {
				imgId = R.drawable.ic_plane_repeating_canceled_selector;
			}
			else {
				imgId = R.drawable.ic_plane_repeating_normal_selector;
			}

			if (flight.mIsRepeating) {
				holder.planeIcon.setVisibility(View.VISIBLE);
				holder.planeIcon.setImageResource(imgId);
			}
			else {
				holder.planeIcon.setVisibility(View.GONE);
			}

			// Arrows
			if (active) {
				holder.departureIcon.setImageResource(R.drawable.arrow_departed);
			}
			else {
				holder.departureIcon.setImageResource(R.drawable.arrow_departure);
			}
			if (landed) {
				holder.arrivalIcon.setImageResource(R.drawable.arrow_arrived);
			}
			else {
				holder.arrivalIcon.setImageResource(R.drawable.arrow_arrival);
			}

			// Change to grey if there is in-sufficient data, or the flight is overcooked
			if (!flight.hasSufficientData() || DateTimeUtils.isFlightOvercooked(flight)) {
				if (flight.mIsRepeating) {
					imgId = R.drawable.ic_plane_repeating_unknown_selector;
				}
				else {
					imgId = R.drawable.ic_plane_single_unknown_selector;
				}
				holder.planeIcon.setImageResource(imgId);
				holder.airline.setTextColor(mFlightViewHelper.getGreyColorStateList());
				holder.arrives.setTextColor(mFlightViewHelper.getGreyColorStateList());
				holder.arrivalIcon.setImageResource(R.drawable.arrow_arrival);
				holder.departs.setTextColor(mFlightViewHelper.getGreyColorStateList());
				holder.departureIcon.setImageResource(R.drawable.arrow_departure);
				holder.flightPath.setTextColor(mFlightViewHelper.getGreyColorStateList());
				holder.time.setTextColor(mFlightViewHelper.getGreyColorStateList());
			}
			else {
				// Only the time texts are reset to black here; the other colours keep what the
				// alert checks chose.
				holder.arrives.setTextColor(mFlightViewHelper.getBlackColorStateList());
				holder.departs.setTextColor(mFlightViewHelper.getBlackColorStateList());
			}

			if (flight.isTripItFlight()) {
				holder.tripitIcon.setVisibility(View.VISIBLE);
			}
			else {
				holder.tripitIcon.setVisibility(View.GONE);
			}

			// Overnight rows get a yellow background, with extra padding where
			// DataUtils.isAndroid15 reports true.
			if (type == 1) {
				holder.row.setBackgroundResource(R.drawable.yellow_transparent);

				if (DataUtils.isAndroid15()) {
					final float density = mResources.getDisplayMetrics().density;
					// At density 1.5, 5dp rounds to 8px and 10dp to 15px.
					int padding5dp = Math.round(5 * density);
					int padding10dp = Math.round(10 * density);
					holder.row.setPadding(padding5dp, padding5dp, padding10dp, padding5dp);
				}
			}

			// The divider is hidden on the last row and above a header; in the rows flight,
			// flight, header, only the first flight gets one.
			if (position != getCount() - 1 && getItemViewType(position + 1) != 2) {
				holder.divider.setVisibility(View.VISIBLE);
			}
			else {
				holder.divider.setVisibility(View.GONE);
			}
		}
		else if (type == 2) {
			final HeaderViewHolder holder;
			if (v == null) {
				v = mInflater.inflate(R.layout.flight_row_header, parent, false);

				holder = new HeaderViewHolder();
				holder.header = (TextView) v.findViewById(R.id.header);
				v.setTag(holder);
			}
			else {
				holder = (HeaderViewHolder) v.getTag();
			}

			String headerLabel = (String) mList.get(position);
			holder.header.setText(headerLabel);
		}
		else if (type == 3) {
			final LayoverViewHolder holder;
			if (v == null) {
				v = mInflater.inflate(R.layout.layover_row, parent, false);

				holder = new LayoverViewHolder();
				holder.label = (TextView) v.findViewById(R.id.LayoverLabel);
				holder.duration = (TextView) v.findViewById(R.id.LayoverDuration);
				v.setTag(holder);
			}
			else {
				holder = (LayoverViewHolder) v.getTag();
			}

			Layover layover = (Layover) mList.get(position);
			holder.label.setText(mResources.getString(R.string.layover_template, layover.getAirport().mCity));

			String duration = DateTimeUtils.formatDuration(mResources, layover.mDuration);
			// A negative duration is formatted as it is and then wrapped in the overlap template.
			if (layover.mDuration < 0) {
				duration = mContext.getString(R.string.flight_overlap_template, duration);
			}
			holder.duration.setText(duration);

			// Grey = overcooked
			// Red = <1hr layover
			// Etched gray = normal layover
			int labelColor;
			if (layover.mIsOvercooked) {
				labelColor = mFlightViewHelper.getGreyColor();
			}
			else if (layover.mDuration < 60) {
				labelColor = mFlightViewHelper.getRedColor();
			}
			else {
				labelColor = mFlightViewHelper.getEtchedGrayColor();
			}

			holder.label.setTextColor(labelColor);
			holder.duration.setTextColor(labelColor);
		}

		return v;
	}

	/**
	 * Rebuilds the rows only. A caller other than setFlights or the constructor must call
	 * notifyDataSetChanged afterwards so the view and the selection follow.
	 */
	public void calculateList() {
		mList = mFlightViewHelper.calculateAndReturnFlightViewList(mFlights);
	}

	/*
	 * VIEW HOLDERS
	 */

	static class HeaderViewHolder {
		TextView header;
	}

	static class LayoverViewHolder {
		TextView duration;
		TextView label;
	}

	static class FlightViewHolder {
		LinearLayout row;

		// Actual flight information
		CheckBox selected;
		ImageView planeIcon;
		ImageView tripitIcon;
		TextView airline;
		TextView time;

		// Departure and arrival information
		TextView arrives;
		TextView departs;
		TextView flightPath;
		ImageView departureIcon;
		ImageView arrivalIcon;
		View divider;
	}

	@Override
	public void notifyDataSetChanged() {
		// Every notify, including the one from setFlights, prunes the selection against the new
		// rows after the views are told to refresh.
		super.notifyDataSetChanged();

		validateSelection();
	}

	/**
	 * Checks if every item selected is actually in the list of flights.
	 * Removes ones that are not.
	 */
	private void validateSelection() {
		// Flights are collected first and removed afterwards, because removing from the set while
		// iterating over it would throw ConcurrentModificationException. The listener hears only
		// when something was actually removed.
		ArrayList<Flight> invalidFlights = new ArrayList<Flight>();
		for (Flight flight : mSelectedFlights) {
			if (!mList.contains(flight)) {
				invalidFlights.add(flight);
			}
		}

		if (invalidFlights.size() > 0) {
			mSelectedFlights.removeAll(invalidFlights);

			if (mOnSelectionChangedListener != null) {
				mOnSelectionChangedListener.onSelectionChanged(mSelectedFlights.size());
			}
		}
	}
}
