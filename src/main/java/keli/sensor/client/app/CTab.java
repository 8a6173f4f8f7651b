package keli.sensor.client.app;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;

/**
 * Static byte helpers shared by the client layer. All multi-byte values are little-endian.
 */
public class CTab {

	/** 空闲IP (0.0.0.0) */
	public static final byte[] IDLE_IP = new byte[4];
	/** 空闲SN (8个0) */
	public static final byte[] IDLE_SN = new byte[8];

	private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

	// ---------------------------------------------------------------- 无符号转换

	/** Returns a short so that callers may assign the result to a short. */
	public static short ByteToUint8(byte b) {
		return (short) (b & 0xFF);
	}

	public static int ShortToUint16(short s) {
		return s & 0xFFFF;
	}

	public static long IntToUint32(int i) {
		return i & 0xFFFFFFFFL;
	}

	// ---------------------------------------------------------------- 小端打包

	public static void IntToBin(byte[] buf, int pos, int value) {
		buf[pos] = (byte) value;
		buf[pos + 1] = (byte) (value >> 8);
		buf[pos + 2] = (byte) (value >> 16);
		buf[pos + 3] = (byte) (value >> 24);
	}

	public static int BinToInt(byte[] buf, int pos) {
		return (buf[pos] & 0xFF) | ((buf[pos + 1] & 0xFF) << 8) | ((buf[pos + 2] & 0xFF) << 16)
				| ((buf[pos + 3] & 0xFF) << 24);
	}

	public static void ShortToBin(byte[] buf, int pos, short value) {
		buf[pos] = (byte) value;
		buf[pos + 1] = (byte) (value >> 8);
	}

	public static short BinToShort(byte[] buf, int pos) {
		return (short) ((buf[pos] & 0xFF) | ((buf[pos + 1] & 0xFF) << 8));
	}

	public static void FloatToBin(byte[] buf, int pos, float value) {
		IntToBin(buf, pos, Float.floatToIntBits(value));
	}

	public static float BinToFloat(byte[] buf, int pos) {
		return Float.intBitsToFloat(BinToInt(buf, pos));
	}

	public static double BinToDouble(byte[] buf, int pos) {
		long lo = BinToInt(buf, pos) & 0xFFFFFFFFL;
		long hi = BinToInt(buf, pos + 4) & 0xFFFFFFFFL;
		return Double.longBitsToDouble((hi << 32) | lo);
	}

	// ---------------------------------------------------------------- 数组操作

	/**
	 * Zeroes the first len bytes. Returns false only when buf is null
	 * (StartRepairProtectionActivity tests the result).
	 */
	public static boolean ClrBytes(byte[] buf, int len) {
		if (buf == null) {
			return false;
		}
		for (int i = 0; i < len && i < buf.length; i++) {
			buf[i] = 0;
		}
		return true;
	}

	/** Zeroes every row. */
	public static void clr2DArray(byte[][] array) {
		for (int i = 0; i < array.length; i++) {
			if (array[i] != null) {
				ClrBytes(array[i], array[i].length);
			}
		}
	}

	public static boolean Equal(byte[] a, int aPos, byte[] b, int bPos, int len) {
		for (int i = 0; i < len; i++) {
			if (a[aPos + i] != b[bPos + i]) {
				return false;
			}
		}
		return true;
	}

	/** Number of bytes before the first 0, at most max. */
	public static int Strlen(byte[] buf, int pos, int max) {
		int len = 0;
		while (len < max && pos + len < buf.length && buf[pos + len] != 0) {
			len++;
		}
		return len;
	}

	/** Compares two zero-terminated strings of at most max bytes; true when they are equal. */
	public static boolean Strcmp(byte[] a, int aPos, byte[] b, int bPos, int max) {
		int aLen = Strlen(a, aPos, max);
		return aLen == Strlen(b, bPos, max) && Equal(a, aPos, b, bPos, aLen);
	}

	/**
	 * Appends dLen bytes of data after the first len bytes of buf. Returns the new length, or -1
	 * (buf unchanged) when the result would exceed max.
	 */
	public static int DataToBuf(byte[] buf, int len, int max, byte[] data, int dLen) {
		if (len < 0 || dLen < 0 || len + dLen > max || len + dLen > buf.length) {
			return -1;
		}
		System.arraycopy(data, 0, buf, len, dLen);
		return len + dLen;
	}

	// ---------------------------------------------------------------- 空闲判断

	/** True when the first 4 bytes are all 0 (or ip is null). */
	public static boolean IpIsIdle(byte[] ip) {
		return ip == null || Equal(ip, 0, IDLE_IP, 0, 4);
	}

	/** True when the first 8 bytes are all 0 (or sn is null). */
	public static boolean SnIsIdle(byte[] sn) {
		return sn == null || Equal(sn, 0, IDLE_SN, 0, 8);
	}

	// ---------------------------------------------------------------- 校验

	/** CRC-16/MODBUS: polynomial 0x8005 reflected (0xA001), init 0xFFFF, no final xor. */
	public static short CRC16(byte[] buf, int pos, int len) {
		int crc = 0xFFFF;
		for (int i = pos; i < pos + len; i++) {
			crc ^= buf[i] & 0xFF;
			for (int j = 0; j < 8; j++) {
				if ((crc & 1) != 0) {
					crc = (crc >>> 1) ^ 0xA001;
				} else {
					crc >>>= 1;
				}
			}
		}
		return (short) crc;
	}

	/** Standard CRC-32 (java.util.zip.CRC32). */
	public static int CRC32(byte[] buf, int pos, int len) {
		CRC32 crc = new CRC32();
		crc.update(buf, pos, len);
		return (int) crc.getValue();
	}

	// ---------------------------------------------------------------- 用户名密码编码

	/**
	 * Wire encoding of the user name and password: every byte is rotated left by 3 bits and then
	 * xor-ed with 0x5A. The result depends only on the byte itself, never on its position or on
	 * dstPos, and SimpleDecode reverses it.
	 */
	public static void SimpleEncode(byte[] src, int srcPos, byte[] dst, int dstPos, int len) {
		for (int i = 0; i < len; i++) {
			int b = src[srcPos + i] & 0xFF;
			dst[dstPos + i] = (byte) (((b << 3) | (b >>> 5)) ^ 0x5A);
		}
	}

	public static void SimpleDecode(byte[] src, int srcPos, byte[] dst, int dstPos, int len) {
		for (int i = 0; i < len; i++) {
			int b = (src[srcPos + i] ^ 0x5A) & 0xFF;
			dst[dstPos + i] = (byte) ((b >>> 3) | (b << 5));
		}
	}

	// ---------------------------------------------------------------- 时间

	/**
	 * Time layout: [0..1] year (little-endian), [2] month, [3] day, [4] hour, [5] minute,
	 * [6] second. Returns true only when t1 is later than t2 (false when equal).
	 */
	public static boolean CompareByteTime(byte[] t1, byte[] t2) {
		int y1 = ShortToUint16(BinToShort(t1, 0));
		int y2 = ShortToUint16(BinToShort(t2, 0));
		if (y1 != y2) {
			return y1 > y2;
		}
		for (int i = 2; i < 7; i++) {
			if (t1[i] != t2[i]) {
				return ByteToUint8(t1[i]) > ByteToUint8(t2[i]);
			}
		}
		return false;
	}

	// ---------------------------------------------------------------- 路径与文件

	/** App-private files directory, ending in a separator. */
	public static String CurPath(Context context) {
		return context.getFilesDir().getAbsolutePath() + File.separator;
	}

	/** External storage directory, ending in a separator. */
	public static String SdPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
	}

	/**
	 * Reads the whole file into buf at pos. Returns the number of bytes read, or -1 when the file
	 * cannot be read or is longer than max (or than buf can hold).
	 */
	public static int LoadFromFile(String fileName, byte[] buf, int pos, int max) {
		File file = new File(fileName);
		long size = file.length();
		if (!file.isFile() || size > max || size > buf.length - pos) {
			return -1;
		}
		int len = (int) size;
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			int readLen = 0;
			while (readLen < len) {
				int n = in.read(buf, pos + readLen, len - readLen);
				if (n < 0) {
					break;
				}
				readLen += n;
			}
			return readLen == len ? len : -1;
		} catch (IOException e) {
			return -1;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}

	/** Creates or overwrites the file with len bytes of buf from pos. */
	public static boolean SaveToFile(String fileName, byte[] buf, int pos, int len) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(fileName, false);
			out.write(buf, pos, len);
			out.flush();
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}

	/** Writes len bytes followed by their CRC32 (4 bytes, little-endian). */
	public static boolean SaveToFileByCrc32(String fileName, byte[] buf, int pos, int len) {
		byte[] data = new byte[len + 4];
		System.arraycopy(buf, pos, data, 0, len);
		IntToBin(data, len, CRC32(data, 0, len));
		return SaveToFile(fileName, data, 0, len + 4);
	}

	/**
	 * Reads a file written by SaveToFileByCrc32. max is the payload capacity. Returns the payload
	 * length (CRC excluded) when the CRC matches, otherwise -1; buf is only written on success.
	 */
	public static int LoadFromFileByCrc32(String fileName, byte[] buf, int pos, int max) {
		long size = new File(fileName).length();
		if (size < 4 || size - 4 > max || size - 4 > buf.length - pos) {
			return -1;
		}
		byte[] data = new byte[(int) size];
		if (LoadFromFile(fileName, data, 0, data.length) != data.length) {
			return -1;
		}
		int len = data.length - 4;
		if (CRC32(data, 0, len) != BinToInt(data, len)) {
			return -1;
		}
		System.arraycopy(data, 0, buf, pos, len);
		return len;
	}

	// ---------------------------------------------------------------- SN与十六进制

	/**
	 * Converts len hex characters (either case) into len/2 bytes of out. Stops at the first
	 * character that is not a hex digit. Returns the number of bytes written. f is unused.
	 */
	public static int StrToBin(byte[] hex, int len, byte[] out, boolean f) {
		int count = 0;
		for (int i = 0; i + 1 < len && i + 1 < hex.length && count < out.length; i += 2) {
			int hi = Character.digit(hex[i], 16);
			int lo = Character.digit(hex[i + 1], 16);
			if (hi < 0 || lo < 0) {
				break;
			}
			out[count++] = (byte) ((hi << 4) | lo);
		}
		return count;
	}

	/** 8 bytes from pos as 16 upper-case hex digits, the same text as Tools.snByteToString. f is unused. */
	public static String SnToString(byte[] sn, int pos, boolean f) {
		char[] chars = new char[16];
		for (int i = 0; i < 8; i++) {
			int b = sn[pos + i] & 0xFF;
			chars[i * 2] = HEX_CHARS[b >>> 4];
			chars[i * 2 + 1] = HEX_CHARS[b & 0x0F];
		}
		return new String(chars);
	}
}
