/*
 * Base for async-loading list fragments that inflate the shared header layout and, once the
 * activity exists, add a close button to that header. onCreateView must supply the header layout
 * before onActivityCreated runs, because the button is attached to getView().
 */
package com.sollaza.flighttrack.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sollaza.flighttrack.R;
import com.sollaza.flighttrack.utils.FragmentUtils;

/**
 * A base ListFragment that applies common behaviors (like a close button) to
 * all inheriting Fragments.
 */
public abstract class FTAsyncLoadListFragment extends AsyncLoadListFragment {
	private CloseFragmentListener mCloseFragmentButtonListener;

	@Override
	public void onActivityCreated(Bundle savedInstanceState, Object savedResults) {
		super.onActivityCreated(savedInstanceState, savedResults);

		// Apply the standard close button
		mCloseFragmentButtonListener = new CloseFragmentListener(getActivity());

		// Passes 10 as the item's ID, which is the same ID FTListFragment later looks up to
		// replace the click listener.
		FragmentUtils.createFragmentActionBarItem(getView(), getActivity().getLayoutInflater(),
				10, R.drawable.ic_actionbar_close_btn, mCloseFragmentButtonListener);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_with_header, container, false);

		return view;
	}
}
