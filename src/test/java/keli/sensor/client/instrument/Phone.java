package keli.sensor.client.instrument;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsSpinner;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import standin.Servers;

/**
 * The start (README "The start"): runs the app on Robolectric against the stand-in servers and
 * reads typed commands from standard input. A test class by form only, named so that surefire
 * leaves it out; run it with mvn -q test-compile exec:exec@phone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
	private static final String HELP = "commands: screen | tap ID [n] | type ID TEXT | pick ID N | hold ID [N] | dialog positive|negative|neutral"
			+ " | back | wifi SSID | network off|on | answer FILE | notify N | wait [SECONDS] | shot FILE.png | quit";

	private static final class Screen {
		ActivityController<? extends Activity> c;
		Intent intent;
		int requestCode;
	}

	private final List<Screen> stack = new ArrayList<>();
	private final Map<String, ServiceController<?>> services = new HashMap<>();
	/** Activity starts to follow, oldest first. */
	private final List<ShadowActivity.IntentForResult> starts = new ArrayList<>();
	private Application app;
	private Toast lastToast;
	/** Notifications printed so far. */
	private final List<Notification> notifications = new ArrayList<>();
	/** Another app's activity (a gallery, the camera) that the app waits on for a result. */
	private ShadowActivity.IntentForResult pending;
	private int startId;

	@Test
	public void run() throws Exception {
		System.setProperty("robolectric.useRealSpinnerSelection", "true"); // a spinner's pick reaches its listener after layout, as on a phone
		Servers.start();
		app = RuntimeEnvironment.getApplication();
		Servers.applySettings(app);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a phone has its storage mounted
		System.out.println("stand-ins on 127.0.0.1: resolver 8089, main " + Servers.mainPort() + ", files 8020, http "
				+ Servers.url("/") + "\n" + HELP);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		shadowOf(app).clearNextStartedActivities();
		push(launch, -1);
		BlockingQueue<String> lines = new LinkedBlockingQueue<>();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
				for (String l; (l = in.readLine()) != null;)
					lines.add(l);
			} catch (java.io.IOException e) {
				// end of input
			}
			lines.add("quit");
		});
		reader.setDaemon(true);
		reader.start();
		settle(1500);
		print();
		while (!stack.isEmpty()) {
			String line = lines.poll(50, TimeUnit.MILLISECONDS);
			if (line == null) {
				settle(0);
				continue;
			}
			line = line.trim();
			if (line.equals("quit") || line.equals("exit"))
				break;
			if (line.isEmpty())
				continue;
			try {
				command(line);
			} catch (Exception e) {
				System.out.println("! " + e + (e.getCause() != null ? "\n  caused by " + e.getCause() : ""));
			}
			System.out.println("> done");
		}
		System.exit(0);
	}

	private void command(String line) throws Exception {
		String[] w = line.split("\\s+", 3);
		String arg = w.length > 1 ? w[1] : "";
		switch (w[0]) {
		case "screen":
			print();
			return;
		case "tap":
			find(arg, w.length > 2 ? Integer.parseInt(w[2]) : 0).performClick();
			break;
		case "type":
			View v = find(arg, 0);
			String[] f = (w.length > 2 ? w[2] : "").split("[-:]");
			if (v instanceof android.widget.DatePicker) // type date_picker 2024-05-02
				((android.widget.DatePicker) v).updateDate(Integer.parseInt(f[0]), Integer.parseInt(f[1]) - 1, Integer.parseInt(f[2]));
			else if (v instanceof android.widget.TimePicker) { // type time_picker 08:30
				((android.widget.TimePicker) v).setHour(Integer.parseInt(f[0]));
				((android.widget.TimePicker) v).setMinute(Integer.parseInt(f[1]));
			} else {
				// as a finger does before typing: the box and its window get the focus (an auto-complete box shows its list only then)
				((org.robolectric.shadows.ShadowViewRootImpl) org.robolectric.shadow.api.Shadow.extract(v.getRootView().getParent())).callWindowFocusChanged(true);
				v.requestFocus();
				((TextView) v).setText(w.length > 2 ? w[2] : "");
			}
			break;
		case "pick":
			pick(find(arg, 0), Integer.parseInt(w[2]));
			break;
		case "hold":
			View h = find(arg, 0);
			(h instanceof AdapterView ? row((AdapterView<?>) h, Integer.parseInt(w[2])) : h).performLongClick();
			break;
		case "dialog":
			Dialog d = shownDialog();
			if (!(d instanceof AlertDialog))
				throw new IllegalStateException("no alert dialog shown");
			int which = arg.startsWith("neg") ? AlertDialog.BUTTON_NEGATIVE
					: arg.startsWith("neu") ? AlertDialog.BUTTON_NEUTRAL : AlertDialog.BUTTON_POSITIVE;
			((AlertDialog) d).getButton(which).performClick();
			break;
		case "back":
			// the key itself, down and up, so that the activity's onKeyDown sees it (the shown dialog takes it first)
			Dialog shown = shownDialog();
			android.view.Window.Callback to = shown != null ? shown : top();
			to.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			to.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			break;
		case "wifi":
			Servers.wifi(app, arg, 2437, "192.168.1.23");
			break;
		case "network": // off: no active network (as in flight mode); on: connected again
			shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(arg.equals("off") ? null
					: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
			break;
		case "answer": // the other app's result: the picture file, RESULT_OK
			if (pending == null)
				throw new IllegalStateException("no other app waits for an answer");
			Intent result = new Intent().setData(Uri.fromFile(new File(arg)));
			Uri output = pending.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			if (output != null)
				Files.copy(new File(arg).toPath(), new File(output.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			else if (MediaStore.ACTION_IMAGE_CAPTURE.equals(pending.intent.getAction()))
				result.putExtra("data", BitmapFactory.decodeFile(arg)); // a camera asked for no file returns the picture itself
			shadowOf(top()).receiveResult(pending.intent, Activity.RESULT_OK, result);
			pending = null;
			break;
		case "notify": // a tap on the N-th shown notification: its content intent is sent
			notices().getAllNotifications().get(Integer.parseInt(arg)).contentIntent.send();
			break;
		case "wait":
			settle((long) (1000 * (arg.isEmpty() ? 1 : Double.parseDouble(arg))));
			return;
		case "shot":
			shot(arg);
			return;
		default:
			System.out.println(HELP);
			return;
		}
		settle(300);
	}

	// ---------------------------------------------------------------- activities and services

	private Activity top() {
		return stack.get(stack.size() - 1).c.get();
	}

	/** A copy of the intent, as the system hands it on through a Parcel: no arrays of its extras are shared. */
	private static Intent copy(Intent intent) {
		Parcel p = Parcel.obtain();
		intent.writeToParcel(p, 0);
		p.setDataPosition(0);
		Intent c = Intent.CREATOR.createFromParcel(p);
		p.recycle();
		c.setExtrasClassLoader(Phone.class.getClassLoader());
		return c;
	}

	@SuppressWarnings("unchecked")
	private void push(Intent intent, int requestCode) throws Exception {
		intent = copy(intent);
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		if (!stack.isEmpty() && top().getClass() == cls
				&& app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP) {
			stack.get(stack.size() - 1).c.newIntent(intent); // a singleTop activity on top takes the intent itself
			System.out.println("-> " + cls.getSimpleName() + " (new intent)");
			return;
		}
		Screen s = new Screen();
		s.intent = intent;
		s.requestCode = requestCode;
		if (!stack.isEmpty())
			stack.get(stack.size() - 1).c.pause();
		s.c = Robolectric.buildActivity(cls, intent);
		stack.add(s);
		try {
			s.c.setup();
		} catch (RuntimeException e) {
			stack.remove(s);
			if (!stack.isEmpty())
				stack.get(stack.size() - 1).c.resume();
			throw new IllegalStateException(cls.getSimpleName() + " did not start", e);
		}
		if (stack.size() > 1)
			stack.get(stack.size() - 2).c.stop();
		System.out.println("-> " + cls.getSimpleName());
	}

	/** Idles the main looper for ms of real time (at least once), following started activities and services. */
	private void settle(long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		do {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			follow();
		} while (System.currentTimeMillis() < end && !stack.isEmpty());
	}

	/** The oldest activity start not yet followed: Robolectric hands them back newest first. */
	private ShadowActivity.IntentForResult nextStart() {
		int end = starts.size();
		for (ShadowActivity.IntentForResult r; (r = shadowOf(app).getNextStartedActivityForResult()) != null;)
			starts.add(end, r);
		return starts.isEmpty() ? null : starts.remove(0);
	}

	private void follow() throws Exception {
		boolean changed = false;
		for (ShadowActivity.IntentForResult r; (r = nextStart()) != null;) {
			if (r.intent.getComponent() == null) { // another app's activity: a gallery, the camera, the dialler
				System.out.println("-> " + r.intent.getAction() + (r.intent.getData() != null ? " " + r.intent.getData() : ""));
				if (r.requestCode >= 0)
					pending = r;
				continue;
			}
			push(r.intent, r.requestCode);
			changed = true;
		}
		shadowOf(app).clearNextStartedActivities();
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			if (i.getComponent() == null)
				continue;
			i = copy(i);
			String name = i.getComponent().getClassName();
			ServiceController<?> sc = services.get(name);
			if (sc == null) {
				@SuppressWarnings("unchecked")
				Class<? extends android.app.Service> cls = (Class<? extends android.app.Service>) Class.forName(name);
				sc = Robolectric.buildService(cls, i).create();
				services.put(name, sc);
			}
			sc.withIntent(i).startCommand(0, ++startId);
		}
		for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null;) {
			ServiceController<?> sc = i.getComponent() == null ? null : services.remove(i.getComponent().getClassName());
			if (sc != null)
				sc.destroy();
		}
		for (int k = stack.size() - 1; k >= 0; k--) {
			Screen s = stack.get(k);
			if (!s.c.get().isFinishing())
				continue;
			boolean wasTop = k == stack.size() - 1;
			if (wasTop)
				s.c.pause();
			stack.remove(k);
			if (wasTop && !stack.isEmpty()) {
				Screen under = stack.get(stack.size() - 1);
				if (s.requestCode >= 0) {
					ShadowActivity sa = shadowOf(s.c.get());
					shadowOf(under.c.get()).receiveResult(s.intent, sa.getResultCode(), sa.getResultIntent());
				}
				under.c.restart().resume();
				System.out.println("<- " + under.c.get().getClass().getSimpleName());
			}
			s.c.stop().destroy();
			changed = true;
		}
		if (stack.isEmpty())
			System.out.println("(the app has closed)");
		Toast t = ShadowToast.getLatestToast();
		if (t != null && t != lastToast) {
			lastToast = t;
			String text = ShadowToast.getTextOfLatestToast();
			System.out.println("toast: " + (text != null ? text : t.getView() != null ? texts(t.getView()) : ""));
		}
		for (Notification n : notices().getAllNotifications())
			if (!notifications.contains(n)) {
				notifications.add(n);
				System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
						+ n.extras.getCharSequence(Notification.EXTRA_TEXT));
			}
		if (changed && !stack.isEmpty())
			shadowOf(Looper.getMainLooper()).idle();
	}

	private ShadowNotificationManager notices() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	// ---------------------------------------------------------------- windows and views

	/** The current activity's window first, then the dialogs and pop-ups shown over it (not those of the screens below). */
	@SuppressWarnings("unchecked")
	private List<View> windows() throws Exception {
		List<View> roots = new ArrayList<>();
		roots.add(top().getWindow().getDecorView());
		Class<?> g = Class.forName("android.view.WindowManagerGlobal");
		Object global = g.getMethod("getInstance").invoke(null);
		java.lang.reflect.Field f = g.getDeclaredField("mViews");
		f.setAccessible(true);
		List<View> all;
		synchronized (global) {
			all = new ArrayList<>((List<View>) f.get(global));
		}
		for (View v : all) {
			boolean activity = false;
			for (Screen s : stack)
				activity |= s.c.get().getWindow().getDecorView() == v;
			Context owner = v.getContext();
			while (owner instanceof ContextWrapper && !(owner instanceof Activity))
				owner = ((ContextWrapper) owner).getBaseContext();
			if (!activity && (owner == top() || !(owner instanceof Activity)) && v.isAttachedToWindow() && v.getVisibility() == View.VISIBLE)
				roots.add(v);
		}
		return roots;
	}

	/** The last dialog shown over the current activity that is still up, else null. */
	private Dialog shownDialog() throws Exception {
		Dialog shown = null;
		List<View> roots = windows();
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && roots.contains(d.getWindow().getDecorView()))
				shown = d;
		return shown;
	}

	private String idName(View v) {
		if (v.getId() == View.NO_ID)
			return null;
		try {
			return v.getResources().getResourceEntryName(v.getId());
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** The n-th shown view with that id name (else of that class, for views built without an id), topmost window first. */
	private View find(String id, int n) throws Exception {
		List<View> found = new ArrayList<>();
		List<View> roots = windows();
		for (int byClass = 0; byClass < 2 && found.isEmpty(); byClass++)
			for (int i = roots.size() - 1; i >= 0; i--)
				collect(roots.get(i), id, found, byClass == 1);
		if (found.size() <= n)
			throw new IllegalArgumentException("no shown view " + id + (n > 0 ? " #" + n : ""));
		return found.get(n);
	}

	private void collect(View v, String id, List<View> out, boolean byClass) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (byClass ? id.equals(v.getClass().getSimpleName()) : id.equals(idName(v)))
			out.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), id, out, byClass);
	}

	private static View row(AdapterView<?> av, int n) {
		View row = av.getChildAt(n - av.getFirstVisiblePosition());
		return row != null ? row : av.getAdapter().getView(n, null, av);
	}

	private void pick(View v, int n) throws Exception {
		if (v instanceof AdapterView && (n < 0 || n >= ((AdapterView<?>) v).getCount())) // only its rows can be picked
			throw new IllegalArgumentException("no row " + n + " of " + ((AdapterView<?>) v).getCount());
		if (v instanceof AutoCompleteTextView) { // the n-th entry of its drop-down
			java.lang.reflect.Field f = AutoCompleteTextView.class.getDeclaredField("mPopup");
			f.setAccessible(true);
			pick(((android.widget.ListPopupWindow) f.get(v)).getListView(), n);
		} else if (v instanceof AbsSpinner) {
			((AbsSpinner) v).setSelection(n);
		} else if (v instanceof AdapterView) {
			AdapterView<?> av = (AdapterView<?>) v;
			View row = row(av, n);
			if (row.hasOnClickListeners()) // rows that handle their own clicks
				row.performClick();
			else
				av.performItemClick(row, n, av.getAdapter().getItemId(n));
		} else if (v instanceof TabWidget || v instanceof TabHost) {
			// Robolectric's TabHost keeps the tab indicators itself; switching goes through setCurrentTab
			while (!(v instanceof TabHost))
				v = (View) v.getParent();
			((TabHost) v).setCurrentTab(n);
		} else {
			List<View> shown = new ArrayList<>();
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (((ViewGroup) v).getChildAt(i).getVisibility() == View.VISIBLE)
					shown.add(((ViewGroup) v).getChildAt(i));
			shown.get(n).performClick();
		}
	}

	private void print() throws Exception {
		if (stack.isEmpty())
			return;
		System.out.println("== " + top().getClass().getSimpleName() + "  " + top().getTitle());
		List<View> roots = windows();
		for (int i = 0; i < roots.size(); i++) {
			if (i > 0)
				System.out.println("-- window " + roots.get(i).getClass().getSimpleName());
			print(roots.get(i));
		}
	}

	private void print(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		String id = idName(v);
		String kind = v.getClass().getSimpleName();
		if (v instanceof AdapterView) {
			AdapterView<?> av = (AdapterView<?>) v;
			Adapter a = av.getAdapter();
			int count = a == null ? 0 : a.getCount();
			System.out.println((id == null ? "" : id + " ") + "[" + kind + ", " + count + " items"
					+ (v instanceof AbsSpinner ? ", selected " + av.getSelectedItemPosition() : "") + "]");
			for (int i = 0; i < count && i < 40; i++) {
				View row = a.getView(i, null, av);
				System.out.println("  [" + i + "] " + (row.getVisibility() == View.VISIBLE ? texts(row) : "(hidden)"));
			}
			return;
		}
		if (v instanceof TextView) {
			String text = ((TextView) v).getText().toString().replace('\n', ' ');
			String check = v instanceof CompoundButton ? (((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") : "";
			if (id != null || !text.isEmpty() || v instanceof android.widget.EditText) // an empty box without id too
				System.out.println((id == null ? "" : id + " ") + "[" + kind + "] " + check + text);
		} else if (id != null && !v.getResources().getResourcePackageName(v.getId()).equals("android")) {
			System.out.println(id + " [" + kind + "]");
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}

	/** The texts shown in a row, joined. */
	private static String texts(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText().toString().replace('\n', ' ');
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View c = ((ViewGroup) v).getChildAt(i);
				String t = c.getVisibility() == View.VISIBLE ? texts(c) : "";
				if (!t.isEmpty())
					sb.append(sb.length() > 0 ? " | " : "").append(t);
			}
		return sb.toString();
	}

	private void shot(String file) throws Exception {
		List<View> roots = windows();
		View main = roots.get(0);
		Bitmap bmp = Bitmap.createBitmap(Math.max(1, main.getWidth()), Math.max(1, main.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		for (View r : roots) {
			if (r != main)
				canvas.drawColor(0x99000000);
			int save = canvas.save();
			canvas.translate((main.getWidth() - r.getWidth()) / 2f, r == main ? 0 : (main.getHeight() - r.getHeight()) / 2f);
			r.draw(canvas);
			canvas.restoreToCount(save);
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved " + file + " (" + bmp.getWidth() + "x" + bmp.getHeight() + ")");
	}
}
