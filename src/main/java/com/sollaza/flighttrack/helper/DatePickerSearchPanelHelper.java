/*
 * Builds the date-and-direction panel of a flight search dialog. It inflates a calendar and a
 * departure/arrival radio group into the dialog's picker container, and restores the picked date
 * and direction from saved state or from the launch arguments. Day changes and radio changes send
 * onPanelItemUpdated with the two-element array from getDateData; the Done button sends
 * onPanelItemPicked with the same array. mDatePicked and mCheckedId track the user's choices so
 * that saveState can write them under the keys the constructor reads first.
 */
package com.sollaza.flighttrack.helper;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;

import com.sollaza.android.util.AndroidUtils;
import com.sollaza.android.widget.CalendarView;
import com.sollaza.flighttrack.R;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class DatePickerSearchPanelHelper extends SearchPanelHelper {

	public static final String DATE_PICKED = "DATE_PICKED";

	public static final String IS_DEPARTURE_RADIO_BUTTON_PRESSED = "IS_DEPARTURE_RADIO_BUTTON_PRESSED";

	// Offset applied to the picked date before the real date is set on the CalendarView
	private static long ONE_MONTH_IN_MILLIS = -1616567296L;

	private Date mDatePicked;

	private int mCheckedId;

	protected DatePickerSearchPanelHelper(SearchPanelId panelId, Activity activity, View dialogView, int filterFieldResId,
			Bundle icicle, Bundle args) {
		super(panelId, activity, dialogView, filterFieldResId, icicle, args);

		// get layout inflaters
		Context themedContext = new ContextThemeWrapper(mActivity, android.R.style.Theme_Holo_Light);
		LayoutInflater inflater = (LayoutInflater) themedContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The container only supplies layout parameters: inflate is called with attachToRoot
		// false, so the panel is not added to it here and is handed out through getView.
		ViewGroup container = (ViewGroup) mDialogView.findViewById(R.id.picker_container);

		// get view
		mRootView = inflater.inflate(R.layout.fragment_date_picker, container, false);

		// Date sources in order: saved DATE_PICKED, then a saved CALENDAR long, then CALENDAR from
		// args, else now. If args exist without CALENDAR, Bundle.getLong returns 0, so the date
		// becomes the epoch rather than today.
		mDatePicked = (icicle != null && icicle.containsKey(DATE_PICKED)) ? new Date(icicle.getLong(DATE_PICKED))
				: (icicle != null && icicle.containsKey("CALENDAR")) ? new Date(icicle.getLong("CALENDAR"))
						: (args != null) ? new Date(args.getLong("CALENDAR")) : new Date();

		// set up calendar
		final CalendarView datePicker = (CalendarView) mRootView.findViewById(R.id.DatePicker);
		final RadioGroup radioGroup = (RadioGroup) mRootView.findViewById(R.id.DepartureOrArrivalGroup);
		datePicker.setShowWeekNumber(false);
		boolean isDeparture = true;
		// Same order as the date: saved radio state, then saved SEARCH_BY_DEPARTURE, then args.
		// With none of them the panel stays on departure, but args lacking the key give false,
		// which selects arrival.
		if (icicle != null && icicle.containsKey(IS_DEPARTURE_RADIO_BUTTON_PRESSED)) {
			isDeparture = icicle.getBoolean(IS_DEPARTURE_RADIO_BUTTON_PRESSED);
		}
		else if (icicle != null && icicle.containsKey("SEARCH_BY_DEPARTURE")) {
			isDeparture = icicle.getBoolean("SEARCH_BY_DEPARTURE");
		}
		else if (args != null) {
			isDeparture = args.getBoolean("SEARCH_BY_DEPARTURE");
		}
		mCheckedId = (isDeparture) ? R.id.DepartureButton : R.id.ArrivalButton;
		// The checked-change listener is attached further down, so this initial check does not
		// notify mListener.
		radioGroup.check(mCheckedId);
		// Set an offset date first, then the real one
		datePicker.setDate(mDatePicked.getTime() - ONE_MONTH_IN_MILLIS);
		datePicker.setDate(mDatePicked.getTime());

		// The selectable range is eleven months on either side of the current time, not of the
		// picked date. For example, on 15 March it runs from 15 April of the previous year to 15
		// February of the next year.
		Calendar minCalendar = Calendar.getInstance();
		Calendar maxCalendar = Calendar.getInstance();
		minCalendar.add(Calendar.MONTH, -11);
		maxCalendar.add(Calendar.MONTH, 11);

		datePicker.setMinDate(minCalendar.getTimeInMillis());
		datePicker.setMaxDate(maxCalendar.getTimeInMillis());

		datePicker.setOnDateChangeListener(new android.widget.CalendarView.OnDateChangeListener() {
			
			@Override
			public void onSelectedDayChange(android.widget.CalendarView view, int year, int month, int dayOfMonth) {
				// GregorianCalendar takes the same zero-based month the callback passes, so
				// mDatePicked becomes local midnight of the chosen day. mDatePicked is what
				// saveState persists, while the listener is given the date read back from the
				// view.
				mDatePicked = new GregorianCalendar(year, month, dayOfMonth).getTime();
				Object[] retObj = getDateData(datePicker, radioGroup);
				mListener.onPanelItemUpdated(mPanelId, retObj);
			}
			
		});
		
		datePicker.setOnDateSelectedListener(new CalendarView.OnDateSelectedListener() {
			
			@Override
			public void onDateSelected(android.widget.CalendarView view, int year, int month, int dayOfMonth) {
				// Choosing a date moves focus to the Done button, which is made visible only on
				// Google TV.
				mRootView.findViewById(R.id.Done).requestFocus();
			}
		});

		// set up departure/arrival radio group
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Stored so that saveState records the latest choice; the value sent to the
				// listener is re-read from the radio group.
				mCheckedId = checkedId;
				Object[] retObj = getDateData(datePicker, radioGroup);

				mListener.onPanelItemUpdated(mPanelId, retObj);
			}
		});

		// set up done button (only shows on Google TV)
		Button doneButton = (Button) mRootView.findViewById(R.id.Done);
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Done reports a final pick rather than an update, then moves focus to the filter
				// field's next-focus-down view. The filter field must declare that view, or the
				// lookup finds nothing to focus.
				Object[] retObj = getDateData(datePicker, radioGroup);
				mListener.onPanelItemPicked(mPanelId, retObj);
				int id = mDialogView.findViewById(mFilterFieldResId).getNextFocusDownId();
				mDialogView.findViewById(id).requestFocus();
			}
		});

		if (AndroidUtils.isGoogleTv(mActivity)) {
			doneButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public View getView() {
		return mRootView;
	}

	@Override
	public void pauseTextWatcher() {
		// Do nothing
	}

	@Override
	public void resumeTextWatcher() {
		// Do nothing
	}

	@Override
	public void onDestroy() {
		//Do nothing
	}

	@Override
	public void saveState(Bundle outState) {
		// Writes the two keys the constructor checks first, so a restored panel prefers them over
		// the CALENDAR and SEARCH_BY_DEPARTURE keys.
		outState.putLong(DATE_PICKED, mDatePicked.getTime());
		outState.putBoolean(IS_DEPARTURE_RADIO_BUTTON_PRESSED, mCheckedId == R.id.DepartureButton);
	}

	private Object[] getDateData(CalendarView datePicker, RadioGroup departureOrArrivalGroup) {
		// Index 0 holds the view's current date and index 1 is TRUE when the departure button is
		// checked; both the update and the pick callbacks receive this layout.
		Object[] retObj = new Object[2];
		retObj[0] = new Date(datePicker.getDate());
		retObj[1] = Boolean.valueOf(departureOrArrivalGroup.getCheckedRadioButtonId() == R.id.DepartureButton);
		return retObj;
	}
}
