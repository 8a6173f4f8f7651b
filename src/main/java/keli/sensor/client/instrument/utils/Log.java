package keli.sensor.client.instrument.utils;

/**
 * Logger with one fixed tag over android.util.Log. A null message is logged as "null" instead of
 * making android.util.Log throw.
 */
public class Log {

	private static final String TAG = "SmartInstrument";

	public static void i(String msg) {
		android.util.Log.i(TAG, String.valueOf(msg));
	}

	public static void w(String msg) {
		android.util.Log.w(TAG, String.valueOf(msg));
	}

	public static void e(String msg) {
		android.util.Log.e(TAG, String.valueOf(msg));
	}

	public static void e(String msg, Throwable tr) {
		android.util.Log.e(TAG, String.valueOf(msg), tr);
	}
}
