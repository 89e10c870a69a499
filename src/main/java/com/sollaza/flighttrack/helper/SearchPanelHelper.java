package com.sollaza.flighttrack.helper;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public abstract class SearchPanelHelper {

	////////////////////////////////////////////////////////////////////////////////////
	// Static factory methods

	/**
	 * Static factory method.  Retrieves the appropriate helper for a search panel.
	 * 
	 * @param panelId the panel's ID
	 * @param activity the hosting activity
	 * @param dialogView the view container for the dialog
	 * @param filterFieldResId id of the filter field
	 * @param savedInstanceState state bundle
	 * @return the panel helper
	 */
	public static SearchPanelHelper getInstance(SearchPanelId panelId, Activity activity, View dialogView,
			int filterFieldResId, Bundle savedInstanceState) {
		// Passes a null argument bundle; only the date picker helper receives it.
		return getInstance(panelId, activity, dialogView, filterFieldResId, savedInstanceState, null);
	}

	/**
	 * Static factory method.  Retrieves the appropriate helper for a search panel.  Includes an argument bundle,
	 * which is passed on to the DatePickerSearchPanelHelper.
	 * 
	 * @param panelId the panel's ID
	 * @param activity the hosting activity
	 * @param dialogView the view container for the dialog
	 * @param filterFieldResId id of the filter field
	 * @param savedInstanceState state bundle
	 * @param argumentBundle a bundle containing objects to help inflate the panel
	 * @return the panel helper, or null for an unknown panel id
	 */
	public static SearchPanelHelper getInstance(SearchPanelId panelId, Activity activity, View dialogView,
			int filterFieldResId, Bundle savedInstanceState, Bundle argumentBundle) {
		SearchPanelHelper helper = null;
		// Switching on a null panelId throws NullPointerException. Each current constant has a
		// case, but a new constant without one makes this return null.
		switch (panelId) {
		case DEPARTURE_AIRPORT_PICKER:
		case ARRIVAL_AIRPORT_PICKER:
			// Both airport panels share one helper class, and the panelId passed in is what tells
			// them apart.
			helper = new AirportPickerHelper(panelId, activity, dialogView, filterFieldResId, savedInstanceState);
			break;
		case AIRLINE_SEARCH_BY_ROUTE_PICKER:
		case AIRLINE_SEARCH_BY_FLIGHT_PICKER:
			helper = new AirlinePickerHelper(panelId, activity, dialogView, filterFieldResId, savedInstanceState);
			break;
		case DATE_PICKER:
			helper = new DatePickerSearchPanelHelper(panelId, activity, dialogView, filterFieldResId,
					savedInstanceState, argumentBundle);
			break;
		}
		return helper;
	}
	
	/**
	 * An interface that will receive notification when items are selected/updated.
	 */
	public interface OnPanelItemPickedListener {
		void onPanelItemPicked(SearchPanelId panelId, Object pickedItem);
		void onPanelItemUpdated(SearchPanelId panelId, Object pickedItem);
	}
	
	public static final String AIRPORT_HELPER = "airport";
	public static final String AIRLINE_HELPER = "airlines";
	public static final String DATE_HELPER = "date";
	
	/**
	 * An enum for the different types of panels (search grid panels, regardless of whether they're
	 * showing a list or a calendar/gallery).  Distinguishes between panels in this class.
	 */
	public enum SearchPanelId {
		DEPARTURE_AIRPORT_PICKER,
		ARRIVAL_AIRPORT_PICKER,
		AIRLINE_SEARCH_BY_ROUTE_PICKER,
		AIRLINE_SEARCH_BY_FLIGHT_PICKER,
		DATE_PICKER;
	}
	
	////////////////////////////////////////////////////////////////////////////////////
	
	/** Panel identifiers */
	protected SearchPanelId mPanelId;
	
	/** The activity this is hosted in */
	protected Activity mActivity;
		
	/** The root view that this panel is hosted in */
	protected View mRootView;
	
	/** The dialog parent view */
	protected View mDialogView;
		
	/** The callback listener for picked items */
	protected OnPanelItemPickedListener mListener;
	
	/** Resource id of the filter field */
	protected int mFilterFieldResId;

	////////////////////////////////////////////////////////////////////////////////////
	// Lifecycle methods
	
	protected SearchPanelHelper(SearchPanelId panelId, Activity activity, View dialogView,
			int filterFieldResId, Bundle saveInstanceState) {
		// saveInstanceState is not read here. mRootView and mListener are left null until a
		// subclass or setOnPanelItemPickedListener sets them.
		mPanelId = panelId;
		mActivity = activity;
		mDialogView = dialogView;
		mFilterFieldResId = filterFieldResId;
	}
	
	protected SearchPanelHelper(SearchPanelId panelId, Activity activity, View dialogView,
			int filterFieldResId, Bundle saveInstanceState, Bundle argumentBundle) {
			// argumentBundle is dropped at this level, so a subclass that needs it must keep its
			// own reference.
			this(panelId, activity, dialogView, filterFieldResId, saveInstanceState);
	}
	
	/**
	 * Retrieves the search panel's id.
	 * 
	 * @return the search panel id
	 */
	public SearchPanelId getPanelId() {
		return mPanelId;
	}
	
	/** 
	 * Set the listener for an implementation of SearchPanelHelper.  This will send to the listener
	 * the object that was selected, highlighted, input, etc.
	 * @param listener the listener to notify
	 */
	public void setOnPanelItemPickedListener(OnPanelItemPickedListener listener) {
		// Until this is called, mListener is null.
		mListener = listener;
	}
	
	/** 
	 * Retrieves the view for this object.
	 * 
	 * @return the view
	 */
	public abstract View getView();
	
	/**
	 * Save (store) the state variables in a bundle.
	 * 
	 * @param outState the in-out
	 */
	public void saveState(Bundle outState) {
	}
	
	/** 
	 * Calls necessary onDestroy methods.
	 */
	public abstract void onDestroy();
	
	public abstract void pauseTextWatcher();
	public abstract void resumeTextWatcher();
}
