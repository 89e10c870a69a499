/*
 * Plain fragment base that inflates the shared header layout, adjusts it for Google TV when
 * running there, and adds a close button to the header after the activity is created. The close
 * button needs the view from onCreateView, so it is added in onActivityCreated rather than
 * earlier.
 */
package com.sollaza.flighttrack.app;

import android.support.v4.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sollaza.android.util.AndroidUtils;
import com.sollaza.flighttrack.R;
import com.sollaza.flighttrack.helper.GoogleTvHelper;
import com.sollaza.flighttrack.utils.FragmentUtils;

/**
 * A base Fragment that applies common behaviors (like a close button) to
 * all inheriting Fragments.
 */
public class FTFragment extends Fragment {
	private CloseFragmentListener mCloseFragmentButtonListener;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Apply the standard close button
		mCloseFragmentButtonListener = new CloseFragmentListener(getActivity());
		FragmentUtils.createFragmentActionBarItem(getView(), getActivity().getLayoutInflater(),
				10, R.drawable.ic_actionbar_close_btn, mCloseFragmentButtonListener);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_with_header, container, false);

		// Google TV adjustments run on the freshly inflated view before it is returned, so
		// subclasses that keep this view get them.
		if (AndroidUtils.isGoogleTv(getActivity())) {
			GoogleTvHelper.onCreateFragmentView(getActivity(), view);
		}

		return view;
	}
}
