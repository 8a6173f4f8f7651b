/*
 * Exercises CUserClient and CFileClient against servers started once for the class. login() first
 * resolves the user's server through getServerDNS, which keeps a CRC-checked cache file in the
 * app's directory, then calls Begin with the port that came back. Everything after Begin is
 * asynchronous, so the tests wait on flags and counts with await(). Every client started with
 * Begin ends with Terminate. User names, passwords and the customer code travel as fixed 16-byte
 * GBK fields.
 */
package keli.sensor.client.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import keli.sensor.client.instrument.customer.Customer;
import standin.Data;
import standin.Servers;

/** The client layer's session against the stand-in servers: resolver, login, lists, polls, files. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CUserClientTest {
	/**
	 * Text fields travel in GBK, so names are encoded and decoded with it on both sides of every
	 * comparison.
	 */
	private static final Charset GBK = Charset.forName("GBK");

	@BeforeClass
	public static void up() {
		Servers.start();
	}

	@AfterClass
	public static void down() {
		Servers.stop();
	}

	private static byte[] b16(String s) {
		// The field is zero-filled. A string longer than 16 GBK bytes would make arraycopy throw,
		// and one of exactly 16 bytes has no terminating zero.
		byte[] b = new byte[16];
		byte[] t = s.getBytes(GBK);
		System.arraycopy(t, 0, b, 0, t.length);
		return b;
	}

	private static void await(BooleanSupplier ok, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		// Checks every 20 ms. The final assert reads the condition again, so a timeout fails the
		// test rather than returning quietly.
		while (!ok.getAsBoolean() && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertTrue(ok.getAsBoolean());
	}

	private static CUserClient login(String user, String pass) {
		String path = CTab.CurPath(RuntimeEnvironment.getApplication());
		CUserClient c = new CUserClient();
		byte[] dns = new byte[64], port = new byte[4];
		// getServerDNS writes the host name into dns and the port into the 4-byte port array, and
		// Begin reuses that array.
		assertTrue(c.getServerDNS(path, b16(user), dns, port));
		// Strlen stops at the first zero within 64 bytes, so the zero padding stays out of the
		// string.
		assertEquals("127.0.0.1", new String(dns, 0, CTab.Strlen(dns, 0, 64), GBK));
		byte[] ip = {127, 0, 0, 1};
		assertTrue(c.Begin(b16(user), b16(pass), b16(Customer.CUSTOMER), ip, port, path));
		return c;
	}

	@Test
	public void bigUserLogsInAndReceivesListsAlarmsAndRecords() throws Exception {
		CUserClient c = login("admin", "admin123");
		try {
			// Login, the device list and the user list arrive as separate answers, so all three
			// flags are awaited before any count is read.
			await(() -> c.IsLogin() && c.GprsInfoOk() && c.UserInfoOk(), 5000);
			assertTrue(c.IsBigUser());
			assertEquals(4, c.GprsBaseInfoNum());
			assertEquals(2, c.UserBaseInfoNum());
			CUserBase.GPRS_BASE_INFO dev = c.new GPRS_BASE_INFO();
			assertTrue(c.GprsBaseInfo(1, dev));
			assertEquals("1000000000000001", CTab.SnToString(dev.gprsSn, 0, false));
			assertEquals(1, dev.devType);
			byte[] url = new byte[256];
			c.AppUrl(url);
			assertTrue(new String(url, GBK).trim().endsWith("/files/smartinstrument.apk"));

			// GetNewAlm and GetNewHeng fill caller-supplied arrays of objects created with c.new,
			// each tied to this client, and return how many entries they filled. 256 slots leave
			// room well beyond the counts expected here.
			CUserBase.ALM[] alm = new CUserBase.ALM[256];
			CUserBase.HENG[] heng = new CUserBase.HENG[256];
			for (int i = 0; i < 256; i++) {
				alm[i] = c.new ALM();
				heng[i] = c.new HENG();
			}
			// three alarms of two devices, grouped by device; two records of two devices
			await(() -> c.GetNewAlm(alm) == 2 && c.GetNewHeng(heng) == 2, 8000);
			// There are two device groups but three alarms: almNum counts the alarms within each
			// group, and the two together sum to 3.
			assertEquals(3, alm[0].almNum + alm[1].almNum);
			// the acks mark them delivered, so the next polls bring nothing new
			await(() -> Data.all("alarm").get(0).get("acked").startsWith("admin@") && Data.all("heng").get(0).get("acked").startsWith("admin@"), 3000);
		} finally {
			c.Terminate();
		}
	}

	@Test
	public void wrongPasswordAndUnknownUserAreRefused() throws Exception {
		CUserClient c = login("admin", "wrongpass");
		try {
			// LoginResult 2 marks the wrong password here and 1 marks the unknown user below;
			// neither case sets IsLogin.
			await(() -> c.LoginResult() == 2, 3000);
			assertTrue(!c.IsLogin());
		} finally {
			c.Terminate();
		}
		CUserClient d = login("nobody", "whatever");
		try {
			await(() -> d.LoginResult() == 1, 3000);
		} finally {
			d.Terminate();
		}
	}

	@Test
	public void aServerPortChangedUnderTheSameNameIsWrittenToTheResolverCache() throws Exception {
		String path = CTab.CurPath(RuntimeEnvironment.getApplication());
		CUserClient c = new CUserClient();
		byte[] dns = new byte[64], port = new byte[4];
		assertTrue(c.getServerDNS(path, b16("admin"), dns, port));
		// the cache still holds the port the server had before
		byte[] cache = new byte[1024 * 84 + 1024];
		assertEquals(1024 * 84, CTab.LoadFromFileByCrc32(path + "user_dns.bin", cache, 0, 1024 * 84 + 128));
		int i = 0;
		// The loop has no bound and relies on the first getServerDNS call having cached this name.
		while (!CTab.Equal(cache, i * 84, b16("admin"), 0, 16))
			i++;
		// Stores the port plus one, so the cache now disagrees with the port the server reports.
		CTab.IntToBin(cache, i * 84 + 80, CTab.BinToInt(port, 0) + 1);
		assertTrue(CTab.SaveToFileByCrc32(path + "user_dns.bin", cache, 0, 1024 * 84));
		// The second resolve must notice the mismatch and rewrite the record with the server's
		// port, which the reload below checks.
		assertTrue(c.getServerDNS(path, b16("admin"), dns, port));
		assertEquals(1024 * 84, CTab.LoadFromFileByCrc32(path + "user_dns.bin", cache, 0, 1024 * 84 + 128));
		assertEquals(CTab.BinToInt(port, 0), CTab.BinToInt(cache, i * 84 + 80));
	}

	@Test
	public void fileClientDownloadsTheStartPictureAndAnUploadReplacesIt() throws Exception {
		String dir = CTab.CurPath(RuntimeEnvironment.getApplication());
		byte[] ip = {127, 0, 0, 1};
		CFileClient down = new CFileClient();
		// An empty source path with true means a download. The file is saved in dir as the user
		// name, an underscore, the kind and .jpg.
		assertTrue(down.Begin(b16("admin"), b16("admin123"), ip, "", dir, "normalpic", true));
		await(down::Sucess, 5000);
		down.Terminate();
		assertArrayEquals(Files.readAllBytes(new File("stubs/files/start_admin.jpg").toPath()),
				Files.readAllBytes(new File(dir + "admin_normalpic.jpg").toPath()));

		// 20000 bytes of i*7, each cut to a byte, so the round trip is compared byte for byte.
		byte[] pic = new byte[20000];
		for (int i = 0; i < pic.length; i++)
			pic[i] = (byte) (i * 7);
		File src = new File(dir, "up.jpg");
		Files.write(src.toPath(), pic);
		CFileClient up = new CFileClient();
		// A source path with false uploads it under the same kind; a fresh download must then
		// return exactly these bytes.
		assertTrue(up.Begin(b16("admin"), b16("admin123"), ip, src.getPath(), dir, "normalpic", false));
		await(up::Sucess, 5000);
		up.Terminate();
		CFileClient again = new CFileClient();
		assertTrue(again.Begin(b16("admin"), b16("admin123"), ip, "", dir, "normalpic", true));
		await(again::Sucess, 5000);
		again.Terminate();
		assertArrayEquals(pic, Files.readAllBytes(new File(dir + "admin_normalpic.jpg").toPath()));
	}
}
