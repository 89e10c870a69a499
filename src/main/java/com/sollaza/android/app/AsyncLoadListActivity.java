package com.sollaza.android.app;

import android.app.ListActivity;
import android.os.Bundle;

/**
 * A ListActivity counterpart of {@link AsyncLoadActivity}.
 * <p>
 * Please see the documentation for {@link AsyncLoadHandler} to get a description of
 * how to use this class.
 */
public abstract class AsyncLoadListActivity extends ListActivity implements AsyncLoadHandler.AsyncLoadRecipient {

	private AsyncLoadHandler mLoadHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Passing the activity lets the handler take retained results and cancel only when the
		// activity is finishing.
		mLoadHandler = new AsyncLoadHandler(this, this);
		mLoadHandler.onCreate();
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// The next instance gets these back from getLastNonConfigurationInstance in onCreate and
		// skips a new download.
		return mLoadHandler.onRetainNonConfigurationInstance();
	}

	@Override
	protected void onResume() {
		super.onResume();

		mLoadHandler.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

		mLoadHandler.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		mLoadHandler.onDestroy();
	}

	public void restartDownload() {
		mLoadHandler.restartDownload();
	}

}
