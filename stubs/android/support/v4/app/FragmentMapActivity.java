package android.support.v4.app;

/**
 * Stand-in for FragmentMapActivity of the modified support library the app was written against (a
 * FragmentActivity that may host a Google Maps v1 MapView, as MapActivity does); no registry
 * serves it. Here it is support-v4's FragmentActivity with MapActivity's hook; the MapView stand-in
 * needs nothing more from its activity.
 */
public abstract class FragmentMapActivity extends FragmentActivity {

	/**
	 * @return true if the activity shows route information (the maps add-on's terms asked for it)
	 */
	protected abstract boolean isRouteDisplayed();
}
