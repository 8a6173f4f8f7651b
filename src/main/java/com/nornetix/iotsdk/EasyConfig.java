package com.nornetix.iotsdk;

import android.content.Context;

import com.fenritor.simpleconfig_wizard.SimpleConfigActivity;

/**
 * Puts a module on the phone's Wi-Fi with SimpleConfig: the progress (1..100) goes to the progress
 * listener, then the first configured module's IP and name or MAC; the stop listener hears when the
 * run is over, with a module or without.
 * Create it on the UI thread: the SimpleConfig engine makes its handlers when it is created.
 */
public class EasyConfig {

	public interface OnProgressListener {
		void onData(int status, String ip, String mac);
	}

	public interface OnStopListener {
		void onStop();
	}

	private final String mModuleType;
	private final SimpleConfigActivity mSimpleConfig;
	private OnProgressListener mOnProgressListener;
	private OnStopListener mOnStopListener;

	public EasyConfig(Context context, String moduleType) {
		mModuleType = moduleType;
		mSimpleConfig = new SimpleConfigActivity(context);
		mSimpleConfig.SimpleConfigInit();
		mSimpleConfig.setOnProgressListener(new SimpleConfigActivity.OnProgressListener() {
			@Override
			public void onData(int process, String IP, String MAC) {
				if (mOnProgressListener != null) {
					mOnProgressListener.onData(process, IP, MAC);
				}
				if ((IP != null || process >= 100) && mOnStopListener != null) {
					mOnStopListener.onStop();
				}
			}
		});
	}

	/** Starts sending; the calling thread waits while the phone's Wi-Fi is being switched on. */
	public void start(String ssid, String password) {
		mSimpleConfig.SimpleConfigStart(ssid, password);
	}

	public void setOnProgressListener(OnProgressListener listener) {
		mOnProgressListener = listener;
	}

	public void setOnStopListener(OnStopListener listener) {
		mOnStopListener = listener;
	}
}
