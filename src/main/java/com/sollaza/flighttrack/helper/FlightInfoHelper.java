/*
 * Holds one Flight and drives a ViewFlipper of small "minibar" views that cycle through flight
 * status, plane altitude and speed, time progress, distance progress and, optionally, time since
 * the last update. The constructor inflates every minibar but adds only the status one, plus the
 * refresh one when the caller supplies no last-updated view. loadData fills the minibars from the
 * flight and rebuilds the flipper's children only when the set of optional minibars to show
 * differs from the mIsShowing flags. The saved-flight flag and the note text survive recreation
 * through onSaveState and onRestoreState. loadFlightFromAppIfSaved can swap in the app's stored
 * flight.
 */
package com.sollaza.flighttrack.helper;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.sollaza.android.Log;
import com.sollaza.android.util.TimeSince;
import com.sollaza.flightlib.data.Flight;
import com.sollaza.flightlib.data.Plane;
import com.sollaza.flightlib.utils.DateTimeUtils;
import com.sollaza.flightlib.utils.FormatUtils;
import com.sollaza.flighttrack.R;
import com.sollaza.flighttrack.app.FlightTrackApp;
import com.sollaza.flighttrack.utils.LayoutUtils;

import java.text.DateFormat;
import java.util.Date;

public class FlightInfoHelper {

	private Activity mActivity;
	private View mRootView;

	private Flight mFlight;
	private boolean mIsSavedFlight;

	private ViewFlipper mFlipper;

	// MINIBAR PROGRESS LAYOUT VIEWS
	private View mMinibarProgress;
	private TextView mElapsedTime;
	private TextView mRemainingTime;
	private ProgressBar mTimeProgressBar;
	/**
	 * These flags record which optional minibars are currently children of the flipper, and
	 * loadData compares its new choice against them.
	 */
	private boolean mIsShowingProgressMinibar;

	// MINIBAR DISTANCE LAYOUT VIEWS
	private View mMinibarDistance;
	private TextView mDistanceTraveled;
	private TextView mDistanceToTravel;
	private ProgressBar mDistanceProgressBar;
	private boolean mIsShowingDistanceMinibar;

	// MINIBAR PLANE LAYOUT VIEWS
	private View mMinibarPlane;
	private TextView mAltitude;
	private TextView mSpeed;
	private boolean mIsShowingPlaneMinibar;

	// MINIBAR STATUS LAYOUT VIEWS
	private View mMinibarStatus;
	private TextView mFlightNumber;
	private TextView mFlightStatus;

	// MINIBAR REFRESH STATUS LAYOUT VIEWS
	private View mMinibarTimeSinceLastUpdate;
	private TextView mLastUpdatedTime;
	/**
	 * True only when the constructor inflated its own refresh minibar; loadData then writes
	 * relative "time since" text, and otherwise an absolute clock time into the caller's view.
	 */
	private boolean mIsShowingRefreshStatusMinibar;
	
	private View.OnClickListener mSaveFlightButtonListener;
	
	// The app
	private FlightTrackApp mApp;
	
	// User Entered Note Content
	private String mNoteText = null;


	/**
	 * mFlipper must be found before any minibar is added. The plane, progress and distance
	 * minibars are only inflated here; loadData decides whether to add them. isSavedFlight is a
	 * Boolean that is unboxed on assignment.
	 */
	public FlightInfoHelper(Activity activity, View rootView, Boolean isSavedFlight, Flight flight, View.OnClickListener saveFlightButtonListener, TextView lastUpdatedTimeTextView) {
		mActivity = activity;
		mRootView = rootView;
		mApp = (FlightTrackApp) mActivity.getApplicationContext();

		mIsSavedFlight = isSavedFlight;
		mFlight = flight;
		mSaveFlightButtonListener = saveFlightButtonListener;
		mLastUpdatedTime = lastUpdatedTimeTextView;

		// Clear any pending change reason
		flight.mChangeReason = null;

		mLastUpdatedTime = lastUpdatedTimeTextView;

		LayoutInflater inflater = mActivity.getLayoutInflater();
		mFlipper = (ViewFlipper) LayoutUtils.findViewById(mActivity, mRootView, R.id.StatusContainer);
		mMinibarStatus = inflater.inflate(R.layout.minibar_status, null);
		mFlightNumber = (TextView) mMinibarStatus.findViewById(R.id.FlightNumber);
		mFlightStatus = (TextView) mMinibarStatus.findViewById(R.id.FlightStatus);
		mFlipper.addView(mMinibarStatus);

		mMinibarPlane = inflater.inflate(R.layout.minibar_plane, null);
		mAltitude = (TextView) mMinibarPlane.findViewById(R.id.Altitude);
		mSpeed = (TextView) mMinibarPlane.findViewById(R.id.Speed);
		mIsShowingPlaneMinibar = false;

		mMinibarProgress = inflater.inflate(R.layout.minibar_progress, null);
		mElapsedTime = (TextView) mMinibarProgress.findViewById(R.id.ElapsedTime);
		mRemainingTime = (TextView) mMinibarProgress.findViewById(R.id.RemainingTime);
		mTimeProgressBar = (ProgressBar) mMinibarProgress.findViewById(R.id.ProgressBar);
		mIsShowingProgressMinibar = false;

		mMinibarDistance = inflater.inflate(R.layout.minibar_distance, null);
		mDistanceTraveled = (TextView) mMinibarDistance.findViewById(R.id.DistanceTraveled);
		mDistanceToTravel = (TextView) mMinibarDistance.findViewById(R.id.DistanceToTravel);
		mDistanceProgressBar = (ProgressBar) mMinibarDistance.findViewById(R.id.ProgressBar);
		mIsShowingDistanceMinibar = false;

		// A red-alert flight with no root view changes the activity theme; otherwise it recolours
		// the flipper and swaps the tab notch found under the root view.
		if (flight.isRedAlert()) {
			if (mRootView == null) {
				mActivity.setTheme(R.style.FlightTrackTheme_Canceled);
			}
			else {
				mFlipper.setBackgroundResource(R.drawable.red_title_gradient);

				// Change the notch as well
				((ImageView) mRootView.findViewById(R.id.TabNotch)).setImageResource(R.drawable.cancelled_notch);
			}
		}

		// The refresh minibar exists only when the caller passed no text view for the last-update
		// time.
		if (mLastUpdatedTime == null) {
			mMinibarTimeSinceLastUpdate = inflater.inflate(R.layout.minibar_refresh_status, null);
			mLastUpdatedTime = (TextView) mMinibarTimeSinceLastUpdate.findViewById(R.id.time_since_last_update);
			mIsShowingRefreshStatusMinibar = true;
			mFlipper.addView(mMinibarTimeSinceLastUpdate);
		}

		// The save button is wired and shown only for a flight that is not saved and only when
		// there is no root view.
		if (!mIsSavedFlight && mRootView == null) {
			LinearLayout buttonContainer = (LinearLayout) LayoutUtils.findViewById(mActivity, mRootView, R.id.SaveFlightContainer);
			Button saveFlightButton = (Button) buttonContainer.findViewById(R.id.SaveFlightButton);
			buttonContainer.setVisibility(View.VISIBLE);
			saveFlightButton.setOnClickListener(mSaveFlightButtonListener);
		}
	}

	public Flight getFlight() {
		return mFlight;
	}

	public boolean isSavedFlight() {
		return mIsSavedFlight;
	}
	
	public void markFlightAsSaved() {
		mIsSavedFlight = true;
	}
	
	public void setNoteText(String noteText){
		mNoteText = noteText;
	}
	
	public String getNoteText() {
		return mNoteText;
	}

 	public void setUserNotes(String userNotes) {
		mFlight.mUserNotes = userNotes;
	}

	public String getUserNotes() {
		return mFlight.mUserNotes;
	}

	/**
	 * These keys must match those read in onRestoreState. The Flight itself is not stored here.
	 */
	public void onSaveState(Bundle outState) {
		outState.putString("FLIGHT_NOTE", mNoteText);		
		outState.putBoolean("IS_SAVED_FLIGHT", mIsSavedFlight);
	}

	/**
	 * A null bundle or a missing key leaves the current value unchanged.
	 */
	public void onRestoreState(Bundle inState) {
		if (inState != null && inState.containsKey("FLIGHT_NOTE")) {
			mNoteText = inState.getString("FLIGHT_NOTE");
		}
		
		if (inState != null && inState.containsKey("IS_SAVED_FLIGHT")) {
			mIsSavedFlight = inState.getBoolean("IS_SAVED_FLIGHT");
		}
	}

	/**
	 * The refresh flag is not reset, so the next rebuild in loadData adds the refresh minibar
	 * again.
	 */
	public void stopViewFlipper() {
		mFlipper.stopFlipping();
		mFlipper.removeAllViews();
		mIsShowingDistanceMinibar = false;
		mIsShowingPlaneMinibar = false;
		mIsShowingProgressMinibar = false;
	}
	
	
	/**
	 * Returns true only when the flight is marked saved and the app returns a stored equivalent,
	 * which then replaces mFlight for all later calls.
	 */
	public boolean loadFlightFromAppIfSaved() {
		if (mIsSavedFlight) {
			Flight savedEquivalent = mApp.getFlight(mFlight);
			if (savedEquivalent != null) {
				Log.v("Updating flight information on info page!");
				mFlight = savedEquivalent;
				return true;
			}
		}
		
		return false;
	}
	
	public void markFlightAsRead() {
		// Mark that the user has seen the change.
		mFlight.mChangeReason = null;
	}
	

	public void loadData() {
        if (mIsShowingRefreshStatusMinibar) {
        	long lastUpdated = mFlight.mLastUpdated;
        	mLastUpdatedTime.setText(mActivity.getString(R.string.time_updated_template, TimeSince.getTimeSince(mActivity, lastUpdated)));
        } else {
        	Date lastUpdated = new Date(mFlight.mLastUpdated);
        	DateFormat timeFormat =android.text.format.DateFormat.getTimeFormat(mActivity);
        	mLastUpdatedTime.setText(timeFormat.format(lastUpdated));
        }

		Resources r = mActivity.getResources();

		mFlightNumber.setText(FormatUtils.formatFlightNumber(mFlight, mActivity));
		mFlightStatus.setText(mFlight.getFlightStatusStrId());

		// Prepare to show the different minibars
		boolean useApproximation = mFlight.shouldUseApproximateLocation(((FlightTrackApp) mActivity.getApplication()).mIsOnline);

		// The fraction is taken as 0 to 1; both bars get it as a rounded percentage, for example
		// 0.374 becomes 37.
		double percentComplete = mFlight.getPercentComplete();
		boolean showPlaneMinibar = false;
		boolean showProgressMinibar = false;
		boolean showDistanceMinibar = false;

		// Only fill in the progress info while the flight is partway complete
		if (percentComplete > 0 && percentComplete < 1) {
			showProgressMinibar = true;

			int elapsedTime = mFlight.getElapsedTime();
			int remainingTime = mFlight.getRemainingTime();
			int airTime = mFlight.getAirTime();

			// A negative elapsed time leaves the old text in place; elapsed time is capped at air
			// time, and remaining time is floored at 0.
			if (elapsedTime >= 0) {
				if (elapsedTime > airTime) {
					elapsedTime = airTime;
				}
				mElapsedTime.setText(DateTimeUtils.formatDuration(r, elapsedTime));
			}

			if (remainingTime < 0) {
				remainingTime = 0;
			}
			mRemainingTime.setText(DateTimeUtils.formatDuration(r, remainingTime));

			// Elapsed time of exactly 0, or elapsed time that reached the air time after capping,
			// hides the progress minibar. For example, with air time 120 and elapsed 130, elapsed
			// is capped to 120 and the minibar is hidden.
			if (elapsedTime == 0 || elapsedTime == airTime) {
				showProgressMinibar = false;
			}

			int percentCompleted = (int) Math.round(percentComplete * 100);
			mTimeProgressBar.setProgress(percentCompleted);
			mDistanceProgressBar.setProgress(percentCompleted);

			// Distance minibar
			if (!useApproximation && mFlight.mDistanceTraveled > 0 && mFlight.mDistanceToTravel > 0) {
				mDistanceToTravel.setText(FormatUtils.formatDistance(mActivity, mFlight.mDistanceToTravel));
				mDistanceTraveled.setText(FormatUtils.formatDistance(mActivity, mFlight.mDistanceTraveled));
				showDistanceMinibar = true;
			}

			// Plane minibar
			Plane plane = mFlight.mPlane;
			if (!useApproximation && plane != null && plane.mAltitude > 0 && plane.mSpeed > 0) {
				mAltitude.setText(FormatUtils.formatAltitude(mActivity, plane.mAltitude));
				mSpeed.setText(FormatUtils.formatSpeed(mActivity, plane.mSpeed));
				showPlaneMinibar = true;
			}
		}

		// "L" = landed, "A" = active
		if (mFlight.mStatusCode.equals("L") ||
				(!mFlight.mStatusCode.equals("A") && !mFlight.shouldUseApproximateLocation(mApp.mIsOnline))) {
			showPlaneMinibar = false;
			showProgressMinibar = false;
			showDistanceMinibar = false;
		}

		// The minibars have changed! Rebuild the view flipper!
		if (showProgressMinibar != mIsShowingProgressMinibar || showPlaneMinibar != mIsShowingPlaneMinibar
				|| showDistanceMinibar != mIsShowingDistanceMinibar) {

			// Stop the flipper if necessary while manipulating
			mFlipper.stopFlipping();
			mFlipper.removeAllViews();

			mFlipper.addView(mMinibarStatus);
			
			if (showPlaneMinibar) {
				mFlipper.addView(mMinibarPlane);
			}
			if (showProgressMinibar) {
				mFlipper.addView(mMinibarProgress);
			}
			if (showDistanceMinibar) {
				mFlipper.addView(mMinibarDistance);
			}
			if (mIsShowingRefreshStatusMinibar) {
				mFlipper.addView(mMinibarTimeSinceLastUpdate);
			}

			mIsShowingProgressMinibar = showProgressMinibar;
			mIsShowingPlaneMinibar = showPlaneMinibar;
			mIsShowingDistanceMinibar = showDistanceMinibar;

			// Flipping starts only with more than one child, so a lone status minibar stays still.
			if (mFlipper.getChildCount() > 1 && !mFlipper.isFlipping()) {
				mFlipper.startFlipping();
			}
		} else {
			// These minibars already exist, just update the info held in them and continue to flip.
			if (mIsShowingRefreshStatusMinibar) {
				// The flipper can be empty here after stopViewFlipper, because its reset flags can
				// match a new all-false choice. The status minibar, and the refresh minibar where
				// it exists, are added back before flipping resumes.
				if (mFlipper.getChildCount() == 0) {
					mFlipper.addView(mMinibarStatus);
					mFlipper.addView(mMinibarTimeSinceLastUpdate);
				}
				mFlipper.startFlipping();
			} else {
				if (mFlipper.getChildCount() == 0) {
					mFlipper.addView(mMinibarStatus);
				}
			}
		}
	}

	
}
