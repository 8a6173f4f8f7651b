// Stands in for the whole server side: starts the account resolver (UDP 8089), the main server (UDP,
// a free port), the file server (UDP 8020), the SN resolver (UDP 8090), the picture server (TCP 8026)
// the HTTP server (a free port), the debug collector (UDP, a free port) and the Wi-Fi modules (UDP 18864
// and 55555, HTTP on a free port), all on 127.0.0.1, and
// applies the app settings that point fixed addresses at them, and puts the phone on Wi-Fi. Used by tests
// and by the start.
package standin;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.util.Collections;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import keli.sensor.client.instrument.utils.PrefsUtil;

public final class Servers {
	/** JVM-wide key of the running set, so a set started from another class loader is stopped first. */
	private static final String KEY = "standin.servers";
	private static MainServer main;
	private static Resolver resolver;
	private static FileServer file;
	private static HttpStandIn http;
	private static SnResolver snResolver;
	private static PicServer pics;
	private static DebugCollector debug;
	private static Modules modules;

	private Servers() {
	}

	/**
	 * Starts the stand-ins once; each call (re)reads stubs/data.txt and forgets uploads, so every test
	 * class that calls it starts from the file's data. Safe to call again.
	 */
	public static synchronized void start() {
		Data.load();
		synchronized (FileServer.UPLOADS) {
			FileServer.UPLOADS.clear();
		}
		if (main != null)
			return;
		Object other = System.getProperties().get(KEY);
		if (other instanceof Runnable)
			((Runnable) other).run();
		try {
			main = new MainServer();
			resolver = new Resolver(main.port());
			file = new FileServer();
			http = new HttpStandIn();
			snResolver = new SnResolver();
			pics = new PicServer();
			debug = new DebugCollector();
			modules = new Modules();
		} catch (java.io.IOException e) {
			stop();
			throw new IllegalStateException("stand-ins: " + e, e);
		}
		System.getProperties().put(KEY, (Runnable) Servers::stop);
	}

	public static synchronized void stop() {
		if (main != null)
			main.close();
		if (resolver != null)
			resolver.close();
		if (file != null)
			file.close();
		if (http != null)
			http.close();
		if (snResolver != null)
			snResolver.close();
		if (pics != null)
			pics.close();
		if (debug != null)
			debug.close();
		if (modules != null)
			modules.close();
		main = null;
		resolver = null;
		file = null;
		http = null;
		snResolver = null;
		pics = null;
		debug = null;
		modules = null;
		System.getProperties().remove(KEY);
	}

	/** The debug collector that the debug switch (0x21FF) names. */
	public static DebugCollector debug() {
		return debug;
	}

	public static int mainPort() {
		return main.port();
	}

	/** The HTTP stand-in's URL for a path. */
	public static String url(String path) {
		return "http://127.0.0.1:" + http.port() + path;
	}

	/** host:port of the RAK47x module's HTTP interface (ApConfig's and ParametersSettings' ip). */
	public static String moduleHost() {
		return "127.0.0.1:" + modules.httpPort();
	}

	/** host:port of the module cloud's API (ExxApiConfig's host). */
	public static String cloudHost() {
		return "127.0.0.1:" + http.port();
	}

	/** Points the app's settings for fixed addresses at the stand-ins (call before launching); the phone on Wi-Fi HomeNet. */
	public static void applySettings(Context ctx) {
		PrefsUtil.savedStringPref(ctx, "survey_url", url(HttpStandIn.SURVEY));
		PrefsUtil.savedStringPref(ctx, "wx_api_base", url(""));
		wifi(ctx, "HomeNet", 2437, "192.168.1.23");
	}

	/** Puts the phone (Robolectric's WifiManager) on Wi-Fi network ssid, a channel at mhz, with address ip (null: none yet). */
	public static void wifi(Context ctx, String ssid, int mhz, String ip) {
		WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		ShadowWifiInfo si = Shadow.extract(info);
		si.setSSID(ssid);
		si.setBSSID("02:00:00:00:01:01");
		si.setMacAddress("02:00:00:00:09:09");
		try {
			si.setInetAddress(ip == null ? null : InetAddress.getByName(ip));
		} catch (java.net.UnknownHostException e) {
			throw new IllegalArgumentException(ip, e);
		}
		ScanResult r = new ScanResult();
		r.SSID = ssid;
		r.BSSID = "02:00:00:00:01:01";
		r.frequency = mhz;
		ShadowWifiManager sw = Shadow.extract(wm);
		sw.setConnectionInfo(info);
		sw.setScanResults(Collections.singletonList(r));
	}
}
