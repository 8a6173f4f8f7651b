package keli.sensor.client.instrument.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import keli.sensor.client.app.CTab;
import keli.sensor.client.smartInstrument.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.DebugCollector;
import standin.Servers;
import standin.UdpServer.Frame;

/** Remote debugging: the server switches it on, and the collector gets the client's reports. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LoginStartTest.App.class)
public class DebugTest {

	/**
	 * Polls every 20 ms for up to 15 s and returns the first collected frame with the code; frames
	 * of other codes are skipped, not removed.
	 */
	private static Frame waitFor(DebugCollector c, int code) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Frame f : c.frames)
				if (f.code == code)
					return f;
			Thread.sleep(20);
		}
		fail("no frame " + code + " reached the collector");
		return null;
	}

	@Test
	public void theServersDebugSwitchSendsTheClientsReportsAndRecordsToTheCollector() throws Exception {
		Servers.start();
		DebugCollector collector = Servers.debug();
		// Frames left by earlier tests would otherwise match the codes awaited below.
		collector.frames.clear();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.edit_username)).setText("debugger");
		((EditText) login.findViewById(R.id.edit_user_password)).setText("debug123");
		login.findViewById(R.id.btn_user_login).performClick();

		// copyOf pads the 8 bytes of "debugger" with zeros to the 16 bytes compared with the
		// payload's start.
		byte[] user = Arrays.copyOf("debugger".getBytes(), 16);
		Frame report = waitFor(collector, 1);
		assertTrue(CTab.Equal(report.payload, 0, user, 0, 16));
		assertTrue("the report carries the clients' debug information", report.payload.length > 16);

		// asked for the watched devices (function 1), the client writes its device records out
		long end = System.currentTimeMillis() + 10000;
		// Waits up to 10 s for the client to hold device info, so the query below has records to
		// answer with.
		while (System.currentTimeMillis() < end && ((SmartApplication) login.getApplication()).getCUserClient().GprsBaseInfoNum() == 0) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		collector.query(user, 1);
		Frame devices = waitFor(collector, 2);
		assertEquals(20 + 84, devices.payload.length);
		assertEquals("1000000000000009", CTab.SnToString(devices.payload, 20, false));
	}
}
