/*
 * Robolectric tests that walk the app's Wi-Fi setup screens the way a user would: each test picks
 * the phone's network with Servers, opens SimpleConfigActivity or ConfigRAK473_Activity (directly
 * or by logging in and clicking a home-tab entry), types a password and clicks connect. Results
 * arrive on background threads, so every check polls with idleUntil, which also runs the main
 * looper, until a dialog with a given title, a toast, an alert or a log line appears. Each test
 * then reads what the screen shows.
 */
package keli.sensor.client.instrument.w1504;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import keli.sensor.client.instrument.activity.LoginActivity;
import keli.sensor.client.instrument.activity.MainActivity;
import keli.sensor.client.smartInstrument.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.Servers;

/** A W1504 device and a RAK473 module set up on the phone's Wi-Fi, against the stand-in modules. */
@RunWith(RobolectricTestRunner.class)
public class WifiSetupTest {

	/**
	 * Runs before every test, so each test starts on the network set here; tests that call
	 * Servers.wifi replace it afterwards.
	 */
	@Before
	public void servers() {
		Servers.start();
		Servers.applySettings(RuntimeEnvironment.getApplication()); // the phone on HomeNet, 2437 MHz
	}

	/**
	 * Checks cond before anything else, so it returns true at once if the condition already holds.
	 * Otherwise it sleeps 20 ms and idles the main looper, because posted UI work only runs when
	 * the looper is idled. It gives false once the deadline has passed; with ms 2500 that is about
	 * 125 rounds.
	 */
	private static boolean idleUntil(BooleanSupplier cond, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return true;
	}

	/** Logs in and clicks the home tab's entry id, which must open cls. */
	private static <T extends Activity> T fromHomeTab(int id, Class<T> cls) throws Exception {
		// Typing in the fields and clicking login only records the activity that login starts, for
		// up to 15 s of polling.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((TextView) login.findViewById(R.id.edit_username)).setText("admin");
		((TextView) login.findViewById(R.id.edit_user_password)).setText("admin123");
		login.findViewById(R.id.btn_user_login).performClick();
		assertTrue(idleUntil(() -> shadowOf(login).getNextStartedActivity() != null, 15000));
		// The recorded MainActivity is not launched by Robolectric, so it is built here without
		// the login's intent.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag("home");
		// The tab's content can be added only after the looper runs, so the entry is waited for
		// before it is clicked.
		assertTrue(idleUntil(() -> main.findViewById(id) != null, 2000));
		main.findViewById(id).performClick();
		// The click only records an intent; the check below fails the test if it names any class
		// but cls.
		Intent i = shadowOf(main).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		// Building with that intent passes on anything the click put in it.
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	/**
	 * Throws if id is absent or is not a TextView; the Activity overload below behaves the same.
	 */
	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Gives false when there is no dialog, when it is hidden or when it has no title view, so it
	 * can be polled safely while dialogs come and go.
	 */
	private static boolean dialogTitled(int title) {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() && d.findViewById(R.id.dialog_title) != null
				&& text(d, R.id.dialog_title).equals(RuntimeEnvironment.getApplication().getString(title));
	}

	@Test
	public void w1504DeviceSetUpFromTheHomeTabIsListedAndThePasswordKeptForTheNetwork() throws Exception {
		SimpleConfigActivity a = fromHomeTab(R.id.my_device_Wifi_text, SimpleConfigActivity.class);
		assertEquals("HomeNet", text(a, R.id.ssid));
		assertTrue(a.findViewById(R.id.connect_network).isEnabled());
		((TextView) a.findViewById(R.id.psk)).setText("home2024");
		a.findViewById(R.id.connect_network).performClick();

		// The success dialog may take up to 15 s to appear; its note names the device that
		// answered.
		assertTrue(idleUntil(() -> dialogTitled(R.string.config_device_success), 15000));
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("Device: W1504-Scale", text(d, R.id.dialog_note));
		d.findViewById(R.id.dialog_ok_btn).performClick();
		// OK closes the screen as well as the dialog.
		assertTrue(a.isFinishing());

		// the next time on this network the password is filled in
		SimpleConfigActivity again = Robolectric.buildActivity(SimpleConfigActivity.class).setup().get();
		// A screen built with no intent still shows the password used on the same network before.
		assertEquals("home2024", text(again, R.id.psk));
	}

	@Test
	public void aNetworkNameWithASlashOpensTheScreenAndStartsARun() throws Exception {
		// The slash in the SSID must reach the screen unchanged.
		Servers.wifi(RuntimeEnvironment.getApplication(), "Home/Net", 2437, "192.168.1.23");
		SimpleConfigActivity a = Robolectric.buildActivity(SimpleConfigActivity.class).setup().get();
		assertEquals("Home/Net", text(a, R.id.ssid));
		((TextView) a.findViewById(R.id.psk)).setText("home2024");
		a.findViewById(R.id.connect_network).performClick();
		// The progress dialog appearing shows the run has started; cancelling it ends the run.
		assertTrue(idleUntil(() -> dialogTitled(R.string.config_wifi_dialog_title), 10000));
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_cancel_btn).performClick();
	}

	@Test
	public void rak473ModuleSetUpFromTheHomeTabThroughEasyConfig() throws Exception {
		// A 2412 MHz network, with the phone at 192.168.5.23.
		Servers.wifi(RuntimeEnvironment.getApplication(), "LabNet", 2412, "192.168.5.23");
		ConfigRAK473_Activity a = fromHomeTab(R.id.my_device_rak473_text, ConfigRAK473_Activity.class);
		assertEquals("LabNet", text(a, R.id.ssid));
		((TextView) a.findViewById(R.id.psk)).setText("lab54321");
		a.findViewById(R.id.connect_network).performClick();
		// the module's address (as the engine turns it round) and its name
		assertTrue(idleUntil(() -> ShadowLog.getLogsForTag("SmartInstrument").stream()
				.anyMatch(l -> l.msg.equals("ip= 192.168.5.61mac= RAK473-LAB")), 15000));
	}

	@Test
	public void anEmptyPasswordOnASecuredNetworkGetsNoDeviceAndTheRunCanBeCancelled() throws Exception {
		// the screen has no check of its own (only an empty SSID is refused): the module does not answer
		SimpleConfigActivity a = Robolectric.buildActivity(SimpleConfigActivity.class).setup().get();
		((TextView) a.findViewById(R.id.psk)).setText("");
		a.findViewById(R.id.connect_network).performClick();
		assertTrue(idleUntil(() -> dialogTitled(R.string.config_wifi_dialog_title), 10000));
		Dialog progress = ShadowDialog.getLatestDialog();
		// For 2.5 s after the progress dialog appears, no success dialog may follow.
		assertFalse(idleUntil(() -> dialogTitled(R.string.config_device_success), 2500));
		progress.findViewById(R.id.dialog_cancel_btn).performClick();
		// Idles the looper for 1.5 s, ignoring the result, so any work left after the cancel can
		// run.
		idleUntil(() -> false, 1500);
		assertFalse(progress.isShowing());
		// The dialog is still the latest one, so no device list or timeout dialog opened after the
		// cancel.
		assertSame(progress, ShadowDialog.getLatestDialog()); // neither a list nor a timeout
	}

	@Test
	public void aFiveGigahertzNetworkAPhoneWithoutAddressOrOnNoNetworkIsRefused() throws Exception {
		// At 5180 MHz the connect button is disabled and the status text names 5GHz.
		Servers.wifi(RuntimeEnvironment.getApplication(), "HomeNet", 5180, "192.168.1.23");
		SimpleConfigActivity a = Robolectric.buildActivity(SimpleConfigActivity.class).setup().get();
		assertFalse(a.findViewById(R.id.connect_network).isEnabled());
		assertTrue(text(a, R.id.status).contains("5GHz"));

		// A null address lets connect be clicked, but the app then only shows the allocating_ip
		// toast.
		Servers.wifi(RuntimeEnvironment.getApplication(), "HomeNet", 2437, null);
		SimpleConfigActivity b = Robolectric.buildActivity(SimpleConfigActivity.class).setup().get();
		((TextView) b.findViewById(R.id.psk)).setText("home2024");
		b.findViewById(R.id.connect_network).performClick();
		String tip = b.getString(R.string.allocating_ip);
		assertTrue(idleUntil(() -> tip.equals(ShadowToast.getTextOfLatestToast()), 10000));

		// Wi-Fi on, no network: WifiInfo's "<unknown ssid>" is not taken for the network to set up
		shadowOf((WifiManager) b.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(ShadowWifiInfo.newInstance());
		SimpleConfigActivity c = Robolectric.buildActivity(SimpleConfigActivity.class).setup().get();
		c.findViewById(R.id.connect_network).performClick();
		String fail = c.getString(R.string.connect_wifi_fail_msg);
		// Nothing is connected, so the run fails with an alert carrying connect_wifi_fail_msg.
		assertTrue(idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& fail.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 5000));
	}
}
