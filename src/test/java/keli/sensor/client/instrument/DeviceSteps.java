package keli.sensor.client.instrument;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import keli.sensor.client.app.CTab;
import keli.sensor.client.app.CUserBase;
import keli.sensor.client.app.CUserClient;
import keli.sensor.client.instrument.activity.DeviceFunctionMenuActivity;
import keli.sensor.client.instrument.activity.LoginActivity;
import keli.sensor.client.instrument.activity.SmartApplication;
import keli.sensor.client.smartInstrument.R;
import standin.Data;
import standin.Servers;

/** Steps of the device and parameter tests: log in through the login screen, open screens as the app does, wait, tap. */
final class DeviceSteps {
	private DeviceSteps() {
	}

	/** The app, but Robolectric's onTerminate after each test only ends the client (the real one ends the JVM). */
	public static class App extends SmartApplication {
		@Override
		public void onTerminate() {
			getCUserClient().Terminate();
		}
	}

	/** Idles the main looper until ok holds (at most 10 s). */
	static void await(BooleanSupplier ok) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!ok.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(2);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("timed out", ok.getAsBoolean());
	}

	/** Waits for a toast with the text of this string resource (with its arguments). */
	static void awaitToast(int id, Object... args) throws InterruptedException {
		awaitToast(string(id, args));
	}

	static void awaitToast(String text) throws InterruptedException {
		await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
	}

	/** Logs in through the login screen and returns the logged-in client. */
	static CUserClient login(String user, String pass) throws InterruptedException {
		SmartApplication app = (SmartApplication) RuntimeEnvironment.getApplication();
		Servers.applySettings(app);
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.edit_username)).setText(user);
		((EditText) login.findViewById(R.id.edit_user_password)).setText(pass);
		login.findViewById(R.id.btn_user_login).performClick();
		await(login::isFinishing);
		shadowOf(app).clearNextStartedActivities();
		return app.getCUserClient();
	}

	/** The device menu of a device as the device list opens it (its 84-byte record under "gprs"). */
	static Activity menu(CUserClient client, String sn) {
		CUserBase.GPRS_BASE_INFO dev = client.new GPRS_BASE_INFO();
		byte[] snb = new byte[8];
		CTab.StrToBin(sn.getBytes(), 16, snb, false);
		assertTrue(client.GprsBaseInfo(snb, dev));
		byte[] gprs = new byte[84];
		dev.Get(gprs, 0);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceFunctionMenuActivity.class).putExtra("gprs", gprs);
		return Robolectric.buildActivity(DeviceFunctionMenuActivity.class, intent).setup().visible().get();
	}

	/** Logs in as admin; then the device menu of sn. */
	static Activity menu(String sn) throws InterruptedException {
		return menu(login("admin", "admin123"), sn);
	}

	/** Creates the activity that from started last. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started", intent);
		Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(c, intent).setup().visible().get();
	}

	/** Taps the view and creates the screen it starts. */
	static <T extends Activity> T open(Activity a, int id) throws Exception {
		a.findViewById(id).performClick();
		return next(a);
	}

	/** Taps cell n of a grid (next creates the screen it starts, if it starts one). */
	static void cell(Activity a, int id, int n) {
		AdapterView<?> grid = (AdapterView<?>) a.findViewById(id);
		View v = grid.getAdapter().getView(n, null, grid);
		grid.performItemClick(v, n, n);
	}

	/** The latest alert dialog's button (DialogInterface.BUTTON_POSITIVE...), after typing text into its edit field if given. */
	static void answer(int button, String typed) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no dialog", d);
		if (typed != null)
			((EditText) shadowOf(d).getView()).setText(typed);
		d.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the confirm button of the ConfirmDialog shown under tag. */
	static void confirm(Activity a, String tag) {
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment f = (DialogFragment) ((FragmentActivity) a).getSupportFragmentManager().findFragmentByTag(tag);
		f.getView().findViewById(R.id.dialog_confirm_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static void tap(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	static String string(int id, Object... args) {
		return RuntimeEnvironment.getApplication().getString(id, args);
	}

	/** The stand-in's device record. */
	static Data.Rec device(String sn) {
		return Data.find("device", "sn", sn);
	}

	static final int OK = DialogInterface.BUTTON_POSITIVE;
}
