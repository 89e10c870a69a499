package com.sollaza.flighttrack;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import androidx.test.platform.app.InstrumentationRegistry;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.android.internal.view.menu.MenuBuilder;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.sollaza.android.util.NetUtils;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a phone (or, with --tablet, as a tablet) under Robolectric, against the local
 * replacement server, and follows a plain-text script of user actions, one a line:
 * 
 * <pre>
 * tap &lt;view id name or visible text&gt;[#n]     type &lt;view id name&gt; &lt;text&gt;     menu [item id name]
 * longtap &lt;view id name or visible text&gt;[#n] back     wait [seconds]     screen
 * touch &lt;view id name&gt;[#n] &lt;x&gt; &lt;y&gt;     maptap &lt;map item title or airport code&gt;
 * broadcast &lt;action&gt;     service &lt;service class&gt;     intent &lt;action&gt; [data uri]     # comment
 * </pre>
 * 
 * After each step it prints the resumed activity, a new toast, and each visible view's id name and
 * text, in the activity's window and then in each shown dialog and popup. Usage: Launcher
 * [phone|tablet] [script file, or - for standard input].
 */
public class Launcher {

	// Robolectric loads the session's classes anew, so the choices travel as system properties.
	private static final String SCRIPT = "launcher.script";
	private static final String TABLET = "launcher.tablet";
	private static final PrintStream OUT = System.out;

	public static void main(String[] args) throws Exception {
		for (String arg : args) {
			if (arg.equals("--tablet") || arg.equals("tablet")) {
				System.setProperty(TABLET, "true");
			}
			else if (arg.length() > 0 && !arg.equals("phone")) {
				System.setProperty(SCRIPT, arg);
			}
		}
		LocalServer server = new LocalServer();
		System.setProperty(NetUtils.SERVER_PROPERTY, server.start());
		System.getProperties().put(LauncherDevice.SERVER, server);
		Result result;
		try {
			result = new JUnitCore().run(Session.class);
		}
		finally {
			server.stop();
		}
		for (Failure failure : result.getFailures()) {
			failure.getException().printStackTrace();
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/**
	 * The Robolectric session that holds the app while the script runs.
	 */
	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Session {

		private final boolean mTablet = Boolean.getBoolean(TABLET);
		private final String mScript = System.getProperty(SCRIPT, "-");
		private final List<ActivityController<? extends Activity>> mStack = new ArrayList<ActivityController<? extends Activity>>();
		private final List<Integer> mRequestCodes = new ArrayList<Integer>();
		private Application mApp;
		private Toast mLastToast;
		private LauncherDevice mDevice;
		private Bitmap mFrame;
		private Canvas mFrameCanvas;

		@Test
		public void run() throws Exception {
			RuntimeEnvironment.setQualifiers(mTablet ? "w1280dp-h800dp-xlarge-land-mdpi" : "w480dp-h800dp-normal-port-mdpi");
			SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
			// A finger works the screen, so its windows are in touch mode.
			InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
			mApp = RuntimeEnvironment.getApplication();
			mDevice = new LauncherDevice(mApp, OUT);
			mDevice.setUp();
			push(LauncherDevice.launchIntent(mApp), -1);
			settle();
			print("start");

			BufferedReader in = new BufferedReader(mScript.equals("-") ? new InputStreamReader(System.in)
					: new FileReader(mScript));
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#")) {
					continue;
				}
				try {
					step(line);
				}
				catch (Exception e) {
					OUT.println("!! " + line + ": " + describe(e));
				}
				// Work left after an error (a receiver, a background result) still runs.
				for (int tries = 0; tries < 10; tries++) {
					try {
						settle();
						break;
					}
					catch (Exception e) {
						OUT.println("!! " + line + " (after): " + describe(e));
					}
				}
				print(line);
				mDevice.print();
			}
		}

		/**
		 * The error and where in the app it arose.
		 */
		private String describe(Throwable e) {
			for (StackTraceElement frame : e.getStackTrace()) {
				if (frame.getClassName().startsWith("com.sollaza.") && !frame.getClassName().startsWith(Launcher.class.getName())) {
					return e + " at " + frame;
				}
			}
			return e.toString();
		}

		private void step(String line) throws Exception {
			String[] parts = line.split("\\s+", 2);
			String arg = parts.length > 1 ? parts[1] : "";
			String command = parts[0];
			if (mDevice.step(command, arg, top())) {
				return;
			}
			if (command.equals("tap") || command.equals("longtap")) {
				View view = find(arg);
				if (view == null) {
					view = mDevice.findWidgetView(arg);
				}
				if (view == null) {
					throw new IllegalArgumentException("no view " + arg);
				}
				click(view, command.equals("longtap"));
			}
			else if (command.equals("touch")) {
				String[] idAndPoint = arg.split("\\s+");
				View view = find(idAndPoint[0]);
				if (view == null || idAndPoint.length < 3) {
					throw new IllegalArgumentException("no view " + idAndPoint[0] + " or no point");
				}
				touch(view, Float.parseFloat(idAndPoint[1]), Float.parseFloat(idAndPoint[2]));
			}
			else if (command.equals("maptap")) {
				mapTap(arg);
			}
			else if (command.equals("type")) {
				String[] idAndText = arg.split("\\s+", 2);
				View view = find(idAndText[0]);
				if (!(view instanceof EditText)) {
					throw new IllegalArgumentException("no text field " + idAndText[0]);
				}
				if (view.isFocusableInTouchMode() && !view.isFocused()) {
					view.requestFocus();
				}
				((EditText) view).setText(idAndText.length > 1 ? idAndText[1] : "");
			}
			else if (command.equals("menu")) {
				menu(arg);
			}
			else if (command.equals("back")) {
				List<View> windows = windows();
				View window = windows.get(windows.size() - 1);
				Dialog dialog = dialog(window);
				if (dialog != null) {
					dialog.onBackPressed();
				}
				else if (windows.size() > 1) {
					// A popup closes on the Back key it is sent.
					window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
					window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
				}
				else {
					top().onBackPressed();
				}
			}
			else if (command.equals("wait")) {
				long end = System.currentTimeMillis() + (long) (1000 * (arg.length() > 0 ? Double.parseDouble(arg) : 2));
				while (System.currentTimeMillis() < end) {
					settle();
					mDevice.loadPages(top());
					Thread.sleep(50);
				}
			}
			else if (command.equals("broadcast")) {
				mApp.sendBroadcast(new Intent(arg));
			}
			else if (command.equals("intent")) {
				mApp.startActivity(LauncherDevice.intent(arg));
			}
			else if (command.equals("service")) {
				startService(new Intent().setClassName(mApp, arg));
			}
			else if (!command.equals("screen")) {
				throw new IllegalArgumentException("unknown command " + command);
			}
		}

		/**
		 * Runs the main looper, due alarms, started services and activity changes until nothing is left.
		 */
		private void settle() throws Exception {
			for (int round = 0; round < 50; round++) {
				// Robolectric's Android clock stands still unless moved: keep it at the real time.
				if (SystemClock.uptimeMillis() < System.currentTimeMillis()) {
					SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
				}
				shadowOf(Looper.getMainLooper()).idle();
				boolean changed = false;

				AlarmManager alarms = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
				ShadowAlarmManager shadowAlarms = shadowOf(alarms);
				for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<ShadowAlarmManager.ScheduledAlarm>(shadowAlarms.getScheduledAlarms())) {
					if (alarm.triggerAtTime <= System.currentTimeMillis() && alarm.operation != null) {
						alarms.cancel(alarm.operation);
						alarm.operation.send();
						changed = true;
					}
				}
				Intent service;
				while ((service = shadowOf(mApp).getNextStartedService()) != null) {
					startService(service);
					changed = true;
				}

				Activity top = top();
				if (top != null && top.isFinishing()) {
					finishTop();
					changed = true;
				}
				// Robolectric lists each start twice, once with its request code: take it from both, once.
				ShadowActivity.IntentForResult forResult = ReflectionHelpers.callInstanceMethod(
						shadowOf(InstrumentationRegistry.getInstrumentation()), "getNextStartedActivityForResult");
				shadowOf(mApp).getNextStartedActivity();
				if (forResult != null) {
					push(forResult.intent, forResult.requestCode);
					changed = true;
				}
				if (!changed) {
					draw();
					shadowOf(Looper.getMainLooper()).idle();
					return;
				}
			}
		}

		/**
		 * Draws every shown window once, as the screen's next frame does: views that work in onDraw
		 * (the drawn date picker, the map's overlays) catch up.
		 */
		private void draw() {
			if (top() == null) {
				return;
			}
			for (View window : windows()) {
				layout(window);
				// One frame buffer of the screen's size: the native graphics free them late.
				if (mFrame == null) {
					DisplayMetrics screen = mApp.getResources().getDisplayMetrics();
					mFrame = Bitmap.createBitmap(screen.widthPixels, screen.heightPixels, Bitmap.Config.ARGB_8888);
					mFrameCanvas = new Canvas(mFrame);
				}
				// The frame's time, as the window's own frames set it: view animations run on it.
				ReflectionHelpers.setField(ReflectionHelpers.getField(window, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
				window.draw(mFrameCanvas);
			}
		}

		private void startService(Intent intent) throws Exception {
			Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			Robolectric.buildService(cls, intent).create().startCommand(0, 1);
		}

		private void push(Intent intent, int requestCode) throws Exception {
			ComponentName component = intent.getComponent();
			if (component == null) {
				component = intent.resolveActivity(mApp.getPackageManager());
				if (component == null || !component.getPackageName().equals(mApp.getPackageName())) {
					OUT.println("-- outside the app: " + LauncherDevice.describe(intent)
							+ (component == null ? "" : "\n     to " + component.getPackageName()));
					return;
				}
			}
			Class<? extends Activity> cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
			ActivityInfo info = mApp.getPackageManager().getActivityInfo(component, PackageManager.GET_META_DATA);
			boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
			boolean singleTop = info.launchMode != ActivityInfo.LAUNCH_MULTIPLE
					|| (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
			int existing = -1;
			for (int i = mStack.size() - 1; i >= 0; i--) {
				if (mStack.get(i).get().getClass() == cls) {
					existing = i;
					break;
				}
			}
			if (existing >= 0 && (clearTop || (singleTop && existing == mStack.size() - 1))) {
				while (mStack.size() > existing + 1) {
					ActivityController<? extends Activity> gone = mStack.remove(mStack.size() - 1);
					mRequestCodes.remove(mRequestCodes.size() - 1);
					gone.pause().stop().destroy();
				}
				ActivityController<? extends Activity> target = mStack.get(existing);
				if (singleTop) {
					if (!target.get().isFinishing()) {
						target.pause();
					}
					target.newIntent(intent).resume();
					return;
				}
				mStack.remove(existing);
				mRequestCodes.remove(existing);
				target.pause().stop().destroy();
			}
			if (top() != null && !top().isFinishing()) {
				mStack.get(mStack.size() - 1).pause().stop();
			}
			mStack.add(Robolectric.buildActivity(cls, intent).setup());
			mRequestCodes.add(requestCode);
		}

		private void finishTop() {
			ActivityController<? extends Activity> gone = mStack.remove(mStack.size() - 1);
			int requestCode = mRequestCodes.remove(mRequestCodes.size() - 1);
			Activity finished = gone.get();
			gone.pause().stop().destroy();
			Activity below = top();
			if (below != null) {
				if (requestCode >= 0) {
					shadowOf(below).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
							shadowOf(finished).getResultIntent());
				}
				mStack.get(mStack.size() - 1).restart().resume();
			}
		}

		private Activity top() {
			return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).get();
		}

		/**
		 * The windows shown, bottom first: the top activity's, then the shown dialogs and popups of
		 * that activity (or of an activity shown as its tab content) and of no activity, in the
		 * order they were added.
		 */
		private List<View> windows() {
			List<View> windows = new ArrayList<View>();
			Activity top = top();
			windows.add(top.getWindow().getDecorView());
			for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
				WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
				Activity owner = owner(window.getContext());
				View ownerWindow = owner == null ? null : owner.getWindow().peekDecorView();
				if (params.type != WindowManager.LayoutParams.TYPE_BASE_APPLICATION && window.getVisibility() == View.VISIBLE
						&& (owner == null || (ownerWindow != null && ownerWindow.getRootView() == windows.get(0)))) {
					windows.add(window);
				}
			}
			return windows;
		}

		private Activity owner(Context context) {
			while (context instanceof ContextWrapper && !(context instanceof Activity)) {
				context = ((ContextWrapper) context).getBaseContext();
			}
			return context instanceof Activity ? (Activity) context : null;
		}

		/**
		 * @return the shown dialog whose window window is, or null
		 */
		private Dialog dialog(View window) {
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				if (dialog.isShowing() && dialog.getWindow().peekDecorView() == window) {
					return dialog;
				}
			}
			return null;
		}

		private int id(String name) {
			int id = mApp.getResources().getIdentifier(name, "id", mApp.getPackageName());
			return id != 0 ? id : mApp.getResources().getIdentifier(name, "id", "android");
		}

		/**
		 * Finds a shown view by id name or else by text; "what#n" takes the n-th match. The top
		 * window is searched first, then those below it down to the first dialog. A list that does
		 * not show a match is scrolled through to find one.
		 */
		private View find(String what) {
			int n = 1;
			int hash = what.lastIndexOf('#');
			if (hash > 0 && what.substring(hash + 1).matches("\\d+")) {
				n = Integer.parseInt(what.substring(hash + 1));
				what = what.substring(0, hash);
			}
			List<View> windows = windows();
			for (int w = windows.size() - 1; w >= 0; w--) {
				View root = windows.get(w);
				layout(root);
				View found = find(root, what, n);
				List<View> lists = collect(root, AbsListView.class::isInstance, new ArrayList<View>());
				for (int i = 0; i < lists.size() && found == null; i++) {
					found = scrollTo(root, (AbsListView) lists.get(i), what, n);
				}
				if (found != null || dialog(root) != null) {
					return found;
				}
			}
			return null;
		}

		/**
		 * The n-th shown view with the id, or else with the text (not a text field's), in tree order.
		 */
		private View find(View root, String what, int n) {
			int id = id(what);
			List<View> matches = collect(root, view -> id != 0 && view.getId() == id, new ArrayList<View>());
			if (matches.isEmpty()) {
				collect(root, view -> view instanceof TextView && !(view instanceof EditText)
						&& ((TextView) view).getText().toString().trim().equalsIgnoreCase(what), matches);
			}
			return matches.size() >= n ? matches.get(n - 1) : null;
		}

		/**
		 * Scrolls the list row by row until a match shows; without one it goes back where it was.
		 */
		private View scrollTo(View root, AbsListView list, String what, int n) {
			int first = list.getFirstVisiblePosition();
			for (int position = 0; position < list.getCount(); position++) {
				list.setSelection(position);
				layout(root);
				View found = find(root, what, n);
				if (found != null) {
					return found;
				}
			}
			list.setSelection(first);
			layout(root);
			return null;
		}

		/**
		 * Adds the shown views that pass the test, in tree order.
		 * 
		 * @return found
		 */
		private List<View> collect(View view, Predicate<View> test, List<View> found) {
			if (!view.isShown()) {
				return found;
			}
			if (test.test(view)) {
				found.add(view);
			}
			if (view instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) view;
				for (int i = 0; i < group.getChildCount(); i++) {
					collect(group.getChildAt(i), test, found);
				}
			}
			return found;
		}

		/**
		 * The items of the map's itemized overlays, in overlay order.
		 */
		private List<OverlayItem> items(MapView map) {
			List<OverlayItem> items = new ArrayList<OverlayItem>();
			for (Overlay overlay : map.getOverlays()) {
				if (overlay instanceof ItemizedOverlay) {
					ItemizedOverlay<?> itemized = (ItemizedOverlay<?>) overlay;
					for (int i = 0; i < itemized.size(); i++) {
						items.add(itemized.getItem(i));
					}
				}
			}
			return items;
		}

		/**
		 * Builds the options menu as Android does and chooses the item, if it shows and is enabled;
		 * without a name it prints the items shown.
		 */
		private void menu(String name) {
			final Activity activity = top();
			List<View> windows = windows();
			if (dialog(windows.get(windows.size() - 1)) != null) {
				throw new IllegalArgumentException("a dialog is in front of the menu");
			}
			MenuBuilder menu = new MenuBuilder(activity);
			menu.setCallback(new MenuBuilder.Callback() {
				@Override
				public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
					return activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
				}

				@Override
				public void onMenuModeChange(MenuBuilder menu) {
				}
			});
			if (!activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu)
					|| !activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu)) {
				throw new IllegalArgumentException("no options menu");
			}
			if (name.length() == 0) {
				for (int i = 0; i < menu.size(); i++) {
					MenuItem item = menu.getItem(i);
					if (item.isVisible()) {
						OUT.println("menu: #" + mApp.getResources().getResourceEntryName(item.getItemId()) + " \""
								+ item.getTitle() + "\"" + (item.isEnabled() ? "" : " (disabled)"));
					}
				}
				return;
			}
			MenuItem item = menu.findItem(id(name));
			if (item == null || !item.isVisible() || !item.isEnabled()) {
				throw new IllegalArgumentException("menu item " + name
						+ (item == null ? " is not in the menu" : !item.isVisible() ? " is hidden" : " is disabled"));
			}
			menu.performItemAction(item, 0);
		}

		/**
		 * Presses and releases a finger at the point x, y of the view, through its window.
		 */
		private void touch(View view, float x, float y) {
			int[] at = new int[2];
			view.getLocationInWindow(at);
			View root = view.getRootView();
			long now = SystemClock.uptimeMillis();
			MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y, 0);
			MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at[0] + x, at[1] + y, 0);
			root.dispatchTouchEvent(down);
			root.dispatchTouchEvent(up);
			down.recycle();
			up.recycle();
		}

		/**
		 * Touches a shown map at the projected point of the item with the title, or whose title
		 * or snippet names the airport code.
		 */
		private void mapTap(String what) {
			List<View> windows = windows();
			for (View view : collect(windows.get(windows.size() - 1), MapView.class::isInstance, new ArrayList<View>())) {
				MapView map = (MapView) view;
				layout(map.getRootView());
				for (OverlayItem item : items(map)) {
					if (names(item, what)) {
						Point point = map.getProjection().toPixels(item.getPoint(), null);
						if (point.x < 0 || point.y < 0 || point.x > map.getWidth() || point.y > map.getHeight()) {
							throw new IllegalArgumentException("map item " + what + " is off the shown map");
						}
						touch(map, point.x, point.y);
						return;
					}
				}
			}
			throw new IllegalArgumentException("no map item " + what);
		}

		private boolean names(OverlayItem item, String what) {
			String code = "(" + what.toUpperCase() + ")";
			return what.equalsIgnoreCase(item.getTitle()) || (item.getTitle() != null && item.getTitle().contains(code))
					|| (item.getSnippet() != null && item.getSnippet().contains(code));
		}

		/**
		 * Clicks the view, the list row that holds it, or its nearest clickable parent.
		 */
		private void click(View view, boolean longClick) {
			for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
				if (v.getParent() instanceof AdapterView) {
					AdapterView<?> list = (AdapterView<?>) v.getParent();
					int position = list.getPositionForView(v);
					if (longClick) {
						list.showContextMenuForChild(v);
					}
					else {
						list.performItemClick(v, position, list.getItemIdAtPosition(position));
					}
					return;
				}
				if (longClick ? v.isLongClickable() : v.isClickable()) {
					// As a finger does, the first tap on a view that takes focus in touch mode only
					// gives it the focus.
					if (!longClick && v.isFocusableInTouchMode() && !v.isFocused() && v.requestFocus()) {
						return;
					}
					if (longClick) {
						v.performLongClick();
					}
					else {
						v.performClick();
					}
					return;
				}
			}
			throw new IllegalArgumentException("nothing to click at " + view);
		}

		/**
		 * Lays the window out now, if it waits for that, as its next frame does: at its own size.
		 */
		private void layout(View root) {
			if (root.getViewRootImpl() != null) {
				ReflectionHelpers.callInstanceMethod(root.getViewRootImpl(), "doTraversal");
			}
		}

		private void print(String step) {
			OUT.println("== " + step);
			Activity top = top();
			OUT.println("activity: " + (top == null ? "(none)" : top.getClass().getSimpleName() + " \"" + top.getTitle() + "\""));
			if (top == null) {
				return;
			}
			Toast toast = ShadowToast.getLatestToast();
			if (toast != null && toast != mLastToast) {
				mLastToast = toast;
				OUT.println("toast: \"" + ShadowToast.getTextOfLatestToast() + "\"");
			}
			for (View window : windows()) {
				Dialog dialog = dialog(window);
				if (dialog != null) {
					OUT.println("dialog: " + dialog.getClass().getSimpleName() + " \"" + shadowOf(dialog).getTitle() + "\"");
				}
				else if (window != top.getWindow().getDecorView()) {
					OUT.println("popup:");
				}
				layout(window);
				printViews(window, "  ");
			}
		}

		private void printViews(View view, String indent) {
			if (!view.isShown()) {
				return;
			}
			String name = "";
			if (view.getId() > 0) {
				try {
					name = view.getResources().getResourceEntryName(view.getId());
				}
				catch (Exception e) {
					name = String.valueOf(view.getId());
				}
			}
			String text = null;
			if (view instanceof TextView) {
				text = ((TextView) view).getText().toString();
				if (view instanceof Checkable) {
					text = (((Checkable) view).isChecked() ? "[x] " : "[ ] ") + text;
				}
			}
			if (view instanceof WebView) {
				text = mDevice.pageUrl((WebView) view);
			}
			boolean children = view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0;
			if (name.length() > 0 || (text != null && text.length() > 0)) {
				// The app's own views draw themselves: their size tells where to touch them.
				String size = view.getClass().getName().matches("(com\\.)?android\\..*") ? ""
						: " (" + view.getWidth() + "x" + view.getHeight() + ")";
				OUT.println(indent + view.getClass().getSimpleName() + (name.length() > 0 ? " #" + name : "")
						+ (text != null ? " \"" + text.replace('\n', ' ') + "\"" : "") + size);
				indent += "  ";
			}
			if (view instanceof MapView) {
				for (OverlayItem item : items((MapView) view)) {
					OUT.println(indent + "item \"" + item.getTitle() + "\" \"" + item.getSnippet() + "\"");
				}
			}
			if (children) {
				ViewGroup group = (ViewGroup) view;
				for (int i = 0; i < group.getChildCount(); i++) {
					printViews(group.getChildAt(i), indent);
				}
			}
		}
	}
}
