package com.sollaza.android.app;

import android.annotation.TargetApi;
import android.app.ListFragment;
import android.os.Bundle;

/**
 * A ListFragment implementation that has an AsyncLoadHandler installed
 * onto it.
 * <p>
 * Please see the documentation for {@link AsyncLoadHandler} to get a description of
 * how to use this class.
 */
@TargetApi(11)
public abstract class AsyncLoadListFragment extends ListFragment implements AsyncLoadHandler.AsyncLoadRecipient {

	private AsyncLoadHandler mLoadHandler;

	/**
	 * Not a framework override: the caller must invoke it with any retained results. Until then
	 * mLoadHandler is null.
	 */
	public void onActivityCreated(Bundle savedInstanceState, Object savedResults) {
		super.onActivityCreated(savedInstanceState);

		mLoadHandler = new AsyncLoadHandler(null, this);
		mLoadHandler.onCreate(savedResults);
	}

	@Override
	public void onResume() {
		super.onResume();

		// This check covers lifecycle calls that arrive before the two-argument onActivityCreated
		// has run.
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
