package com.sollaza.android.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sollaza.android.Log;
import com.sollaza.android.R;
import com.sollaza.android.text.format.Time;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class CalendarDatePicker extends View {

	/**
	 * Public interface for the callback to be invoked when the selected date
	 * changes.
	 */
	public interface OnDateChangedListener {
		void onDateChanged(CalendarDatePicker view, int year, int month, int day);
	}

	private static final int OUTSIDE_VALID_DATE_RANGE[] = { R.attr.state_cell_outside_of_valid_date_range };
	private static final int CURRENT_DISPLAY_MONTH[] = { R.attr.state_cell_current_display_month };
	private static final int CELL_SELECTED[] = { R.attr.state_cell_selected };
	private static final int CELL_FIRST_SELECTED[] = { R.attr.state_cell_selection_first };
	private static final int CELL_LAST_SELECTED[] = { R.attr.state_cell_selection_last };
	private static final int CELL_TODAY[] = { R.attr.state_cell_today };

	private static final int MODE_SINGLE[] = { R.attr.state_mode_single };
	private static final int MODE_RANGE[] = { R.attr.state_mode_range };
	private static final int MODE_HYBRID[] = { R.attr.state_mode_hybrid };

	private static final int POPUP_WIDTH_HEIGHT = 72;

	// Specify the columns/rows in the grid
	private static final int COLUMNS = 7;
	private static final int ROWS = 6;

	private float mScaledDensity;
	private int mPopupWidthHeight;
	private Drawable mGridBackgroundDrawable;
	private Drawable mPopupDrawable;
	private Drawable mHeaderDrawable;
	private Drawable mNextMonthDrawable;
	private Drawable mPrevMonthDrawable;
	private boolean mCalculateHeaderHeight;
	private Typeface mPopupCellTextTypeface;
	private int mDayNameTextColor;
	private float mDayNameTextSize;
	private Typeface mDayNameTextTypeface;
	private Typeface mHeaderTextTypeface;
	private int mHeaderTextColor;
	private Typeface mHeaderInstructionsTextTypeface;
	private int mHeaderInstructionsTextColor;
	private String mHeaderInstructionText;
	private float mHeaderInstructionsTextSize;
	private float mHeaderTextSize;
	private Drawable mCellDrawable;
	private Drawable mTodayCellDrawable;
	private Drawable mStateCellDrawable;
	private Drawable mRangeStartCellDrawable;
	private Drawable mRangeEndCellDrawable;
	private Drawable mOtherMonthCellDrawable;
	private Typeface mCellTextTypeface;
	private ColorStateList mCellTextColor;
	private float mCellTextSize;
	private Typeface mTodayCellTextTypeface;
	private ColorStateList mTodayCellTextColor;
	private float mTodayCellTextSize;
	private Typeface mOtherMonthCellTextTypeface;
	private ColorStateList mOtherMonthCellTextColor;
	private float mOtherMonthCellTextSize;
	private ColorStateList mPopupCellTextColor;
	private boolean mAllowHybridDragging;
	private boolean mDrawGridLines;
	private boolean mOneWayResearchMode;
	// An interpolator to interpolate the animation steps.
	private Interpolator mAnimationInterpolator;
	// Callback when the date changes.
	private OnDateChangedListener mOnDateChangedListener;
	// The abbreviated names of the days of the week to be displayed in the header.
	private String[] mDayNames;
	// The header height as a float. This is held here as a cache so we don't have to get it
	// for every call to invalidate. Only call calculateMeasurements() to update it.
	private float mHeaderHeight;
	// The width of each cell as a float. This is held here as a cache so we don't have to get it
	// for every call to invalidate. Only call calculateMeasurements() to update it.
	private float mCellWidth;
	// The height of each cell as a float. This is held here as a cache so we don't have to get it
	// for every call to invalidate. Only call calculateMeasurements() to update it.
	private float mCellHeight;
	// The bounding rectangle for the previous month touch target.
	private Rect mArrowPrevRect;
	// The bounding rectangle for the next month touch target.
	private Rect mArrowNextRect;
	// The popup window shown on calendar touch events
	private PopupWindow mPopupWindow;
	// The text view for the popup window
	private TextView mPopupTextView;
	// The paint used for drawing to this view on the screen.
	private Paint mPaint;
	// A paint used for clearing backgrounds, for any reason.
	private Paint mClearPaint;
	// A Canvas(Bitmap) for drawing the calendar requests.
	private Canvas mCanvas;
	// The bitmap for the whole view.
	private Bitmap mBitmap;
	// The height of the view.
	private int mHeight;
	// The width of the view.
	private int mWidth;
	// The message queue for all user requests, to help with synchronization later
	private Queue<Message> mMessageQueue;
	// The current calendar month being displayed
	private MonthDisplayHelper mMonthDisplayHelper;
	// The current date
	private Time mToday;
	// Whether or not the user is grabbing a selected date range start or end handle.
	private boolean mStartHandleGrabbed;
	private boolean mEndHandleGrabbed;
	// The time for the latest user touch location
	private Time mTouchMoveTime;
	// Table of day properties.
	private Cell mCellStateCache[][];
	// The cell (calendar) that was touched when an user action starts.
	private int mTouchDownRow = -1;
	private int mTouchDownColumn = -1;
	// The cell (calendar) where the latest user action occurred.
	private int mTouchMoveRow = -1;
	private int mTouchMoveColumn = -1;
	// The mode for selecting dates.
	private SelectionMode mSelectionMode;
	// Whether or not the user has ever touched the screen.
	private boolean mTouchEventHasHappened = false;
	// Whether or not we switched from one calendar cell to another during touch
	private boolean mTouchCellChanged = false;
	// Whether or not the entire calendar should be redrawn from scratch
	private boolean mMarkAllCellsDirty = false;
	// Whether or not the header needs to be redrawn
	private boolean mDrawHeader = true;
	// Whether or not the header shadow is drawn
	private boolean mDrawHeaderShadow = false;
	// Manage the day range only via this helper.
	private DateHelper mDateHelper;
	// Whether or not the animating is taking place.
	private boolean mIsAnimating = false;
	// On animate, the start date in milliseconds.
	private long mAnimationStart;
	// The duration the animating will take in milliseconds.
	private long mAnimationDuration = 250; // Defaults to 250ms.
	// The translation height for the draw.
	private float mAnimationDistance;
	// The animation bitmap of this current view.
	private Bitmap mAnimationBitmap;

	public CalendarDatePicker(Context context) {
		super(context);
		init(context);
	}

	public CalendarDatePicker(Context context, AttributeSet attrs) {
		super(context, attrs);

		float density = context.getResources().getDisplayMetrics().density;

		// Get all of our attributes
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.CalendarDatePicker);
		mGridBackgroundDrawable = attributes.getDrawable(R.styleable.CalendarDatePicker_gridBackground);
		mPopupDrawable = attributes.getDrawable(R.styleable.CalendarDatePicker_popupBackground);

		// -1 marks a missing attribute. It switches on the automatic header height below.
		mHeaderHeight = attributes.getDimension(R.styleable.CalendarDatePicker_headerHeight, -1);
		mHeaderDrawable = attributes.getDrawable(R.styleable.CalendarDatePicker_calendarHeaderBackground);
		mPrevMonthDrawable = attributes.getDrawable(R.styleable.CalendarDatePicker_previousMonthBackground);
		mNextMonthDrawable = attributes.getDrawable(R.styleable.CalendarDatePicker_nextMonthBackground);
		mCellDrawable = attributes.getDrawable(R.styleable.CalendarDatePicker_cellBackground);
		mTodayCellDrawable = attributes.getDrawable(R.styleable.CalendarDatePicker_todayCellBackground);
		mOtherMonthCellDrawable = attributes.getDrawable(R.styleable.CalendarDatePicker_otherMonthCellBackground);
		mRangeStartCellDrawable = attributes.getDrawable(R.styleable.CalendarDatePicker_rangeStartCellBackground);
		mRangeEndCellDrawable = attributes.getDrawable(R.styleable.CalendarDatePicker_rangeEndCellBackground);

		mStateCellDrawable = attributes.getDrawable(R.styleable.CalendarDatePicker_stateCellDrawable);

		mPopupCellTextColor = attributes.getColorStateList(R.styleable.CalendarDatePicker_popupCellTextColor);
		int popupCellTextTypeface = attributes.getInt(R.styleable.CalendarDatePicker_popupCellTextStyle,
				Typeface.BOLD);
		mPopupCellTextTypeface = Typeface.defaultFromStyle(popupCellTextTypeface);

		mTodayCellTextSize = attributes.getDimension(R.styleable.CalendarDatePicker_todayCellTextSize, -1);
		// The -1 sentinel means "derive from the cell size". The flag remembers that the size came
		// from XML, so onSizeChanged does not reset it.
		mTodayCellTextSizeSet = mTodayCellTextSize > -1;
		mTodayCellTextColor = attributes.getColorStateList(R.styleable.CalendarDatePicker_todayCellTextColor);
		int todayCellTextTypeface = attributes.getInt(R.styleable.CalendarDatePicker_todayCellTextStyle,
				Typeface.BOLD);
		mTodayCellTextTypeface = Typeface.defaultFromStyle(todayCellTextTypeface);

		mCellTextSize = attributes.getDimension(R.styleable.CalendarDatePicker_cellTextSize, -1);
		mCellTextSizeSet = mCellTextSize > -1;
		mCellTextColor = attributes.getColorStateList(R.styleable.CalendarDatePicker_cellTextColor);
		int cellTextTypeface = attributes.getInt(R.styleable.CalendarDatePicker_cellTextStyle, Typeface.BOLD);
		mCellTextTypeface = Typeface.defaultFromStyle(cellTextTypeface);

		mOtherMonthCellTextSize = attributes.getDimension(R.styleable.CalendarDatePicker_otherMonthCellTextSize, -1);
		mOtherMonthCellTextSizeSet = mOtherMonthCellTextSize > -1;
		mOtherMonthCellTextColor = attributes
				.getColorStateList(R.styleable.CalendarDatePicker_otherMonthCellTextColor);
		int otherMonthCellTextTypeface = attributes.getInt(
				R.styleable.CalendarDatePicker_otherMonthCellTextStyle, Typeface.BOLD);
		mOtherMonthCellTextTypeface = Typeface.defaultFromStyle(otherMonthCellTextTypeface);

		mHeaderTextSize = attributes.getDimension(R.styleable.CalendarDatePicker_headerTextSize, 20 * density);
		mHeaderTextColor = attributes.getInt(R.styleable.CalendarDatePicker_headerTextColor, 0xFF444444);
		int headerTextTypeface = attributes.getInt(R.styleable.CalendarDatePicker_headerTextStyle, Typeface.BOLD);
		mHeaderTextTypeface = Typeface.defaultFromStyle(headerTextTypeface);

		mHeaderInstructionText = attributes.getString(R.styleable.CalendarDatePicker_headerInstructionText);
		mHeaderInstructionTextReserved = attributes.getBoolean(
				R.styleable.CalendarDatePicker_headerInstructionTextSpaceReserved, false);

		mHeaderInstructionsTextSize = attributes.getDimension(
				R.styleable.CalendarDatePicker_headerInstructionsTextSize, 12 * density);
		mHeaderInstructionsTextColor = attributes.getInt(
				R.styleable.CalendarDatePicker_headerInstructionsTextColor, 0xFF444444);
		int headerInstructionsTextTypeface = attributes.getInt(
				R.styleable.CalendarDatePicker_headerInstructionsTextStyle, Typeface.NORMAL);
		mHeaderInstructionsTextTypeface = Typeface.defaultFromStyle(headerInstructionsTextTypeface);

		mDayNameTextSize = attributes.getDimension(R.styleable.CalendarDatePicker_dayNameTextSize, 10.5f * density);
		mDayNameTextColor = attributes.getInt(R.styleable.CalendarDatePicker_dayNameTextColor, 0xFF444444);
		int dayNameTextTypeface = attributes.getInt(R.styleable.CalendarDatePicker_dayNameTextStyle,
				Typeface.BOLD);
		mDayNameTextTypeface = Typeface.defaultFromStyle(dayNameTextTypeface);

		mDrawGridLines = attributes.getBoolean(R.styleable.CalendarDatePicker_drawGridLines, true);
		mAllowHybridDragging = attributes.getBoolean(R.styleable.CalendarDatePicker_allowHybridDragging, false);

		mCalculateHeaderHeight = mHeaderHeight < 0;

		// No longer need the TypedArray, so recycle it
		attributes.recycle();

		init(context);
	}

	private boolean mTodayCellTextSizeSet;
	private boolean mCellTextSizeSet;
	private boolean mOtherMonthCellTextSizeSet;
	private boolean mHeaderInstructionTextReserved;

	@Override
	protected void onDraw(Canvas canvas) {

		// Everything is drawn into mBitmap first and then copied to the screen. That is what lets
		// clean cells keep their old contents between frames.
		if (mIsAnimating) {
			doAnimationDraw(mCanvas);
		} else {
			doDraw(mCanvas);
		}
		canvas.drawBitmap(mBitmap, 0, 0, null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mTouchEventHasHappened = true;

		// Deal with touch events that are in the calendar
		mTouchMoveRow = getRowAt(event.getY());
		mTouchMoveColumn = getColumnAt(event.getX());

		// Row -1 stands for any touch in the header, so rows are clamped to -1..5. Columns are
		// clamped to 0..6, so a touch past either edge still maps to a grid cell.
		if (mTouchMoveRow < -1)
			mTouchMoveRow = -1;
		else if (mTouchMoveRow >= ROWS)
			mTouchMoveRow = ROWS - 1;

		if (mTouchMoveColumn < 0)
			mTouchMoveColumn = 0;
		else if (mTouchMoveColumn >= COLUMNS)
			mTouchMoveColumn = COLUMNS - 1;

		// Hours, minutes and seconds are zeroed so that equals() and before()/after() compare
		// against the stored selection dates day by day.
		mTouchMoveTime = new Time();
		mTouchMoveTime.year = mMonthDisplayHelper.getYearAt(mTouchMoveRow, mTouchMoveColumn);
		mTouchMoveTime.month = mMonthDisplayHelper.getMonthAt(mTouchMoveRow, mTouchMoveColumn);
		mTouchMoveTime.monthDay = mMonthDisplayHelper.getDayAt(mTouchMoveRow, mTouchMoveColumn);
		mTouchMoveTime.hour = 0;
		mTouchMoveTime.minute = 0;
		mTouchMoveTime.second = 0;
		mTouchMoveTime.normalize(true);

		// The header is only checked when the touch was not handled as a calendar touch.
		if (!processCalendarTouch(event)) {
			processHeaderTouch(event);
		}

		// Always consuming the event keeps move and up events coming to this view after the down.
		return true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (w > 0 && h > 0) {
			mWidth = w;
			mHeight = h;

			mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			mCanvas = new Canvas(mBitmap);

			// Reset the text sizes that weren't explicitly set in XML, so they get recalculated
			if (!mTodayCellTextSizeSet) {
				// Sizes not given in XML are reset to -1 so calculateMeasurements derives them
				// again from the new cell size. Sizes given in XML are kept.
				mTodayCellTextSize = -1;
			}
			if (!mCellTextSizeSet) {
				mCellTextSize = -1;
			}
			if (!mOtherMonthCellTextSizeSet) {
				mOtherMonthCellTextSize = -1;
			}

			calculateMeasurements();
		}
		// A new bitmap is blank, so the header and every cell must be painted again.
		mDrawHeader = true;
		markAllCellsDirty();
		mMarkAllCellsDirty = true;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}

		SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());

		// Start date
		mMessageQueue.add(new Message(MessageType.START, ss.selectedStartDay, ss.selectedStartMonth, ss.selectedStartYear));
		// End date
		mMessageQueue.add(new Message(MessageType.END, ss.selectedEndDay, ss.selectedEndMonth, ss.selectedEndYear));
		// Single selected date
		mMessageQueue.add(new Message(MessageType.SINGLE, ss.selectedDay, ss.selectedMonth, ss.selectedYear));
		// Max range
		mDateHelper.setMaxRange(ss.maxRange);
		// Setup the new time for today.
		mToday = new Time(System.currentTimeMillis());
		mToday.hour = 0;
		mToday.minute = 0;
		mToday.second = 0;
		mToday.normalize(true);
		// One way research
		mOneWayResearchMode = ss.oneWayResearchMode;
		// Setup the drag flags
		mAllowHybridDragging = ss.allowHybridDragging;
		// Reorient the month view back to the year and month.
		mMonthDisplayHelper = new MonthDisplayHelper(ss.year, ss.month);
		// Reset the instruction text
		setHeaderInstructionText(ss.instructionText);
		// Update the cached cells.
		markAllCellsDirty();
		// The cell cache is rebuilt after the month helper is replaced, so the cells match the
		// restored month.
		initCellCache();
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState);
		// A missing end is left at zero, which restores as a cleared date.
		if (mDateHelper.getSelectedStartTime() != null) {
			ss.selectedStartDay = getStartDayOfMonth();
			ss.selectedStartMonth = getStartMonth();
			ss.selectedStartYear = getStartYear();
		}
		if (mDateHelper.getSelectedEndTime() != null) {
			ss.selectedEndDay = getEndDayOfMonth();
			ss.selectedEndMonth = getEndMonth();
			ss.selectedEndYear = getEndYear();
		}
		if (mSelectionMode == SelectionMode.SINGLE) {
			ss.selectedDay = getDayOfMonth();
			ss.selectedMonth = getMonth();
			ss.selectedYear = getYear();
		}
		ss.maxRange = mDateHelper.getMaxRange();
		ss.month = mMonthDisplayHelper.getMonth();
		ss.year = mMonthDisplayHelper.getYear();
		ss.oneWayResearchMode = mOneWayResearchMode;
		ss.allowHybridDragging = mAllowHybridDragging;
		ss.instructionText = mHeaderInstructionText;
		return ss;
	}

	private void init(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		mScaledDensity = dm.scaledDensity;
		// At a scaled density of 2 this gives a 144 px popup.
		mPopupWidthHeight = (int) (POPUP_WIDTH_HEIGHT * mScaledDensity);

		// Set defaults on some of the settings
		if (mGridBackgroundDrawable == null) {
			mGridBackgroundDrawable = new ColorDrawable(Color.TRANSPARENT);
		}
		if (mPopupDrawable == null) {
			mPopupDrawable = new ColorDrawable(0xFFE4E4E4);
		}
		if (mHeaderDrawable == null) {
			mHeaderDrawable = new ColorDrawable(0xFFE4E4E4);
		}
		if (mPrevMonthDrawable == null) {
			mPrevMonthDrawable = getResources().getDrawable(R.drawable.bg_calendar_previous);
		}
		if (mNextMonthDrawable == null) {
			mNextMonthDrawable = getResources().getDrawable(R.drawable.bg_calendar_next);
		}
		if (mCellTextColor == null) {
			mCellTextColor = getResources().getColorStateList(android.R.color.primary_text_light);
		}
		if (mPopupCellTextColor == null) {
			mPopupCellTextColor = mCellTextColor;
		}
		if (mTodayCellTextColor == null) {
			mTodayCellTextColor = mCellTextColor;
		}

		// Set up the default animation
		if (mAnimationInterpolator == null) {
			mAnimationInterpolator = new AccelerateDecelerateInterpolator();
		}

		// Load the days of the week
		mDayNames = new String[] { DateUtils.getDayOfWeekString(Calendar.SUNDAY, DateUtils.LENGTH_SHORT),
				DateUtils.getDayOfWeekString(Calendar.MONDAY, DateUtils.LENGTH_SHORT),
				DateUtils.getDayOfWeekString(Calendar.TUESDAY, DateUtils.LENGTH_SHORT),
				DateUtils.getDayOfWeekString(Calendar.WEDNESDAY, DateUtils.LENGTH_SHORT),
				DateUtils.getDayOfWeekString(Calendar.THURSDAY, DateUtils.LENGTH_SHORT),
				DateUtils.getDayOfWeekString(Calendar.FRIDAY, DateUtils.LENGTH_SHORT),
				DateUtils.getDayOfWeekString(Calendar.SATURDAY, DateUtils.LENGTH_SHORT), };

		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mClearPaint = new Paint();
		mClearPaint.setXfermode(new PorterDuffXfermode(Mode.CLEAR));

		// Create a popup window and view
		mPopupTextView = new TextView(context);
		mPopupTextView.setLayoutParams(new ViewGroup.LayoutParams(mPopupWidthHeight, mPopupWidthHeight));
		mPopupTextView.setIncludeFontPadding(false);
		mPopupTextView.setBackgroundDrawable(mPopupDrawable);
		mPopupTextView.setTextSize(25.199999f);
		
		if (mStateCellDrawable != null) {
			// When using the new features of this component, then we use the text color from the cell, not the popup.
			mPopupTextView.setTextColor(mCellTextColor.getColorForState(CELL_SELECTED, Color.BLACK));
		} else {
			// Otherwise continue to use the old provided popup settings.
			mPopupTextView.setTextColor(mPopupCellTextColor);
		}

		mPopupTextView.setTypeface(mPopupCellTextTypeface);
		mPopupTextView.setGravity(Gravity.CENTER);
		mPopupTextView.setShadowLayer(0.1f, 0, 1, 0x88FFFFFF);

		// The popup is not focusable, so touches keep going to the calendar while it is shown.
		mPopupWindow = new PopupWindow(mPopupTextView, mPopupWidthHeight, mPopupWidthHeight, false);

		mToday = new Time(System.currentTimeMillis());
		mToday.hour = 0;
		mToday.minute = 0;
		mToday.second = 0;
		mToday.normalize(true);
		mMonthDisplayHelper = new MonthDisplayHelper(mToday.year, mToday.month);

		// Setup the default dates
		if (mDateHelper == null) {
			mDateHelper = new DateHelper();
		}

		// Init caches
		initCellCache();

		// Setup the message queue
		mMessageQueue = new LinkedList<Message>();
	}

	private void processHeaderTouch(MotionEvent event) {
		// If an animation is taking place do nothing in regards the header touch observables.
		if (mIsAnimating) {
			return;
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			int x = (int) event.getX();
			int y = (int) event.getY();

			// The rects are copied so that enlarging the touch targets does not change the rects
			// the arrows are drawn into.
			Rect prevMonthRect = new Rect(mArrowPrevRect);
			Rect nextMonthRect = new Rect(mArrowNextRect);

			// The touch targets reach down to the bottom of the header, past the day-name row the
			// drawn arrows stop above.
			prevMonthRect.bottom = (int) mHeaderHeight;
			nextMonthRect.bottom = (int) mHeaderHeight;

			// Make tapping even easier for the previous and next arrow images
			prevMonthRect.right += mDayNameTextSize;
			nextMonthRect.left -= mDayNameTextSize;

			if (prevMonthRect.contains(x, y)) {
				// Make sure the minimum time hasn't been passed, by getting the first day of the month.
				Time t = new Time();
				t.monthDay = 1;
				t.month = mMonthDisplayHelper.getMonth();
				t.year = mMonthDisplayHelper.getYear();
				// This mirrors setHeaderStates: moving back is allowed only while the 1st of the
				// displayed month is after the minimum.
				if (mDateHelper.getMinTime() == null || t.after(mDateHelper.getMinTime())) {
					startAnimation(AnimationDirection.PREVIOUS);
				}
			} else if (nextMonthRect.contains(x, y)) {
				// Make sure the maximum time hasn't been passed, by getting the last day of the month
				Time t = new Time();
				t.monthDay = mMonthDisplayHelper.getNumberOfDaysInMonth();
				t.month = mMonthDisplayHelper.getMonth();
				t.year = mMonthDisplayHelper.getYear();
				if (mDateHelper.getMaxTime() == null || t.before(mDateHelper.getMaxTime())) {
					startAnimation(AnimationDirection.NEXT);
				}
			}
			break;
		}
	}

	private boolean processCalendarTouch(MotionEvent event) {
		boolean updateCalendar = false;

		long tmpTime = mTouchMoveTime.toMillis(true);
		boolean touchInCalendar = mTouchMoveRow > -1 && mTouchMoveRow > -1;
		boolean meetsMinTime = mDateHelper.getMinTime() == null || tmpTime >= mDateHelper.getMinTime().toMillis(true);
		boolean meetsMaxTime = mDateHelper.getMaxTime() == null || tmpTime <= mDateHelper.getMaxTime().toMillis(true);

		// Get the x/y coordinates for the touched location in the calendar
		int[] coords = new int[2];
		getLocationInWindow(coords);
		// The popup is centred horizontally over the touched column. With a 72 px popup and 60 px
		// cells it shifts 6 px to the left of the cell edge.
		int x = mTouchMoveColumn * ((int) (mCellWidth)) + coords[0] - ((int) ((mPopupWidthHeight - mCellWidth) / 2f));
		// This is pretty cheesy, but makes the popup window look much better
		int y = mTouchMoveRow * ((int) (mCellHeight)) + coords[1] - (mPopupWidthHeight / 2);

		// If we just touched down on the calendar
		if (event.getAction() == MotionEvent.ACTION_DOWN && meetsMinTime && meetsMaxTime && touchInCalendar
				&& mTouchDownRow < 0 && mTouchDownColumn < 0) {
			// Remember where we started
			mTouchDownRow = mTouchMoveRow;
			mTouchDownColumn = mTouchMoveColumn;

			// Determine if the start or end handle is being grabbed
			mStartHandleGrabbed = mTouchMoveTime.equals(mDateHelper.getSelectedStartTime());
			// Touching down on an existing range end grabs that end, so a drag moves it instead of
			// starting a new range.
			mEndHandleGrabbed = mTouchMoveTime.equals(mDateHelper.getSelectedEndTime());

			// Correctly initialize the selected range
			if (!mStartHandleGrabbed && !mEndHandleGrabbed && mSelectionMode != SelectionMode.HYBRID) {
				// A down on any other day outside HYBRID mode collapses the range onto that day
				// and treats the end as grabbed. The drag that follows then stretches the range
				// from the touched day.
				mMessageQueue.add(new Message(MessageType.START, mTouchMoveTime));
				mMessageQueue.add(new Message(MessageType.END, mTouchMoveTime));
				mEndHandleGrabbed = true;
			}

			mPopupWindow.showAtLocation(this, Gravity.NO_GRAVITY, x, y);
		}

		// Update to see if we switched cells
		if (mTouchDownRow != mTouchMoveRow || mTouchDownColumn != mTouchMoveColumn) {
			// Once set, this stays true until ACTION_UP, even if the finger comes back to the
			// starting cell.
			mTouchCellChanged = true;
		}

		// If we're not outside the calendar
		if (touchInCalendar && meetsMinTime && meetsMaxTime) {
			// Update the popup window.
			mPopupTextView.setText(String.valueOf(mTouchMoveTime.monthDay));
			mPopupWindow.update(x, y, mPopupWidthHeight, mPopupWidthHeight);

			// Process selection
			if (mSelectionMode == SelectionMode.SINGLE) {
				mMessageQueue.add(new Message(MessageType.SINGLE, mTouchMoveTime));
				updateCalendar = true;
				mPopupWindow.showAtLocation(this, Gravity.NO_GRAVITY, x, y);
			} else if (mSelectionMode == SelectionMode.RANGE) {
				int maxRange = mDateHelper.getMaxRange();
				// Check to see if the user is grabbed a handle (indicating they only want to adjust the range)
				if (mStartHandleGrabbed) {
					updateCalendar = processStartHandleGrabbed(maxRange, x, y);
				} else if (mEndHandleGrabbed) {
					updateCalendar = processEndHandleGrabbed(maxRange, x, y);
				}
			}
		}

		// If we're outside the valid date range
		if (!meetsMinTime || !meetsMaxTime) {
			// Hide the popup view
			mPopupWindow.dismiss();
		}

		// Check to see if any dragging is taking place
		if (mAllowHybridDragging && mSelectionMode == SelectionMode.HYBRID && event.getAction() == MotionEvent.ACTION_MOVE
				&& (mStartHandleGrabbed || mEndHandleGrabbed) && meetsMaxTime && meetsMinTime) {

			// Get the current start and end times from the date helper
			Time end = mDateHelper.getSelectedEndTime();
			Time start = mDateHelper.getSelectedStartTime();

			// Determine which handle is being dragged.
			if (mEndHandleGrabbed && mStartHandleGrabbed) {
				if (mTouchMoveTime.before(start)) {
					// Set the start time to grab point within drag mode
					mMessageQueue.add(new Message(MessageType.START, mTouchMoveTime));
					updateCalendar = true;
				} else if (mTouchMoveTime.after(end)) {
					// Set the end time to grab point within drag mode
					mMessageQueue.add(new Message(MessageType.END, mTouchMoveTime));
					updateCalendar = true;
				}
			} else if (mEndHandleGrabbed && !mTouchMoveTime.equals(end)) {
				// Moving end marker
				mMessageQueue.add(new Message(MessageType.END, mTouchMoveTime));
				updateCalendar = true;

			} else if (mStartHandleGrabbed && !mTouchMoveTime.equals(start) && end == null) {
				// Without an end date, dragging the start handle turns it into the end handle.
				mStartHandleGrabbed = false;
				mEndHandleGrabbed = true;
				// Setup the end handle to drag with the grab point.
				mMessageQueue.add(new Message(MessageType.END, mTouchMoveTime));
				updateCalendar = true;

			} else if (mStartHandleGrabbed && !mTouchMoveTime.equals(start) && end != null) {
				// Move start marker
				mMessageQueue.add(new Message(MessageType.START, mTouchMoveTime));
				updateCalendar = true;
			}
		}

		// If we just removed our finger from the screen
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// Hide the popup view
			mPopupWindow.dismiss();

			if (touchInCalendar) {
				// Process date selection
				if (mSelectionMode == SelectionMode.SINGLE) {
					if (meetsMinTime && meetsMaxTime) {
						mMessageQueue.add(new Message(MessageType.SINGLE, mTouchMoveTime));
						updateCalendar = true;
					}
				} else if (mSelectionMode == SelectionMode.RANGE) {
					// A tap that did not move, or a drag that ended with start and end on the same
					// day, becomes a two-day selection.
					if (!mTouchCellChanged
							|| mDateHelper.getSelectedStartTime().equals(mDateHelper.getSelectedEndTime())) {
						// If the touched day is before the max date, select it and the day after
						if (mDateHelper.getMaxTime() == null || mTouchMoveTime.before(mDateHelper.getMaxTime())) {
							// Select two days
							mMessageQueue.add(new Message(MessageType.START, mTouchMoveTime));
							Time tmpEndTime = new Time();
							// normalize carries an overflowing day into the next month, so a tap
							// on Jan 31 ends the range on Feb 1.
							setAndNormalizeTime(tmpEndTime, mTouchMoveTime.monthDay + 1, mTouchMoveTime.month,
									mTouchMoveTime.year);
							mMessageQueue.add(new Message(MessageType.END, tmpEndTime));
						} else {
							// Otherwise select the touched day and the day before
							mMessageQueue.add(new Message(MessageType.END, mTouchMoveTime));
							Time tmpStartTime = new Time();
							setAndNormalizeTime(tmpStartTime, mTouchMoveTime.monthDay - 1, mTouchMoveTime.month,
									mTouchMoveTime.year);
							mMessageQueue.add(new Message(MessageType.START, tmpStartTime));
						}
						updateCalendar = true;
					}
				} else if (mSelectionMode == SelectionMode.HYBRID) {
					Time start = mDateHelper.getSelectedStartTime();
					Time end = mDateHelper.getSelectedEndTime();
					Time minTime = mDateHelper.getMinTime();
					Time maxTime = mDateHelper.getMaxTime();

					// Only accept touches within the min/max date range
					if ((maxTime == null || mTouchMoveTime.before(maxTime) || mTouchMoveTime.equals(maxTime))
							&& (minTime == null || mTouchMoveTime.after(minTime) || mTouchMoveTime.equals(minTime))) {
						// A start date without an end date: the touch sets the end date
						if (start != null && end == null
								&& (mTouchMoveTime.equals(start) || mTouchMoveTime.after(start)) && !mOneWayResearchMode) {
							// Set the end date, by default the range will be from the start to end (clamped by max)
							mMessageQueue.add(new Message(MessageType.END, mTouchMoveTime));
							updateCalendar = true;
						} else if (mAllowHybridDragging && start != null && end != null && mStartHandleGrabbed
								&& (mTouchMoveTime.before(start) || mTouchMoveTime.equals(start) || !mEndHandleGrabbed)) {
							// Adjust the start time
							mMessageQueue.add(new Message(MessageType.START, mTouchMoveTime));
							updateCalendar = true;
						} else if (mAllowHybridDragging && start != null && end != null && mEndHandleGrabbed) {
							// Adjust the end time
							mMessageQueue.add(new Message(MessageType.END, mTouchMoveTime));
							updateCalendar = true;
						} else if (start != null && end != null) {
							// Replace the currently selected range with a new start date.
							mMessageQueue.add(new Message(MessageType.END, null));
							// The END is cleared first, so the old end does not pair with the new
							// start.
							mMessageQueue.add(new Message(MessageType.START, mTouchMoveTime));
							updateCalendar = true;
						} else {
							// Just reset the start
							mMessageQueue.add(new Message(MessageType.START, mTouchMoveTime));
							updateCalendar = true;
							// After a lone start has been set, one-way mode is switched off, so
							// the next touch can add an end.
							mOneWayResearchMode = false;
						}
					}
				}
			}

			// No longer manipulating the start or end grab points
			mStartHandleGrabbed = mEndHandleGrabbed = false;

			// Reset the touch down, touch move and touch cell changed
			mTouchDownRow = mTouchDownColumn = -1;
			mTouchMoveRow = mTouchMoveColumn = -1;
			mTouchCellChanged = false;
		}

		// Update the states of the cell's
		if (updateCalendar) {
			invalidate();
		}

		return touchInCalendar;
	}

	private boolean processStartHandleGrabbed(int maxRange, int x, int y) {
		boolean updateCalendar = false;

		// User grabbed lower handle (e.g. start date), only move it while the range stays within the max
		if (maxRange > 0) {
			// The day range counts both ends. With a max range of 0 or less, dragging a handle
			// never moves it.
			if (getDayRange(mTouchMoveTime, mDateHelper.getSelectedEndTime()) <= maxRange) {
				mMessageQueue.add(new Message(MessageType.START, mTouchMoveTime));
				updateCalendar = true;
				mPopupWindow.showAtLocation(this, Gravity.NO_GRAVITY, x, y);
				mPopupWindow.update();
			} else {
				mPopupWindow.dismiss();
			}
		}
		return updateCalendar;
	}

	private boolean processEndHandleGrabbed(int maxRange, int x, int y) {
		boolean updateCalendar = false;

		// User grabbed upper handle (e.g. end date), only move it while the range stays within the max
		if (maxRange > 0) {
			if (getDayRange(mDateHelper.getSelectedStartTime(), mTouchMoveTime) <= maxRange) {
				mMessageQueue.add(new Message(MessageType.END, mTouchMoveTime));
				updateCalendar = true;
				mPopupWindow.showAtLocation(this, Gravity.NO_GRAVITY, x, y);
				mPopupWindow.update();
			} else {
				mPopupWindow.dismiss();
			}
		}

		return updateCalendar;
	}

	/**
	 * Draws the entire view on the screen.
	 */
	private void doDraw(Canvas canvas) {
		updateStateCache();
		drawGridBackground(canvas);
		drawCalendar(canvas);
		if (mDrawHeader) {
			drawHeader(canvas);
		}
	}

	/**
	 * Draws the background color of the calendar.
	 */
	private void drawGridBackground(Canvas canvas) {
		// The background starts 1 px below the header so it does not paint over the header's
		// bottom edge.
		mGridBackgroundDrawable.setBounds(0, (int) mHeaderHeight + 1, mWidth, mHeight);
		mGridBackgroundDrawable.draw(canvas);
	}

	/**
	 * Draw the full calendar to the screen.
	 */
	private void drawCalendar(Canvas canvas) {
		drawCalendarGrid(canvas);
	}

	/**
	 * Draw's the calender grid lines and calendar background
	 */
	private void drawCalendarGrid(Canvas canvas) {

		drawCalendarGridCells(canvas);

		if (mDrawGridLines) {
			drawCalendarGridLines(canvas);
		}
	}

	private int[] combineStates(int[] stateOne, int[] stateTwo) {
		// The two arrays are joined in order, so [a] and [b, c] give [a, b, c]. A new array is
		// allocated on every call.
		int[] output = new int[stateOne.length + stateTwo.length];
		for (int i = 0; i < output.length; i++) {
			output[i] = (i < stateOne.length) ? stateOne[i] : stateTwo[i - stateOne.length];
		}
		return output;
	}

	private void drawCalendarGridCell(Canvas canvas, int row, int col) {
		// Create the cell now.
		int[] drawingState = new int[0];
		// With grid lines, each cell is shrunk by 1 px so the line stays visible. Without them,
		// each cell is grown by 1 px to overlap its neighbours and leave no seam.
		int gridLineOffset = mDrawGridLines ? -1 : 1;
		final int cellLeft = (int) (col * mCellWidth + 0.5);
		final int cellTop = (int) (row * mCellHeight + mHeaderHeight + 0.5);
		final int cellRight = (int) ((col + 1) * mCellWidth + gridLineOffset + 0.5);
		final int cellBottom = (int) ((row + 1) * mCellHeight + mHeaderHeight + gridLineOffset + 0.5);

		// Make default attributes
		float cellTextSize = mCellTextSize;
		ColorStateList cellTextColor = mCellTextColor;
		Typeface cellTextTypeface = mCellTextTypeface;

		// Extract the time.
		Time timeAt = new Time();
		timeAt.monthDay = mMonthDisplayHelper.getDayAt(row, col);
		timeAt.month = mMonthDisplayHelper.getMonthAt(row, col);
		timeAt.year = mMonthDisplayHelper.getYearAt(row, col);

		// Get the start and end times.
		Time startTime = mDateHelper.getSelectedStartTime();
		Time endTime = mDateHelper.getSelectedEndTime();

		// Setup the state based on the mode.
		if (mSelectionMode == SelectionMode.SINGLE) {
			drawingState = combineStates(drawingState, MODE_SINGLE);
		} else if (mSelectionMode == SelectionMode.RANGE) {
			drawingState = combineStates(drawingState, MODE_RANGE);
		} else if (mSelectionMode == SelectionMode.HYBRID) {
			drawingState = combineStates(drawingState, MODE_HYBRID);
		}

		// Setup the is within month state for this day.
		if (mMonthDisplayHelper.isWithinCurrentMonth(row, col)) {
			drawingState = combineStates(drawingState, CURRENT_DISPLAY_MONTH);
		} else {
			cellTextSize = mOtherMonthCellTextSize;
			cellTextTypeface = mOtherMonthCellTextTypeface;
		}

		// Determine if this is today.
		if (mToday.monthDay == timeAt.monthDay && mToday.month == timeAt.month && mToday.year == timeAt.year) {
			drawingState = combineStates(drawingState, CELL_TODAY);
			cellTextSize = mTodayCellTextSize;
			cellTextTypeface = mTodayCellTextTypeface;
		}

		// Determine if this is the first date that has been selected.
		if (startTime != null && startTime.monthDay == timeAt.monthDay && startTime.month == timeAt.month
				&& startTime.year == timeAt.year) {
			drawingState = combineStates(drawingState, CELL_FIRST_SELECTED);
			drawingState = combineStates(drawingState, CELL_SELECTED);
		}

		// Determine if this is the last date selected.
		if (endTime != null && endTime.monthDay == timeAt.monthDay && endTime.month == timeAt.month && endTime.year == timeAt.year) {
			drawingState = combineStates(drawingState, CELL_LAST_SELECTED);
			drawingState = combineStates(drawingState, CELL_SELECTED);
		}

		// Determine if this a date within the range.
		if (mDateHelper.getSelectedEndTime() != null && mDateHelper.getSelectedStartTime() != null) {
			if (timeAt.after(mDateHelper.getSelectedStartTime()) && timeAt.before(mDateHelper.getSelectedEndTime())) {
				drawingState = combineStates(drawingState, CELL_SELECTED);
			}
		}

		// Determine if this is within valid date range.
		Time expectedMinTime = null;
		// The expected minimum is used only when it is not before the real minimum. Otherwise the
		// real minimum applies. If neither is set, every cell gets the outside-range state.
		if (mDateHelper.getExpectedMinTime() != null
				&& Time.compare(mDateHelper.getExpectedMinTime(), mDateHelper.getMinTime()) >= 0) {
			expectedMinTime = mDateHelper.getExpectedMinTime();
		} else {
			expectedMinTime = mDateHelper.getMinTime();
		}

		// If the date is outside the valid range, then we shift back to other month cell.
		if (expectedMinTime == null || timeAt.before(expectedMinTime)
				|| (mDateHelper.getMaxTime() != null && timeAt.after(mDateHelper.getMaxTime()))) {
			// A cell outside the range takes the other-month text size and typeface, whatever
			// month it is in.
			drawingState = combineStates(drawingState, OUTSIDE_VALID_DATE_RANGE);
			cellTextSize = mOtherMonthCellTextSize;
			cellTextTypeface = mOtherMonthCellTextTypeface;
		}

		// Draw the cell drawable
		Drawable bg = mStateCellDrawable;
		if (bg != null) {
			bg.setState(drawingState);
			bg.setBounds(cellLeft, cellTop, cellRight, cellBottom);
			canvas.save();
			// The clip and the CLEAR fill wipe this cell's old pixels, so a translucent drawable
			// is not blended over the previous frame.
			canvas.clipRect(cellLeft, cellTop, cellRight, cellBottom);
			canvas.drawColor(Color.BLACK, Mode.CLEAR);
			bg.draw(canvas);
			canvas.restore();
		}

		// Draw the state only related to text.
		mPaint.setColor(cellTextColor.getColorForState(drawingState, Color.BLACK));
		mPaint.setTextSize(cellTextSize);
		mPaint.setTypeface(cellTextTypeface);
		mPaint.setTextAlign(Align.CENTER);
		final float cellXPos = cellLeft + mCellWidth / 2.0f;
		final float cellYPos = cellTop + (mCellHeight + mCellTextSize * 0.76f) / 2.0f;
		mPaint.setShadowLayer(0.1f, 0, 1, 0x88FFFFFF);
		canvas.drawText(String.valueOf(mMonthDisplayHelper.getDayAt(row, col)), cellXPos, cellYPos, mPaint);
		mPaint.clearShadowLayer();
	}

	/**
	 * Draw the background behind each calendar day cell.
	 */
	@Deprecated
	private void drawCalendarGridCellWithLocalAttributes(Canvas canvas, int row, int col) {
		Cell cell = mCellStateCache[row][col];
		// The states are copied so that clearing the enabled state below does not change the
		// cached cell.
		int drawingState[] = new int[cell.mDrawingStates.length];
		for (int i = 0; i < cell.mDrawingStates.length; i++) {
			drawingState[i] = cell.mDrawingStates[i];
		}
		int gridLineOffset = mDrawGridLines ? -1 : 1;
		final int cellLeft = (int) (col * mCellWidth + 0.5);
		final int cellTop = (int) (row * mCellHeight + mHeaderHeight + 0.5);
		final int cellRight = (int) ((col + 1) * mCellWidth + gridLineOffset + 0.5);
		final int cellBottom = (int) ((row + 1) * mCellHeight + mHeaderHeight + gridLineOffset + 0.5);
		Drawable bg = mCellDrawable;

		// Make default attributes
		float cellTextSize = mCellTextSize;
		ColorStateList cellTextColor = mCellTextColor;
		Typeface cellTextTypeface = mCellTextTypeface;

		Time timeAt = new Time();
		timeAt.monthDay = mMonthDisplayHelper.getDayAt(row, col);
		timeAt.month = mMonthDisplayHelper.getMonthAt(row, col);
		timeAt.year = mMonthDisplayHelper.getYearAt(row, col);

		// Explicitly process dates that should be styled specifically
		boolean styledDate = false;

		if (mSelectionMode == SelectionMode.SINGLE) {
			Time selectedTime = mDateHelper.getTime();
			if (selectedTime.monthDay == timeAt.monthDay && selectedTime.month == timeAt.month
					&& selectedTime.year == timeAt.year) {
				bg = mCellDrawable;
				cellTextSize = mCellTextSize;
				cellTextColor = mCellTextColor;
				cellTextTypeface = mCellTextTypeface;
				styledDate = true;
			}
		} else if (mSelectionMode == SelectionMode.RANGE) {
			Time startTime = mDateHelper.getSelectedStartTime();
			Time endTime = mDateHelper.getSelectedEndTime();
			if (startTime != null && startTime.monthDay == timeAt.monthDay && startTime.month == timeAt.month
					&& startTime.year == timeAt.year) {
				bg = mRangeStartCellDrawable;
				cellTextSize = mCellTextSize;
				cellTextColor = mCellTextColor;
				cellTextTypeface = mCellTextTypeface;
				styledDate = true;
			} else if (endTime != null && endTime.monthDay == timeAt.monthDay && endTime.month == timeAt.month
					&& endTime.year == timeAt.year) {
				bg = mRangeEndCellDrawable;
				cellTextSize = mCellTextSize;
				cellTextColor = mCellTextColor;
				cellTextTypeface = mCellTextTypeface;
				styledDate = true;
			}
		} else if (mSelectionMode == SelectionMode.HYBRID) {
			Time startTime = mDateHelper.getSelectedStartTime();
			Time endTime = mDateHelper.getSelectedEndTime();
			if (timeAt.equals(startTime)) {
				bg = mRangeStartCellDrawable;
				cellTextSize = mCellTextSize;
				cellTextColor = mCellTextColor;
				cellTextTypeface = mCellTextTypeface;
				styledDate = true;
			} else if (endTime != null && timeAt.equals(endTime)) {
				bg = mRangeEndCellDrawable;
				cellTextSize = mCellTextSize;
				cellTextColor = mCellTextColor;
				cellTextTypeface = mCellTextTypeface;
				styledDate = true;
			}
		}

		// Normal date processing
		if (!styledDate) {
			if (mDateHelper.getExpectedMinTime() != null && mDateHelper.getMinTime() != null
					&& (timeAt.equals(mDateHelper.getMinTime()) || timeAt.after(mDateHelper.getMinTime()))
					&& timeAt.before(mDateHelper.getExpectedMinTime())) {
				bg = mOtherMonthCellDrawable;
				cellTextColor = mOtherMonthCellTextColor;
				cellTextSize = mOtherMonthCellTextSize;
				cellTextTypeface = mOtherMonthCellTextTypeface;
				// Days from the minimum up to the expected minimum lose their enabled state, so
				// they draw as disabled.
				for (int i = 0; i < drawingState.length; i++) {
					if (drawingState[i] == android.R.attr.state_enabled) {
						drawingState[i] = 0;
					}
				}
			} else if (mToday.monthDay == timeAt.monthDay && mToday.month == timeAt.month && mToday.year == timeAt.year) {
				bg = mTodayCellDrawable;
				cellTextSize = mTodayCellTextSize;
				cellTextColor = mTodayCellTextColor;
				cellTextTypeface = mTodayCellTextTypeface;
			} else if (mMonthDisplayHelper.isWithinCurrentMonth(row, col)) {
				bg = mCellDrawable;
				cellTextSize = mCellTextSize;
				cellTextColor = mCellTextColor;
				cellTextTypeface = mCellTextTypeface;
			} else {
				bg = mOtherMonthCellDrawable;
				cellTextSize = mOtherMonthCellTextSize;
				cellTextColor = mOtherMonthCellTextColor;
				cellTextTypeface = mOtherMonthCellTextTypeface;
			}
		}

		// Draw the background cell drawable
		if (bg != null) {
			bg.setState(drawingState);
			bg.setBounds(cellLeft, cellTop, cellRight, cellBottom);
			canvas.save();
			canvas.clipRect(cellLeft, cellTop, cellRight, cellBottom);
			canvas.drawColor(Color.BLACK, Mode.CLEAR);
			bg.draw(canvas);
			canvas.restore();
		}

		// Draw the text based on the cell drawing state
		mPaint.setColor(cellTextColor.getColorForState(drawingState, Color.BLACK));
		mPaint.setTextSize(cellTextSize);
		mPaint.setTypeface(cellTextTypeface);
		mPaint.setTextAlign(Align.CENTER);
		final float cellXPos = cellLeft + mCellWidth / 2.0f;
		final float cellYPos = cellTop + (mCellHeight + mCellTextSize * 0.76f) / 2.0f;
		mPaint.setShadowLayer(0.1f, 0, 1, 0x88FFFFFF);
		canvas.drawText(String.valueOf(mMonthDisplayHelper.getDayAt(row, col)), cellXPos, cellYPos, mPaint);
		mPaint.clearShadowLayer();
	}

	/**
	 * Draw each individual cell for the calendar.
	 */
	private void drawCalendarGridCells(Canvas canvas) {
		for (int row = 0; row < ROWS; row++) {
			for (int col = 0; col < COLUMNS; col++) {
				// Only redraw the cells marked dirty
				if (mCellStateCache[row][col].isDirty) {
					if (mStateCellDrawable != null) {
						drawCalendarGridCell(canvas, row, col);
					} else {
						drawCalendarGridCellWithLocalAttributes(canvas, row, col);
					}
				}
			}
		}
	}

	/**
	 * Draws the grid lines for the calendar.
	 */
	private void drawCalendarGridLines(Canvas canvas) {
		mPaint.setColor(0xFFBBBBBB);

		// Columns
		for (int i = 1; i <= COLUMNS; i++) {
			// Column lines start at i = 1, so the left edge gets no line. Row lines start at 0, so
			// the first line runs along the bottom of the header.
			float rightX = i * mCellWidth;
			canvas.drawLine(rightX, mHeaderHeight, rightX, mHeight, mPaint);
		}

		// Rows
		for (int i = 0; i <= ROWS; i++) {
			float rightX = i * mCellHeight + mHeaderHeight;
			canvas.drawLine(0, rightX, mWidth, rightX, mPaint);
		}
	}

	/**
	 * Draw the top of the calendar with the buttons and month/year text label.
	 */
	private void drawHeader(Canvas canvas) {

		// Set the state listing for the prev/next month buttons
		setHeaderStates();

		if (mHeaderDrawable != null) {
			if (mDrawHeaderShadow) {
				// Draw the shadow around the edges of the header.
				mPaint.setShadowLayer(6, 0, 0, 0x88000000);
				canvas.drawRect(-6, 0, mWidth + 6, mHeaderHeight, mPaint);
				mPaint.clearShadowLayer();
			}

			// Clear the background wash of the canvas.
			canvas.drawRect(0, 0, mWidth, mHeaderHeight, mClearPaint);

			// Draw the new background wash.
			canvas.save();
			canvas.clipRect(0, 0, mWidth, mHeaderHeight);
			mHeaderDrawable.setBounds(0, 0, mWidth, (int) (mHeaderHeight));
			mHeaderDrawable.draw(canvas);
			canvas.restore();
		}

		// Set the state header text defaults.
		mPaint.setColor(mHeaderTextColor);
		mPaint.setTextSize(mHeaderTextSize);
		mPaint.setTypeface(mHeaderTextTypeface);
		mPaint.setTextAlign(Align.CENTER);
		final float xCord = mWidth / 2;		
		float yCord;
		// Without instruction text or reserved space, the month title sits higher. Example: a
		// header of 100 with text sizes 20 and 10.5 gives (100 + 20 - 10.5 - 20) / 2 = 44.75. With
		// reserved space the instruction text size is also subtracted.
		if (!mHeaderInstructionTextReserved && TextUtils.isEmpty(mHeaderInstructionText)) {
			// No instruction text reserved space
			yCord = (mHeaderHeight + mHeaderTextSize - mDayNameTextSize - mHeaderHeight * 0.2f) / 2f;
		} else {
			// Instruction text reserved space even if it isn't set to a value
			yCord = (mHeaderHeight + mHeaderTextSize - mDayNameTextSize - mHeaderInstructionsTextSize
					- mHeaderHeight * 0.2f) / 2f;
		}
		canvas.drawText(mMonthDisplayHelper.getMonthYearString(), xCord,
				yCord, mPaint);

		// Draw the instructions text in HTML
		if (!TextUtils.isEmpty(mHeaderInstructionText)) {
			yCord = yCord + mHeaderTextSize / 2f;
			TextView headerInstructionTextView = new TextView(getContext());
			// The TextView is never attached to a window. It is laid out by hand, two
			// instruction-text lines tall, and drawn through its drawing cache.
			headerInstructionTextView.layout(0, 0, mWidth, (int)mHeaderInstructionsTextSize * 2);
			headerInstructionTextView.setIncludeFontPadding(false);
			headerInstructionTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mHeaderInstructionsTextSize);
			headerInstructionTextView.setTypeface(mHeaderInstructionsTextTypeface);
			headerInstructionTextView.setGravity(Gravity.CENTER);
			headerInstructionTextView.setTextColor(mHeaderInstructionsTextColor);
			headerInstructionTextView.setText(Html.fromHtml(mHeaderInstructionText));
			headerInstructionTextView.setDrawingCacheEnabled(true);
			if (headerInstructionTextView.getDrawingCache() != null
					&& !headerInstructionTextView.getDrawingCache().isRecycled()) {
				canvas.drawBitmap(headerInstructionTextView.getDrawingCache(), 0, yCord, null);
			}
		}

		// Set the day name text defaults.
		mPaint.setColor(mDayNameTextColor);
		mPaint.setTextSize(mDayNameTextSize);
		mPaint.setTypeface(mDayNameTextTypeface);
		mPaint.setTextAlign(Align.CENTER);
		float xPos = (mCellWidth / 2f);
		float yPos = mHeaderHeight * 0.9f;

		// Iterate over the days, rendering them appropriately
		for (int col = 0; col < COLUMNS; col++) {
			canvas.drawText(mDayNames[col], xPos, yPos, mPaint);
			xPos += mCellWidth;
		}

		// Draw the previous month arrow.
		if (mPrevMonthDrawable != null) {
			canvas.save();
			canvas.clipRect(mArrowPrevRect);
			mPrevMonthDrawable.setBounds(mArrowPrevRect);
			mPrevMonthDrawable.draw(canvas);
			canvas.restore();
		}

		// Draw the next month arrow.
		if (mNextMonthDrawable != null) {
			canvas.save();
			canvas.clipRect(mArrowNextRect);
			mNextMonthDrawable.setBounds(mArrowNextRect);
			mNextMonthDrawable.draw(canvas);
			canvas.restore();
		}

		// The header is repainted only when a size change, month change, reset, date update or
		// instruction text change sets this flag again.
		mDrawHeader = false;
	}

	/**
	 * Determines the state set for the calendar header, then updates the drawables.
	 */
	private void setHeaderStates() {
		// Use the first day of the displayed month to determine if the previous button should be active.
		Time t = new Time();
		t.monthDay = 1;
		t.month = mMonthDisplayHelper.getMonth();
		t.year = mMonthDisplayHelper.getYear();

		// Setup the state for the previous arrow.
		mPrevMonthDrawable.setState(null);
		// The previous arrow is enabled only when the minimum date is strictly before the 1st of
		// the displayed month. The next arrow is enabled only when the maximum date is strictly
		// after the last day. A null bound always enables the arrow.
		if (mDateHelper.getMinTime() == null || mDateHelper.getMinTime().before(t)) {
			// User can click the previous button
			mPrevMonthDrawable.setState(new int[] { android.R.attr.state_enabled });
		}

		// Setup the state for the next arrow.
		t.monthDay = mMonthDisplayHelper.getNumberOfDaysInMonth();
		mNextMonthDrawable.setState(null);
		if (mDateHelper.getMaxTime() == null || mDateHelper.getMaxTime().after(t)) {
			// User can click the next button
			mNextMonthDrawable.setState(new int[] { android.R.attr.state_enabled });
		}
	}

	private void calculateMeasurements() {
		if (mCalculateHeaderHeight) {
			// i.e. if no value was loaded from attributes XML
			if (!mHeaderInstructionTextReserved && TextUtils.isEmpty(mHeaderInstructionText)) {
				// The automatic header height is the larger of one seventh of the view and 1.8
				// times the two text sizes. A 700 px view gives 100, against (20 + 10.5) * 1.8 =
				// 54.9, so the header is 100.
				float rowHeight = (mHeight / 7f);
				float textHeight = (mHeaderTextSize + mDayNameTextSize) * 1.8f;
				Log.i("rowHeight:" + rowHeight + " textHeight:" + textHeight);
				mHeaderHeight = Math.max(rowHeight, textHeight);
			} else {
				// Always add space for the instruction text even if there is no text, if instruction text reserved
				mHeaderHeight = (mHeaderTextSize + mHeaderInstructionsTextSize + mDayNameTextSize) * 1.8f;
			}
		}

		// The six rows share what is left below the header. 420 x 700 with a 100 px header gives
		// cells of 60 x 100.
		mCellWidth = (mWidth / (float) COLUMNS);
		mCellHeight = ((mHeight - mHeaderHeight) / (float) ROWS);
		// Unset text sizes become 0.4 of the smaller cell side, for example 0.4 * 60 = 24.
		float defaultSize = mCellWidth < mCellHeight ? mCellWidth : mCellHeight;

		if (mCellTextSize < 0) {
			mCellTextSize = 0.4f * defaultSize;
		}

		if (mTodayCellTextSize < 0) {
			mTodayCellTextSize = 0.4f * defaultSize;
		}

		if (mOtherMonthCellTextSize < 0) {
			mOtherMonthCellTextSize = 0.4f * defaultSize;
		}

		// The arrow rects are one cell wide and end at the day-name baseline (0.9 of the header)
		// minus the day-name text size, so they stay clear of the day names.
		mArrowPrevRect = new Rect(0, 0, (int) (mCellWidth), (int) (mHeaderHeight * 0.9f - mDayNameTextSize));

		mArrowNextRect = new Rect((int) (mWidth - mCellWidth), 0, mWidth,
				(int) (mHeaderHeight * 0.9f - mDayNameTextSize));
		
		// The popup's layout params become a square one cell wide, in place of the fixed size set
		// in init.
		mPopupTextView.setLayoutParams(new ViewGroup.LayoutParams((int) mCellWidth,
				(int) mCellWidth));
		mPopupTextView.invalidate();
	}
	
	public void markAllCellsDirty() {
		// Force all cells to be redrawn
		for (int row = 0; row < ROWS; row++) {
			for (int col = 0; col < COLUMNS; col++) {
				mCellStateCache[row][col].isDirty = true;
			}
		}
	}

	/**
	 * Start an animation.
	 * @param animationDirection the direction linked to the type of animation.
	 */
	private void startAnimation(AnimationDirection animationDirection) {

		// The distance starts as the full grid height, six rows below the header.
		mAnimationDistance = (mHeight - mHeaderHeight);

		if (mAnimationBitmap != null && !mAnimationBitmap.isRecycled()) {
			mAnimationBitmap.recycle();
		}
		// The bitmap is twice the view height so the outgoing and incoming months can both be
		// drawn into it, one above the other.
		mAnimationBitmap = Bitmap.createBitmap(mWidth, mHeight * 2, Bitmap.Config.ARGB_8888);
		Canvas animationCanvas = new Canvas(mAnimationBitmap);

		if (animationDirection == AnimationDirection.NEXT) {

			// Find the number of months worth of rows between then and now, in order
			// to accurately position the months in a good position.

			Time nextTime = new Time();
			nextTime.year = mMonthDisplayHelper.getYear();
			nextTime.month = mMonthDisplayHelper.getMonth() + 1;
			nextTime.monthDay = 1;
			nextTime.hour = 0;
			nextTime.minute = 0;
			nextTime.second = 0;
			nextTime.normalize(true);

			// Determine how many rows there is between next and the current row we're on.
			// This will be used to calculate how far up the bitmap should start translating
			// from.
			final int monthRow = mMonthDisplayHelper.getRowOf(nextTime);

			// Subtract the height of the bitmap by the number of rows that we need
			// to scroll by. After that is calculated then make the animation distance
			// a negative number in order to translate the animation draw vertically
			// using the canvas.
			mAnimationDistance -= (ROWS - monthRow) * mCellHeight;
			// In the NEXT case, the rows from the one holding the 1st of the next month to the
			// bottom already appear in both grids. The distance shrinks by that many rows.
			// Example: if the 1st of the next month sits in row 4, the distance is 6 - 2 = 4 rows.
			// It is then negated so the bitmap scrolls upward.
			mAnimationDistance *= -1;

			// Draw the entire current calendar (due to this being a separate bitmap).
			markAllCellsDirty();
			drawCalendar(animationCanvas);

			// Draw the next month below the current one.
			mMonthDisplayHelper.nextMonth();
			// The cell cache must be rebuilt after the month moves, or the second drawCalendar
			// would paint the old month's states.
			initCellCache();
			animationCanvas.translate(0, -mAnimationDistance);
			drawCalendar(animationCanvas);

		} else if (animationDirection == AnimationDirection.PREVIOUS) {

			// Find the number of months worth of rows between then and now, in order
			// to accurately position the months in a good position.

			// Find the row where the previous month ends.
			final int monthRow = (mMonthDisplayHelper.mOffsetInPreviousMonth + mMonthDisplayHelper.mNumDaysInPreviousMonth) / 7;

			// Subtract the height of the bitmap by the number of rows that we need to
			// scroll by.
			mAnimationDistance -= (ROWS - monthRow) * mCellHeight;

			// Just make sure the entire calendar is drawn, then we can take screenshots.
			markAllCellsDirty();

			// Draw the current calendar into the big picture canvas with a y transformation.
			animationCanvas.save();
			// In the PREVIOUS case, monthRow is the row where the previous month's grid reaches
			// its last day, (offset + days) / 7. With an offset of 2 and 30 days that is 32 / 7 =
			// 4. The current month is drawn 4 rows down, and the previous month is drawn above it
			// at 0.
			animationCanvas.translate(0, mAnimationDistance);
			drawCalendar(animationCanvas);
			animationCanvas.restore();

			// Draw the previous month above the current one.
			mMonthDisplayHelper.previousMonth();
			initCellCache();
			drawCalendar(animationCanvas);
		}
		
		// Make sure the header is redrawn.
		mDrawHeader = true;

		// Set the time to start the animation
		mAnimationStart = System.currentTimeMillis();

		// Go into animation drawing mode
		mIsAnimating = true;

		// Utilize invalidate next to run the the re-draw based on
		// whether or not the system is animating.
		invalidate();
	}

	/**
	 * Draws one step of the vertical transition between two months.
	 */
	private void doAnimationDraw(Canvas canvas) {
		final long now = System.currentTimeMillis();
		// Progress runs from 0 to 1 over mAnimationDuration. It is clamped so the interpolator is
		// never asked for a value past the end.
		float offset = (float) (now - mAnimationStart) / mAnimationDuration;

		if (offset > 1) {
			offset = 1;
		}

		float offsetActual = mAnimationInterpolator.getInterpolation(offset);
		float y = mAnimationDistance * offsetActual;
		// A positive distance means PREVIOUS. y then runs from -distance to 0 and the bitmap
		// slides down. A negative distance runs from 0 to -distance and the bitmap slides up.
		if (mAnimationDistance > 0) {
			y -= mAnimationDistance;
		}

		// Draw the background behind the header
		drawGridBackground(canvas);

		// Draw out the entire calendar bitmap
		canvas.drawColor(Color.BLACK, Mode.CLEAR);
		canvas.drawBitmap(mAnimationBitmap, 0, y, mPaint);

		// Draw out the header on top of the calendar.
		drawHeader(canvas);

		// This has finished the animation
		if ((now - mAnimationStart) >= mAnimationDuration) {
			// Stop animating and redraw all cells.
			mIsAnimating = false;
			// The bitmap still holds animation pixels, so the next normal draw must repaint every
			// cell.
			mMarkAllCellsDirty = true;
		}

		// Calling invalidate here keeps frames coming. After mIsAnimating is cleared, the next
		// onDraw goes through doDraw.
		invalidate();
	}

	private void recalculateDayRange() {

		// Intermediate days, exclusive of the given start and end
		if (mDateHelper.mDayRange == null) {
			mDateHelper.mDayRange = new ArrayList<Time>();
		} else {
			mDateHelper.mDayRange.clear();
		}

		// add the day range, excluding the start and end days.
		Time ranger = null;
		Time end = null;
		if (mDateHelper.getSelectedStartTime() != null) {
			ranger = new Time(mDateHelper.getSelectedStartTime());
		}
		end = mDateHelper.getSelectedEndTime();
		// Nothing is listed unless the start is strictly before the end. From the 1st to the 4th
		// the list is [2nd, 3rd]. The loop relies on equals() meeting end exactly, which works
		// because both are normalized midnight dates.
		if (end != null && ranger != null && ranger.before(end)) {
			// Move to the next day, in order to avoid the starting date in
			// the range of selected dates.
			ranger.monthDay += 1;
			ranger.normalize(true);
			while (!ranger.equals(end)) {
				mDateHelper.mDayRange.add(new Time(ranger));
				ranger.monthDay += 1;
				ranger.normalize(true);
			}
		}
	}

	private void initCellCache() {
		// Create the cell cache for being able to quickly draw instant state changes on the calendar.
		if (mCellStateCache == null) {
			// The array is allocated once. The cells themselves are rebuilt on every call, because
			// they are bound to grid positions and must be refreshed whenever the displayed month
			// changes.
			int dim[] = { ROWS, COLUMNS };
			mCellStateCache = (Cell[][]) Array.newInstance(Cell.class, dim);
		}

		// Setup the start date information.
		Time start = mDateHelper.getSelectedStartTime();
		Time end = mDateHelper.getSelectedEndTime();
		Time minTime = mDateHelper.getMinTime();
		Time maxTime = mDateHelper.getMaxTime();

		// Initial setup of the cell cache to reflect the current state of the month's date information.
		for (int row = 0; row < ROWS; row++) {
			for (int col = 0; col < COLUMNS; col++) {
				// A new cell starts dirty, so it is painted on the next draw.
				Cell cell = new Cell();
				cell.isDirty = true;
				// Timestamp the current cell
				Time time = mMonthDisplayHelper.getTimeAt(row, col);
				cell.mDrawingStates = new int[3];
				boolean minFlag = (minTime == null || time.after(minTime) || time.equals(minTime)) ? true : false;
				boolean maxFlag = (maxTime == null || time.before(maxTime) || time.equals(maxTime)) ? true : false;
				if (minFlag && maxFlag) {
					cell.mDrawingStates[0] = android.R.attr.state_enabled;
				}
				if ((mDateHelper.mDayRange != null && mDateHelper.mDayRange.contains(time))
						|| (mSelectionMode == SelectionMode.SINGLE && mDateHelper.getTime().equals(time))) {
					cell.mDrawingStates[1] = android.R.attr.state_selected;
				}
				if (mSelectionMode != SelectionMode.SINGLE && (time.equals(start) || time.equals(end))) {
					cell.mDrawingStates[2] = android.R.attr.state_pressed;
				}

				mCellStateCache[row][col] = cell;
			}
		}
	}

	/**
	 * Slot 0 of a cell's states is enabled, slot 1 selected and slot 2 pressed (a range end).
	 * Dates that are not on the displayed grid are ignored.
	 */
	private void updateCellState(Time day, boolean isMarkedDirty, boolean addState, int stateNumberToUpdate, int state) {
		int selectedDayRow = mMonthDisplayHelper.getRowOf(day);
		int selectedDayCol = mMonthDisplayHelper.getColumnOf(day);

		if (selectedDayRow != -1 && selectedDayCol != -1) {
			// Render the selected date cell
			mCellStateCache[selectedDayRow][selectedDayCol].isDirty = isMarkedDirty;
			if (addState) {
				mCellStateCache[selectedDayRow][selectedDayCol].mDrawingStates[stateNumberToUpdate] = state;
				// Selecting a day clears its pressed slot, so a former range end that is now
				// inside the range stops drawing as an end.
				if (stateNumberToUpdate == 1) {
					// Setup the default state to clear pressed when selecting dates.
					mCellStateCache[selectedDayRow][selectedDayCol].mDrawingStates[2] = 0;
				}
			} else {
				// Removing a state clears selected and pressed but keeps the enabled slot, which
				// depends only on the min and max dates.
				mCellStateCache[selectedDayRow][selectedDayCol].mDrawingStates[1] = 0;
				mCellStateCache[selectedDayRow][selectedDayCol].mDrawingStates[2] = 0;
			}
		}
	}

	/**
	 * If the user selected any dates, then update the states for the calendar.
	 */
	public void updateStateCache() {
		// Cells are repainted into the cached bitmap only when dirty, so every other cell keeps
		// last frame's pixels. Before the first touch, or after a request for a full redraw, every
		// cell is marked dirty. After that, only the cells flagged below repaint.
		boolean markAllCellsDirty = (mTouchEventHasHappened && !mMarkAllCellsDirty) ? false : true;
		mMarkAllCellsDirty = false;
		for (int row = 0; row < ROWS; row++) {
			for (int col = 0; col < COLUMNS; col++) {
				mCellStateCache[row][col].isDirty = markAllCellsDirty;
			}
		}

		// Mark the stateful cells dirty.
		if (mSelectionMode == SelectionMode.SINGLE) {
			// Extract the original date for the unselect operation.
			Time old = new Time(mDateHelper.getTime());
			// The copy in old was taken before the messages are applied, so the previously
			// selected cell can be cleared below. When several SINGLE messages are queued, the
			// last one with a time wins.
			for (Message m : mMessageQueue) {
				if (m.mMessageType == MessageType.SINGLE && m.mTime != null) {
					// Set the time
					mDateHelper.setTime(m.mTime);
				}
			}

			// Clear the message queue (don't need them any further after the date has been set).
			mMessageQueue.clear();

			// Mark the previous selection cell as dirty and clear it.
			updateCellState(old, true, false, 0, 0);

			// Mark the current selected date cell as dirty and set it.
			updateCellState(mDateHelper.getTime(), true, true, 1, android.R.attr.state_selected);

			// In SINGLE mode the listener is called on every draw, not only when the date changes.
			// The view argument is always null.
			if (mOnDateChangedListener != null) {
				Time t = mDateHelper.getTime();

				if (t != null) {
					mOnDateChangedListener.onDateChanged(null, t.year, t.month, t.monthDay);
				}
			}
		} else if (mSelectionMode == SelectionMode.HYBRID || mSelectionMode == SelectionMode.RANGE) {
			// Copies are taken because setStartTime and setEndTime modify the helper's existing
			// Time objects in place.
			Time oldStart = mDateHelper.getSelectedStartTime() == null ? null : new Time(
					mDateHelper.getSelectedStartTime());
			Time oldEnd = mDateHelper.getSelectedEndTime() == null ? null : new Time(mDateHelper.getSelectedEndTime());
			boolean startTimeChanged = false, endTimeChanged = false;

			// Messages are applied in queue order, so of several START or END messages the last
			// one decides. A null time clears that end.
			for (Message m : mMessageQueue) {
				if (m.mMessageType == MessageType.START) {
					mDateHelper.setStartTime(m.mTime);
					if ((oldStart != null && !oldStart.equals(m.mTime))
							|| (m.mTime == null && oldStart != null)
							|| (m.mTime != null && oldStart == null)) {
						startTimeChanged = true;
					}
				} else if (m.mMessageType == MessageType.END) {
					mDateHelper.setEndTime(m.mTime);
					if ((oldEnd != null && m.mTime != null && !oldEnd.equals(m.mTime))
							|| (m.mTime == null && oldEnd != null)
							|| (m.mTime != null && oldEnd == null)) {
						endTimeChanged = true;
					}
				}
			}

			// Swap the start and end date if they are out of order.
			mMessageQueue.clear();
			if (mDateHelper.getSelectedStartTime() != null && mDateHelper.getSelectedEndTime() != null
					&& mDateHelper.getSelectedStartTime().after(mDateHelper.getSelectedEndTime())) {
				Time startTime = new Time(mDateHelper.getSelectedStartTime());
				Time endTime = new Time(mDateHelper.getSelectedEndTime());
				mDateHelper.setStartTime(new Time(endTime));
				mDateHelper.setEndTime(new Time(startTime));
				startTimeChanged = true;
				endTimeChanged = true;
				// The grabbed flags are swapped along with the dates, so a drag that crosses the
				// other end keeps moving the same edge under the finger.
				mStartHandleGrabbed = !mStartHandleGrabbed;
				mEndHandleGrabbed = !mEndHandleGrabbed;
			}

			// Restrict the selection range to a maximum of n days as set by a call to setMaxRange()
			int dayRange = getDayRange(mDateHelper.getSelectedStartTime(), mDateHelper.getSelectedEndTime());
			// With a max range of 7 and a start on the 10th, the end is rebuilt as the 16th, which
			// is 7 days counting both ends.
			if (mDateHelper.getMaxRange() > 0 && Math.abs(dayRange) > mDateHelper.getMaxRange()) {
				Time tmpEndTime = new Time(mDateHelper.getSelectedStartTime());
				// The start day counts as one of the maxRange days, hence the -1.
				tmpEndTime.monthDay += (mDateHelper.getMaxRange() - 1);
				tmpEndTime.normalize(true);
				mDateHelper.setEndTime(tmpEndTime);
				endTimeChanged = true;
			}

			// If no change was made on the start and end date, then skip the cell updates.
			if (!startTimeChanged && !endTimeChanged && mTouchEventHasHappened) {
				// Before any touch this never returns early, so the first draw always paints the
				// initial selection.
				return;
			}

			// Mark any intermediate cell as dirty and clear it.
			if (mDateHelper.mDayRange == null) {
				mDateHelper.mDayRange = new ArrayList<Time>();
			}

			// reset all of the dates in between the old range.
			for (int i = 0; i < mDateHelper.mDayRange.size(); i++) {
				// The old intermediate days must be cleared before recalculateDayRange replaces
				// the list. Otherwise cells that leave the range would keep their selected state.
				updateCellState(mDateHelper.mDayRange.get(i), true, false, 0, 0);
			}

			// reset one of the two range handles based on what has taken place.
			if (startTimeChanged) {
				if (oldStart != null) {
					updateCellState(oldStart, true, false, 0, 0);
				}
				if (mDateHelper.getSelectedStartTime() != null) {
					updateCellState(mDateHelper.getSelectedStartTime(), true, true, 2, android.R.attr.state_pressed);
				}
			}

			if (endTimeChanged) {
				if (oldEnd != null) {
					updateCellState(oldEnd, true, false, 0, 0);
				}
				if (mDateHelper.getSelectedEndTime() != null) {
					updateCellState(mDateHelper.getSelectedEndTime(), true, true, 2, android.R.attr.state_pressed);
				}
			}

			// recalculate the day range via the day helper.
			recalculateDayRange();

			// Mark the current selected date cell as dirty and set it.
			for (int i = 0; i < mDateHelper.mDayRange.size(); i++) {
				updateCellState(mDateHelper.mDayRange.get(i), true, true, 1, android.R.attr.state_selected);
			}

			// Notify the listener of the change.
			if (mOnDateChangedListener != null) {
				// The listener gets the last touched date, not the range ends. If no touch has
				// happened it gets zeros.
				if (mTouchMoveTime != null) {
					mOnDateChangedListener.onDateChanged(null, mTouchMoveTime.year, mTouchMoveTime.month,
							mTouchMoveTime.monthDay);
				} else {
					mOnDateChangedListener.onDateChanged(null, 0, 0, 0);
				}
			}
		}
	}

	/**
	 * Updates the calendar cache drawing state (non-selected) based on the min and max time
	 * that should be drawable.
	 */
	private void updateCacheDrawingState() {
		// Setup the start date information.
		Time minTime = mDateHelper.getMinTime();
		Time maxTime = mDateHelper.getMaxTime();

		// Update the enabled state of each cell in the month.
		for (int row = 0; row < ROWS; row++) {
			for (int col = 0; col < COLUMNS; col++) {
				// Timestamp the current cell
				Time time = mMonthDisplayHelper.getTimeAt(row, col);
				boolean minFlag = (minTime == null || time.after(minTime) || time.equals(minTime)) ? true : false;
				boolean maxFlag = (maxTime == null || time.before(maxTime) || time.equals(maxTime)) ? true : false;
				if (minFlag && maxFlag) {
					mCellStateCache[row][col].mDrawingStates[0] = android.R.attr.state_enabled;
				} else {
					// Only the enabled slot is refreshed. Selected and pressed states are left as
					// they are.
					mCellStateCache[row][col].mDrawingStates[0] = 0;
				}
			}
		}
	}

	private int getColumnAt(float x) {
		return (int) ((x) / mCellWidth);
	}

	/**
	 * Truncating toward zero would put a point just above the grid into row 0, so negative
	 * quotients are moved down one. With a header of 50 and a cell height of 40, y = 40 gives
	 * -0.25, which truncates to 0 and becomes -1.
	 */
	private int getRowAt(float y) {
		int yPrev = (int) ((y - mHeaderHeight) / mCellHeight);
		if (((y - mHeaderHeight) / mCellHeight) < 0) {
			yPrev--;
		}
		return yPrev;
	}

	/**
	 * Returns the range of number of days given two dates
	 */
	private int getDayRange(Time start, Time end) {
		int dayRange = 0;
		if (start != null) {
			Time tmpTimeStart = new Time(start);
			if (end != null) {
				Time tmpTimeEnd = new Time(end);
				tmpTimeStart.hour = 0;
				tmpTimeStart.minute = 0;
				tmpTimeStart.second = 0;
				tmpTimeEnd.hour = 0;
				tmpTimeEnd.minute = 0;
				tmpTimeEnd.second = 0;
				// The +0.5 rounds the day count, so a 23- or 25-hour day across a clock change
				// still counts as one. Example: from the 1st to the 3rd is 2.0 days, rounded to 2,
				// plus 1 gives 3 inclusive. The same day gives 1, and a null end gives 0.
				dayRange = (int) ((tmpTimeEnd.normalize(true) - tmpTimeStart.normalize(true))
						/ (float) DateHelper.MILLIS_IN_DAY + 0.5f) + 1;
			}
		}
		return dayRange;
	}

	private void enforceMinDate() {
		if (mDateHelper.getMinTime() != null) {
			Time minTime = new Time(mDateHelper.getMinTime());
			Time start = mDateHelper.getSelectedStartTime();
			Time time = mDateHelper.getTime();

			// An early start is corrected through the queue, so it takes effect on the next draw.
			// The single selected date is corrected at once.
			if (start != null && start.before(minTime)) {
				mMessageQueue.add(new Message(MessageType.START, minTime));
			}

			if (time != null && time.before(minTime)) {
				mDateHelper.setTime(minTime.monthDay, minTime.month, minTime.year);
			}
		}
	}

	private void enforceMaxDate() {
		if (mDateHelper.getMaxTime() != null) {
			Time maxTime = mDateHelper.getMaxTime();
			Time end = mDateHelper.getSelectedEndTime();
			Time time = mDateHelper.getTime();
			if (end != null && end.after(maxTime)) {
				mMessageQueue.add(new Message(MessageType.END, maxTime));
			}
			if (time != null && time.after(maxTime)) {
				mDateHelper.setTime(maxTime.monthDay, maxTime.month, maxTime.year);
			}
		}
	}

	/**
	 * Helper method for locating the time in window coordinates.
	 * Returns -1 if the date isn't displayed in the CalendarDatePicker.
	 * @param day date to get location on screen for
	 * @return x coordinate (relative to the window) of the center of the given date's cell
	 */
	public float getX(Time day) {
		int coords[] = new int[2];
		getLocationInWindow(coords);
		int column = mMonthDisplayHelper.getColumnOf(day);
		// Window coordinates of the cell centre. For column 2 with 60 px cells this is 150 plus
		// the view's window x. A date that is not on the grid returns -1.
		if (column < 0) {
			return -1f;
		} else {
			return (float) (column * (mCellWidth) + 0.5 * mCellWidth + coords[0]);
		}
	}

	/**
	 * Helper method for locating the time in window coordinates.
	 * Returns -1 if the date isn't displayed in the CalendarDatePicker.
	 * @param day date to get location on screen for
	 * @return y coordinate (relative to the window) of the center of the given date's cell
	 */
	public float getY(Time day) {
		int coords[] = new int[2];
		getLocationInWindow(coords);
		int row = mMonthDisplayHelper.getRowOf(day);
		if (row < 0) {
			return -1f;
		} else {
			return (float) (row * (mCellHeight) + 0.5 * mCellHeight + mHeaderHeight + coords[1]);
		}
	}

	/**
	 * Helper method for locating the next arrow in window coordinates.
	 * @return x the next month's arrow x offset.
	 */
	public float getNextMonthX() {
		int coords[] = new int[2];
		getLocationInWindow(coords);
		// The next month arrow is always on the last column of the header.
		return (float) (coords[0] + mWidth - (mCellWidth) + 0.5 * mCellWidth);
	}

	/**
	 * Helper method for locating the next arrow in window coordinates.
	 * @return y the next month's arrow y offset.
	 */
	public float getNextMonthY() {
		int coords[] = new int[2];
		getLocationInWindow(coords);
		// The next month arrow is always on the last column of the header.
		return (float) (coords[1] + (mHeaderHeight * 0.9f - mDayNameTextSize) * 0.5);
	}

	/**
	 * Helper method for locating the previous arrow in window coordinates.
	 * @return x the previous month's arrow x offset.
	 */
	public float getPrevMonthX() {
		int coords[] = new int[2];
		getLocationInWindow(coords);
		// The previous month arrow is always on the first column of the header.
		return coords[0] + mCellWidth * 0.5f;
	}

	/**
	 * Helper method for locating the previous arrow in window coordinates.
	 * @return y the previous month's arrow y offset.
	 */
	public float getPrevMonthY() {
		int coords[] = new int[2];
		getLocationInWindow(coords);
		// The previous month arrow is always on the first column of the header.
		return (float) (coords[1] + (mHeaderHeight * 0.9f - mDayNameTextSize) * 0.5);
	}

	/**
	 * Clears the selected dates and shows the current month.
	 */
	public void reset() {
		// Null times clear the start and end selections when the queue is applied on the next
		// draw. A null single date is skipped, so the single selection is kept.
		mMessageQueue.add(new Message(MessageType.SINGLE, null));
		mMessageQueue.add(new Message(MessageType.START, null));
		mMessageQueue.add(new Message(MessageType.END, null));
		mMarkAllCellsDirty = true;
		mDrawHeader = true;
		Calendar today = Calendar.getInstance();
		mMonthDisplayHelper = new MonthDisplayHelper(today.get(Calendar.YEAR), today.get(Calendar.MONTH));
		initCellCache();
		invalidate();
	}

	public void resetTodayCache() {
		mToday = new Time(System.currentTimeMillis());
		mToday.hour = 0;
		mToday.minute = 0;
		mToday.second = 0;
		mToday.normalize(true);
	}

	/**
	 * Get the day of the month (1-31) for the date last selected by user.
	 * Value returned is undefined if the user hasn't selected a date.
	 */
	public int getDayOfMonth() {
		return mDateHelper.getTime().monthDay;
	}

	/**
	 * Get the month (0-11) for the date last selected by user.
	 * Value returned is undefined if the user hasn't selected a date.
	 */
	public int getMonth() {
		return mDateHelper.getTime().month;
	}

	/**
	 * Get the day of the month (1-31) for the selected end date.
	 */
	public int getEndDayOfMonth() {
		return mDateHelper.getSelectedEndTime().monthDay;
	}

	/**
	 * Get the month (0-11) for the selected end date.
	 */
	public int getEndMonth() {
		return mDateHelper.getSelectedEndTime().month;
	}

	/**
	 * Get the year for the selected end date.
	 */
	public int getEndYear() {
		return mDateHelper.getSelectedEndTime().year;
	}

	public boolean getOneWayResearchMode() {
		return mOneWayResearchMode;
	}

	/**
	 * Get the total number of days between the selected start and end dates, inclusive.
	 */
	public int getSelectedRange() {
		return getDayRange(mDateHelper.getSelectedStartTime(), mDateHelper.getSelectedEndTime());
	}

	/**
	 * Get the day of the month (1-31) for the selected start date.
	 */
	public int getStartDayOfMonth() {
		return mDateHelper.getSelectedStartTime().monthDay;
	}

	/**
	 * Get the month (0-11) for the selected start date.
	 */
	public int getStartMonth() {
		return mDateHelper.getSelectedStartTime().month;
	}

	/**
	 * Get the year for the selected start date.
	 */
	public int getStartYear() {
		return mDateHelper.getSelectedStartTime().year;
	}

	/**
	 * Get the year for the date last selected by the user.
	 * Value returned is undefined if the user hasn't selected a date.
	 */
	public int getYear() {
		return mDateHelper.getTime().year;
	}

	/**
	 * @return the selected start date.
	 */
	public Time getStartTime() {
		return mDateHelper.getSelectedStartTime();
	}

	/**
	 * @return the selected end date.
	 */
	public Time getEndTime() {
		return mDateHelper.getSelectedEndTime();
	}

	/**
	 * Gets the range of time that is currently selected between the start and end dates, exclusive of them.
	 * @return List<Time> a list of times.
	 */
	public List<Time> getDayRange() {
		return mDateHelper.mDayRange;
	}
	
	/**
	 * Optionally adjust the picker to allow hybrid dragging
	 * @param allow Whether hybrid dragging should be enabled
	 */
	public void setAllowHybridDragging(boolean allow) {
		this.mAllowHybridDragging = allow;
	}

	/**
	 * Set the duration of the animation.
	 * @param duration - in milli-seconds.
	 */
	public void setDuration(long duration) {
		mAnimationDuration = duration;
	}

	/**
	 * Sets the interpolator for this animation
	 * 
	 * @param interpolator
	 *          the interpolator to set
	 */
	public void setInterpolator(Interpolator interpolator) {
		mAnimationInterpolator = interpolator;
	}

	/**
	 * Set the maximum selectable date for the widget.
	 */
	public void setMaxDate(int year, int month, int day) {
		Time t = new Time();
		t.year = year;
		t.month = month;
		t.monthDay = day;
		t.hour = 0;
		t.minute = 0;
		t.second = 0;
		t.normalize(true);
		mDateHelper.setMaxTime(t);

		// Cached enabled states depend on the bounds, so they must be refreshed whenever a bound
		// changes.
		updateCacheDrawingState();
		mMarkAllCellsDirty = true;
		invalidate();
	}

	/**
	 * Set the maximum range for the widget when using RANGE SelectionMode.
	 */
	public void setMaxRange(int maxRange) {
		mDateHelper.setMaxRange(maxRange);
		invalidate();
	}

	/**
	 * Set the minimum selectable date for the widget.
	 */
	public void setMinDate(int year, int month, int day) {
		Time t = new Time();
		t.year = year;
		t.month = month;
		t.monthDay = day;
		t.hour = 0;
		t.minute = 0;
		t.second = 0;
		t.normalize(true);
		mDateHelper.setMinTime(t);

		updateCacheDrawingState();
		mMarkAllCellsDirty = true;
		invalidate();
	}

	/**
	 * Set the expected minimum date for the widget.
	 */
	public void setExpectedMinDate(int year, int month, int day) {
		Time t = new Time();
		t.year = year;
		t.month = month;
		t.monthDay = day;
		t.hour = 0;
		t.minute = 0;
		t.second = 0;
		t.normalize(true);
		mDateHelper.setExpectedMinTime(t);
		invalidate();
	}

	/**
	 * Sets the callback to invoke when the user picks a new date on the calendar.
	 * @param onDateChangedListener
	 */
	public void setOnDateChangedListener(
			CalendarDatePicker.OnDateChangedListener onDateChangedListener) {
		mOnDateChangedListener = onDateChangedListener;
	}

	/**
	 * Sets up how the calendar behaves.
	 */
	public void setSelectionMode(SelectionMode mode) {
		mSelectionMode = mode;
		// The DateHelper constructor reads mSelectionMode, so the mode must be assigned first.
		// Swapping the two lines would give HYBRID a default start and end date. The new helper
		// also drops any min, max, expected-min and max range, so set those after the mode.
		mDateHelper = new DateHelper();
		invalidate();
	}

	public void setOneWayResearchMode(boolean oneWayResearchMode) {
		mOneWayResearchMode = oneWayResearchMode;
	}

	/**
	 * Updates the view so it reflects the changes requested
	 */
	public void updateDate(int year, int month, int dayOfMonth) {
		updateDateInternal(year, month, dayOfMonth, MessageType.SINGLE);
	}

	/**
	 * Updates the start date; the date is cleared if it is outside the min/max range.
	 */
	public void updateStartDate(int year, int month, int dayOfMonth) {
		updateDateInternal(year, month, dayOfMonth, MessageType.START);
	}

	/**
	 * Updates the end date; the date is cleared if it is outside the min/max range.
	 */
	public void updateEndDate(int year, int month, int dayOfMonth) {
		updateDateInternal(year, month, dayOfMonth, MessageType.END);
	}

	private void updateDateInternal(int year, int month, int dayOfMonth, MessageType t) {
		if (t.equals(MessageType.SINGLE)) {
			Message single = new Message(MessageType.SINGLE, dayOfMonth, month, year);
			if (single.mTime != null && mDateHelper.getMinTime() != null
					&& single.mTime.before(mDateHelper.getMinTime())) {
				single.mTime = new Time(mDateHelper.getMinTime());
			} else if (single.mTime != null && mDateHelper.getMaxTime() != null
					&& single.mTime.after(mDateHelper.getMaxTime())) {
				single.mTime = new Time(mDateHelper.getMaxTime());
			}
			mMessageQueue.add(single);
			// Make sure the date is within the given constraint
			enforceMinDate();
			enforceMaxDate();
		} else if (t.equals(MessageType.START)) {
			if (validateDate(year, month, dayOfMonth)) {
				// Set the start date.
				mMessageQueue.add(new Message(MessageType.START, dayOfMonth, month, year));
			} else {
				// Clear the dates.
				mMessageQueue.add(new Message(MessageType.START, null));
			}
		} else if (t.equals(MessageType.END)) {
			if (validateDate(year, month, dayOfMonth)) {
				// Set the end date.
				mMessageQueue.add(new Message(MessageType.END, dayOfMonth, month, year));
			} else {
				// Clear the dates.
				mMessageQueue.add(new Message(MessageType.END, null));
			}
		}

		// Redraw everything and show the month of the given date
		mMarkAllCellsDirty = true;
		mDrawHeader = true;
		// The grid jumps to the month of the given date and is fully repainted.
		mMonthDisplayHelper = new MonthDisplayHelper(year, month);
		initCellCache();
		invalidate();
	}

	private boolean validateDate(int year, int month, int day) {
		boolean validate = false;
		// If either bound is missing, every date passes. Otherwise both bounds are inclusive.
		if (mDateHelper == null || mDateHelper.getMinTime() == null || mDateHelper.getMaxTime() == null) {
			validate = true;
		} else {
			Time minTime = new Time(mDateHelper.getMinTime());
			Time maxTime = new Time(mDateHelper.getMaxTime());
			Time checkTime = new Time();
			checkTime.year = year;
			checkTime.month = month;
			checkTime.monthDay = day;
			checkTime.hour = 0;
			checkTime.minute = 0;
			checkTime.second = 0;
			checkTime.normalize(true);
			validate = (checkTime.before(minTime) || checkTime.after(maxTime)) ? false : true;
		}
		return validate;
	}

	public void setHeaderInstructionText(String text) {
		// Ensure instruction text isn't null
		text = text == null ? "" : text;
		mHeaderInstructionText = mHeaderInstructionText == null ? "" : mHeaderInstructionText;

		boolean redraw = text.compareTo(mHeaderInstructionText) != 0;
		// The header height depends on whether instruction text exists, so measurements are
		// recomputed only when the text switches between empty and non-empty.
		boolean recalculateMeasurements = TextUtils.isEmpty(mHeaderInstructionText) && !TextUtils.isEmpty(text) || 
				!TextUtils.isEmpty(mHeaderInstructionText) && TextUtils.isEmpty(text);
		
		mHeaderInstructionText = text;
		
		if (recalculateMeasurements) {
			calculateMeasurements();
			initCellCache();
		}

		if (redraw) {
			mDrawHeader = true;
			invalidate();
		}
	}

	/**
	 * Enum for the different views in which the animation can run.
	 */
	private enum AnimationDirection {
		PREVIOUS, NEXT
	};

	/**
	 * The message types used to queue user changes to this view.
	 */
	public enum MessageType {
		SINGLE, START, END
	};

	/**
	 * The date selection type context.
	 */
	public enum SelectionMode {
		SINGLE, RANGE, HYBRID
	};

	/**
	 * A cell in the calendar.
	 */
	private class Cell {
		public boolean isDirty;
		/**
		 * Slot 0 is enabled, slot 1 selected, slot 2 pressed. A zero entry is an empty slot in the
		 * state set.
		 */
		public int mDrawingStates[]; // Of size 3.

		public Cell() {
			mDrawingStates = new int[3];
		}
	}

	/**
	 * A queued date change request.
	 */
	private class Message {

		public Time mTime;
		public MessageType mMessageType;

		public Message(MessageType messageType, Time time) {
			mMessageType = messageType;
			mTime = time;
		}

		public Message(MessageType messageType, int monthDay, int month, int year) {
			// A zero day, a zero year or a month outside 0-11 yields a null time, and a null time
			// clears that date when the message is applied. SavedState leaves its fields at zero
			// for dates that were never set, so on restore those dates come back cleared.
			if (monthDay == 0 || month < 0 || month > 11 || year == 0) {
				mTime = null;
			} else {
				mTime = setAndNormalizeTime(new Time(), monthDay, month, year);
			}

			mMessageType = messageType;
		}
	}

	/**
	 * A simple set of helper methods to manager date ranges.
	 */
	private class DateHelper {
		/**
		 * 86,400,000 ms, one 24-hour day.
		 */
		private static final long MILLIS_IN_DAY = 24 * 60 * 60 * 1000;

		private Time mMinTime = null;
		private Time mExpectedMinTime = null;
		private Time mMaxTime = null;
		private Time mSelectedTime = new Time(System.currentTimeMillis());
		private Time mSelectedStartTime;
		private Time mSelectedEndTime;
		private int mMaxRange;

		private List<Time> mDayRange;

		public DateHelper() {
			mSelectedTime.hour = 0;
			mSelectedTime.minute = 0;
			mSelectedTime.second = 0;
			mSelectedTime.normalize(true);
			// Outside HYBRID mode a fresh helper starts with a two-day range, today and tomorrow.
			// In HYBRID mode both ends start empty.
			if (mSelectionMode != SelectionMode.HYBRID) {
				mSelectedStartTime = new Time(mSelectedTime);
				mSelectedEndTime = new Time(mSelectedTime);
				mSelectedEndTime.monthDay = mSelectedEndTime.monthDay + 1;
				mSelectedEndTime.normalize(true);
			}
		}

		public Time getMaxTime() {
			return mMaxTime;
		}

		public int getMaxRange() {
			return mMaxRange;
		}

		public Time getMinTime() {
			return mMinTime;
		}

		public Time getExpectedMinTime() {
			return mExpectedMinTime;
		}

		public Time getSelectedEndTime() {
			return mSelectedEndTime;
		}

		public Time getSelectedStartTime() {
			return mSelectedStartTime;
		}

		public Time getTime() {
			return mSelectedTime;
		}

		private void setMaxTime(Time maxTime) {
			this.mMaxTime = maxTime;
		}

		private void setMaxRange(int maxRange) {
			this.mMaxRange = maxRange;
		}

		private void setMinTime(Time minTime) {
			this.mMinTime = minTime;
		}

		private void setExpectedMinTime(Time minTime) {
			this.mExpectedMinTime = minTime;
		}

		private void setTime(int monthDay, int month, int year) {
			setAndNormalizeTime(mSelectedTime, monthDay, month, year);
		}

		private void setTime(Time time) {
			setTime(time.monthDay, time.month, time.year);
		}

		private void setEndTime(Time endTime) {
			if (endTime == null) {
				mSelectedEndTime = null;
			} else {
				setEndTime(endTime.monthDay, endTime.month, endTime.year);
			}
		}

		private void setEndTime(int monthDay, int month, int year) {
			if (mSelectedEndTime == null) {
				mSelectedEndTime = new Time();
			}
			setAndNormalizeTime(mSelectedEndTime, monthDay, month, year);
		}

		private void setStartTime(Time startTime) {
			if (startTime == null) {
				mSelectedStartTime = null;
			} else {
				setStartTime(startTime.monthDay, startTime.month, startTime.year);
			}
		}

		private void setStartTime(int monthDay, int month, int year) {
			if (mSelectedStartTime == null) {
				mSelectedStartTime = new Time();
			}
			setAndNormalizeTime(mSelectedStartTime, monthDay, month, year);
		}
	}

	private static Time setAndNormalizeTime(Time t, int monthDay, int month, int year) {
		t.set(monthDay, month, year);
		// allDay is cleared so normalize treats the day, month and year as a plain date. Day 32 of
		// January becomes February 1, and day 0 becomes the last day of the previous month.
		t.allDay = false;
		t.normalize(true);
		return t;
	}

	/**
	 * A convenience helper class for extracting, navigating and searching within a full month's view of dates.
	 */
	private class MonthDisplayHelper {
		// Positioned at the first day of the displayed month.
		private Calendar mCalendar;
		// The month/year text for the header.
		private String mMonthYearString;
		// Number of days in the displayed month.
		private int mNumDaysInCurrentMonth;
		// Number of days in the month after the displayed month.
		private int mNumDaysInNextMonth;
		// Number of days in the month before the displayed month.
		private int mNumDaysInPreviousMonth;
		// Number of days in the month two months before the displayed month.
		private int mNumDaysInPreviousPreviousMonth;
		// Offset of the first day of the next month from the week start day.
		private int mOffsetInNextMonth;
		// Offset of the first day of the displayed month from the week start day.
		private int mOffsetInThisMonth;
		// Offset of the first day of the previous month from the week start day.
		private int mOffsetInPreviousMonth;
		// start day of the week, Sunday = 1, Saturday = 7
		private final int mWeekStartDay;

		/**
		 * @param year
		 *            The year.
		 * @param month
		 *            The month.
		 * @param weekStartDay
		 *            The first day of the week (as a {@link Calendar} constant).
		 */
		public MonthDisplayHelper(int year, int month, int weekStartDay) {
			if (weekStartDay < Calendar.SUNDAY || weekStartDay > Calendar.SATURDAY) {
				throw new IllegalArgumentException();
			}
			mWeekStartDay = weekStartDay;
			mCalendar = Calendar.getInstance();
			mCalendar.set(Calendar.YEAR, year);
			mCalendar.set(Calendar.MONTH, month);
			mCalendar.set(Calendar.DATE, 1);
			mCalendar.set(Calendar.HOUR_OF_DAY, 0);
			mCalendar.set(Calendar.MINUTE, 0);
			mCalendar.set(Calendar.SECOND, 0);
			// Reading the time makes the Calendar resolve the fields just set. The add() calls in
			// recalculate then start from the 1st of the requested month.
			mCalendar.getTimeInMillis();
			recalculate();
		}

		/**
		 * @param year
		 *            The calendar year. (e.g. 1970)
		 * @param month
		 *            The calendar month. (e.g. {@link Calendar#JANUARY}).
		 */
		public MonthDisplayHelper(int year, int month) {
			this(year, month, Calendar.SUNDAY);
		}

		public String getMonthYearString() {
			return mMonthYearString;
		}

		/**
		 * @return The year.
		 */
		public int getYear() {
			return mCalendar.get(Calendar.YEAR);
		}

		/**
		 * @return The month (0-11 for compatibility with
		 *         {@link Calendar#MONTH}).
		 */
		public int getMonth() {
			return mCalendar.get(Calendar.MONTH);
		}

		/**
		 * @return The first day of the month (using {@link Calendar} constants for day of week).
		 */
		public int getFirstDayOfMonth() {
			return mCalendar.get(Calendar.DAY_OF_WEEK);
		}

		/**
		 * @return The number of days in the month.
		 */
		public int getNumberOfDaysInMonth() {
			return mNumDaysInCurrentMonth;
		}

		/**
		 * @return The day of the month for position (row, column), which may belong to the
		 *         previous or next month.
		 */
		public int getDayAt(int row, int column) {
			// The grid is 6 x 7 and cells are numbered from 1 across rows. Example: a month
			// starting on a Wednesday has offset 3. Cell (0,0) gives 1 - 3 = -2, which plus a
			// 31-day previous month is 29.
			int day = (row * 7) + column + 1;

			if (column < 0) {
				day = (row * 7) + (column + 7) + 1;
				day -= mOffsetInPreviousMonth;
				if (day < 1) {
					day += mNumDaysInPreviousPreviousMonth;
				} else if (day > mNumDaysInPreviousMonth) {
					day -= mNumDaysInPreviousMonth;
				}
			} else if (column > 6) {
				day = (row * 7) + (column - 7) + 1;
				day -= mOffsetInNextMonth;
				if (day < 1) {
					day += mNumDaysInCurrentMonth;
				} else if (day > mNumDaysInNextMonth) {
					day -= mNumDaysInNextMonth;
				}
			} else {
				day -= mOffsetInThisMonth;
				if (day < 1) {
					day += mNumDaysInPreviousMonth;
				} else if (day > mNumDaysInCurrentMonth) {
					day -= mNumDaysInCurrentMonth;
				}
			}
			return day;
		}

		/**
		 * Gets the month of the cell at position (row, column).
		 */
		public int getMonthAt(int row, int column) {
			int month = getMonth();

			// If that row is within the first row.
			if (row == 0) {

				// If the starting position is smaller than the offset
				// in the current month, subtract an extra month.
				if (column < mOffsetInThisMonth) {
					--month;
				}

				// Otherwise check if the cell is past the end of the current month.
			} else {

				// First checking the starting day is within the current month.
				final int startingDayOfThisMonth = (row * 7) + column - mOffsetInThisMonth + 1;
				if (startingDayOfThisMonth > mNumDaysInCurrentMonth) {
					++month;
				}
			}

			// Adding 12 before taking the remainder maps January - 1 to December and December + 1
			// to January.
			return (month + 12) % 12;
		}

		/**
		 * Gets the year of the cell at position (row, column).
		 */
		public int getYearAt(int row, int column) {
			int month = getMonthAt(row, column);
			int year = getYear();

			// If that row and column are within the way previous month.
			if (month == Calendar.DECEMBER && isWithinPreviousMonth(row, column)) {
				// Only a wrapped month changes the year: December in the leading cells, or January
				// in the trailing cells.
				year--;
			} else if (month == Calendar.JANUARY && isWithinNextMonth(row, column)) {
				year++;
			}

			return year;
		}

		/**
		 * Gets the time of the cell at position (row, column).
		 */
		public Time getTimeAt(int row, int col) {
			int day = getDayAt(row, col);
			final int month = getMonthAt(row, col);
			final int year = getYearAt(row, col);
			return setAndNormalizeTime(new Time(), day, month, year);
		}

		/**
		 * @param date Time to test
		 * @return The row that the Time falls in, or -1 if it isn't displayed.
		 */
		public int getRowOf(Time date) {
			return getRowOf(date.monthDay, date.month, date.year);
		}

		/**
		 * @param date Time to test
		 * @return The column that the day falls in, or -1 if it isn't displayed.
		 */
		public int getColumnOf(Time date) {
			return getColumnOf(date.monthDay, date.month, date.year);
		}

		/**
		 * @return The row that the day of month falls in, or -1 if it isn't displayed.
		 */
		public int getRowOf(int day, int month, int year) {
			int row = -1;
			if (isPotentiallyVisible(month, year)) {
				// If the given date is in the month after the current, then we
				// must add the offset plus the max days in that month.
				int cYear = mCalendar.get(Calendar.YEAR);
				int cMonth = mCalendar.get(Calendar.MONTH);
				if ((year == cYear && month > cMonth) || (year > cYear)) {
					// Adding the offset for this month, plus the offset for
					// the next month and the days within.
					int numDaysBeforeFollowingMonth = mOffsetInThisMonth + mNumDaysInCurrentMonth;
					// The next month's dates only show if they fit in the 42 cells. With offset 3
					// and 30 days, day 9 of the next month is cell 42 (row 5), and day 10 gives
					// -1.
					if ((6 * 7) >= (numDaysBeforeFollowingMonth + day)) {
						row = (numDaysBeforeFollowingMonth + day - 1) / 7;
					}
				} else if ((year == cYear && month < cMonth) || (year < cYear)) {
					// Get the previous month row position.
					row = 0;
				} else {
					row = (mOffsetInThisMonth + day - 1) / 7;
				}
			}
			return row;
		}

		/**
		 * @return The column that the day falls in, or -1 if it isn't displayed.
		 */
		public int getColumnOf(int day, int month, int year) {
			int column = -1;
			if (isPotentiallyVisible(month, year)) {
				int cYear = mCalendar.get(Calendar.YEAR);
				int cMonth = mCalendar.get(Calendar.MONTH);
				if ((year == cYear && month > cMonth) || (year > cYear)) {
					int numDaysBeforeExtraMonth = mOffsetInThisMonth + mNumDaysInCurrentMonth;
					int numDaysInNextMonthPosition = (numDaysBeforeExtraMonth + day - 1) % 7;
					column = (numDaysInNextMonthPosition);
				} else if ((year == cYear && month < cMonth) || (year < cYear)) {
					// Get the previous month column position.
					int pos = (mNumDaysInPreviousMonth - mOffsetInThisMonth) + 1;
					// pos is the first previous-month day shown in row 0. With 31 days and offset
					// 3 that is day 29, so day 30 is column 1 and day 28 is not shown.
					if ((day - pos) >= 0) {
						column = (day - pos);
					}
				} else {
					int numDaysBeforeFollowingMonth = mOffsetInThisMonth + day - 1;
					column = numDaysBeforeFollowingMonth % 7;
				}
			}
			return column;
		}

		/**
		 * @return If the cell position is potentially visible.
		 */
		public boolean isPotentiallyVisible(int month, int year) {
			// Only the displayed month and its direct neighbours can appear, including across a
			// year boundary: December before a displayed January, or January after a displayed
			// December.
			int cYear = mCalendar.get(Calendar.YEAR);
			int cMonth = mCalendar.get(Calendar.MONTH);
			// Essentially, any cell is potentially visible if it is either in the current,
			// previous or next month.
			return (year == cYear && Math.abs(month - cMonth) <= 1) || (year == cYear + 1 && month == cMonth - 11)
					|| (year == cYear - 1 && month == cMonth + 11);
		}

		/**
		 * Moves the displayed month back by one.
		 */
		public void previousMonth() {
			mCalendar.add(Calendar.MONTH, -1);
			recalculate();
		}

		/**
		 * Moves the displayed month forward by one.
		 */
		public void nextMonth() {
			mCalendar.add(Calendar.MONTH, 1);
			recalculate();
		}

		/**
		 * @return If the cell position is definitely within the month (as opposed to outside of).
		 */
		public boolean isWithinCurrentMonth(int row, int column) {
			if ((row < 0) || (column < 0) || (row > 5) || (column > 6)) {
				return false;
			}
			if (isWithinPreviousMonth(row, column) || isWithinNextMonth(row, column)) {
				return false;
			}
			return true;
		}

		/**
		 * @return If the cell position is definitely within the previous month.
		 */
		public boolean isWithinPreviousMonth(int row, int column) {
			return row == 0 && column < mOffsetInThisMonth;
		}

		/**
		 * @return If the cell position is definitely within the next month (as opposed to outside of).
		 */
		public boolean isWithinNextMonth(int row, int column) {
			int day = (row * 7) + column - mOffsetInThisMonth + 1;

			if (day > mNumDaysInCurrentMonth) {
				return true;
			}
			return false;
		}

		private void recalculate() {

			// Set the current month header string, according to the 
			// text format/date format determined for this locale
			mMonthYearString = DateFormat.format(
					CalendarDatePicker.this.getResources().getString(
							R.string.calendar_header_format), mCalendar)
					.toString();

			// Compute the number of days in the month.
			mNumDaysInCurrentMonth = mCalendar.getActualMaximum(Calendar.DATE);

			// Figure out what day of the week the first day of the month falls on.
			int dayOfWeek = getFirstDayOfMonth();
			// The offset is the week-start day subtracted from the weekday of the 1st, wrapped
			// into 0-6. With Sunday (1) as week start, a Wednesday (4) gives 3.
			int offset = dayOfWeek - mWeekStartDay;
			if (offset < 0) {
				offset += 7;
			}
			mOffsetInThisMonth = offset;

			// Note: Two months ago is sometimes needed for a
			// MonthDisplayHelper helper that begins a week on a different
			// day than its default.
			mCalendar.add(Calendar.MONTH, -2);
			// The calendar steps -2, +1, +2, -1 in turn. The final step must land back on the
			// displayed month, because every getter reads mCalendar.
			mNumDaysInPreviousPreviousMonth = mCalendar.getActualMaximum(Calendar.DATE);
			mCalendar.add(Calendar.MONTH, 1);

			mNumDaysInPreviousMonth = mCalendar.getActualMaximum(Calendar.DATE);
			dayOfWeek = mCalendar.get(Calendar.DAY_OF_WEEK);
			offset = dayOfWeek - mWeekStartDay;
			if (offset < 0) {
				offset += 7;
			}
			mOffsetInPreviousMonth = offset;

			// After +2 the calendar sits on the 1st of the next month, so DAY_OF_WEEK gives that
			// month's offset.
			mCalendar.add(Calendar.MONTH, 2);

			mNumDaysInNextMonth = mCalendar.getActualMaximum(Calendar.DATE);
			dayOfWeek = mCalendar.get(Calendar.DAY_OF_WEEK);
			offset = dayOfWeek - mWeekStartDay;
			if (offset < 0) {
				offset += 7;
			}
			mOffsetInNextMonth = offset;

			// Reset current calendar month.
			mCalendar.add(Calendar.MONTH, -1);
		}
	}

	/**
	 * A save state object for this view.
	 *
	 */
	public static class SavedState extends BaseSavedState {
		int selectedStartDay;
		int selectedStartMonth;
		int selectedStartYear;

		int selectedEndDay;
		int selectedEndMonth;
		int selectedEndYear;

		int selectedDay;
		int selectedMonth;
		int selectedYear;

		int maxRange;

		int month;
		int year;

		boolean oneWayResearchMode;
		String instructionText;
		boolean allowHybridDragging;

		SavedState(Parcelable superState) {
			super(superState);
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			// The read order in the Parcel constructor must match this write order field for
			// field.
			super.writeToParcel(out, flags);
			out.writeInt(selectedStartDay);
			out.writeInt(selectedStartMonth);
			out.writeInt(selectedStartYear);
			out.writeInt(selectedEndDay);
			out.writeInt(selectedEndMonth);
			out.writeInt(selectedEndYear);
			out.writeInt(selectedDay);
			out.writeInt(selectedMonth);
			out.writeInt(selectedYear);
			out.writeInt(maxRange);
			out.writeInt(month);
			out.writeInt(year);
			boolean[] b = new boolean[] { oneWayResearchMode, allowHybridDragging };
			out.writeBooleanArray(b);
			out.writeString(instructionText);
		}

		private SavedState(Parcel in) {
			super(in);
			selectedStartDay = in.readInt();
			selectedStartMonth = in.readInt();
			selectedStartYear = in.readInt();
			selectedEndDay = in.readInt();
			selectedEndMonth = in.readInt();
			selectedEndYear = in.readInt();
			selectedDay = in.readInt();
			selectedMonth = in.readInt();
			selectedYear = in.readInt();
			maxRange = in.readInt();
			month = in.readInt();
			year = in.readInt();
			// Its length must match the two booleans written.
			boolean[] b = new boolean[2];
			in.readBooleanArray(b);

			oneWayResearchMode = b[0];
			allowHybridDragging = b[1];
			instructionText = in.readString();
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
}
