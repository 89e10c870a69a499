package com.sollaza.flighttrack.helper;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.sollaza.flighttrack.R;
import com.sollaza.flighttrack.app.FlightSearchFragment;
import com.sollaza.flighttrack.utils.LayoutUtils;
import com.sollaza.flighttrack.widget.ClippingImageView;

/**
 * Drives a side panel that slides in next to the criteria fields, with a notch that slides in with
 * it and points at the field being edited. It relies on property animators, which need API 11.
 */
@TargetApi(11)
public class FlightSearchDialogAnimationHelper {
	private static final int ANIMATION_DURATION = 350;

	/**
	 * These keys are written only while the panel is showing. The constructor treats the presence
	 * of the notch key as "a panel was open".
	 */
	private static final String CURRENT_NOTCH_POSITION_Y = "CURRENT_NOTCH_POSITION_Y";
	private static final String PANEL_ID = "PANEL_ID"; // Stored as a String so it can be turned back with valueOf
	private static final String VIEW_ID_FOR_PANEL = "VIEW_ID_FOR_PANEL";

	private AnimatorSet mHidePanelAnimationSet;
	private AnimatorSet mShowPanelAnimationSet;

	private View mRootView;
	private ClippingImageView mPanelNotch;
	private View mViewToPointTo = null;
	private Activity mActivity;
	private SearchPanelHelper mHelper;
	private int mCurrentScrollY = 0;

	private boolean mIsSidePanelShowing;
	private int mFieldForPanelResId;
	private boolean mIsRestoring;
	private float mNotchPositionY;

	private Animator mNotchAnimator = null;

	/**
	 * @param activity
	 * @param rootView
	 *            This case be any view, but we assume that it has id fields for panel (R.id.dialog_panel),
	 * the notch (R.id.panel_notch), and picker_container (R.id.picker_container)
	 * @param savedInstanceState
	 *            If it holds a saved panel, the panel is set up again and restored in restorePanelState().
	 */
	public FlightSearchDialogAnimationHelper(Activity activity, View rootView, Bundle savedInstanceState) {
		mActivity = activity;
		mRootView = rootView;
		// This only reads state and builds the helper; views are not touched until
		// restorePanelState(). mFieldForPanelResId must be set before setupPanelHelper(), which
		// passes it on.
		if (savedInstanceState != null && savedInstanceState.containsKey(CURRENT_NOTCH_POSITION_Y)) {
			mNotchPositionY = savedInstanceState.getFloat(CURRENT_NOTCH_POSITION_Y);
			mFieldForPanelResId = savedInstanceState.getInt(VIEW_ID_FOR_PANEL);
			setupPanelHelper(savedInstanceState.getString(PANEL_ID), savedInstanceState);
			mIsRestoring = true;
		}
	}

	/**
	 * Slides out the side panel next to {@link viewToPointTo}. The notch then animates from wherever
	 * it was to point at the view.
	 * @param panelHelper
	 * @param viewToPointTo
	 * @param viewForInput
	 * @return True if this succeeded, false if it could not animate. We cannot animate in the following cases: 1. We are already animating.
	 */
	public synchronized boolean showSidePanelForInput(SearchPanelHelper panelHelper, View viewToPointTo, TextView viewForInput) {
		// The check comes before switchHelpers() so that a rejected call does not destroy the
		// helper that is on screen.
		if (isHideOrShowPanelAnimationRunning()) {
			return false;
		}

		switchHelpers(panelHelper);

		mFieldForPanelResId = viewForInput.getId();

		mPanelNotch = (ClippingImageView) LayoutUtils.findViewById(mActivity, mRootView, R.id.panel_notch);
		ViewGroup pickerContainer = (ViewGroup) LayoutUtils.findViewById(mActivity, mRootView, R.id.picker_container);
		View dialogPanel = LayoutUtils.findViewById(mActivity, mRootView, R.id.dialog_panel);

		// Is the sidebar already showing (and we are just switching panels?)
		if (mIsSidePanelShowing) {
			// The panel is already out, so only the notch moves, with animation, and the picker
			// content is swapped without sliding.
			mPanelNotch.setVisibility(View.VISIBLE);
			moveNotchToView(viewToPointTo, true); // Move the notch to the view
			pickerContainer.removeAllViews();
			pickerContainer.addView(mHelper.getView());

		}
		// Animate the sidebar in
		else {
			// A notch still at translationX 0 is first pushed one notch width to the right, so the
			// slide-in does not start from the resting spot.
			mPanelNotch.setClipPercent(1.0f);
			if (mPanelNotch.getTranslationX() == 0) {
				mPanelNotch.setTranslationX(mPanelNotch.getWidth());
			}
			// The Y jump is not animated, because the notch arrives horizontally with the panel.
			moveNotchToView(viewToPointTo, false); // Move the notch to the view
			mPanelNotch.setVisibility(View.VISIBLE);

			// Translate in picker container
			mShowPanelAnimationSet = new AnimatorSet();
			// The picker container slides right while the dialog panel and notch slide left,
			// together and for the same duration.
			mShowPanelAnimationSet.play(getRightAnimator(pickerContainer, null)).with(getLeftAnimator(dialogPanel, mPanelNotch));
			mShowPanelAnimationSet.start();

			if (mHelper != null) {
				pickerContainer.removeAllViews();
				pickerContainer.addView(mHelper.getView());
			}

			// The flag flips when the animation starts, not when it ends. The running-animation
			// check is what blocks calls made mid-slide.
			mIsSidePanelShowing = true;
		}
		return true;
	}

	private void switchHelpers(SearchPanelHelper panelHelper) {
		if (mHelper != null) {
			mHelper.onDestroy();
		}
		mHelper = panelHelper;
	}

	/**
	 * Slides out the side panel and hides the notch once the animation ends.
	 * @return True if this succeeded, false if it could not animate. We cannot animate in the following cases: 1. We are already animating
	 */
	public synchronized boolean hideSidePanel() {
		if (isHideOrShowPanelAnimationRunning()) {
			return false;
		}
		else if (!mIsSidePanelShowing) {
			return true; // We're all done if we had nothing to do
		}

		// This mirrors the show animation: the dialog panel and notch go right, and the picker
		// container goes left.
		final ViewGroup pickerContainer = (ViewGroup) LayoutUtils.findViewById(mActivity, mRootView,
				R.id.picker_container);
		View dialogPanelContainer = LayoutUtils.findViewById(mActivity, mRootView, R.id.dialog_panel);
		final View panelNotch = LayoutUtils.findViewById(mActivity, mRootView, R.id.panel_notch);

		// Animate the sidebar out
		mHidePanelAnimationSet = new AnimatorSet();
		mHidePanelAnimationSet.play(getRightAnimator(dialogPanelContainer, panelNotch)).with(
				getLeftAnimator(pickerContainer, null));
		mHidePanelAnimationSet.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}

			// The notch is hidden and the picker is emptied only once the slide has finished, so
			// they stay visible while moving out.
			@Override
			public void onAnimationEnd(Animator animation) {
				// Lastly, make the notch invisible
				panelNotch.setVisibility(View.INVISIBLE);
				pickerContainer.removeAllViews();
				if (mHelper != null) {
					mHelper.onDestroy();
				}
				mRootView.invalidate();
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}

		});
		mHidePanelAnimationSet.start();
		// This is cleared at once, so the next showSidePanelForInput() takes the slide-in branch.
		mIsSidePanelShowing = false;
		return true;
	}

	public synchronized void saveState(Bundle outState) {
		if (mIsSidePanelShowing) {
			// mPanelNotch is non-null here, because showing the panel always assigns it first.
			outState.putFloat(CURRENT_NOTCH_POSITION_Y, mPanelNotch.getTranslationY());
			outState.putString(PANEL_ID, mHelper.getPanelId().toString());
			outState.putInt(VIEW_ID_FOR_PANEL, mFieldForPanelResId);
			mHelper.saveState(outState);
		}
	}

	public synchronized void onDestroy() {
		ViewGroup pickerContainer = (ViewGroup) mRootView.findViewById(R.id.picker_container);
		pickerContainer.removeAllViews();
		if (mHelper != null) {
			mHelper.onDestroy();
			mHelper = null;
		}
	}

	public synchronized void restorePanelState() {
		if (mIsRestoring) {
			// Call this once the views are measured. The positions come from measured widths, and
			// a zero width would move the views by only 0.5px.
			View dialogPanelContainer = LayoutUtils.findViewById(mActivity, mRootView, R.id.dialog_panel);
			ViewGroup pickerContainer = (ViewGroup) LayoutUtils.findViewById(mActivity, mRootView,
					R.id.picker_container);
			mPanelNotch = (ClippingImageView) LayoutUtils.findViewById(mActivity, mRootView, R.id.panel_notch);
			mPanelNotch.setVisibility(View.VISIBLE);

			// A zero-duration left animator snaps the dialog panel and notch straight to their
			// shown positions.
			Animator animator = getLeftAnimator(dialogPanelContainer, mPanelNotch);
			animator.setDuration(0);
			animator.start();

			// Move the picker container to its shown position
			pickerContainer.setTranslationX(getRightPositionToAnimateTo(pickerContainer));

			pickerContainer.removeAllViews();
			pickerContainer.addView(mHelper.getView());

			// The notch Y comes from the saved value, not from a field. mViewToPointTo stays null,
			// so scrolling leaves the notch alone until a panel is shown again.
			moveNotchToY(mNotchPositionY);
			mIsSidePanelShowing = true;
			mIsRestoring = false;
		}
	}

	/**
	 * If your panel needs to be in sync with a scrollview, this is how that is achieved smoothly
	 * @param l
	 * @param t
	 * @param oldl
	 * @param oldt
	 */
	public void onCriteriaPanelScroll(int l, int t, int oldl, int oldt) {
		// Only the vertical offset matters. A running notch animation is cancelled so it cannot
		// overwrite the position set here.
		if (t != mCurrentScrollY) {
			mCurrentScrollY = t;
			if (mViewToPointTo != null) {
				if (mNotchAnimator != null && mNotchAnimator.isRunning()) {
					mNotchAnimator.cancel();
				}
				mPanelNotch.setTranslationY(getTopPositionToAnimateTo(mViewToPointTo));
			}
		}
	}

	/**
	 * Moves the notch to point at the view, waiting for its layout if it has no height yet.
	 * @param viewToPointTo
	 * @param animate
	 */
	private void moveNotchToView(View viewToPointTo, boolean animate) {
		mViewToPointTo = viewToPointTo;
		// A height of 0 means the view has not been laid out yet, so its position would be wrong.
		if (viewToPointTo.getHeight() > 0) {
			mNotchAnimator = getNotchAnimator(mPanelNotch, getTopPositionToAnimateTo(viewToPointTo));
			if (!animate) {
				mNotchAnimator.setDuration(0);
			}
			mNotchAnimator.start();
		}
		else {
			viewToPointTo.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
						int oldRight, int oldBottom) {
					// After layout, the notch moves only if the view still has focus. The listener
					// removes itself after the first layout either way.
					if (v.hasFocus()) {
						mNotchAnimator = getNotchAnimator(mPanelNotch, getTopPositionToAnimateTo(v));
						if (!animate) {
							mNotchAnimator.setDuration(0);
						}
						mNotchAnimator.start();
					}
					v.removeOnLayoutChangeListener(this);
				}
			});
		}
	}

	private void moveNotchToY(float y) {
		mPanelNotch.setTranslationY(y);
	}

	/**
	 * Makes an animator that slides the panel (and the notch, if given) to the right
	 * @param panel
	 * @param notch
	 * @return
	 */
	private Animator getRightAnimator(View panel, View notch) {
		// Besides the panel, the notch also moves an extra notch width right, and its clip goes
		// from 1 to 0.
		float destX = getRightPositionToAnimateTo(panel);
		Animator animator = ObjectAnimator.ofFloat(panel, "translationX", destX);
		if (notch != null) {
			AnimatorSet set = new AnimatorSet();
			set.playTogether(
					animator,
					ObjectAnimator.ofFloat(notch, "translationX", destX + notch.getWidth()),
					ObjectAnimator.ofFloat(notch, "clipPercent", 1f, 0f));
			animator = set;
		}
		animator.setDuration(ANIMATION_DURATION);
		animator.setInterpolator(new DecelerateInterpolator());
		return animator;
	}

	private Animator getLeftAnimator(View panel, View notch) {
		float destX = getLeftPositionToAnimateTo(panel);
		Animator animator = ObjectAnimator.ofFloat(panel, "translationX", destX);
		if (notch != null) {
			AnimatorSet set = new AnimatorSet();
			set.playTogether(
					animator,
					ObjectAnimator.ofFloat(notch, "translationX", destX),
					ObjectAnimator.ofFloat(notch, "clipPercent", 0f, 1f));
			animator = set;
		}
		animator.setDuration(ANIMATION_DURATION);
		animator.setInterpolator(new DecelerateInterpolator());
		return animator;
	}

	/**
	 * Causes the notch to animate to the passed in position
	 * @param panelNotch
	 * @param positionToAnimateTo
	 * @return
	 */
	private ObjectAnimator getNotchAnimator(View panelNotch, float positionToAnimateTo) {
		// The explicit start value lets an interrupted move continue from the notch's current Y.
		ObjectAnimator notchAnimator = ObjectAnimator.ofFloat(panelNotch, "translationY", panelNotch.getTranslationY(),
				positionToAnimateTo);
		notchAnimator.setDuration(ANIMATION_DURATION);
		notchAnimator.setInterpolator(new DecelerateInterpolator());
		return notchAnimator;
	}

	/**
	 * Returns true if either hide or show panel animation is running.
	 * @return
	 */
	private boolean isHideOrShowPanelAnimationRunning() {
		return (mShowPanelAnimationSet != null && mShowPanelAnimationSet.isRunning())
				|| (mHidePanelAnimationSet != null && mHidePanelAnimationSet.isRunning());
	}

	/**
	 * Get the translationY to animate this view to, given a {@link mCurrentScrollY}
	 * @param view
	 * @return
	 */
	private float getTopPositionToAnimateTo(View view) {
		// Example: a view at top 300 with height 60 and 10px top and bottom padding gives 300 + 20
		// = 320. With the list scrolled by 100, the result is 220.
		float positionInRootView = LayoutUtils.getTopPositionInView(view, (ViewGroup) mRootView);
		positionInRootView += (float) (view.getHeight() - view.getPaddingBottom() - view.getPaddingTop()) / 2;
		return positionInRootView - mCurrentScrollY;
	}

	/**
	 * This is relative to the current translation, so each right move must be undone by one left
	 * move on the same view. Example: width 400 takes translationX from 0 to 200.5, and a left
	 * move brings it back to 0.
	 */
	private float getRightPositionToAnimateTo(View view) {
		return (float) (view.getTranslationX() + view.getMeasuredWidth() * .5 + .5);
	}

	private float getLeftPositionToAnimateTo(View view) {
		return (float) (view.getTranslationX() - view.getMeasuredWidth() * .5 - .5);
	}

	private void setupPanelHelper(String panelIdString, Bundle savedInstanceState) {
		// valueOf throws on a name that is not a SearchPanelId. The activity must be a
		// FragmentActivity. The fragment is looked up by the tag
		// FlightSearchFragment.class.toString(), and the listener is null if no fragment has that
		// tag.
		mHelper = SearchPanelHelper.getInstance(SearchPanelHelper.SearchPanelId.valueOf(panelIdString), mActivity,
				mRootView, mFieldForPanelResId, savedInstanceState);
		FlightSearchFragment flightSearchFragment = (FlightSearchFragment) ((FragmentActivity) mActivity)
				.getSupportFragmentManager()
				.findFragmentByTag(FlightSearchFragment.class.toString());
		mHelper.setOnPanelItemPickedListener(flightSearchFragment);
	}
}
