/*
 * List fragment base with the shared header, Google TV adjustments and a close button, plus a hook
 * that lets subclasses change what the close button does. The hook finds the button through the
 * header item created in onActivityCreated, so it only works after that call.
 */
package com.sollaza.flighttrack.app;

import android.support.v4.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.sollaza.android.util.AndroidUtils;
import com.sollaza.flighttrack.R;
import com.sollaza.flighttrack.helper.GoogleTvHelper;
import com.sollaza.flighttrack.utils.FragmentUtils;

public class FTListFragment extends ListFragment {
	// The header buttons have an ID of 10.
	private CloseFragmentListener mCloseFragmentButtonListener;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Apply the standard close button
		mCloseFragmentButtonListener = new CloseFragmentListener(getActivity());
		FragmentUtils.createFragmentActionBarItem(getView(), getActivity().getLayoutInflater(),
				10, R.drawable.ic_actionbar_close_btn, mCloseFragmentButtonListener);
	}

	// Overriding the close button click so that the fragment will do something else when the 
	// close button is pressed. 
	protected void setOnFragmentClosedListener(View.OnClickListener clickListener) {
		// Looks up the header item by its ID of 10, then the ImageButton inside it; calling this
		// before onActivityCreated has added the item leaves closeFragmentView null.
		View closeFragmentView = getView().findViewById(10);
		ImageButton closeFragmentButton = (ImageButton) closeFragmentView.findViewById(R.id.action_bar_button);
		// Replaces the CloseFragmentListener set at creation, since a view holds a single click
		// listener.
		closeFragmentButton.setOnClickListener(clickListener);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_with_header, container, false);

		if (AndroidUtils.isGoogleTv(getActivity())) {
			GoogleTvHelper.onCreateFragmentView(getActivity(), view);
		}

		return view;
	}
}
