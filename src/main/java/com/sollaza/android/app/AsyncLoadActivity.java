/*
 * Activity base that hands each lifecycle step to an AsyncLoadHandler serving as both host and
 * recipient, so subclasses supply only the recipient methods.
 */
package com.sollaza.android.app;

import android.app.Activity;
import android.os.Bundle;

public abstract class AsyncLoadActivity extends Activity implements AsyncLoadHandler.AsyncLoadRecipient {

	private AsyncLoadHandler mLoadHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mLoadHandler = new AsyncLoadHandler(this, this);
		mLoadHandler.onCreate();
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Handing back the handler's results lets the next instance's handler pick them up in
		// onCreate instead of downloading again.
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
