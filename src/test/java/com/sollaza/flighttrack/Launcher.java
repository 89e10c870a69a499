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
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.sollaza.android.util.NetUtils;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a phone (or, with --tablet, as a tablet) under Robolectric, against the local
 * replacement server, and follows a plain-text script of user actions, one a line:
 * 
 * <pre>
 * tap &lt;view id name or visible text&gt;     type &lt;view id name&gt; &lt;text&gt;     menu &lt;item id name&gt;
 * longtap &lt;view id name or visible text&gt; back     wait [seconds]     screen
 * broadcast &lt;action&gt;     service &lt;service class&gt;     intent &lt;action&gt; [data uri]     # comment
 * </pre>
 * 
 * After each step it prints the resumed activity, a new toast, any shown dialog and each visible
 * view's id name and text. Usage: Launcher [phone|tablet] [script file, or - for standard input].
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
	public static class Session {

		private final boolean mTablet = Boolean.getBoolean(TABLET);
		private final String mScript = System.getProperty(SCRIPT, "-");
		private final List<ActivityController<? extends Activity>> mStack = new ArrayList<ActivityController<? extends Activity>>();
		private final List<Integer> mRequestCodes = new ArrayList<Integer>();
		private Application mApp;
		private Toast mLastToast;
		private LauncherDevice mDevice;

		@Test
		public void run() throws Exception {
			if (mTablet) {
				RuntimeEnvironment.setQualifiers("xlarge-land");
			}
			SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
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
					OUT.println("!! " + line + ": " + e);
				}
				settle();
				print(line);
				mDevice.print();
			}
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
			else if (command.equals("type")) {
				String[] idAndText = arg.split("\\s+", 2);
				View view = find(idAndText[0]);
				if (!(view instanceof EditText)) {
					throw new IllegalArgumentException("no text field " + idAndText[0]);
				}
				((EditText) view).setText(idAndText.length > 1 ? idAndText[1] : "");
			}
			else if (command.equals("menu")) {
				shadowOf(top()).clickMenuItem(id(arg));
			}
			else if (command.equals("back")) {
				Dialog dialog = dialog();
				if (dialog != null) {
					dialog.cancel();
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
				ShadowActivity.IntentForResult forResult = top == null ? null : shadowOf(top).getNextStartedActivityForResult();
				Intent next = shadowOf(mApp).getNextStartedActivity();
				if (forResult != null) {
					push(forResult.intent, forResult.requestCode);
					changed = true;
				}
				else if (next != null) {
					push(next, -1);
					changed = true;
				}
				if (!changed) {
					return;
				}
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

		private Dialog dialog() {
			Dialog latest = ShadowDialog.getLatestDialog();
			return latest != null && latest.isShowing() ? latest : null;
		}

		private View root() {
			Dialog dialog = dialog();
			return dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
		}

		private int id(String name) {
			int id = mApp.getResources().getIdentifier(name, "id", mApp.getPackageName());
			return id != 0 ? id : mApp.getResources().getIdentifier(name, "id", "android");
		}

		private View find(String what) {
			View root = root();
			layout(root);
			int id = id(what);
			View byId = id != 0 ? root.findViewById(id) : null;
			return byId != null && byId.isShown() ? byId : findText(root, what);
		}

		private View findText(View view, String text) {
			if (!view.isShown()) {
				return null;
			}
			if (view instanceof TextView && ((TextView) view).getText().toString().trim().equalsIgnoreCase(text)) {
				return view;
			}
			if (view instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) view;
				for (int i = 0; i < group.getChildCount(); i++) {
					View found = findText(group.getChildAt(i), text);
					if (found != null) {
						return found;
					}
				}
			}
			return null;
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

		private void layout(View root) {
			root.measure(View.MeasureSpec.makeMeasureSpec(mTablet ? 1280 : 480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(mTablet ? 800 : 800, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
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
			Dialog dialog = dialog();
			if (dialog != null) {
				OUT.println("dialog: " + dialog.getClass().getSimpleName() + " \"" + shadowOf(dialog).getTitle() + "\"");
			}
			View root = root();
			layout(root);
			printViews(root, "  ");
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
				OUT.println(indent + view.getClass().getSimpleName() + (name.length() > 0 ? " #" + name : "")
						+ (text != null ? " \"" + text.replace('\n', ' ') + "\"" : ""));
				indent += "  ";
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
