/*
 * DialogFragment base that runs the AsyncLoadHandler pattern, with the handler created only when a
 * subclass calls the two-argument onActivityCreated.
 */
package com.sollaza.android.app;

import android.annotation.TargetApi;
import android.app.DialogFragment;
import android.os.Bundle;

@TargetApi(11)
public abstract class AsyncLoadDialogFragment extends DialogFragment implements AsyncLoadHandler.AsyncLoadRecipient {

	private AsyncLoadHandler mLoadHandler;

	/**
	 * An overload, not a framework callback; until it runs, the handler stays null, which the
	 * checks below allow. With a null activity, the handler's onDestroy cancels any running
	 * download.
	 */
	public void onActivityCreated(Bundle savedInstanceState, Object savedResults) {
		super.onActivityCreated(savedInstanceState);

		mLoadHandler = new AsyncLoadHandler(null, this);
		mLoadHandler.onCreate(savedResults);
	}

	@Override
	public void onResume() {
		super.onResume();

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
