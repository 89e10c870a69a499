/*
 * Fragment that shows the FlightBoard upsell layout, whose learn-more button opens an app-store
 * search for the FlightBoard package.
 */
package com.sollaza.flighttrack.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sollaza.android.SocialUtils;
import com.sollaza.android.util.Ui;
import com.sollaza.flighttrack.R;

public class FlightBoardUpsellFragment extends Fragment {

	/**
	 * The class name serves as the fragment tag, which FlightBoardUpsellActivity uses to find the
	 * restored instance after recreation.
	 */
	public static final String TAG = FlightBoardUpsellFragment.class.getName();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view to the
		// container itself.
		View v = inflater.inflate(R.layout.flightboard_upsell, container, false);

		Ui.findView(v, R.id.learn_more_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The market scheme asks the store app to search by package name.
				String marketUrl = "market://search?q=pname:com.sollaza.flightboard";
				SocialUtils.openSite(getActivity(), marketUrl);
			}
		});

		return v;
	}
}
