package keli.sensor.client.instrument.utils;

import java.io.File;
import java.math.BigDecimal;

/**
 * Size and clearing of the app's cache folder.
 */
public class DataCleanManager {

	/** Bytes of all files under file (0 when it does not exist). */
	public static long getFolderSize(File file) throws Exception {
		long size = 0;
		File[] files = file.listFiles();
		if (files == null) {
			return file.isFile() ? file.length() : 0;
		}
		for (File f : files) {
			size += f.isDirectory() ? getFolderSize(f) : f.length();
		}
		return size;
	}

	/** Size as text in B, KB, MB or GB with two decimals; "0K" when empty, which the account screen blanks. */
	public static String getFormatSize(double size) {
		if (size == 0)
			return "0K";
		String[] units = { "B", "KB", "MB", "GB" };
		int i = 0;
		while (size >= 1024 && i < units.length - 1) {
			size /= 1024;
			i++;
		}
		return new BigDecimal(size).setScale(i == 0 ? 0 : 2, BigDecimal.ROUND_HALF_UP).toPlainString() + units[i];
	}

	/**
	 * Deletes everything inside dir, keeping dir itself for later use. True when dir is absent
	 * or now empty.
	 */
	public static boolean deleteDir(File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			return true;
		}
		boolean ok = true;
		for (File f : files) {
			if (f.isDirectory()) {
				ok &= deleteDir(f);
			}
			ok &= f.delete();
		}
		return ok;
	}
}
