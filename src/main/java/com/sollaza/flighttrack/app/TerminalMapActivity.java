/*
 * Hosts one TerminalMapFragment in the content area and answers its two callbacks by building
 * popups: a scrollable list of the airport's maps for picking one, and a centred legend image
 * shown over a dimmer view. The fragment is added on first creation and found again by its tag
 * after recreation, and both popups read their list and their size from it. Whether each popup is
 * open is recorded in onPause, kept across recreation, and used by onResume to build that popup
 * again. On devices that are not Honeycomb tablets the window title bar is removed and the
 * fragment shows its own button bar instead.
 */
package com.sollaza.flighttrack.app;

import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sollaza.android.util.AndroidUtils;
import com.sollaza.android.util.Ui;
import com.sollaza.flightlib.data.AirportMap;
import com.sollaza.flighttrack.R;
import com.sollaza.flighttrack.app.TerminalMapFragment.TerminalMapListener;
import com.sollaza.flighttrack.utils.BundleCompat;

import java.util.ArrayList;

public class TerminalMapActivity extends FTActivity implements TerminalMapListener {

	/**
	 * Bundle keys for the two popup flags, written in onSaveInstanceState and read back in
	 * onCreate.
	 */
	private static final String SWITCH_MAP_POPUP_SHOWING = "SWITCH_MAP_POPUP_SHOWING";
	private static final String LEGEND_POPUP_SHOWING = "LEGEND_POPUP_SHOWING";

	/**
	 * Set in onCreate both when the fragment is newly added and when it is found by tag after
	 * recreation; it supplies the map list and receives the chosen index.
	 */
	private TerminalMapFragment mHelper;

	private PopupWindow mSwitchMapPopup;
	/**
	 * True when the switch-map popup should be rebuilt on resume; onPause sets it from the live
	 * popup.
	 */
	private boolean mSwitchMapPopupShowing = false;

	private PopupWindow mLegendPopup;
	/**
	 * Same role as mSwitchMapPopupShowing, for the legend popup.
	 */
	private boolean mLegendPopupShowing = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On tablets the title bar is kept because the fragment sets up the action bar there.
		if (!AndroidUtils.isHoneycombTablet(this)) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		// Only a fresh start adds a fragment; after recreation the fragment manager has already
		// restored it, so adding again would put a second copy in the content area.
		if (savedInstanceState == null) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();

			// Begin as new
			mHelper = TerminalMapFragment.newInstance(getIntent().getExtras());
			ft.add(android.R.id.content, mHelper, TerminalMapFragment.TAG);
			ft.commit();
		}
		else {
			mHelper = (TerminalMapFragment) getSupportFragmentManager()
					.findFragmentByTag(TerminalMapFragment.TAG);
			// These flags are read by onResume to reopen whichever popup was open before
			// recreation.
			mSwitchMapPopupShowing = BundleCompat.getBoolean(savedInstanceState,
					SWITCH_MAP_POPUP_SHOWING, false);
			mLegendPopupShowing = BundleCompat.getBoolean(savedInstanceState,
					LEGEND_POPUP_SHOWING, false);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putBoolean(SWITCH_MAP_POPUP_SHOWING, mSwitchMapPopupShowing);
		outState.putBoolean(LEGEND_POPUP_SHOWING, mLegendPopupShowing);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The popup's open state is captured here and the popup dismissed, so onResume can rebuild
		// it from the flag.
		if (mSwitchMapPopup != null && mSwitchMapPopup.isShowing()) {
			mSwitchMapPopupShowing = true;
			mSwitchMapPopup.dismiss();
		}
		else {
			mSwitchMapPopupShowing = false;
		}

		if (mLegendPopup != null && mLegendPopup.isShowing()) {
			mLegendPopupShowing = true;
			mLegendPopup.dismiss();
		}
		else {
			mLegendPopupShowing = false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (mSwitchMapPopupShowing) {
			// The rebuild is posted rather than run at once so it happens after resume finishes,
			// when the fragment view can report the size both popup builders rely on; the
			// isShowing check keeps a second popup from opening over one already up.
			findViewById(android.R.id.content).post(new Runnable() {
				@Override
				public void run() {
					if (mSwitchMapPopup == null || !mSwitchMapPopup.isShowing()) {
						onSwitchMapClicked();
					}
				}
			});
		}

		if (mLegendPopupShowing) {
			findViewById(android.R.id.content).post(new Runnable() {
				@Override
				public void run() {
					if (mLegendPopup == null || !mLegendPopup.isShowing()) {
						onLegendClicked();
					}
				}
			});
		}
	}

	/*
	 * OPTIONS MENU
	 */

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Only tablets get the legend menu item; elsewhere the fragment's own buttons are used,
		// and returning false shows no menu.
		if (AndroidUtils.isHoneycombTablet(this)) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.terminal_maps_menu, menu);
			return true;
		}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		// The home button finishes the activity; any other id is reported as unhandled by
		// returning false.
		switch (item.getItemId()) {
		case R.id.legend:
			onLegendClicked();
			break;
		case android.R.id.home:
			finish();
			break;
		default:
			result = false;
		}

		return result;
	}

	/*
	 * SWITCH MAP
	 */

	@Override
	public void onSwitchMapClicked() {
		// The switch-map popup is built from scratch on each call: one clickable row per airport
		// map, a divider between rows, all inside a ScrollView.
		Resources res = getResources();
		int popupPadding = res.getDimensionPixelSize(R.dimen.switch_terminal_map_popup_padding);
		int buttonPadding = res.getDimensionPixelSize(R.dimen.splitactionbar_button_horizontal_padding);
		int splitActionBarHeight = res.getDimensionPixelSize(R.dimen.splitactionbar_height);
		int dividerHeight = res.getDimensionPixelSize(R.dimen.switch_terminal_map_popup_divider_height);

		ScrollView scroller = new ScrollView(this);

		LinearLayout container = new LinearLayout(this);
		container.setOrientation(LinearLayout.VERTICAL);

		ArrayList<AirportMap> maps = mHelper.getAirportMaps();
		int i = 0;
		for (final AirportMap map : maps) {
			// A divider goes before every row but the first, so three maps give two dividers.
			if (i > 0) {
				View divider = new View(this);
				divider.setBackgroundResource(R.drawable.switch_terminal_map_popup_divider);
				container.addView(divider, LayoutParams.MATCH_PARENT, dividerHeight);
			}

			// The row's position is copied for the click listener because i keeps changing; it
			// matches the map's index in the fragment's list.
			final int index = i;
			i++;

			TextView tv = new TextView(this);
			tv.setText(map.mName);
			tv.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
			tv.setBackgroundResource(R.drawable.btn_splitab_bg);
			tv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The fragment ignores the index that is already current, so tapping the shown
					// map only closes the popup.
					mHelper.setCurrMapIndex(index);
					mSwitchMapPopup.dismiss();
				}
			});

			container.addView(tv, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		}

		// Measuring with UNSPECIFIED specs gives the list's natural size with no limit, which is
		// what the popup should fit before any capping.
		container.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		// Padding is added once to the height and twice to the width.
		int desiredHeight = container.getMeasuredHeight() + popupPadding;
		int desiredWidth = container.getMeasuredWidth() + popupPadding + popupPadding;
		scroller.addView(container, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		View activityContent = getSupportFragmentManager().findFragmentByTag(TerminalMapFragment.TAG)
				.getView();
		// The space left above the split action bar, where the popup is placed.
		int availHeight = activityContent.getHeight() - splitActionBarHeight;
		int availWidth = activityContent.getWidth();

		// The popup is at least 55% of the available width
		int popupHeight = Math.min(desiredHeight, availHeight);
		// Height is the content height capped at the space available; width is capped the same way
		// and then raised to 55% if smaller. With availWidth 800 and desiredWidth 300, min gives
		// 300, 800 * 0.55 gives 440, so the popup is 440 wide; with desiredWidth 1000 it is 800.
		int popupWidth = Math.max(Math.min(desiredWidth, availWidth), (int) (availWidth * 0.55));

		// The final true makes the popup focusable.
		mSwitchMapPopup = new PopupWindow(scroller, popupWidth, popupHeight, true);
		mSwitchMapPopup.setBackgroundDrawable(res.getDrawable(R.drawable.bg_switch_terminal_map_popup));
		mSwitchMapPopup.setAnimationStyle(R.style.SplitOverflowPopupAnimation);
		// A press that lands outside the content view's hit rectangle closes the popup and is
		// consumed; every other touch is passed on unhandled.
		mSwitchMapPopup.setTouchInterceptor(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Rect r = new Rect();
				mSwitchMapPopup.getContentView().getHitRect(r);

				if (event.getAction() == MotionEvent.ACTION_DOWN && !r.contains((int) event.getX(), (int) event.getY())) {
					mSwitchMapPopup.dismiss();
					return true;
				}
				return false;
			}
		});
		// Bottom-right gravity with a y offset of splitActionBarHeight puts the popup just above
		// the split action bar.
		mSwitchMapPopup.showAtLocation(activityContent, Gravity.BOTTOM | Gravity.RIGHT, 0,
				splitActionBarHeight);
	}

	/*
	 * LEGEND
	 */

	@Override
	public void onLegendClicked() {
		// Like the switch-map popup, the legend popup is rebuilt on each call and sized from the
		// fragment view.
		Resources res = getResources();

		int popupPadding = res.getDimensionPixelSize(R.dimen.switch_terminal_map_popup_padding);

		LayoutInflater inflater = LayoutInflater.from(this);
		View v = inflater.inflate(R.layout.dialog_terminal_map_legend, null);

		View activityContent = getSupportFragmentManager().findFragmentByTag(TerminalMapFragment.TAG)
				.getView();
		int availHeight = activityContent.getHeight();
		int availWidth = activityContent.getWidth();

		int legendDrawableId = R.drawable.terminal_map_legend_2cols;
		// The widest legend image that fits inside the view width less padding on both sides is
		// chosen: four columns, then three, else the two-column default. With width 700 and
		// padding 20 the value tested is 660, compared first with the four-column width, then the
		// three-column one.
		if ((availWidth - popupPadding - popupPadding) >= res
				.getDimensionPixelSize(R.dimen.terminal_map_legend_4cols_width)) {
			legendDrawableId = R.drawable.terminal_map_legend_4cols;
		}
		else if ((availWidth - popupPadding - popupPadding) >= res
				.getDimensionPixelSize(R.dimen.terminal_map_legend_3cols_width)) {
			legendDrawableId = R.drawable.terminal_map_legend_3cols;
		}
		Drawable legendDrawable = res.getDrawable(legendDrawableId);
		((ImageView) Ui.findView(v, R.id.terminal_map_legend)).setImageDrawable(legendDrawable);

		// The popup wraps the chosen image with padding on every side, capped at the whole
		// fragment view.
		int desiredHeight = legendDrawable.getIntrinsicHeight()
				+ popupPadding + popupPadding;
		int desiredWidth = legendDrawable.getIntrinsicWidth() + popupPadding
				+ popupPadding;

		int popupHeight = Math.min(availHeight, desiredHeight);
		int popupWidth = Math.min(availWidth, desiredWidth);

		mLegendPopup = new PopupWindow(v, popupWidth, popupHeight, true);
		mLegendPopup.setBackgroundDrawable(res.getDrawable(R.drawable.bg_terminal_map_legend));
		mLegendPopup.setAnimationStyle(R.style.PopupAnimation);
		mLegendPopup.setTouchInterceptor(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Rect r = new Rect();
				mLegendPopup.getContentView().getHitRect(r);

				if (event.getAction() == MotionEvent.ACTION_DOWN && !r.contains((int) event.getX(), (int) event.getY())) {
					mLegendPopup.dismiss();
					return true;
				}
				return false;
			}
		});
		// Whatever closes the popup, an outside touch or onPause, the dimmer is hidden again here;
		// it is shown only after the popup is placed below.
		mLegendPopup.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				findViewById(R.id.dimmer).setVisibility(View.GONE);
			}
		});
		mLegendPopup.showAtLocation(activityContent, Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, 0,
				0);
		findViewById(R.id.dimmer).setVisibility(View.VISIBLE);
	}

	@Override
	public void onBackPressed() {
		// If they press the back button and the popup is showing, then just
		// dismiss the popup, don't finish the Activity
		if (mSwitchMapPopup != null && mSwitchMapPopup.isShowing()) {
			mSwitchMapPopup.dismiss();
		}
		else {
			super.onBackPressed();
		}
	}

}
