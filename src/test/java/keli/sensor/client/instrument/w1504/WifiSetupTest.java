package keli.sensor.client.instrument.w1504;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.widget.TextView;

import java.net.InetAddress;
import java.util.Collections;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.Servers;

/** Issue 12: a W1504 device and a RAK473 module set up on the phone's Wi-Fi, against the stand-in modules. */
@RunWith(RobolectricTestRunner.class)
public class WifiSetupTest {

	@Before
	public void servers() {
		Servers.start();
		Servers.applySettings(RuntimeEnvironment.getApplication());
	}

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

	/** The phone on Wi-Fi network ssid (channel at mhz), with an address when ip is not null. */
	private static void wifi(String ssid, int mhz, String ip) throws Exception {
		WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setBSSID("02:00:00:00:01:01");
		shadowOf(info).setMacAddress("02:00:00:00:09:09");
		shadowOf(info).setInetAddress(ip == null ? null : InetAddress.getByName(ip));
		shadowOf(wm).setConnectionInfo(info);
		ScanResult r = new ScanResult();
		r.SSID = ssid;
		r.BSSID = "02:00:00:00:01:01";
		r.frequency = mhz;
		shadowOf(wm).setScanResults(Collections.singletonList(r));
	}

	/** Logs in and clicks the home tab's entry id, which must open cls. */
	private static <T extends Activity> T fromHomeTab(int id, Class<T> cls) throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((TextView) login.findViewById(R.id.edit_username)).setText("admin");
		((TextView) login.findViewById(R.id.edit_user_password)).setText("admin123");
		login.findViewById(R.id.btn_user_login).performClick();
		assertTrue(idleUntil(() -> shadowOf(login).getNextStartedActivity() != null, 15000));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag("home");
		assertTrue(idleUntil(() -> main.findViewById(id) != null, 2000));
		main.findViewById(id).performClick();
		Intent i = shadowOf(main).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static boolean dialogTitled(int title) {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() && d.findViewById(R.id.dialog_title) != null
				&& text(d, R.id.dialog_title).equals(RuntimeEnvironment.getApplication().getString(title));
	}

	@Test
	public void w1504DeviceSetUpFromTheHomeTabIsListedAndThePasswordKeptForTheNetwork() throws Exception {
		wifi("HomeNet", 2437, "192.168.1.23");
		SimpleConfigActivity a = fromHomeTab(R.id.my_device_Wifi_text, SimpleConfigActivity.class);
		assertEquals("HomeNet", text(a, R.id.ssid));
		assertTrue(a.findViewById(R.id.connect_network).isEnabled());
		((TextView) a.findViewById(R.id.psk)).setText("home2024");
		a.findViewById(R.id.connect_network).performClick();

		assertTrue(idleUntil(() -> dialogTitled(R.string.config_device_success), 15000));
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("Device: W1504-Scale", text(d, R.id.dialog_note));
		d.findViewById(R.id.dialog_ok_btn).performClick();
		assertTrue(a.isFinishing());

		// the next time on this network the password is filled in
		SimpleConfigActivity again = Robolectric.buildActivity(SimpleConfigActivity.class).setup().get();
		assertEquals("home2024", text(again, R.id.psk));
	}

	@Test
	public void rak473ModuleSetUpFromTheHomeTabThroughEasyConfig() throws Exception {
		wifi("LabNet", 2412, "192.168.5.23");
		ConfigRAK473_Activity a = fromHomeTab(R.id.my_device_rak473_text, ConfigRAK473_Activity.class);
		assertEquals("LabNet", text(a, R.id.ssid));
		((TextView) a.findViewById(R.id.psk)).setText("lab54321");
		a.findViewById(R.id.connect_network).performClick();
		// the module's address (as the engine turns it round) and its name
		assertTrue(idleUntil(() -> ShadowLog.getLogsForTag("SmartInstrument").stream()
				.anyMatch(l -> l.msg.equals("ip= 192.168.5.61mac= RAK473-LAB")), 15000));
	}

	@Test
	public void wrongPasswordGetsNoDeviceAndTheRunCanBeCancelled() throws Exception {
		wifi("HomeNet", 2437, "192.168.1.23");
		SimpleConfigActivity a = Robolectric.buildActivity(SimpleConfigActivity.class).setup().get();
		((TextView) a.findViewById(R.id.psk)).setText("home2025");
		a.findViewById(R.id.connect_network).performClick();
		assertTrue(idleUntil(() -> dialogTitled(R.string.config_wifi_dialog_title), 10000));
		Dialog progress = ShadowDialog.getLatestDialog();
		assertFalse(idleUntil(() -> dialogTitled(R.string.config_device_success), 2500));
		progress.findViewById(R.id.dialog_cancel_btn).performClick();
		idleUntil(() -> false, 1500);
		assertFalse(progress.isShowing());
		assertSame(progress, ShadowDialog.getLatestDialog()); // neither a list nor a timeout
	}

	@Test
	public void aFiveGigahertzNetworkOrAPhoneWithoutAddressIsRefused() throws Exception {
		wifi("HomeNet", 5180, "192.168.1.23");
		SimpleConfigActivity a = Robolectric.buildActivity(SimpleConfigActivity.class).setup().get();
		assertFalse(a.findViewById(R.id.connect_network).isEnabled());
		assertTrue(text(a, R.id.status).contains("5GHz"));

		wifi("HomeNet", 2437, null);
		SimpleConfigActivity b = Robolectric.buildActivity(SimpleConfigActivity.class).setup().get();
		((TextView) b.findViewById(R.id.psk)).setText("home2024");
		b.findViewById(R.id.connect_network).performClick();
		String tip = b.getString(R.string.allocating_ip);
		assertTrue(idleUntil(() -> tip.equals(ShadowToast.getTextOfLatestToast()), 10000));
	}
}
