package com.sollaza.android.location;

import android.content.Context;
import android.location.Location;

/**
 * For finding the current location of a device.
 * <p>
 * By default, it includes a version that uses the default android location provider,
 * but this has been decoupled, in case people want to use their own.
 */
public abstract class LocationFinder {

	/**
	 * Only one listener is held, so setting a new one replaces the old. Null silences all
	 * callbacks.
	 */
	private LocationFinderListener mListener;

	public void setListener(LocationFinderListener listener) {
		mListener = listener;
	}

	/**
	 * Every notify method does nothing when no listener is set.
	 */
	protected void notifyListenerLocationFound(Location location) {
		if (mListener != null) {
			mListener.onLocationFound(location);
		}
	}

	protected void notifyListenerLocationServicesDisabled() {
		if (mListener != null) {
			mListener.onLocationServicesDisabled();
		}
	}

	protected void notifyListenerLocationFindFailed() {
		if (mListener != null) {
			mListener.onLocationFindFailed();
		}
	}

	protected void notifyListenerProviderStatusChanged(int status) {
		if (mListener != null) {
			mListener.onStatusChanged(status);
		}
	}

	public abstract void find();

	public abstract void stop();

	public static interface LocationFinderListener {
		public void onLocationFound(Location location);

		public void onLocationFindFailed();

		public void onLocationServicesDisabled();

		public void onStatusChanged(int status);
	}

	/**
	 * Each call returns a new SollazaLocationFinder backed by the system LocationManager.
	 */
	public static LocationFinder getInstance(Context context) {
		return new SollazaLocationFinder(context);
	}
}
