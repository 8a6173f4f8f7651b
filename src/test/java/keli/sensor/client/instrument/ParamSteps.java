package keli.sensor.client.instrument;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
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

/** Steps of the parameter tests: log in through the login screen, open screens as the app does, wait. */
final class ParamSteps {
	private ParamSteps() {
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
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("timed out", ok.getAsBoolean());
	}

	/** Waits for a toast with this text. */
	static void toast(String text) throws InterruptedException {
		await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
	}

	static void awaitToast(int id) throws InterruptedException {
		toast(RuntimeEnvironment.getApplication().getString(id));
	}

	/** Logs in as admin through the login screen; then the device menu of sn, as the device list opens it. */
	static Activity menu(String sn) throws InterruptedException {
		SmartApplication app = (SmartApplication) RuntimeEnvironment.getApplication();
		Servers.applySettings(app);
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.edit_username)).setText("admin");
		((EditText) login.findViewById(R.id.edit_user_password)).setText("admin123");
		login.findViewById(R.id.btn_user_login).performClick();
		await(login::isFinishing);
		CUserClient client = app.getCUserClient();
		CUserBase.GPRS_BASE_INFO dev = client.new GPRS_BASE_INFO();
		byte[] snb = new byte[8];
		CTab.StrToBin(sn.getBytes(), 16, snb, false);
		assertTrue(client.GprsBaseInfo(snb, dev));
		byte[] gprs = new byte[84];
		dev.Get(gprs, 0);
		Intent intent = new Intent(app, DeviceFunctionMenuActivity.class).putExtra("gprs", gprs);
		return Robolectric.buildActivity(DeviceFunctionMenuActivity.class, intent).setup().visible().get();
	}

	/** Taps the view and creates the screen it starts. */
	static Activity open(Activity a, int id) throws Exception {
		a.findViewById(id).performClick();
		return next(a);
	}

	/** Taps cell n of a grid menu and creates the screen it starts. */
	static Activity cell(Activity a, int id, int n) throws Exception {
		AdapterView<?> grid = (AdapterView<?>) a.findViewById(id);
		View v = grid.getAdapter().getView(n, null, grid);
		grid.performItemClick(v, n, n);
		return next(a);
	}

	private static Activity next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started", intent);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(c, intent).setup().visible().get();
	}

	/** The shown dialog's OK, after typing into its edit field if typed is given. */
	static void ok(String typed) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no dialog", d);
		if (typed != null)
			((EditText) shadowOf(d).getView()).setText(typed);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static void tap(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/** The stand-in's device record. */
	static Data.Rec device(String sn) {
		return Data.find("device", "sn", sn);
	}
}
