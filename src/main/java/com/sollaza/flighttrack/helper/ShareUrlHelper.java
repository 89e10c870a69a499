package com.sollaza.flighttrack.helper;

import android.app.ProgressDialog;
import android.content.Context;

import com.sollaza.android.BackgroundDownloader;
import com.sollaza.flightlib.data.Flight;
import com.sollaza.flightlib.utils.SollazaShareUtils;
import com.sollaza.flighttrack.R;

/**
 * This object manages share URL retrieval between activities, especially for the
 * share URL download that runs in the background.
 */
public class ShareUrlHelper {
	////////////////////////////////////////////////////////////////////////////////////
	// Interface - Listener for callback once share URL is retrieved

	/**
	 * An interface for activities to implement in order to receive a callback once
	 * the share URL is retrieved in the background.
	 */
	public interface ShareUrlListener {
		public void onShareUrlRetrieved(String url);
	}
	
	/**
	 * An interface for activities to implement in order to define the share functionality 
	 * for a particular context.
	 */
	public interface ShareFlightListener {
		public void onShareSingleFlight(Flight flight);
	}

	// Context and flight associated with the share URL retrieval
	private Context mContext;
	private Flight mFlight;
	
	// Listener to call when the share URL is received
	private ShareUrlListener mListener;
	
	// Key of the background download of the share URL
	private static final String GET_SHARE_URL = "GET_SHARE_URL";
	
	////////////////////////////////////////////////////////////////////////////////////
	// Constructor	

	public ShareUrlHelper(Context context, Flight flight, ShareUrlListener listener) {
		mFlight = flight;
		mContext = context;
		mListener = listener;
	}
	
	////////////////////////////////////////////////////////////////////////////////////
	// Getters/setters
	
	public void setFlight(Flight flight) {
		mFlight = flight;
	}
	
	public Flight getFlight() {
		return mFlight;
	}

	/**
	 * Creates and configures a progress dialog for the share URL retrieval.
	 * 
	 * @return Preconfigured share URL progress dialog
	 */
	public ProgressDialog getProgressDialog() {
		ProgressDialog pd = new ProgressDialog(mContext);
		pd.setMessage(mContext.getString(R.string.Preparing_message_DOT));
		return pd;
	}

	////////////////////////////////////////////////////////////////////////////////////
	// Lifecycle related methods
	
	public void onPause() {
		BackgroundDownloader bd = BackgroundDownloader.getInstance();
		if (bd.isDownloading(GET_SHARE_URL)) {
			// The callback is detached only while a download is running; onResume attaches it
			// again if that download is still in progress.
			bd.unregisterDownloadCallback(GET_SHARE_URL, mShareUrlReceivedListener);
		}
	}
	
	public void onResume() {
		BackgroundDownloader bd = BackgroundDownloader.getInstance();
		if (bd.isDownloading(GET_SHARE_URL)) {
			bd.registerDownloadCallback(GET_SHARE_URL, mShareUrlReceivedListener);
		}
	}
	
	public void onDestroy() {
		BackgroundDownloader bd = BackgroundDownloader.getInstance();
		if (bd.isDownloading(GET_SHARE_URL)){
			// This cancels whichever download holds the shared key, even one started by another
			// instance.
			bd.cancelDownload(GET_SHARE_URL);
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////////
	// Downloaders and callbacks

	public void startUrlRetrieval() {
		// The key is static, so all instances share one download slot. The callback given here is
		// this instance's listener.
		BackgroundDownloader.getInstance().startDownload(GET_SHARE_URL, mShareUrlDownload,
				mShareUrlReceivedListener);
	}
	
	/**
	 * Background task to retrieve a share URL.
	 */
	private final BackgroundDownloader.Download<String> mShareUrlDownload =
		new BackgroundDownloader.Download<String>() {
			@Override
			public String doDownload() {
				// mFlight is read when the task runs, so a setFlight call made before then changes
				// which flight is shared.
				return SollazaShareUtils.getShareUrlForFlight(mFlight, mContext);
			}
	};

	/**
	 * Callback once the share URL retrieval task is complete.
	 * 
	 * Callback then calls mListener's onShareUrlRetrieved method to send the data elsewhere.
	 */
	private final BackgroundDownloader.OnDownloadComplete<String> mShareUrlReceivedListener = 
			new BackgroundDownloader.OnDownloadComplete<String>() {
		@Override
		public void onDownload(String result) {
			// The result is forwarded unchecked to the listener given to the constructor.
			mListener.onShareUrlRetrieved(result);
		}
	};
}
