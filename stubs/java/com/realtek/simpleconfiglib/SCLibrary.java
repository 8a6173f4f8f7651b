/*
 * Stand-in for Realtek's SimpleConfig library (a vendor jar with a native part, served by no
 * registry), written from its callers: com.fenritor.simpleconfig_wizard.SimpleConfigActivity and
 * keli.sensor.client.instrument.w1504.SimpleConfigActivity. Instead of coding the profile into
 * Wi-Fi frames it sends it as a UDP datagram ("ssid=..&psk=..&ip=..&pin=..") to the module that
 * listens on this machine (127.0.0.1, port 18864, or the system property simpleconfig.module as
 * host:port), collects the devices that answer ("mac=..&ip=..&name=.."), and tells the caller's
 * TreadMsgHandler: what 0 when a device has answered, what -1 when sending ends with none.
 */
package com.realtek.simpleconfiglib;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;

public class SCLibrary {
	public static int TotalConfigTimeMs = 0;
	public static int ProfileSendTimeMillis = 0;
	public static int ProfileSendTimeIntervalMs = 50;
	public static int PacketSendTimeIntervalMs = 0;
	public static int EachPacketSendCounts = 1;

	public Handler TreadMsgHandler;

	private WifiManager mWifi;
	private String mSsid = "", mPassword = "", mPin, mDefaultPin;
	private int mIp;
	private byte[] mProfile;
	private volatile boolean mSending;
	private final List<HashMap<String, Object>> mDevices = new ArrayList<HashMap<String, Object>>();

	public void rtk_sc_init() {}

	public void rtk_sc_exit() { rtk_sc_stop(); }

	public void rtk_sc_reset() {
		rtk_sc_stop();
		synchronized (mDevices) { mDevices.clear(); }
		mSsid = ""; mPassword = ""; mPin = null; mIp = 0; mProfile = null;
	}

	public void rtk_sc_set_default_pin(String pin) { mDefaultPin = pin; }
	public void rtk_sc_set_pin(String pin) { mPin = pin; }
	public void rtk_sc_set_ssid(String ssid) { mSsid = ssid; }
	public void rtk_sc_set_password(String password) { mPassword = password; }
	public void rtk_sc_set_ip(int ip) { mIp = ip; }

	public void rtk_sc_build_profile() {
		String pin = mPin != null ? mPin : (mDefaultPin != null ? mDefaultPin : "");
		mProfile = ("ssid=" + mSsid + "&psk=" + (mPassword == null ? "" : mPassword) + "&ip=" + mIp + "&pin=" + pin).getBytes();
	}

	public void rtk_sc_start() {
		if (mProfile == null) rtk_sc_build_profile();
		final byte[] profile = mProfile;
		final long total = TotalConfigTimeMs > 0 ? TotalConfigTimeMs : (ProfileSendTimeMillis > 0 ? ProfileSendTimeMillis : 120000);
		mSending = true;
		new Thread() {
			public void run() {
				String target = System.getProperty("simpleconfig.module", "127.0.0.1:18864");
				int c = target.lastIndexOf(':');
				boolean answered = false;
				try (DatagramSocket s = new DatagramSocket()) {
					InetSocketAddress to = new InetSocketAddress(target.substring(0, c), Integer.parseInt(target.substring(c + 1)));
					long end = System.currentTimeMillis() + total;
					byte[] buf = new byte[512];
					while (mSending && System.currentTimeMillis() < end) {
						for (int i = 0; i < Math.max(1, EachPacketSendCounts); i++) s.send(new DatagramPacket(profile, profile.length, to));
						s.setSoTimeout(Math.max(10, ProfileSendTimeIntervalMs + PacketSendTimeIntervalMs));
						try {
							DatagramPacket p = new DatagramPacket(buf, buf.length);
							s.receive(p);
							if (addDevice(new String(p.getData(), 0, p.getLength()))) answered = true;
						} catch (SocketTimeoutException e) {
						}
						if (answered) {
							Handler h = TreadMsgHandler;
							if (h != null) h.sendEmptyMessage(0);
							answered = false;
						}
					}
				} catch (Exception e) {
				}
				if (mSending && rtk_sc_get_connected_sta_num() == 0 && TreadMsgHandler != null) TreadMsgHandler.sendEmptyMessage(-1);
				mSending = false;
			}
		}.start();
	}

	/** Keeps a device's answer, one entry a MAC, at most 32. */
	private boolean addDevice(String answer) {
		HashMap<String, Object> d = new HashMap<String, Object>();
		for (String kv : answer.split("&")) {
			int e = kv.indexOf('=');
			if (e > 0) d.put(kv.substring(0, e).toUpperCase().equals("NAME") ? "Name" : kv.substring(0, e).toUpperCase(), kv.substring(e + 1));
		}
		if (d.get("MAC") == null) return false;
		if (d.get("IP") == null) d.put("IP", "0.0.0.0");
		String[] o = ((String) d.get("IP")).split("\\.");
		// as the library reports it: the address's int printed low octet first (the fenritor caller turns it round)
		if (o.length == 4) d.put("IP", o[3] + "." + o[2] + "." + o[1] + "." + o[0]);
		if ("".equals(d.get("Name"))) d.put("Name", null);
		synchronized (mDevices) {
			for (HashMap<String, Object> x : mDevices) if (x.get("MAC").equals(d.get("MAC"))) return false;
			if (mDevices.size() >= 32) return false;
			mDevices.add(d);
		}
		return true;
	}

	public void rtk_sc_stop() { mSending = false; }

	public int rtk_sc_get_connected_sta_num() {
		synchronized (mDevices) { return mDevices.size(); }
	}

	public int rtk_sc_get_connected_sta_info(List<HashMap<String, Object>> info) {
		synchronized (mDevices) {
			for (HashMap<String, Object> d : mDevices) info.add(new HashMap<String, Object>(d));
			return mDevices.size();
		}
	}

	public void WifiInit(Context context) {
		mWifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	public void WifiOpen() { mWifi.setWifiEnabled(true); }

	public String WifiGetMacStr() { return mWifi.getConnectionInfo().getMacAddress(); }

	public int WifiGetIpInt() { return mWifi.getConnectionInfo().getIpAddress(); }
}
