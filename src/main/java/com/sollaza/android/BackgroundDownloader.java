package com.sollaza.android;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs keyed jobs in the background for the whole process and hands their results to whichever
 * callbacks are registered for the key at the time, on the UI thread.
 * 
 * Keys are global, so a new Activity or Fragment (e.g. after a rotation) finds a job that an
 * earlier instance started and re-attaches to it. A result that finishes while no callback is
 * registered is kept and handed to the next callback that registers for its key.
 */
public class BackgroundDownloader {

	/**
	 * The work of a job. Runs on a background thread.
	 */
	public static interface Download<T> {
		public T doDownload();
	}

	/**
	 * Receives a job's result. Runs on the UI thread.
	 */
	public static interface OnDownloadComplete<T> {
		public void onDownload(T results);
	}

	private static BackgroundDownloader sInstance;

	public static synchronized BackgroundDownloader getInstance() {
		if (sInstance == null) {
			sInstance = new BackgroundDownloader();
		}
		return sInstance;
	}

	/**
	 * One run of a Download. A job that is no longer the one in mJobs for its key (cancelled or
	 * replaced) hands off nothing.
	 */
	private static class Job {
		private final String mKey;
		private final Download<?> mDownload;

		private Job(String key, Download<?> download) {
			mKey = key;
			mDownload = download;
		}
	}

	/**
	 * A result nobody was registered to receive; wraps it so null results are kept too.
	 */
	private static class Result {
		private final Object mValue;

		private Result(Object value) {
			mValue = value;
		}
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private final ExecutorService mExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "BackgroundDownloader");
			t.setDaemon(true);
			return t;
		}
	});

	private final HashMap<String, Job> mJobs = new HashMap<String, Job>();

	private final HashMap<String, List<OnDownloadComplete<?>>> mCallbacks = new HashMap<String, List<OnDownloadComplete<?>>>();

	private final HashMap<String, Result> mUndelivered = new HashMap<String, Result>();

	private BackgroundDownloader() {
	}

	/**
	 * Starts download under key; its result goes to callback (the key's only callback from now
	 * on). A job already running under key is cancelled first, and a kept result is dropped.
	 */
	public <T> void startDownload(String key, Download<T> download, OnDownloadComplete<T> callback) {
		final Job job = new Job(key, download);
		synchronized (this) {
			if (mJobs.containsKey(key)) {
				Log.v("Replacing running download: " + key);
			}
			mJobs.put(key, job);
			mUndelivered.remove(key);
			List<OnDownloadComplete<?>> callbacks = new ArrayList<OnDownloadComplete<?>>();
			if (callback != null) {
				callbacks.add(callback);
			}
			mCallbacks.put(key, callbacks);
		}

		Log.v("Starting download: " + key);
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				runJob(job);
			}
		});
	}

	/**
	 * @return true from startDownload until the result is handed off or the job is cancelled.
	 */
	public synchronized boolean isDownloading(String key) {
		return mJobs.containsKey(key);
	}

	/**
	 * Stops delivery of the job running under key, if any, and drops a kept result. The job's
	 * thread is left to finish on its own. The key's callbacks stay registered.
	 */
	public synchronized void cancelDownload(String key) {
		if (mJobs.remove(key) != null) {
			Log.v("Cancelled download: " + key);
		}
		mUndelivered.remove(key);
	}

	/**
	 * Adds callback for key; registering one already there changes nothing. If a result for key
	 * finished while nobody was registered, callback gets it now (once).
	 */
	public void registerDownloadCallback(String key, OnDownloadComplete<?> callback) {
		final Result result;
		synchronized (this) {
			List<OnDownloadComplete<?>> callbacks = mCallbacks.get(key);
			if (callbacks == null) {
				callbacks = new ArrayList<OnDownloadComplete<?>>();
				mCallbacks.put(key, callbacks);
			}
			if (!callbacks.contains(callback)) {
				callbacks.add(callback);
			}
			result = mUndelivered.remove(key);
		}

		if (result != null) {
			final List<OnDownloadComplete<?>> targets = new ArrayList<OnDownloadComplete<?>>();
			targets.add(callback);
			if (Looper.myLooper() == Looper.getMainLooper()) {
				deliver(key, targets, result.mValue);
			}
			else {
				final String k = key;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						deliver(k, targets, result.mValue);
					}
				});
			}
		}
	}

	/**
	 * Removes every callback for key. A running job keeps running.
	 */
	public synchronized void unregisterDownloadCallback(String key) {
		mCallbacks.remove(key);
	}

	public synchronized void unregisterDownloadCallback(String key, OnDownloadComplete<?> callback) {
		List<OnDownloadComplete<?>> callbacks = mCallbacks.get(key);
		if (callbacks != null) {
			callbacks.remove(callback);
		}
	}

	private void runJob(final Job job) {
		Object value = null;
		boolean failed = false;
		try {
			value = job.mDownload.doDownload();
		}
		catch (RuntimeException e) {
			Log.e("Download failed: " + job.mKey, e);
			failed = true;
		}

		final Object result = value;
		final boolean hasResult = !failed;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				handOff(job, hasResult, result);
			}
		});
	}

	/**
	 * On the UI thread: ends job and gives its result to the key's callbacks, or keeps it when
	 * there are none. A cancelled or replaced job ends silently.
	 */
	private void handOff(Job job, boolean hasResult, Object result) {
		List<OnDownloadComplete<?>> targets;
		synchronized (this) {
			if (mJobs.get(job.mKey) != job) {
				return;
			}
			mJobs.remove(job.mKey);
			if (!hasResult) {
				return;
			}
			List<OnDownloadComplete<?>> callbacks = mCallbacks.get(job.mKey);
			if (callbacks == null || callbacks.isEmpty()) {
				Log.v("Download finished with no callback, keeping result: " + job.mKey);
				mUndelivered.put(job.mKey, new Result(result));
				return;
			}
			targets = new ArrayList<OnDownloadComplete<?>>(callbacks);
		}
		deliver(job.mKey, targets, result);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void deliver(String key, List<OnDownloadComplete<?>> targets, Object result) {
		Log.v("Delivering download: " + key);
		for (OnDownloadComplete callback : targets) {
			callback.onDownload(result);
		}
	}
}
