/*
 * Base type for multi-flight selection dialogs that belong to an Activity. The TYPE_ constants
 * choose the positive action, and getNonConfigurationInstance hands back state to restore after a
 * configuration change.
 */
package com.sollaza.flighttrack.data;

import android.app.Activity;

import com.sollaza.flightlib.data.Flight;

import java.util.List;

public abstract class MultiSelectData {
	public static final int TYPE_SHARE = 1;
	public static final int TYPE_DELETE = 2;
	public static final int TYPE_SAVE = 3;

	protected Activity mActivity;

	public MultiSelectData(Activity a) {
		mActivity = a;
	}

	public abstract void show(int positiveStringId, int type, List<Flight> flights);

	public abstract boolean isShowing();

	public abstract Object[] getNonConfigurationInstance();
}
