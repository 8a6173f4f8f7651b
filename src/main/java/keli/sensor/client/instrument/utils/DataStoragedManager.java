package keli.sensor.client.instrument.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class DataStoragedManager {

	/**
	 * Cache directory for downloaded pictures and logos, ending in a separator. The external cache
	 * directory is used when storage is mounted, otherwise the internal one. The directory is
	 * created if it does not exist.
	 */
	public static String getCachePath(Context context) {
		File dir = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			dir = context.getExternalCacheDir();
		}
		if (dir == null) {
			dir = context.getCacheDir();
		}
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath() + File.separator;
	}
}
