package keli.sensor.client.instrument.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import keli.sensor.client.app.CTab;
import keli.sensor.client.app.CUserBase;
import keli.sensor.client.smartInstrument.R;
import standin.Servers;

/** What the weighing-record tests do on the screens: log in, follow started screens, pick dates, wait for replies. */
final class RecordsScreens {
	private RecordsScreens() {
	}

	/** Lets the app run (main looper and its threads) until cond holds, at most ms of real time. */
	static void waitFor(BooleanSupplier cond, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!cond.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/** Logs in as the big user through the login screen and opens the main screen it leads to. */
	static MainActivity login() throws Exception {
		SmartApplication app = (SmartApplication) RuntimeEnvironment.getApplication();
		Servers.applySettings(app);
		ScreenSteps.typeLogin("admin", "admin123");
		started(StartActivity.class, 15000);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	static void tab(MainActivity main, String tag) {
		((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The intent of the next screen started, which must be a cls. */
	static Intent started(Class<?> cls, long ms) throws InterruptedException {
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, ms);
		assertEquals(cls.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	/** Builds the next screen started, which must be a cls. */
	static <T extends Activity> T open(Class<T> cls) throws InterruptedException {
		return Robolectric.buildActivity(cls, started(cls, 5000)).setup().get();
	}

	/** The device menu of a device, as the devices tab opens it. */
	static DeviceFunctionMenuActivity deviceMenu(String sn) {
		SmartApplication app = (SmartApplication) RuntimeEnvironment.getApplication();
		CUserBase.GPRS_BASE_INFO g = app.getCUserClient().new GPRS_BASE_INFO();
		assertTrue(app.getCUserClient().GprsBaseInfo(sn(sn), g));
		byte[] b = new byte[84];
		g.Get(b, 0);
		return Robolectric.buildActivity(DeviceFunctionMenuActivity.class,
				new Intent(app, DeviceFunctionMenuActivity.class).putExtra("gprs", b)).setup().get();
	}

	static byte[] sn(String sn) {
		byte[] b = new byte[8];
		CTab.StrToBin(sn.getBytes(), 16, b, false);
		return b;
	}

	/** Waits until the screen's waiting dialog is gone (its reply arrived). */
	static void loaded(FragmentActivity a) throws InterruptedException {
		waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("waiting") == null, 8000);
	}

	/** The adapter's view of a row, with the listeners the adapter sets on it. */
	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a date field and answers its date-and-time dialog (month from 1). */
	static void pickDateTime(Activity a, int id, int year, int month, int day, int hour, int minute) {
		a.findViewById(id).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((DatePicker) d.findViewById(R.id.date_picker)).updateDate(year, month - 1, day);
		((TimePicker) d.findViewById(R.id.time_picker)).setHour(hour);
		((TimePicker) d.findViewById(R.id.time_picker)).setMinute(minute);
		confirm();
	}

	/** The root view of a shown dialog fragment. */
	static View dialog(FragmentActivity a, String tag) {
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
		assertNotNull("no dialog " + tag, f);
		return f.getView() != null ? f.getView() : f.getDialog().getWindow().getDecorView();
	}

	/** Ticks the devices of the device chooser and confirms. */
	static void chooseDevices(FragmentActivity a, int... positions) {
		a.findViewById(chooserId(a)).performClick();
		View v = dialog(a, "select_device");
		ListView list = v.findViewById(R.id.select_device_listview);
		for (int p : positions)
			list.performItemClick(row(list, p), p, p);
		v.findViewById(R.id.select_device_dialog_ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int chooserId(Activity a) {
		return a.findViewById(R.id.choose_device) != null ? R.id.choose_device : R.id.app_choose_device;
	}
}
