/*
 * Drives ParametersSettings against the module servers that Servers.start brings up before each
 * test, and ExxApiConfig against the cloud host. Each ParametersSettings result is flattened into
 * one "code cmdType message" string on the results queue. next() pumps the main looper while
 * polling, so each request is followed by next() before the following call. Parameter values are
 * checked through the static fields of ModuleParameters, which DecodeModuleParameters fills, so a
 * field shows a module's value only after parameters() has run. The tests cover login, version,
 * parameter set and read-back, the SSID scan, resets and refused requests.
 */
package com.nornetix.iotsdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Servers;

/** The module SDK's parameter calls (RAK415 over UDP, RAK473 over HTTP) and a cloud call, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ModuleSdkTest {
	/**
	 * JUnit builds a new instance for each test, so each test gets its own queue; results from two
	 * modules in one test land here in the order they arrive.
	 */
	private final BlockingQueue<String> results = new LinkedBlockingQueue<>();

	@Before
	public void servers() {
		Servers.start(); // each start brings the modules' and the cloud's data back
	}

	/** A ParametersSettings whose results ("code cmdType message") go to results, its socket bound. */
	private ParametersSettings module(String ip, String type) throws InterruptedException {
		ParametersSettings ps = new ParametersSettings(ip, type);
		ps.setOnRecvDataListener((code, message, cmdType) -> results.add(code + " " + cmdType + " " + message));
		CountDownLatch bound = new CountDownLatch(1); // the constructor's connect runs first on the same executor
		// SERIAL_EXECUTOR runs its tasks one at a time in submission order, so this countdown runs
		// only after the connect task queued by the constructor has finished.
		AsyncTask.SERIAL_EXECUTOR.execute(bound::countDown);
		assertTrue(bound.await(5, TimeUnit.SECONDS));
		return ps;
	}

	/** The next result, while the main looper runs (ApConfig and ExxApiConfig answer on it). */
	private <T> T next(BlockingQueue<T> q) throws InterruptedException {
		// Polls in 20 ms slices for up to 15 s. Each round idles the main looper first, because
		// the answers are posted there and a plain blocking take() would never see them.
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			T r = q.poll(20, TimeUnit.MILLISECONDS);
			if (r != null)
				return r;
		}
		// A timeout fails the test instead of returning null to the caller.
		throw new AssertionError("no answer");
	}

	private String parameters(ParametersSettings ps) throws InterruptedException {
		ps.GetParameters();
		String r = next(results);
		// The prefix is six characters: status 200 and command type 2, the parameter read.
		// substring(6) is the raw parameter text.
		assertTrue(r, r.startsWith("200 2 "));
		// Decoding fills ModuleParameters' static fields, which the callers assert on; the
		// returned string is the same text, undecoded.
		ModuleParameters.DecodeModuleParameters(r.substring(6));
		return r.substring(6);
	}

	@Test
	public void rak415LogInVersionAndAParameterSetAndReadBackOverUdp() throws Exception {
		ParametersSettings ps = module("127.0.0.1", "RAK415");
		ps.Certificate("admin", "yard415");
		// The command types in these replies are 0 login, 1 version, 2 parameter read, 3 set, 4
		// reset and 5 factory reset.
		assertEquals("200 0 Certificate success", next(results));
		ps.GetVersion();
		assertEquals("200 1 3.2.1", next(results));
		parameters(ps);
		assertEquals("RAK415-Yard", ModuleParameters.module_name_value);
		assertEquals("udp", ModuleParameters.socketA_type_value);

		// The set string is key=value pairs joined by &. The reply says the change applies after a
		// reset, yet the read right after already returns the new values.
		ps.SetParameters("module_name=Yard-2&uart_baudrate=115200");
		assertEquals("200 3 Set parameters success, be valid after reset module", next(results));
		parameters(ps);
		assertEquals("Yard-2", ModuleParameters.module_name_value);
		assertEquals("115200", ModuleParameters.uart_baudrate_value);
		ps.Close();
	}

	@Test
	public void rak415SocketSettingsWrittenWholeKeepTheLocalPort() throws Exception {
		ParametersSettings ps = module("127.0.0.1", "RAK415");
		parameters(ps);
		// SET_PARAMETERS_SOCKET builds the socket group from the current static fields, so the
		// local port is changed in its field first and the other socket fields go back as they
		// were read.
		ModuleParameters.socketA_localport_value = "25009";
		ps.SetParameters(ParametersSettings.SET_PARAMETERS_SOCKET);
		assertEquals("200 3 Set parameters success, be valid after reset module", next(results));
		parameters(ps);
		assertEquals("25009", ModuleParameters.socketA_localport_value);
		ps.Close();
	}

	@Test
	public void rak473ParametersSsidsAndResetsOverHttp() throws Exception {
		// The RAK473 is reached over HTTP at the module host from Servers, not at the UDP loopback
		// that the RAK415 uses.
		ParametersSettings ps = module(Servers.moduleHost(), "RAK473");
		ps.Certificate("admin", "admin");
		assertEquals("200 0 Certificate success", next(results));
		ps.GetVersion();
		assertEquals("200 1 1.4.7", next(results));
		parameters(ps);
		assertEquals("STA", ModuleParameters.wlan_mode_value);

		// SET_PARAMETERS_USER sends the user group taken from the static fields, so the new name
		// is put there before the set.
		ModuleParameters.module_name_value = "Lab-2";
		ps.SetParameters(ParametersSettings.SET_PARAMETERS_USER);
		assertEquals("200 3 Set parameters success, be valid after reset module", next(results));
		parameters(ps);
		assertEquals("Lab-2", ModuleParameters.module_name_value);

		ps.getSsidFromDevice();
		String ssids = next(results);
		// substring(6) strips the "200 n " prefix. After that decode, getRssiFromDevice gives the
		// signal values of the same scan, in the same order as the names.
		assertEquals(Arrays.asList("LabNet", "HomeNet", "Yard-AP"), ps.decodeSsidFromDevice(ssids.substring(6)));
		assertEquals(Arrays.asList("-42", "-67", "-80"), ps.getRssiFromDevice());

		ps.Reset();
		assertEquals("200 4 Reset success", next(results));
		ps.FACReset();
		assertEquals("200 5 Factory reset success", next(results));
		parameters(ps);
		// After the factory reset, the name read back is the module's default again and not the
		// Lab-2 set above.
		assertEquals("RAK473-Lab", ModuleParameters.module_name_value);
	}

	@Test
	public void cloudLoginAndTheAccountsDeviceKeptThroughAnUpdate() throws Exception {
		BlockingQueue<ExxApiConfig.Response> answers = new LinkedBlockingQueue<>();
		ExxApiConfig cloud = new ExxApiConfig(Servers.cloudHost(), false);
		cloud.setOnExxResultListener(answers::add);
		cloud.LoginPhone("13900000001", "cloud123", "ch-1", "android");
		ExxApiConfig.Response login = next(answers);
		assertEquals(ExxApiConfig.LOGIN, login.type);
		assertEquals(200, login.statusCode);
		// The regex keeps only the hex run after "userkey":". If the body had no such field,
		// replaceAll would return the whole body and the next assert would fail.
		String key = login.body.replaceAll(".*\"userkey\":\"([0-9a-f]+)\".*", "$1");
		assertEquals("7f3c2a9e5b1d4e6f8a0b1c2d3e4f5a6b", key);

		cloud.SetUserkey(key);
		cloud.UpdateDevice("Yard scale", "000c43473001", 31.5f, 121.25f, "CN", "Shanghai", "Shanghai", "Minhang", "", "2");
		assertEquals(200, next(answers).statusCode);
		cloud.GetDevice();
		ExxApiConfig.Response device = next(answers);
		assertTrue(device.body, device.body.contains("\"name\":\"Yard scale\"") && device.body.contains("\"latitude\":\"31.5\""));

		cloud.LoginPhone("13900000001", "cloud124", "ch-1", "android");
		// A wrong password answers 401; the key is then set to "YOUR_USERKEY" so the object no
		// longer holds the one from the login.
		assertEquals(401, next(answers).statusCode);
		cloud.SetUserkey("YOUR_USERKEY");
	}

	@Test
	public void theModulesRefuseAWrongLoginAndASetOutOfRange() throws Exception {
		ParametersSettings rak415 = module("127.0.0.1", "RAK415");
		rak415.Certificate("admin", "admin");
		// A refusal reports code 0 with the same command type, so the first field alone tells
		// failure from success.
		assertEquals("0 0 Certificate failed", next(results));
		rak415.Close();

		ParametersSettings rak473 = module(Servers.moduleHost(), "RAK473");
		rak473.Certificate("admin", "yard415");
		assertEquals("0 0 Certificate failed", next(results));
		rak473.Certificate("admin", "admin");
		assertEquals("200 0 Certificate success", next(results));
		rak473.SetParameters("wlan_mode=7&module_name=Lab-3");
		// The out-of-range wlan_mode makes the set come back as code 0 for command type 3.
		assertEquals("0 3 Set parameters failed", next(results));
	}
}
