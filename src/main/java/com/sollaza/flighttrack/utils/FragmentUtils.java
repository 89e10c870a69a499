/*
 * Moves between fragments in the activity's fragment_container through the support
 * FragmentManager. The addFragment overloads funnel into addFragmentHideMultiple, which adds the
 * new fragment tagged with its class string, removes the fragments it replaces and records one
 * back-stack entry. navigateHome finds the home list fragment by that same class-string tag and
 * pops the back stack either fully or back to the entry named FLIGHT_LIST_BASE. Dialog fragments
 * are shown as back-stack entries, and action bar buttons are inserted into a fragment's layout.
 */
package com.sollaza.flighttrack.utils;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.sollaza.flighttrack.R;
import com.sollaza.flighttrack.app.MyFlightsFragment;

import java.util.ArrayList;
import java.util.List;

public class FragmentUtils {
	/**
	 * Back-stack entry name that navigateHome pops back to; it matches only if a transaction was
	 * added under this name, for example through the tapBackBeforeFragmentBackStackTag argument.
	 */
	public static final String FLIGHT_LIST_BASE = "base";

	public static final boolean CLEAR_BACK_STACK = true;
	/**
	 * Named value for addTransactionToBackStack; false only skips the open transition, because
	 * addFragmentHideMultiple adds the transaction to the back stack either way.
	 */
	public static final boolean NO_ANIMATION_ON_TRANSITION = false;

	public static boolean navigateHome(FragmentActivity activity) {
		return navigateHome(activity, false);
	}

	public static boolean navigateHome(FragmentActivity activity,
	                                   boolean clearBackStack) {
		boolean rc = true;
		Fragment base = activity.getSupportFragmentManager().findFragmentByTag(
				MyFlightsFragment.class.toString());
		// When the home fragment is missing or a clear is requested, every entry is popped and
		// false is returned; otherwise the stack is popped down to the FLIGHT_LIST_BASE entry,
		// which is kept, and true is returned. Both pops are queued rather than run at once.
		if (base == null || clearBackStack) {
			activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			rc = false;
		}
		else {
			activity.getSupportFragmentManager().popBackStack(FLIGHT_LIST_BASE, 0);
		}
		return rc;
	}

	public static boolean navigateHomeImmediate(FragmentActivity activity) {
		return navigateHomeImmediate(activity, false);
	}

	public static boolean navigateHomeImmediate(FragmentActivity activity,
	                                            boolean clearBackStack) {
		boolean rc = true;
		Fragment base = activity.getSupportFragmentManager().findFragmentByTag(
				MyFlightsFragment.class.toString());
		// Same rule as navigateHome, but the pops run synchronously, so the fragment state is
		// already updated when this returns.
		if (base == null || clearBackStack) {
			activity.getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			rc = false;
		}
		else {
			activity.getSupportFragmentManager().popBackStackImmediate(FLIGHT_LIST_BASE, 0);
		}
		return rc;
	}

	public static void addFragment(FragmentManager fragmentManager,
	                               Fragment newFragment,
	                               Fragment existingFragment,
	                               boolean addTransactionToBackStack) {
		addFragment(fragmentManager, newFragment, existingFragment, null,
				addTransactionToBackStack);
	}

	public static void addFragment(FragmentManager fragmentManager,
	                               Fragment newFragment,
	                               Fragment existingFragment) {
		addFragment(fragmentManager, newFragment, existingFragment, null,
				true);
	}

	public static void addFragment(FragmentManager fragmentManager,
	                               Fragment newFragment,
	                               Fragment existingFragment,
	                               String tapBackBeforeFragmentBackStackTag) {
		addFragment(fragmentManager, newFragment, existingFragment, tapBackBeforeFragmentBackStackTag,
				true);
	}

	public static void addFragment(FragmentManager fragmentManager,
	                               Fragment newFragment,
	                               Fragment existingFragment,
	                               String tapBackBeforeFragmentBackStackTag,
	                               boolean addTransactionToBackStack) {
		// A null existingFragment gives an empty list, so only the new fragment is added.
		ArrayList<Fragment> existingFragments = new ArrayList<Fragment>();
		if (existingFragment != null) {
			existingFragments.add(existingFragment);
		}
		addFragmentHideMultiple(fragmentManager, newFragment, existingFragments, tapBackBeforeFragmentBackStackTag,
				addTransactionToBackStack);
	}

	public static void addFragmentHideMultiple(FragmentManager fragmentManager,
	                                           Fragment newFragment,
	                                           List<Fragment> existingFragments,
	                                           boolean addTransactionToBackStack) {
		addFragmentHideMultiple(fragmentManager, newFragment, existingFragments, null,
				addTransactionToBackStack);
	}

	public static void addFragmentHideMultiple(FragmentManager fragmentManager,
	                                           Fragment newFragment,
	                                           List<Fragment> existingFragments,
	                                           String tapBackBeforeFragmentBackStackTag,
	                                           boolean addTransactionToBackStack) {
		final FragmentTransaction ft = fragmentManager.beginTransaction();
		if (addTransactionToBackStack) {
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		}
		// The class-string tag is what navigateHome searches for, so fragments added here must
		// keep this tag form.
		ft.add(R.id.fragment_container, newFragment, newFragment.getClass().toString());

		if (existingFragments != null) {
			for (Fragment existingFragment : existingFragments) {
				if (existingFragment != null) {
					// Existing fragments are removed, not hidden; the back-stack entry lets Back
					// re-add them and remove the new one.
					ft.remove(existingFragment);
				}
			}
		}
		// A null name gives an unnamed entry, which a popBackStack call by name cannot target.
		ft.addToBackStack(tapBackBeforeFragmentBackStackTag);
		ft.commit();
	}

	public static void showDialogFragment(FragmentManager fragmentManager, DialogFragment dialog) {
		FragmentTransaction ft = fragmentManager.beginTransaction();
		// show adds the dialog to this transaction and commits it, so the dialog belongs to this
		// back-stack entry and Back removes it.
		ft.addToBackStack(null);
		dialog.show(ft, dialog.getClass().toString());
	}

	/**
	 * Adds an image button to the fragment's action bar (R.id.fragment_action_bar_items in root),
	 * as HeaderWidget.addActionBarItem does: the item gets the id, the button inside it
	 * (R.id.action_bar_button) the image and listener, and the item goes before the last child.
	 */
	public static void createFragmentActionBarItem(View root, LayoutInflater inflater, int id, int drawableResId,
			View.OnClickListener onClickListener) {
		ViewGroup actionBarItems = (ViewGroup) root.findViewById(R.id.fragment_action_bar_items);
		// The item is inflated with the parent for its layout params but not attached, so addView
		// below can choose the position.
		ViewGroup actionBarItem = (ViewGroup) inflater.inflate(R.layout.include_action_bar_item, actionBarItems, false);
		actionBarItem.setId(id);
		ImageButton actionButton = (ImageButton) actionBarItem.findViewById(R.id.action_bar_button);
		actionButton.setImageResource(drawableResId);
		actionButton.setOnClickListener(onClickListener);

		// The new item goes before the current last child, so that child stays last: 3 children
		// give index 2, and 1 or 0 children give 0, the latter clamped from -1.
		int index = actionBarItems.getChildCount() - 1;
		if (index <= 0) {
			index = 0;
		}
		actionBarItems.addView(actionBarItem, index);
	}
}
