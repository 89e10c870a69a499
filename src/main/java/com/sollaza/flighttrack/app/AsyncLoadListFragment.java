/*
 * Ties an AsyncLoadHandler to this list fragment's lifecycle. The handler exists only after a
 * subclass calls the two-argument onActivityCreated, and each later resume, pause, destroy or
 * restartDownload is handed on to it.
 */
package com.sollaza.flighttrack.app;

import android.os.Bundle;
import android.support.v4.app.ListFragment;

import com.sollaza.android.app.AsyncLoadHandler;

/**
 * A ListFragment that handles AsyncLoadHandler.
 */
public abstract class AsyncLoadListFragment extends ListFragment implements AsyncLoadHandler.AsyncLoadRecipient {

	private AsyncLoadHandler mLoadHandler;

	/**
	 * This is an overload, not an override, so it runs only when a subclass calls it; savedResults
	 * is handed to the handler's onCreate.
	 */
	public void onActivityCreated(Bundle savedInstanceState, Object savedResults) {
		super.onActivityCreated(savedInstanceState);

		// Create AsyncLoadHandler
		mLoadHandler = new AsyncLoadHandler(null, this);
		mLoadHandler.onCreate(savedResults);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Skipped while the handler has not been created yet.
		if (mLoadHandler != null) {
			mLoadHandler.onResume();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mLoadHandler != null) {
			mLoadHandler.onPause();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mLoadHandler != null) {
			mLoadHandler.onDestroy();
		}
	}

	public void restartDownload() {
		if (mLoadHandler != null) {
			mLoadHandler.restartDownload();
		}
	}

}
