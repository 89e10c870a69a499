package com.sollaza.flighttrack.maps;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.sollaza.android.BackgroundDownloader;
import com.sollaza.android.Log;
import com.sollaza.android.util.NetUtils;
import com.sollaza.android.widget.BalloonItemizedOverlay;
import com.sollaza.android.widget.StandardBalloonAdapter;
import com.sollaza.flightlib.data.Airport;
import com.sollaza.flightlib.data.AirportDelayIndex;
import com.sollaza.flightlib.utils.FormatUtils;
import com.sollaza.flighttrack.R;
import com.sollaza.flighttrack.data.sources.FlightSource;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

/**
 * ItemizedOverlay to display airport delay icons for airports across the world.
 * <p/>
 * The overlay items and marker icons are shared between all instances.
 */
public class AirportDelayItemizedOverlay extends BalloonItemizedOverlay<OverlayItem> implements UpdateableOverlay {

	////////////////////////////////////////////////////////////////////////////////////
	// Constants

	private static final int MIN_DELAY_TO_SHOW = 0;
	/**
	 * 600000 ms is 10 minutes. It is the minimum age before delays are fetched again and the base
	 * for getUpdateInterval.
	 */
	private static final int REFRESH_CUTOFF = 600000;
	private static final String DOWNLOAD_KEY = "AirportDelayItemizedOverlay";

	////////////////////////////////////////////////////////////////////////////////////
	// Static data - Overlays and marker caches

	// the icons to display on the map markers
	private static Drawable MARKER_DELAY_VERY_LOW = null;
	private static Drawable MARKER_DELAY_LOW = null;
	private static Drawable MARKER_DELAY_MODERATE = null;
	private static Drawable MARKER_DELAY_SIGNIFICANT = null;
	private static Drawable MARKER_DELAY_EXCESSIVE = null;

	// overlay list and collection
	private static Calendar mLastUpdated = null;
	/**
	 * Both collections are static and shared by every overlay instance. mAirportCodes fixes the
	 * index order used by createItem and balloon positions, so it must hold exactly the keys of
	 * mOverlays.
	 */
	private static HashMap<String, AirportDelayOverlayItem> mOverlays = new HashMap<String, AirportDelayOverlayItem>();
	private static ArrayList<String> mAirportCodes = new ArrayList<String>();
	// application context used to build the shared overlay items
	private static Context sAppContext = null;

	////////////////////////////////////////////////////////////////////////////////////
	// Data

	// context
	private Context mContext = null;

	// listeners
	private FlightItemizedOverlay.OnBalloonTappedListener mOnBalloonTappedListener = null;

	// map overlay fields
	private int mOpenBalloonPosition;
	/**
	 * Selects which drawable set fills the static icon cache.
	 */
	private boolean useAlternateIcons = false;

	////////////////////////////////////////////////////////////////////////////////////
	// Constructor

	public AirportDelayItemizedOverlay(Context context, MapView mapView,
			FlightItemizedOverlay.OnBalloonTappedListener tappedListener) {
		// The ShapeDrawable is only a default; each item gets its own marker through setMarker.
		super(new ShapeDrawable(), mapView);
		setBalloonAdapter(new StandardBalloonAdapter(context));
		mContext = context;
		sAppContext = context.getApplicationContext();
		mOnBalloonTappedListener = tappedListener;
		mOpenBalloonPosition = -1;
		setFlags(19);
		// The base overlay must be populated before drawing. Items may already exist from an
		// earlier instance because the collections are static.
		populate();
	}

	////////////////////////////////////////////////////////////////////////////////////
	// ItemizedOverlay methods

	@Override
	protected OverlayItem createItem(int i) {
		// Index i is resolved through mAirportCodes, so list order decides item order.
		return mOverlays.get(mAirportCodes.get(i));
	}

	@Override
	public int size() {
		// The size comes from the map, so it is only correct while the map and the code list hold
		// the same airports.
		return mOverlays.size();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// z-order the map markers below the popups & buttons
		if (!shadow) {
			super.draw(canvas, mapView, shadow);
		}
	}

	@Override
	public void onBalloonShown(int position) {
		super.onBalloonShown(position);
		// The open position is remembered so the download callback can reopen the same airport
		// after items shift.
		mOpenBalloonPosition = position;
	}

	@Override
	public void onBalloonHidden() {
		super.onBalloonHidden();
		mOpenBalloonPosition = -1;
	}

	@Override
	public void onBalloonClicked(int position) {
		super.onBalloonClicked(position);
		if (mOnBalloonTappedListener != null) {
			// the balloon was tapped, so just go ahead and notify the listener which overlay item that was
			mOnBalloonTappedListener.onAiportBalloonTapped(mOverlays.get(mAirportCodes.get(position)).mAirport);
		}
	}

	public void updateDelays() {
		// check the refresh boolean
		boolean doUpdate = false;
		if (mLastUpdated == null) {
			doUpdate = true;
		}
		else {
			Calendar now = Calendar.getInstance();
			// abs() makes a clock set backwards still trigger a refresh once the gap exceeds 10
			// minutes.
			if (Math.abs(mLastUpdated.getTimeInMillis() - now.getTimeInMillis()) > REFRESH_CUTOFF) {
				doUpdate = true;
			}
		}

		if (!doUpdate) {
			Log.d("Delays are up to date, not refreshing.");
		}
		else {
			// Download the airport delay indexes
			BackgroundDownloader.Download<ArrayList<AirportDelayIndex>> airportDelayDownload
				= new BackgroundDownloader.Download<ArrayList<AirportDelayIndex>>() {
				@Override
				public ArrayList<AirportDelayIndex> doDownload() {
					Log.d("Starting downlaod of airport delay index data");
					return FlightSource.getAirportDelayIndexes(mContext);
				}
			};
			BackgroundDownloader.getInstance().startDownload(DOWNLOAD_KEY, airportDelayDownload, mDownloadCallback);
		}
	}

	public void setAlternateIcons(boolean enable) {
		// This returns early so the cached icons are not thrown away when nothing changes.
		if (enable == useAlternateIcons) {
			return;
		}

		// Set the boolean to the new value
		useAlternateIcons = enable;

		// Empty out the icon cache
		MARKER_DELAY_VERY_LOW = null;
		MARKER_DELAY_LOW = null;
		MARKER_DELAY_MODERATE = null;
		MARKER_DELAY_SIGNIFICANT = null;
		MARKER_DELAY_EXCESSIVE = null;

		// Swap the markers of the existing delay items
		for (AirportDelayOverlayItem item : mOverlays.values()) {
			// We actually need to change the icon for each item to be the new one
			item.setMarker(getMarkerForCategory(AirportDelayIndex.getDelayCategory(item.mAirport.mDelayIndexScore.floatValue())));
		}
	}

	////////////////////////////////////////////////////////////////////////////////////
	// Utility methods

	/**
	 * Loads a delay icon for the category and caches it.
	 *
	 * @param delayCategory the delay category
	 * @return the marker, or null for an unknown category
	 */
	private Drawable getMarkerForCategory(int delayCategory) {
		// Only categories 0 to 4 have icons; any other value yields a null marker.
		Drawable marker = null;
		switch (delayCategory) {
		case 0:
			if (MARKER_DELAY_VERY_LOW == null) {
				MARKER_DELAY_VERY_LOW = boundCenter(mContext.getResources().getDrawable(useAlternateIcons
						? R.drawable.ic_delay_verylow_alt
						: R.drawable.ic_delay_verylow));
			}
			marker = MARKER_DELAY_VERY_LOW;
			break;

		case 1:
			if (MARKER_DELAY_LOW == null) {
				MARKER_DELAY_LOW = boundCenter(mContext.getResources().getDrawable(useAlternateIcons
						? R.drawable.ic_delay_low_alt
						: R.drawable.ic_delay_low));
			}
			marker = MARKER_DELAY_LOW;
			break;

		case 2:
			if (MARKER_DELAY_MODERATE == null) {
				MARKER_DELAY_MODERATE = boundCenter(mContext.getResources().getDrawable(useAlternateIcons
						? R.drawable.ic_delay_moderate_alt
						: R.drawable.ic_delay_moderate));
			}
			marker = MARKER_DELAY_MODERATE;
			break;

		case 3:
			if (MARKER_DELAY_SIGNIFICANT == null) {
				MARKER_DELAY_SIGNIFICANT = boundCenter(mContext.getResources().getDrawable(useAlternateIcons
						? R.drawable.ic_delay_significant_alt
						: R.drawable.ic_delay_significant));
			}
			marker = MARKER_DELAY_SIGNIFICANT;
			break;

		case 4:
			if (MARKER_DELAY_EXCESSIVE == null) {
				MARKER_DELAY_EXCESSIVE = boundCenter(mContext.getResources().getDrawable(useAlternateIcons
						? R.drawable.ic_delay_excessive_alt
						: R.drawable.ic_delay_excessive));
			}
			marker = MARKER_DELAY_EXCESSIVE;
			break;
		}
		return marker;
	}

	private void invalidateOverlay() {
		// The focus index is reset before repopulating because item indices may have shifted
		// during the refresh.
		setLastFocusedIndex(-1);
		populate();
	}

	private static String getDelayString(float delay) {
		int ans = R.string.delay_index_unknown;
		switch (AirportDelayIndex.getDelayCategory(delay)) {
		case 0:
			ans = R.string.delay_index_very_low;
			break;
		case 1:
			ans = R.string.delay_index_low;
			break;
		case 2:
			ans = R.string.delay_index_moderate;
			break;
		case 3:
			ans = R.string.delay_index_significant;
			break;
		case 4:
			ans = R.string.delay_index_excessive;
			break;
		default:
			ans = R.string.delay_index_unknown;
			break;
		}
		return sAppContext.getResources().getString(R.string.current_delay_template, sAppContext.getResources().getString(ans));
	}

	////////////////////////////////////////////////////////////////////////////////////
	// Downloader classes, callbacks

	// download the airport delay index data
	private BackgroundDownloader.OnDownloadComplete<ArrayList<AirportDelayIndex>> mDownloadCallback = new
			BackgroundDownloader.OnDownloadComplete<ArrayList<AirportDelayIndex>>() {
				@Override
				public void onDownload(ArrayList<AirportDelayIndex> delays) {
					if (delays != null) {
						Log.d("Airport delay index data loaded, processing.");
						long lastUpdated = System.currentTimeMillis();

						// if the popup balloon is visible, we need to preserve it
						String openAirport = null;
						// This is a bounds check, because the list may have shrunk since the
						// balloon opened.
						if (mOpenBalloonPosition > -1 && mOpenBalloonPosition < mAirportCodes.size()) {
							openAirport = mAirportCodes.get(mOpenBalloonPosition);
						}
						// The balloon is hidden before the collections change, since its position
						// would otherwise point at a different item.
						hideBalloon();

						// Loop over the airports and update the delays
						for (AirportDelayIndex delay : delays) {
							// If the delay for an airport is not above the minimum delay threshold,
							// we store its delay score, and if it was already on the map
							// overlay, we need to remove it
							if (delay.mDelayScore <= MIN_DELAY_TO_SHOW) {
								delay.getAirport().mDelayIndexScore = delay.mDelayScore;
								if (mOverlays.containsKey(delay.mAirportCode)) {
									mAirportCodes.remove(delay.mAirportCode);
									mOverlays.remove(delay.mAirportCode);
								}
								continue;
							}

							// check to see if we have a marker for this airport / update it.
							AirportDelayOverlayItem overlayItem;
							if (mOverlays.containsKey(delay.mAirportCode)) {
								overlayItem = mOverlays.get(delay.mAirportCode);
								// The title and snippet are fixed when an item is built, so a
								// changed score needs a new item. The code list is unchanged
								// because the key stays the same.
								if (overlayItem.mAirport.mDelayIndexScore.floatValue() != delay.mDelayScore) {
									Airport ap = delay.getAirport();
									ap.mDelayIndexScore = delay.mDelayScore;
									overlayItem = new AirportDelayOverlayItem(ap);
									mOverlays.put(delay.mAirportCode, overlayItem);
								}
								// Every item touched in this pass gets the same timestamp, which
								// is what the cleanup loop below compares against.
								overlayItem.mLastUpdated = lastUpdated;
							}
							else {
								Airport ap = delay.getAirport();
								ap.mDelayIndexScore = delay.mDelayScore;
								overlayItem = new AirportDelayOverlayItem(ap);
								overlayItem.mLastUpdated = lastUpdated;
								mOverlays.put(delay.mAirportCode, overlayItem);
								mAirportCodes.add(delay.mAirportCode);
							}
							overlayItem.setMarker(getMarkerForCategory(delay.getDelayCategory()));
						}

						// any airport markers that have not been touched by this refresh can be discarded as they will either not
						// have been in the list (ie. not returned from the service) which means that (allegedly) the delay has dropped
						// to zero. If they have dropped to zero, we remove them
						Iterator<String> iter = mAirportCodes.iterator();
						while (iter.hasNext()) {
							String airportCode = iter.next();
							AirportDelayOverlayItem delay = mOverlays.get(airportCode);
							if (delay.mLastUpdated != lastUpdated) {
								// Remove the delay from the overlays
								mOverlays.remove(airportCode);
								iter.remove();
							}
						}

						// refresh the map and show the popup
						invalidateOverlay();
						if (openAirport != null && mOverlays.get(openAirport) != null) {
							// The balloon reopens at the airport's new index, which may differ
							// from the old position.
							showBalloon(mAirportCodes.indexOf(openAirport), 0);
						}
						// This is set only after a non-null result, so a failed download leaves
						// the old time and the next call retries.
						mLastUpdated = Calendar.getInstance();

						// Notify listeners that the overlay was updated
						Intent intent = new Intent("com.sollaza.flighttrack.MAP_OVERLAY_UPDATED");
						mContext.sendBroadcast(intent);
					}
				}
			};

	////////////////////////////////////////////////////////////////////////////////////
	// Inner classes

	// wrapper for airports so we can clean up overlay items that don't belong
	private static class AirportDelayOverlayItem extends OverlayItem {
		public long mLastUpdated;
		public Airport mAirport;

		public AirportDelayOverlayItem(Airport airport) {
			// The snippet is built from the score at construction time, so mDelayIndexScore must
			// be set before this is called.
			super(new GeoPoint(airport.getLatE6(), airport.getLonE6()),
					FormatUtils.formatAirport(airport, sAppContext),
					getDelayString(airport.mDelayIndexScore));
			mAirport = airport;
		}
	}

	////////////////////////////////////////////////////////////////////////////////////
	// UpdateableOverlay methods

	@Override
	public long getUpdateInterval() {
		// While a download is running, this also returns the full interval.
		if (mLastUpdated == null || BackgroundDownloader.getInstance().isDownloading(DOWNLOAD_KEY)) {
			// No completed update to measure from, so wait the full refresh interval
			return REFRESH_CUTOFF;
		}
		else {
			Calendar now = Calendar.getInstance();
			// Example: a refresh 4 minutes ago gives 600000 - 240000 = 360000 ms. An overdue
			// refresh is clamped to 0.
			long desiredUpdateTime = REFRESH_CUTOFF - (now.getTimeInMillis() - mLastUpdated.getTimeInMillis());
			if (desiredUpdateTime <= 0) {
				desiredUpdateTime = 0;
			}
			return desiredUpdateTime;
		}
	}

	@Override
	public void onPause() {
		BackgroundDownloader.getInstance().unregisterDownloadCallback(DOWNLOAD_KEY, mDownloadCallback);
	}

	@Override
	public void onResume() {
		BackgroundDownloader bd = BackgroundDownloader.getInstance();
		if (!bd.isDownloading(DOWNLOAD_KEY)) {
			// updateDelays still skips the download when the data is under 10 minutes old.
			updateDelays();
		}
		bd.registerDownloadCallback(DOWNLOAD_KEY, mDownloadCallback);
	}

	@Override
	public void update() {
		// When offline, nothing happens until the next scheduled update.
		if (NetUtils.isOnline(mContext)) {
			updateDelays();
		}
	}

}
