/*
 * Simulates, for a Robolectric test, the device around the app. A script driver passes each line
 * to step, which dispatches to helpers that fire intents, notification taps, widget creation,
 * wallpaper display, network and time zone changes, NFC beams and sensor events into the app.
 * After each step, print reports only the notifications and widgets whose text changed, comparing
 * against per-id snapshots kept in maps. Widget, factory, wallpaper and beamed-message state lives
 * across steps, so later commands reuse what earlier ones set up. loadPages and pageUrl track
 * WebView pages per view under weak keys, and setUp must run before shake, which needs the
 * accelerometer it adds.
 */
package com.sollaza.flighttrack;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.service.wallpaper.WallpaperService;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.android.internal.view.BaseSurfaceHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.WeakHashMap;

import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import com.sollaza.android.util.NetUtils;
import com.sollaza.flightlib.data.Flight;
import com.sollaza.flighttrack.app.MyFlightsActivity;
import com.sollaza.flighttrack.wallpaper.FlightWallpaper;
import com.sollaza.testing.ShadowNfcBeam;

import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher's part of the rest of the phone: its hardware and settings, the status bar's
 * notifications, the home screen with its widgets and the wallpaper picker, the network, the clock,
 * NFC, the accelerometer, WebView pages and other installed apps. The app's own code does the work.
 */
class LauncherDevice {

	/** Launcher.main puts its local server here, so that losing the network can stop it. */
	static final String SERVER = "launcher.server";

	/**
	 * Namespace of the android: attributes, used to read initialLayout from a widget provider's
	 * XML in addWidget.
	 */
	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
	/**
	 * Every "app" line installs under this one package and the same Main activity component.
	 */
	private static final String OTHER_APP = "other.app";

	private final Application mApp;
	private final PrintStream mOut;
	/**
	 * Last printed text per notification id. Keys are ids alone, so notifications that share an id
	 * under different tags share one entry.
	 */
	private final Map<Integer, String> mNotifications = new HashMap<Integer, String>();
	/**
	 * Widget ids from addWidget mapped to their last printed description. The value is null until
	 * the first print, so a new widget always prints once. Insertion order fixes the order of
	 * printing and of findWidgetView's search.
	 */
	private final Map<Integer, String> mWidgetsShown = new LinkedHashMap<Integer, String>();
	/**
	 * One factory per widget id, created once in fillCollections and reused, so later refreshes
	 * call onDataSetChanged on the same instance.
	 */
	private final Map<Integer, RemoteViewsService.RemoteViewsFactory> mFactories = new HashMap<Integer, RemoteViewsService.RemoteViewsFactory>();
	/**
	 * The URL each WebView asked for that loadPages has already handled. Weak keys let discarded
	 * views drop out.
	 */
	private final Map<WebView, String> mPages = new WeakHashMap<WebView, String>();
	/**
	 * The last http page fetched for each WebView, after any redirects; read by pageUrl.
	 */
	private final Map<WebView, String> mPagesShown = new WeakHashMap<WebView, String>();
	/**
	 * Set together with mEngine and mSurface on the first wallpaper call and reused on every later
	 * one.
	 */
	private FlightWallpaper mWallpaper;
	private WallpaperService.Engine mEngine;
	private HostSurface mSurface;
	/**
	 * Kept by "beam send" for a later "beam receive"; null until a message has been created.
	 */
	private NdefMessage mBeamed;

	LauncherDevice(Application app, PrintStream out) {
		mApp = app;
		mOut = out;
	}

	/** The home screen's start intent for the app, as a tap on its icon sends it. */
	static Intent launchIntent(Context context) {
		// Naming the class makes the intent explicit, so it resolves to MyFlightsActivity alone;
		// step adds NEW_TASK before starting it from the Application context.
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(context, MyFlightsActivity.class);
	}

	/**
	 * A phone's defaults: telephony, NFC, an accelerometer and background data on.
	 */
	void setUp() {
		// The shadow package manager reports a feature only once it is set, so these calls make
		// hasSystemFeature checks take a phone's paths.
		shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		ShadowNfcBeam.setNfcHardwareExists(true);
		SensorManager sensors = (SensorManager) mApp.getSystemService(Context.SENSOR_SERVICE);
		// Without this sensor, getDefaultSensor in shake returns null.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(connectivity()).setBackgroundDataSetting(true);
	}

	/**
	 * Plays one of the device's script lines; false when the command is not one of them.
	 */
	boolean step(String command, String arg, Activity top) throws Exception {
		if (command.equals("launch")) {
			// Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
			mApp.startActivity(launchIntent(mApp).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
		else if (command.equals("open")) {
			open(arg);
		}
		else if (command.equals("app")) {
			installOtherApp(arg);
		}
		else if (command.equals("notification")) {
			notification(arg);
		}
		else if (command.equals("widget")) {
			addWidget(arg);
		}
		else if (command.equals("wallpaper")) {
			wallpaper();
		}
		else if (command.equals("network")) {
			// Any argument other than "on", not only "off", turns the network off.
			network(arg.equals("on"));
		}
		else if (command.equals("timezone")) {
			// The JVM default is changed before the broadcast, so receivers that read
			// TimeZone.getDefault already see the new zone.
			TimeZone.setDefault(TimeZone.getTimeZone(arg));
			mApp.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", arg));
		}
		else if (command.equals("beam")) {
			beam(top, arg);
		}
		else if (command.equals("shake")) {
			shake();
		}
		else {
			// Unknown commands return false so the caller can try its own commands.
			return false;
		}
		return true;
	}

	// ---------------------------------------------------------------------------------------------
	// Intents

	/**
	 * Builds the intent of a script line: {@code <action> [data uri] [type=<mime>] [key=value ...]};
	 * true/false become booleans and whole numbers ints.
	 */
	static Intent intent(String arg) {
		// Words split on whitespace, so no value can contain a space.
		String[] words = arg.split("\\s+");
		Intent intent = new Intent(words[0]).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Uri data = null;
		String type = null;
		for (int i = 1; i < words.length; i++) {
			int eq = words[i].indexOf('=');
			if (i == 1 && (eq < 0 || words[i].contains(":"))) {
				data = Uri.parse(words[i]);
				continue;
			}
			// With eq at -1 (a later word without '='), the key is empty and the value is the
			// whole word.
			String key = words[i].substring(0, Math.max(eq, 0));
			String value = words[i].substring(eq + 1);
			if (key.equals("type")) {
				type = value;
			}
			else if (value.equals("true") || value.equals("false")) {
				intent.putExtra(key, Boolean.parseBoolean(value));
			}
			else if (value.matches("-?\\d{1,9}")) {
				intent.putExtra(key, Integer.parseInt(value));
			}
			else {
				intent.putExtra(key, value);
			}
		}
		// Both are set in one call because setData and setType each clear the other; either may be
		// null.
		return intent.setDataAndType(data, type);
	}

	/** An intent as printed when it leaves the app: action, data, type, extras, a chooser's inner intent. */
	static String describe(Intent intent) {
		// String.valueOf prints a null action as "null" instead of failing.
		StringBuilder b = new StringBuilder(String.valueOf(intent.getAction()));
		if (intent.getData() != null) {
			b.append(' ').append(intent.getData());
		}
		if (intent.getType() != null) {
			b.append(" type=").append(intent.getType());
		}
		Bundle extras = intent.getExtras();
		if (extras != null) {
			for (String key : extras.keySet()) {
				Object value = extras.get(key);
				if (value instanceof Intent) {
					// A nested intent, such as a chooser's target, is described recursively, so
					// its extras follow on their own indented lines.
					b.append("\n     ").append(key).append(": ").append(describe((Intent) value));
				}
				else {
					// Arrays print element by element, and newlines become spaces so each extra
					// stays on one line: "a\nb" prints as "a b".
					String text = value instanceof Object[] ? Arrays.toString((Object[]) value) : String.valueOf(value);
					b.append("\n     ").append(key).append("=\"").append(text.replace('\n', ' ')).append('"');
				}
			}
		}
		return b.toString();
	}

	/** A class name as the manifest gives it: one starting with a dot is in the app's package. */
	private String className(String name) {
		// With package "p", ".Main" becomes "p.Main"; "q.Main" is returned unchanged.
		return name.startsWith(".") ? mApp.getPackageName() + name : name;
	}

	/** Starts one of the app's activities by class, as the system does; only exported ones. */
	private void open(String name) throws Exception {
		String cls = className(name);
		ComponentName component = new ComponentName(mApp.getPackageName(), cls);
		// getActivityInfo throws NameNotFoundException for a class the manifest lacks, and step
		// passes it up.
		ActivityInfo info = mApp.getPackageManager().getActivityInfo(component, 0);
		// Mirrors the system rule that a start from outside the app reaches only exported
		// activities.
		if (!info.exported) {
			throw new SecurityException(cls + " is not exported: only the app itself can start it");
		}
		mApp.startActivity(new Intent().setComponent(component).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/** Installs another app with an activity that takes the action. */
	private void installOtherApp(String action) {
		PackageInfo info = new PackageInfo();
		info.packageName = OTHER_APP;
		shadowOf(mApp.getPackageManager()).installPackage(info);
		ComponentName component = new ComponentName(OTHER_APP, OTHER_APP + ".Main");
		shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(component);
		IntentFilter filter = new IntentFilter(action);
		// Implicit activity starts carry CATEGORY_DEFAULT, and resolve only to filters that
		// declare it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(component, filter);
		mOut.println("-- installed " + OTHER_APP + ", which takes " + action);
	}

	// ---------------------------------------------------------------------------------------------
	// Status bar

	private NotificationManager notifications() {
		return (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Sends the latest notification's content intent, or its action of that title. */
	private void notification(String actionTitle) throws Exception {
		// The shadow's active notifications; an empty status bar fails at once, before any lookup.
		StatusBarNotification[] shown = shadowOf(notifications()).getActiveNotifications();
		if (shown.length == 0) {
			throw new IllegalStateException("no notification");
		}
		StatusBarNotification latest = shown[0];
		// Picks the greatest post time; with ">=", a tie goes to the later one in array order.
		for (StatusBarNotification n : shown) {
			if (n.getPostTime() >= latest.getPostTime()) {
				latest = n;
			}
		}
		Notification n = latest.getNotification();
		// An empty argument stands for a tap on the notification body.
		if (actionTitle.length() == 0) {
			n.contentIntent.send();
			// Cancelling here does what the system does after a tap on an auto-cancel
			// notification.
			if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
				notifications().cancel(latest.getTag(), latest.getId());
			}
			return;
		}
		// Titles match ignoring case; a notification without actions is treated as having none and
		// ends in the exception below.
		for (Notification.Action action : n.actions == null ? new Notification.Action[0] : n.actions) {
			if (String.valueOf(action.title).equalsIgnoreCase(actionTitle)) {
				action.actionIntent.send();
				return;
			}
		}
		throw new IllegalArgumentException("no action " + actionTitle);
	}

	private void printNotifications() {
		// A fresh snapshot replaces the old one at the end, so removed notifications drop out, and
		// one posted again with the same text prints again.
		Map<Integer, String> now = new HashMap<Integer, String>();
		for (StatusBarNotification sbn : shadowOf(notifications()).getActiveNotifications()) {
			Notification n = sbn.getNotification();
			StringBuilder b = new StringBuilder("notification: \"" + n.extras.getCharSequence(Notification.EXTRA_TITLE) + "\" \""
					+ n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\"");
			CharSequence[] lines = n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
			if (lines != null) {
				b.append("\n  inbox \"").append(n.extras.getCharSequence(Notification.EXTRA_TITLE_BIG)).append("\" summary \"")
						.append(n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT)).append('"');
				for (CharSequence line : lines) {
					b.append("\n  line \"").append(line).append('"');
				}
			}
			if (n.actions != null) {
				for (Notification.Action action : n.actions) {
					b.append("\n  action \"").append(action.title).append('"');
				}
			}
			// Drops a newline that sits just before a closing or opening quote, such as one ending
			// a title or text.
			String text = b.toString().replace("\n\"", "\"");
			now.put(sbn.getId(), text);
			if (!text.equals(mNotifications.get(sbn.getId()))) {
				mOut.println(text);
			}
		}
		mNotifications.clear();
		mNotifications.putAll(now);
	}

	// ---------------------------------------------------------------------------------------------
	// Home screen widgets

	/** Adds a widget of the provider as a home screen does: a bound id, then onEnabled and onUpdate. */
	@SuppressWarnings("unchecked")
	private void addWidget(String name) throws Exception {
		String cls = className(name);
		ComponentName component = new ComponentName(mApp, cls);
		// Reads the provider's appwidget-provider XML named by its receiver meta-data.
		XmlResourceParser xml = mApp.getPackageManager().getReceiverInfo(component, PackageManager.GET_META_DATA)
				.loadXmlMetaData(mApp.getPackageManager(), AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
		while (xml.next() != XmlResourceParser.START_TAG) {
			// skips to the appwidget-provider element
		}
		// Zero when the provider gives no initialLayout.
		int layout = xml.getAttributeResourceValue(ANDROID_NS, "initialLayout", 0);
		AppWidgetManager manager = AppWidgetManager.getInstance(mApp);
		if (manager.getAppWidgetIds(component).length == 0) {
			// The provider's first widget: the system sends it APPWIDGET_ENABLED.
			ReflectionHelpers.setStaticField(ShadowAppWidgetManager.class, "isWidgetsEnabled", false);
		}
		int id = shadowOf(manager).createWidget((Class<? extends AppWidgetProvider>) Class.forName(cls), layout);
		// A null value makes the next printWidgets print this widget whatever it shows.
		mWidgetsShown.put(id, null);
		mOut.println("-- widget " + id + " added: " + component.getShortClassName());
	}

	private View widgetView(int id) {
		// The view the shadow built from the widget's latest RemoteViews, rebuilt on each call.
		View view = shadowOf(AppWidgetManager.getInstance(mApp)).getViewFor(id);
		// Lists are filled before measuring, so their rows count in the layout.
		fillCollections(id, view);
		// Measured at exactly 480 px wide and at most 800 tall, then laid out at that size, so
		// each view has a size when described or tapped.
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		return view;
	}

	/**
	 * Fills a collection widget's list from its RemoteViewsService factory, as the home screen's
	 * adapter does.
	 */
	private void fillCollections(int id, View view) {
		// Private fields of the shadow, RemoteViews and its actions are read by reflection, so
		// these names must match the Robolectric and framework builds in use.
		Map<Integer, ?> widgets = ReflectionHelpers.getField(shadowOf(AppWidgetManager.getInstance(mApp)), "widgetInfos");
		RemoteViews views = ReflectionHelpers.getField(widgets.get(id), "lastRemoteViews");
		List<?> actions = ReflectionHelpers.getField(views, "mActions");
		for (Object action : actions) {
			// Only setRemoteAdapter actions carry a list's view id and its service intent; every
			// other action is skipped.
			if (!action.getClass().getSimpleName().equals("SetRemoteViewsAdapterIntent")) {
				continue;
			}
			final ListView list = view.findViewById(ReflectionHelpers.<Integer>getField(action, "mViewId"));
			RemoteViewsService.RemoteViewsFactory factory = mFactories.get(id);
			if (factory == null) {
				Intent intent = ReflectionHelpers.getField(action, "mIntent");
				try {
					Class<? extends RemoteViewsService> cls = Class.forName(intent.getComponent().getClassName())
							.asSubclass(RemoteViewsService.class);
					// buildService(...).create() runs the service's onCreate; the factory is then
					// asked for with the same intent, as the home screen's binding passes it.
					factory = Robolectric.buildService(cls, intent).create().get().onGetViewFactory(intent);
				}
				catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
				// A factory's onCreate runs once, when it is first made.
				factory.onCreate();
				mFactories.put(id, factory);
			}
			// Called on every refresh, so each print or tap sees the factory's current data.
			factory.onDataSetChanged();
			final List<View> rows = new ArrayList<View>();
			for (int i = 0; i < factory.getCount(); i++) {
				RemoteViews row = factory.getViewAt(i);
				// Marks each row as a list child, as the host does, before inflating it against
				// the list.
				row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
				rows.add(row.apply(mApp, list));
			}
			// The adapter hands back the prebuilt rows and ignores convertView, so each position
			// keeps the view the factory produced.
			list.setAdapter(new BaseAdapter() {
				public int getCount() {
					return rows.size();
				}

				public Object getItem(int position) {
					return rows.get(position);
				}

				public long getItemId(int position) {
					return position;
				}

				public View getView(int position, View convertView, ViewGroup parent) {
					return rows.get(position);
				}
			});
		}
	}

	/**
	 * Depth first, parent before children, and the root itself counts.
	 */
	private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), type, found);
			}
		}
	}

	private void printWidgets() {
		for (Map.Entry<Integer, String> widget : mWidgetsShown.entrySet()) {
			StringBuilder b = new StringBuilder();
			describeWidget(widgetView(widget.getKey()), "  ", b);
			String text = b.toString();
			if (!text.equals(widget.getValue())) {
				// setValue writes through to mWidgetsShown, so the next call compares against this
				// text.
				widget.setValue(text);
				mOut.print("widget " + widget.getKey() + ":\n" + text);
			}
		}
	}

	private void describeWidget(View view, String indent, StringBuilder b) {
		// A hidden view is skipped with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Views with neither an id nor text print nothing, and their children keep the same
		// indent; a TextView #title "AA 1" inside an unnamed layout prints at the layout's own
		// depth.
		String name = view.getId() > 0 ? "#" + mApp.getResources().getResourceEntryName(view.getId()) : "";
		String text = view instanceof TextView ? ((TextView) view).getText().toString() : "";
		if (name.length() > 0 || text.length() > 0) {
			b.append(indent).append(view.getClass().getSimpleName()).append(' ').append(name)
					.append(text.length() > 0 ? " \"" + text.replace('\n', ' ') + "\"" : "").append('\n');
			indent += "  ";
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				describeWidget(((ViewGroup) view).getChildAt(i), indent, b);
			}
		}
	}

	/** A widget's view by id name or visible text, for a tap on the home screen; null if none. */
	View findWidgetView(String what) {
		// Widgets are searched in the order they were added, each rebuilt by widgetView, which
		// also refills its lists.
		for (int id : mWidgetsShown.keySet()) {
			View found = findIn(widgetView(id), what);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private View findIn(View view, String what) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		// Id names match exactly; text matches trimmed and ignoring case. A parent is checked
		// before its children, so a matching container wins over what it holds.
		if ((view.getId() > 0 && mApp.getResources().getResourceEntryName(view.getId()).equals(what))
				|| (view instanceof TextView && ((TextView) view).getText().toString().trim().equalsIgnoreCase(what))) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findIn(((ViewGroup) view).getChildAt(i), what);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	// ---------------------------------------------------------------------------------------------
	// Live wallpaper

	/**
	 * A surface of the screen's size whose frames are drawn into a bitmap.
	 */
	private static class HostSurface extends BaseSurfaceHolder {
		/**
		 * The one bitmap every lockCanvas draws on; it is never cleared, so it holds the last
		 * frame drawn over earlier ones.
		 */
		final Bitmap mFrame;
		/**
		 * Counts posted frames; the drawing itself already went into mFrame.
		 */
		int mFrames;

		HostSurface(int width, int height) {
			mFrame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			// Lets getSurfaceFrame report the size the engine draws at.
			setSurfaceFrameSize(width, height);
		}

		@Override
		public Canvas lockCanvas() {
			return new Canvas(mFrame);
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			return lockCanvas();
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			// Nothing is copied here: the canvas from lockCanvas already drew into mFrame.
			mFrames++;
		}

		@Override
		public boolean isCreating() {
			return false;
		}

		@Override
		public void onUpdateSurface() {
		}

		@Override
		public void onRelayoutContainer() {
		}

		@Override
		public boolean onAllowLockCanvas() {
			// Locking is always allowed, so every draw reaches the bitmap.
			return true;
		}

		@Override
		public void setKeepScreenOn(boolean screenOn) {
		}
	}

	/**
	 * Shows the live wallpaper as the wallpaper picker does: the service, its engine on a surface of
	 * the screen's size, made visible. Later calls show the same engine again.
	 */
	private void wallpaper() throws Exception {
		int width = mApp.getResources().getDisplayMetrics().widthPixels;
		int height = mApp.getResources().getDisplayMetrics().heightPixels;
		// The service, engine and surface are built on the first call only; later calls reuse
		// them.
		if (mEngine == null) {
			mWallpaper = Robolectric.buildService(FlightWallpaper.class).create().get();
			mEngine = mWallpaper.onCreateEngine();
			// The engine reads its requested size through this wrapper. Unsafe.allocateInstance
			// makes one without running its constructor, so only the two size fields set below
			// hold values, and all others keep their default nulls and zeros.
			Class<?> wrapperClass = Class.forName(WallpaperService.class.getName() + "$IWallpaperEngineWrapper");
			Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
			unsafeField.setAccessible(true);
			Object unsafe = unsafeField.get(null);
			Object wrapper = unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, wrapperClass);
			ReflectionHelpers.setField(wrapper, "mReqWidth", width);
			ReflectionHelpers.setField(wrapper, "mReqHeight", height);
			ReflectionHelpers.setField(mEngine, "mIWallpaperEngine", wrapper);
			mSurface = new HostSurface(width, height);
			// Replaces the engine's holder, so getSurfaceHolder returns the bitmap-backed surface.
			ReflectionHelpers.setField(mEngine, "mSurfaceHolder", mSurface);
			// Same order as the system: create, surface created, then sized, before the engine is
			// made visible.
			mEngine.onCreate(mSurface);
			mEngine.onSurfaceCreated(mSurface);
			mEngine.onSurfaceChanged(mSurface, PixelFormat.RGBX_8888, width, height);
		}
		mEngine.onVisibilityChanged(true);
		// The engine draws its frames on the main looper until hidden again.
		long end = System.currentTimeMillis() + 2000;
		while (System.currentTimeMillis() < end) {
			Thread.sleep(20);
			SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Hiding it again keeps the engine from drawing between steps.
		mEngine.onVisibilityChanged(false);
		List<Flight> flights = ReflectionHelpers.getField(mWallpaper, "mFlights");
		mOut.println("wallpaper: " + mSurface.mFrames + " frames, " + flights.size() + " flights");
		for (Flight flight : flights) {
			// A flight without an origin or destination shows "?" in its place.
			mOut.println("  " + flight.getPrimaryFlightCode().formatFlightCode() + " " + (flight.mOrigin == null ? "?" : flight.mOrigin.mAirportCode)
					+ "-" + (flight.mDestination == null ? "?" : flight.mDestination.mAirportCode) + " " + flight.mStatusCode);
		}
		// The same file name in the temp directory, overwritten by each call.
		File file = new File(System.getProperty("java.io.tmpdir"), "flighttrack-wallpaper.png");
		FileOutputStream out = new FileOutputStream(file);
		try {
			// PNG is lossless, so the quality of 100 has no effect.
			mSurface.mFrame.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		finally {
			out.close();
		}
		mOut.println("  frame: " + file.getAbsolutePath());
	}

	// ---------------------------------------------------------------------------------------------
	// Network, NFC, sensors

	private ConnectivityManager connectivity() {
		return (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/** Turns connectivity off or on, stopping or restarting the local server on its port. */
	private void network(boolean on) throws Exception {
		// The server is reached by reflection, through the start and stop methods it exposes.
		Object server = System.getProperties().get(SERVER);
		if (on) {
			// Restarts on the port of the configured server URL, so URLs the app already holds
			// still reach it.
			int port = Uri.parse(System.getProperty(NetUtils.SERVER_PROPERTY)).getPort();
			server.getClass().getMethod("start", int.class).invoke(server, port);
			shadowOf(connectivity()).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		}
		else {
			server.getClass().getMethod("stop").invoke(server);
			shadowOf(connectivity()).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
		}
		// Sent after the active network is set, so receivers that query getActiveNetworkInfo see
		// the new state; EXTRA_NO_CONNECTIVITY is true when off.
		mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !on));
	}

	/**
	 * Beams between the phone and another: asks the shown screen's beam callback for its message and
	 * prints it, then the app receives it as NDEF_DISCOVERED. {@code beam send} leaves the message on
	 * the other phone, and {@code beam receive} has that phone beam it back.
	 */
	private void beam(Activity top, String part) {
		// Any part other than "receive" creates a message, and any part other than "send" delivers
		// one, so an empty part or "both" does both in turn.
		if (!part.equals("receive")) {
			NfcAdapter.CreateNdefMessageCallback callback = top == null ? null : ShadowNfcBeam.getCallback(top);
			if (callback == null) {
				throw new IllegalStateException("nothing to beam on this screen");
			}
			// The callback is passed a null NfcEvent.
			mBeamed = callback.createNdefMessage(null);
			for (NdefRecord record : mBeamed.getRecords()) {
				// Type and payload bytes are read in the platform's default charset.
				mOut.println("beam: " + new String(record.getType()) + " " + new String(record.getPayload()));
			}
		}
		if (!part.equals("send")) {
			if (mBeamed == null) {
				throw new IllegalStateException("the other phone holds no message");
			}
			// The MIME type comes from the first record's type, and the message arrives inside a
			// Parcelable array, the form the system delivers.
			mApp.startActivity(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType(new String(mBeamed.getRecords()[0].getType()))
					.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] { mBeamed })
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
	}

	/** Shakes the phone: half a second of strong readings from the accelerometer. */
	private void shake() {
		SensorManager sensors = (SensorManager) mApp.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		long start = System.nanoTime();
		// 30 readings with timestamps 20 ms apart span 580 ms. x alternates +20 and -20, y is 15,
		// z 9.8: a magnitude near 26.9 m/s², about 2.7 g. All are sent at once; only the
		// timestamps are spaced.
		for (int i = 0; i < 30; i++) {
			float sign = i % 2 == 0 ? 1 : -1;
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
					.setTimestamp(start + i * 20000000L).setValues(new float[] { 20 * sign, 15, 9.8f }).build());
		}
	}

	// ---------------------------------------------------------------------------------------------
	// WebView pages

	/**
	 * Loads each shown WebView's requested page from the local server, following redirects; a
	 * redirect to another scheme goes to the WebView's client, and a loaded page finishes.
	 */
	void loadPages(Activity top) throws Exception {
		List<WebView> views = new ArrayList<WebView>();
		if (top != null) {
			// Searched from the decor view, so every WebView in the window is found.
			collect(top.getWindow().getDecorView(), WebView.class, views);
		}
		for (WebView view : views) {
			ShadowWebView shadow = shadowOf(view);
			String url = shadow.getLastLoadedUrl();
			// Skips no request, javascript: calls, and a URL this view already loaded, so each
			// page loads once until the view asks for another.
			if (url == null || url.startsWith("javascript:") || url.equals(mPages.get(view))) {
				continue;
			}
			mPages.put(view, url);
			if (shadow.getWebViewClient() != null) {
				shadow.getWebViewClient().onPageStarted(view, url, null);
			}
			String page = url;
			// At most ten fetches, and only while the page is http or https.
			for (int hops = 0; hops < 10 && page.startsWith("http"); hops++) {
				HttpURLConnection connection = (HttpURLConnection) new URL(NetUtils.toServerUrl(page)).openConnection();
				// Redirects are followed here, one hop at a time, so each hop prints and a
				// non-http Location can reach the client.
				connection.setInstanceFollowRedirects(false);
				int code = connection.getResponseCode();
				String location = connection.getHeaderField("Location");
				connection.disconnect();
				mOut.println("-- page " + page + ": " + code);
				mPagesShown.put(view, page);
				// A non-3xx code or a missing Location ends the chain; only a 2xx reports progress
				// 100 and onPageFinished, so 4xx and 5xx pages end silently.
				if (code / 100 != 3 || location == null) {
					if (code / 100 == 2 && shadow.getWebViewClient() != null) {
						if (shadow.getWebChromeClient() != null) {
							shadow.getWebChromeClient().onProgressChanged(view, 100);
						}
						shadow.getWebViewClient().onPageFinished(view, page);
					}
					break;
				}
				page = URI.create(page).resolve(location).toString();
				if (!page.startsWith("http") && shadow.getWebViewClient() != null) {
					// The client's answer is not used; the loop ends at its next check, since the
					// page no longer starts with http.
					shadow.getWebViewClient().shouldOverrideUrlLoading(view, page);
				}
			}
		}
	}

	/** The page a WebView shows: the last one it loaded, else the URL it asked for. */
	String pageUrl(WebView view) {
		// After redirects this is the final hop, which can differ from the URL the view was asked
		// to load.
		String page = mPagesShown.get(view);
		return page != null ? page : view.getUrl();
	}

	// ---------------------------------------------------------------------------------------------

	/** After each step: new or changed notifications and widgets. */
	void print() {
		// Notifications print before widgets on every step.
		printNotifications();
		printWidgets();
	}
}
