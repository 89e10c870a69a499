package com.sollaza.flighttrack.helper;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.sollaza.flighttrack.R;

public class GoogleTvHelper {

	/**
	 * Makes changes to the layout of a fragment.
	 * 
	 * @param activity
	 * @param view
	 */
	public static void onCreateFragmentView(Activity activity, View view) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Example: 1.5 gives 9px padding and a 504px wide fragment, with the casts truncating.
		float scale = metrics.density;
		int padding = (int) (6 * scale);
		int fragmentWidth = (int) (336 * scale); // Converted to pixels for the screen density

		// Remove the background/padding around the panel.
		View fragmentContainer = view.findViewById(R.id.fragment_with_header_container);
		fragmentContainer.setBackgroundDrawable(null);
		fragmentContainer.setPadding(0, 0, 0, 0);

		// Hide all our toolbar stuff
		view.findViewById(R.id.fragment_action_bar_items).setVisibility(View.GONE);

		// Set smaller padding around the header.
		View headerContainer = view.findViewById(R.id.header_container);
		ViewGroup.LayoutParams lp = headerContainer.getLayoutParams();
		lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		headerContainer.setLayoutParams(lp);
		headerContainer.setPadding(padding, padding, padding, padding);

		// Modify the wrapper layout as well.
		View headerParent = view.findViewById(R.id.fragment_wrapper);
		lp = headerParent.getLayoutParams();
		lp.width = fragmentWidth;
		headerParent.setLayoutParams(lp);

		// Remove the padding on the header text.
		View text = view.findViewById(R.id.header_title);
		text.setPadding(0, 0, 0, 0);
	}
}
