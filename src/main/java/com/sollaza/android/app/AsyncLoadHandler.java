package com.sollaza.android.app;

import android.app.Activity;

import com.sollaza.android.BackgroundDownloader;

/**
 * A class designed to facilitate a pattern for needing to perform an AsyncTask
 * to load data for an activity when the activity is restarted (e.g., for a
 * screen orientation change).  Works with the BackgroundDownloader class to
 * automatically handle most needed callbacks (onResults, showProgress) under 
 * the hood.
 */
public class AsyncLoadHandler {
	public interface AsyncLoadRecipient {
		/**
		 * Get a unique key to be used in the AsyncTask's key and identifying 
		 * dialogs.
		 * <p>
		 * For this method, I recommend just making up a key that will be unique 
		 * throughout the app.  I use key of the form "MyActivityClassName.AwesomeKey", but
		 * anything will do.
		 */
		public String getUniqueKey();

		/**
		 * Show a progress dialog on the activity.  Will likely be handled by calling
		 * showDialog() while setting up the AsyncTask.
		 */
		public void showProgress();

		/**
		 * Execute the code that downloads data in the background.  
		 */
		public Object downloadImpl();

		/**
		 * Callback for once we have data from downloadImpl().
		 */
		public void onResults(Object results);
	}

	// This is used to return null from onRetainNonConfigurationInstance and then
	// to translate back to null even though results needs to not be null
	private static final String NULL_RESULT = "NULL";

	private static final String DOWNLOAD_KEY = "com.sollaza.android.download";

	private Activity mActivity;
	private AsyncLoadRecipient mRecipient;

	private Object mResults;

	/**
	 * activity may be null, as fragments pass. Then onCreate() does nothing, and onDestroy always
	 * cancels the download.
	 */
	public AsyncLoadHandler(Activity activity, AsyncLoadRecipient recipient) {
		mActivity = activity;
		mRecipient = recipient;
	}

	public void onCreate() {
		if (mActivity != null) {
			Object results = mActivity.getLastNonConfigurationInstance();
			if (results != null) {
				setResults(results);
			}
		}
	}

	public void onCreate(Object savedResults) {
		if (savedResults != null) {
			setResults(savedResults);
		}
	}

	/**
	 * Once a load has finished this is never null, even for a null result, so the next instance
	 * skips the download.
	 */
	public Object onRetainNonConfigurationInstance() {
		return mResults;
	}

	/**
	 * Each resume either starts or rejoins the download, or redelivers cached results, so
	 * onResults may run on every resume.
	 */
	public void onResume() {
		if (mResults == null) {
			startDownload();
		}
		else {
			callOnResults();
		}
	}

	public void onPause() {
		BackgroundDownloader downloader = BackgroundDownloader.getInstance();
		String key = getKey();
		// Only the callback is dropped; the download keeps running so a recreated instance can
		// rejoin it in startDownload.
		if (downloader.isDownloading(key)) {
			downloader.unregisterDownloadCallback(key);
		}
	}

	/**
	 * Not guaranteed to be called - Android often does not.
	 */
	public void onDestroy() {
		// Cancels only when leaving for good; during a configuration change the activity is not
		// finishing and the download keeps running.
		if (mActivity == null || mActivity.isFinishing()) {
			BackgroundDownloader downloader = BackgroundDownloader.getInstance();
			String key = getKey();
			if (downloader.isDownloading(key)) {
				downloader.cancelDownload(key);
			}
		}
	}

	private void startDownload() {
		mRecipient.showProgress();

		com.sollaza.android.BackgroundDownloader.Download download = new com.sollaza.android.BackgroundDownloader.Download() {
			@Override
			public Object doDownload() {
				return mRecipient.downloadImpl();
			}
		};

		com.sollaza.android.BackgroundDownloader.OnDownloadComplete callback = new com.sollaza.android.BackgroundDownloader.OnDownloadComplete() {
			@Override
			public void onDownload(Object results) {
				setResults(results);
				callOnResults();
			}
		};

		BackgroundDownloader downloader = BackgroundDownloader.getInstance();
		String key = getKey();
		// Rejoins a running download under the same key instead of starting a second one.
		if (downloader.isDownloading(key)) {
			downloader.registerDownloadCallback(key, callback);
		}
		else {
			downloader.startDownload(key, download, callback);
		}
	}

	/**
	 * Explicitly restart the download.  Useful if something 
	 * happened in onResults() that requires a do-over.
	 * For instance, if in onResults you discover that the 
	 * data you got back was incomplete, you can call this method
	 * in that case.
	 */
	public void restartDownload() {
		BackgroundDownloader downloader = BackgroundDownloader.getInstance();

		// If a download exists, we need to cancel it, because most likely 
		// something has changed
		downloader.cancelDownload(getKey());
		mResults = null;

		startDownload();
	}

	private void callOnResults() {
		if (mResults == NULL_RESULT) {
			mRecipient.onResults(null);
		}
		else {
			mRecipient.onResults(mResults);
		}
	}

	private void setResults(Object results) {
		if (results == null) {
			mResults = NULL_RESULT;
		}
		else {
			mResults = results;
		}
	}

	/**
	 * E.g. unique key "Main.Flights" gives "com.sollaza.android.download.Main.Flights"; a stable
	 * key lets a new instance find the old download.
	 */
	private String getKey() {
		return DOWNLOAD_KEY + "." + mRecipient.getUniqueKey();
	}
}
