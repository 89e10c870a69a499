/*
 * Shows one of an airport's terminal maps as an SVG, fetched through the shared
 * BackgroundDownloader under one fixed key, and switches between a loading view, the map and an
 * error message. The airport comes from the saved code or the arguments, and mCurrIndex picks
 * which of its maps is fetched. onResume starts or rejoins a download unless one has completed;
 * the callback stores the result and calls updateSVGView, and onPause detaches the callback. A new
 * map choice comes from the tablet spinner or from the activity's popup, both through
 * setCurrMapIndex.
 */
package com.sollaza.flighttrack.app;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.ActionBar.OnNavigationListener;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.larvalabs.svgandroid.SVG;
import com.sollaza.android.BackgroundDownloader;
import com.sollaza.android.BackgroundDownloader.Download;
import com.sollaza.android.BackgroundDownloader.OnDownloadComplete;
import com.sollaza.android.util.AndroidUtils;
import com.sollaza.android.util.Ui;
import com.sollaza.android.util.ViewUtils;
import com.sollaza.flightlib.data.Airport;
import com.sollaza.flightlib.data.AirportMap;
import com.sollaza.flightlib.data.sources.FlightStatsDbUtils;
import com.sollaza.flighttrack.R;
import com.sollaza.flighttrack.data.sources.FlightSource;
import com.sollaza.flighttrack.widget.SVGView;

import java.util.ArrayList;

public class TerminalMapFragment extends Fragment {

	/**
	 * The activity uses this tag to find the fragment after recreation and to reach its view.
	 */
	public static final String TAG = TerminalMapFragment.class.getName();

	private static final String CURR_INDEX = "CURR_INDEX";
	private static final String SVG = "SVG";
	private static final String DL_COMPLETE = "DL_COMPLETE";

	/**
	 * Every terminal map download uses this one key, so a new map choice cancels the old download
	 * before starting its own.
	 */
	private static final String DOWNLOAD_TERMMAP_KEY = "com.sollaza.flighttrack.terminalmap";

	private Airport mAirport;

	/**
	 * Position in mAirport.mAirportMaps of the map shown or being fetched.
	 */
	private int mCurrIndex = 0;

	private SVG mSVG;
	/**
	 * True once the callback has delivered a result, even a null one, so onResume shows it instead
	 * of fetching again.
	 */
	private boolean mDownloadComplete = false;

	/**
	 * SVG is not Parcelable, so the map saved by onSaveInstanceState is kept here for the
	 * recreated fragment.
	 */
	private static SVG mSavedSVG;

	private View mLoadingContainer;
	private SVGView mSVGView;

	private TextView mErrorTextView;

	/**
	 * The fragment casts getActivity() to this when a button is tapped, so the host activity has
	 * to implement it.
	 */
	public static interface TerminalMapListener {
		public void onSwitchMapClicked();

		public void onLegendClicked();
	}

	public static TerminalMapFragment newInstance(Bundle arguments) {
		TerminalMapFragment frag = new TerminalMapFragment();
		frag.setArguments(arguments);
		return frag;
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View content = inflater.inflate(R.layout.terminal_map, container, false);

		// After recreation the airport, flag, index and static SVG are restored; on a fresh start
		// any download left under the shared key is cancelled so it cannot complete into this
		// fragment.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("AIRPORT_CODE")) {
				mAirport = FlightStatsDbUtils.getAirport(savedInstanceState.getString("AIRPORT_CODE"));
			}
			mDownloadComplete = savedInstanceState.getBoolean(DL_COMPLETE, false);
			mCurrIndex = savedInstanceState.getInt(CURR_INDEX, 0);
			mSVG = mSavedSVG;
		}
		else {
			cancelInProgressDownload();
		}

		// Falls back to the arguments, which hold the airport code under the same key.
		if (mAirport == null) {
			mAirport = FlightStatsDbUtils.getAirport(getArguments().getString("AIRPORT_CODE"));
		}
		mLoadingContainer = Ui.findView(content, R.id.terminal_map_progress_container);

		mErrorTextView = (TextView) Ui.findView(content, R.id.terminal_map_error);

		mSVGView = (SVGView) Ui.findView(content, R.id.terminal_map);
		if (AndroidUtils.isHoneycombVersionOrHigher()) {
			mSVGView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		if (AndroidUtils.isHoneycombTablet(getActivity())) {
			ActionBar ab = getActivity().getActionBar();
			ab.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME
					| ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
			ab.setBackgroundDrawable(getResources().getDrawable(android.R.color.black));
			ab.setTitle(getString(R.string.Terminal_Maps_TITLE_TEMPLATE, mAirport.mAirportCode));

			// Set up the spinner
			ab.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			// Names are added in list order, so a spinner position equals a map index.
			String[] mapNames = new String[getAirportMaps().size()];
			for (int i = 0; i < mapNames.length; i++) {
				mapNames[i] = getAirportMaps().get(i).mName;
			}
			ab.setListNavigationCallbacks(new ArrayAdapter<String>(getActivity(),
					android.R.layout.simple_spinner_dropdown_item, mapNames), new OnNavigationListener() {
				@Override
				public boolean onNavigationItemSelected(int itemPosition, long itemId) {
					setCurrMapIndex(itemPosition);
					return true;
				}
			});

			// Selecting the current index makes the spinner report it, but setCurrMapIndex ignores
			// an unchanged index, so no second download starts.
			ab.setSelectedNavigationItem(mCurrIndex);
		}
		else {
			// Without an action bar the in-layout bar is shown and its buttons pass taps to the
			// activity.
			Ui.findView(content, R.id.split_action_bar).setVisibility(View.VISIBLE);

			TextView switchMapButton = (TextView) Ui.findView(content, R.id.switch_map_button);
			ViewUtils.setAllCaps(switchMapButton);
			switchMapButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					((TerminalMapListener) getActivity()).onSwitchMapClicked();
				}
			});

			TextView legendButton = (TextView) Ui.findView(content, R.id.legend_button);
			ViewUtils.setAllCaps(legendButton);
			legendButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					((TerminalMapListener) getActivity()).onLegendClicked();
				}
			});
		}

		return content;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only the airport code is saved; onCreateView looks the airport up again from it.
		if (mAirport != null) {
			outState.putString("AIRPORT_CODE", mAirport.mAirportCode);
		}
		outState.putBoolean(DL_COMPLETE, mDownloadComplete);
		outState.putInt(CURR_INDEX, mCurrIndex);
		mSavedSVG = mSVG;
	}

	private void setTitle(CharSequence title) {
		// On tablets the action bar title set in onCreateView is left alone.
		if (!AndroidUtils.isHoneycombTablet(getActivity())) {
			Ui.setText(getActivity(), android.R.id.title, title);
		}
	}

	private void updateSVGView() {
		mLoadingContainer.setVisibility(View.GONE);

		// A null result is shown as the error text with the generic title; otherwise the map's
		// name becomes the title.
		if (mSVG != null) {
			mSVGView.setVisibility(View.VISIBLE);
			mErrorTextView.setVisibility(View.GONE);
			mSVGView.setSVG(mSVG);
			setTitle(mAirport.mAirportMaps.get(mCurrIndex).mName);
		}
		else {
			mSVGView.setVisibility(View.GONE);
			mErrorTextView.setVisibility(View.VISIBLE);
			mErrorTextView.setText(R.string.error_terminal_map_download);
			setTitle(getActivity().getString(R.string.terminal_maps));
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// A finished result is shown without fetching again; otherwise loading starts or resumes.
		if (!mDownloadComplete) {
			setTitle(getActivity().getString(R.string.terminal_maps));
			downloadTerminalMap();
		}
		else {
			updateSVGView();
		}
	}

	private void cancelInProgressDownload() {
		BackgroundDownloader downloader = BackgroundDownloader.getInstance();
		if (downloader.isDownloading(DOWNLOAD_TERMMAP_KEY)) {
			downloader.cancelDownload(DOWNLOAD_TERMMAP_KEY);
		}
	}

	private void downloadTerminalMap() {
		// Clearing the old result first means the loading view stays up until the callback
		// supplies the new one.
		mDownloadComplete = false;
		mSVG = null;

		mSVGView.clearSVG();

		mLoadingContainer.setVisibility(View.VISIBLE);
		mSVGView.setVisibility(View.GONE);
		mErrorTextView.setVisibility(View.GONE);

		BackgroundDownloader downloader = BackgroundDownloader.getInstance();
		// If a download under the key is still running, for example after pause and resume, only
		// the callback is attached.
		if (downloader.isDownloading(DOWNLOAD_TERMMAP_KEY)) {
			downloader.registerDownloadCallback(DOWNLOAD_TERMMAP_KEY, mDownloadedCallback);
		}
		else {
			Download<SVG> download = new Download<SVG>() {
				@Override
				public SVG doDownload() {
					// mCurrIndex is read when doDownload runs, not when this Download is created.
					return FlightSource
							.getTerminalMap(mAirport.mAirportMaps.get(mCurrIndex).mUrl);
				}
			};

			downloader.startDownload(DOWNLOAD_TERMMAP_KEY, download, mDownloadedCallback);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Pairs with the registration in downloadTerminalMap, so no result reaches the views while
		// paused.
		BackgroundDownloader.getInstance().unregisterDownloadCallback(DOWNLOAD_TERMMAP_KEY);
	}

	/**
	 * Every result, null included, marks the download complete and updates the views.
	 */
	private OnDownloadComplete<SVG> mDownloadedCallback = new OnDownloadComplete<SVG>() {
		@Override
		public void onDownload(SVG results) {
			mSVG = results;
			mDownloadComplete = true;
			updateSVGView();
		}
	};

	public ArrayList<AirportMap> getAirportMaps() {
		return mAirport.mAirportMaps;
	}

	public void setCurrMapIndex(int index) {
		// An unchanged index returns at once; any other must be a valid position, so with three
		// maps index 3 throws. The old download is cancelled before the index changes so it cannot
		// arrive after the switch.
		if (index != mCurrIndex) {
			if (index < 0 || index >= mAirport.mAirportMaps.size()) {
				throw new IllegalArgumentException("there is no terminal map at index " + index);
			}

			cancelInProgressDownload();
			mCurrIndex = index;
			downloadTerminalMap();
		}
	}

	public int getCurrMapIndex() {
		return mCurrIndex;
	}
}
