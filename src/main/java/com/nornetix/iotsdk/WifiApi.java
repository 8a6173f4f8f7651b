package com.nornetix.iotsdk;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * The phone's Wi-Fi as the SDK's callers see it.
 */
public class WifiApi {
	private WifiManager mWifiManager;

	public WifiApi(Context context) {
		mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	/** The SSID the phone is connected to (as WifiInfo gives it, quotes and all), "" when none (also for "<unknown ssid>"). */
	public String getSSID() {
		WifiInfo info = mWifiManager.isWifiEnabled() ? mWifiManager.getConnectionInfo() : null;
		String ssid = info == null ? null : info.getSSID();
		return ssid == null || ssid.equals(WifiManager.UNKNOWN_SSID) ? "" : ssid;
	}
}
