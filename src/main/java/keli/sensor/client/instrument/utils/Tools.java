/*
 * Provides static helpers for timestamps, byte-array conversion, string checks, received-frame
 * checks and screen or view geometry. Timestamps move as 7-byte arrays: a year decoded by
 * CTab.BinToShort from bytes 0 and 1, then month, day, hour, minute and second in bytes 2 to 6.
 * The time-arithmetic methods turn such an array into text with transformByteTimeToString, parse
 * it with transferTime, shift it with Calendar, and write the fields back into a byte array. Text
 * sent by the server is decoded as GBK, as set by Parameters.SERVER_CHARSET, and assets are
 * decoded as UTF-8.
 */
package keli.sensor.client.instrument.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import keli.sensor.client.app.CTab;
import keli.sensor.client.smartInstrument.R;

import org.apache.http.util.EncodingUtils;

public class Tools {
	
	

	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private static final String TIME_FORMAT = "HH:mm";

	/**
	 * The formatters are created once with the device locale at class load, and transferTime and
	 * getTimeDescription share them.
	 */
	private static final SimpleDateFormat sDateFormatter = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());

	private static final SimpleDateFormat sTimeFormatter = new SimpleDateFormat(TIME_FORMAT, Locale.getDefault());

	public static Date transferTime(String timeString) {
		try {
			// SimpleDateFormat is lenient by default, so an out-of-range field such as month 13
			// rolls over into the next year. parse(String) may also stop before the end of the
			// text, so trailing characters after the seconds are ignored.
			return sDateFormatter.parse(timeString);
		} catch (ParseException e) {
			Log.e("Unexpected time string: " + timeString, e);
		}
		// Reached only after a ParseException, so the method either returns a Date or throws; it
		// never returns null.
		throw new IllegalArgumentException("Date format must be " + DATE_FORMAT);
	}

	/**
	 * Get the relative description of time between pushed time and current time
	 * 
	 * @param pushTime
	 * @param context
	 * @return
	 */
	public static String getTimeDescription(Date pushTime, Context context) {

		// Time difference could be negative if client time is behind the pushed time.
		// 时间误差可能是负的，若为负的则直接返回绝对时间
		Calendar now = Calendar.getInstance();
		long currentInMillis = now.getTimeInMillis();
		long pushTimeInMillis = pushTime.getTime();
		// The current millis are captured before the calendar is truncated to midnight below;
		// reading them afterwards would make elapsed and elapsedToday wrong.
		long elapsed = currentInMillis - pushTimeInMillis;
		now.set(Calendar.HOUR_OF_DAY, 0);
		now.set(Calendar.MINUTE, 0);
		now.set(Calendar.SECOND, 0);
		now.set(Calendar.MILLISECOND, 0);
		long elapsedToday = currentInMillis - now.getTimeInMillis();

		long innerOneMinute = 1000 * 60;
		long innerOneHour = innerOneMinute * 60;
		long innerOneDay = innerOneHour * 24;

		String description;

		// Branch order matters. For example, at 10:00 a push at 08:30 has elapsed 90 min, which is
		// at least one hour and less than elapsedToday (10 h), so it shows "08:30". A push at
		// 20:00 the day before has elapsed 14 h, which is less than 10 h + 24 h, so it shows as
		// yesterday. At 00:30 a push at 23:50 gives 40 min ago, because the minutes check runs
		// before the today check.
		if (elapsed < 0) {
			// Server time is earlier than user time, return absolute time
			Log.w("Incorrect client time, sync time through internet first.");
			description = sDateFormatter.format(pushTime);
		} else if (elapsed <= innerOneMinute) {
			// Just now !
			description = context.getString(R.string.time_desc_just_now);
		} else if (elapsed < innerOneHour) {
			// X mins ago
			description = context.getString(R.string.time_desc_minutes, (int) (elapsed / innerOneMinute));
		} else if (elapsed < elapsedToday) {
			// Today, show time
			description = sTimeFormatter.format(pushTime);
		} else if (elapsed < elapsedToday + innerOneDay) {
			// Yesterday, show 'yesterday + time'
			description = context.getString(R.string.time_desc_yesterday, sTimeFormatter.format(pushTime));
		} else {
			// Before yesterday, show time like
			// '2010-04-28 12:13:55'
			description = sDateFormatter.format(pushTime);
		}

		return description;

	}
	/**
	 * 
	 * <p>
	 * 获取本机第一个非回环的IPv4地址
	 * </p>
	 * 
	 * @return
	 */
	public static String getLocalIpAddress() {
		try {
			// Returns the first IPv4 address that is not loopback, in the order the interfaces are
			// enumerated. It returns null if there is none or if a SocketException occurs.
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (inetAddress instanceof Inet4Address && !inetAddress.isLoopbackAddress()) {
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (SocketException ex) {
			Log.e("Local IP Missing", ex);
		}
		return null;
	}
	/**
	 * byte数组转成带分隔符的16进制字符串
	 * @param bytes 
	 * @param divider 分隔符
	 * @return
	 */
	public static String bytesToHexString(byte[] bytes, String divider) {
		String str = "";
		if (bytes != null && bytes.length != 0) {   //in case of NPE
			if (divider != null) {
				StringBuilder hexes = new StringBuilder();
				for (byte b : bytes) {
					// The & 0xFF stops sign extension, so (byte)0xAB becomes "AB" and not
					// "FFFFFFAB".
					String hex = Integer.toHexString(b & 0xFF).toUpperCase(Locale.getDefault());
					if (hex.length() < 2) {
						hex = "0" + hex;
					}
					hexes.append(hex).append(divider);
				}
				// Drops the trailing divider. For example, {0x0A, 0xFF} with ":" gives "0A:FF". A
				// null or empty array, or a null divider, gives "".
				hexes.setLength(hexes.length() - divider.length());
				str = hexes.toString();
			}
		}
		return str;
	}

	public static byte[] copyByteArray(byte[] recvData, int startIndex, int len) {
		byte[] dst = null;
		// Returns null when the range runs past the end of the array. For example, length 10 with
		// startIndex 8 and len 2 is copied, while len 3 gives null.
		if (recvData != null && startIndex + len <= recvData.length) {
			dst = new byte[len];
			for (int index = 0; index < dst.length; index++) {
				dst[index] = recvData[index + startIndex];
			}
		}
		return dst;
	}

	/**
	 * 服务器一般使用GBK
	 * 
	 * @param recvData
	 * @param startIndex
	 * @param len
	 * @return
	 */
	private static String transferServerByteToString(byte[] recvData, int startIndex, int len) {
		String str = null;
		try {
			// String.trim removes leading and trailing chars at or below U+0020, including NUL
			// padding, which transferGbkByteToString relies on.
			str = new String(recvData, startIndex, len, Parameters.SERVER_CHARSET).trim();
		} catch (UnsupportedEncodingException e) {
			Log.e("not support " + Parameters.SERVER_CHARSET + " charset");
		}
		return str;
	}

	/**
	 * 将String类型转成GBK编码的Byte数组
	 * @param str
	 * @return
	 */
	public static byte[] transferStringToGBKByte(String str) {
		byte[] data = null;
		// A null input gives null, not an empty array.
		if (str != null) {
			try {
				data = str.getBytes("GBK");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return data;
	}

	// 判断字符串是否只含有：A-Z，a-z，数字或下划线
	public static boolean checkStringRegular(String string) {
		char[] ch = string.toCharArray();
		boolean regular = true;
		for (int i = 0; i < ch.length; i++) {
			// The accepted code ranges are 48–57 for digits, 65–90 for A–Z, 97–122 for a–z, and 95
			// for underscore. An empty string passes, and a null string throws.
			if ((ch[i] >= 48 && ch[i] <= 57) || (ch[i] >= 65 && ch[i] <= 90) || (ch[i] >= 97 && ch[i] <= 122)
					|| (ch[i] == 95)) {
			} else {
				regular = false;
				break;
			}
		}
		return regular;

	}

	public static boolean isNumeric(String str) {
		if (!str.equals("")) {
			for (int i = 0; i < str.length(); i++) {
				// Character.isDigit also accepts non-ASCII Unicode digits. An empty string is
				// rejected, whereas isNumber below accepts it because "[0-9]*" matches zero
				// characters.
				if (!Character.isDigit(str.charAt(i))) {
					return false;
				}
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * 正则校验
	 * 
	 * @param string
	 * @return
	 */
	public static boolean isNumber(String string) {
		Pattern pattern = Pattern.compile("[0-9]*");
		Matcher isNum = pattern.matcher(string);
		return isNum.matches();
	}

	/**
	 * 从assets 文件夹中获取文件并读取数据
	 * 
	 * @param fileName
	 * @return 文件名为null时返回空串，读取失败时返回null
	 */
	public static String getStringFromAssets(Context context, String fileName) {
		// A null file name gives "", an IOException gives null, and the stream is closed in
		// finally on both paths.
		if (fileName == null) {
			return "";
		}
		String result = null;
		InputStream is = null;
		try {

			// 获取assets资源管理器
			AssetManager assetManager = context.getResources().getAssets();
			// 通过管理器打开文件并读取
			is = assetManager.open(fileName);
			int length = is.available();
			byte[] buffer = new byte[length];
			is.read(buffer);

			result = EncodingUtils.getString(buffer, "utf-8");
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	public static String transformByteTimeToString(byte[] errTimeByte) {
		// Needs at least 7 bytes. Bytes 2 to 6 are printed as signed values, so {year, 3, 5, 9, 7,
		// 2} gives "YYYY-03-05 09:07:02".
		String errTime = String.format(Locale.getDefault(), "%d-%02d-%02d %02d:%02d:%02d",
				CTab.BinToShort(errTimeByte, 0), errTimeByte[2], errTimeByte[3], errTimeByte[4], errTimeByte[5],
				errTimeByte[6]);
		return errTime;
	}

	public static String transformByteDateToString(byte[] dateByte) {
		// Uses only the first 4 bytes of the 7-byte time layout: the year, month and day.
		String date = String.format(Locale.getDefault(), "%d-%02d-%02d", CTab.BinToShort(dateByte, 0), dateByte[2],
				dateByte[3]);
		return date;
	}

	public static boolean compareByteIsEqual(byte[] data1, byte[] data2, int length) {
		boolean isEqual = true;
		// Only the first length bytes are compared, and both arrays must hold that many. A length
		// of 0 gives true.
		for (int i = 0; i < length; i++) {
			if (data1[i] != data2[i]) {
				isEqual = false;
				break;
			}
		}
		return isEqual;
	}

	public static String snByteToString(byte[] sn) {
		// Reads exactly the first 8 bytes and prints each as two upper-case hex digits, giving 16
		// characters. Any later bytes are ignored.
		String snStr = String.format(Locale.getDefault(), "%02X%02X%02X%02X%02X%02X%02X%02X", CTab.ByteToUint8(sn[0]),
				CTab.ByteToUint8(sn[1]), CTab.ByteToUint8(sn[2]), CTab.ByteToUint8(sn[3]), CTab.ByteToUint8(sn[4]),
				CTab.ByteToUint8(sn[5]), CTab.ByteToUint8(sn[6]), CTab.ByteToUint8(sn[7]));
		return snStr;
	}

	/**
	 * 获取通用信息 屏幕信息
	 */

	public static int getScreenHeight(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		@SuppressWarnings("deprecation")
		Display display = wm.getDefaultDisplay();
		// Returns the default display's size in pixels through the deprecated Display getters.
		return display.getHeight();
	}

	@SuppressWarnings("deprecation")
	public static int getScreenWidth(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		return display.getWidth();
	}

	// 屏幕可展示view上边缘
	public static int getScreenViewTopHeight(View view) {
		// View.getTop, getBottom, getLeft and getRight are in pixels relative to the parent, not
		// to the screen.
		return view.getTop();
	}

	// 屏幕可展示view下边缘
	public static int getScreenViewBottomHeight(View view) {
		return view.getBottom();
	}

	// 屏幕可展示view左边缘
	public static int getScreenViewLeftHeight(View view) {
		return view.getLeft();
	}

	// 屏幕可展示view右边缘
	public static int getScreenViewRightHeight(View view) {
		return view.getRight();
	}

	public static String getCurrentTime() {
		Date date = new Date();
		// Uses the same pattern as DATE_FORMAT, so transferTime can parse the result.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		String currentTime = sdf.format(date);
		return currentTime;
	}

	public static boolean compareTimeByte(byte[] timeByte1, byte[] timeByte2) {
		Date time1 = transferTime(transformByteTimeToString(timeByte1));
		Date time2 = transferTime(transformByteTimeToString(timeByte2));
		// Gives true only if the first time is strictly earlier, to the second; equal times give
		// false.
		return (time1.getTime() < time2.getTime()) ? true : false;
	}

	/**
	 * 通过输入的时间 和间隔天数获取时间段
	 * 
	 * @param timeByte
	 * @param oldTimeByte
	 * @param dateByte
	 * @param day
	 */
	public static void setIntervalTimeByDay(byte[] timeByte, byte[] oldTimeByte, byte[] dateByte, int day) {
		// oldTimeByte must be at least as long as timeByte. It receives an unchanged copy, and
		// dateByte receives that time plus day days, with Calendar carrying across month and year
		// ends.
		for (int i = 0; i < timeByte.length; i++) {
			oldTimeByte[i] = timeByte[i];
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(transferTime(transformByteTimeToString(oldTimeByte)));
		// 设置天数
		cal.add(Calendar.DATE, day);
		CTab.ShortToBin(dateByte, 0, (short) cal.get(Calendar.YEAR));
		// Calendar.MONTH is zero-based, with 0 for January, so 1 is added to store 1 to 12.
		dateByte[2] = (byte) (cal.get(Calendar.MONTH) + 1);
		dateByte[3] = (byte) cal.get(Calendar.DATE);
		dateByte[4] = (byte) cal.get(Calendar.HOUR_OF_DAY);
		dateByte[5] = (byte) cal.get(Calendar.MINUTE);
		dateByte[6] = (byte) cal.get(Calendar.SECOND);

	}

	public static void timeAddOneSecond(byte[] timeByte, byte[] oldTimeByte, int second) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(transferTime(transformByteTimeToString(timeByte)));
		// 增加秒数
		cal.add(Calendar.SECOND, second);
		CTab.ShortToBin(oldTimeByte, 0, (short) cal.get(Calendar.YEAR));
		oldTimeByte[2] = (byte) (cal.get(Calendar.MONTH) + 1);
		oldTimeByte[3] = (byte) cal.get(Calendar.DATE);
		oldTimeByte[4] = (byte) cal.get(Calendar.HOUR_OF_DAY);
		oldTimeByte[5] = (byte) cal.get(Calendar.MINUTE);
		oldTimeByte[6] = (byte) cal.get(Calendar.SECOND);
	}

	public static boolean PhoneFormatOk(String str) {
		boolean flag = false;
		// Accepts only exactly 11 ASCII digits whose first digit is not '0'.
		if (str == null || str.length() != 11) {
			flag = false;
		} else if (str.charAt(0) == '0') {
			flag = false;
		} else {
			for (int i = 0; i < 11; i++) {
				if (str.charAt(i) < '0' || str.charAt(i) > '9') {
					flag = false;
					break;
				} else {
					flag = true;
				}
			}
		}
		return flag;
	}
	
	/**
	 * 检查服务器传过来的数据
	 * 
	 * @param data
	 * @return
	 */
	public static boolean checkD39Cmd(byte[] data) {
		boolean flag = false;
		byte[] len = new byte[2];
		// Throws if data is shorter than 2 bytes.
		System.arraycopy(data, 0, len, 0, len.length);
		// The first two bytes must equal the total length minus 2, and data needs at least 2
		// bytes. The sum and xor loops cover every byte except the last two.
		short length_1 = (short) (data.length - 2);
		short length_2 = CTab.BinToShort(len, 0);
		if (length_2 == length_1) {
			byte sum = 0; // 总和校验
			byte xor = 0; // 异或校验
			for (int i = 0; i < data.length - 2; i++) {
				// Both checksums wrap in byte arithmetic. For example, 0x80 + 0x90 stores 0x10 in
				// sum.
				sum += data[i];
				xor = (byte) (data[i] ^ xor);
			}
			if (sum == data[data.length - 2] && xor == data[data.length - 1]) {
				flag = true;
			}

		} else {
			flag = false;
		}
		return flag;

	}

	/**
	 * 十转二
	 * 
	 * @param a
	 * @return
	 */
	public static byte[] byteToBitArray(byte a) {
		byte[] array = new byte[8];
		for (int i = 0; i < 8; i++) {
			// 通过 & 获取位并且赋值
			array[i] = (byte) (a & 0x01);
			// 右移 为下一位赋值进行准备
			a = (byte) (a >> 1);
		}
		return array;
	}

	/**
	 * 二转十
	 * 
	 * @param bitArray
	 * @return
	 */
	public static byte bitArrayToByte(byte[] bitArray) {
		byte value = 0;
		// This is the inverse of byteToBitArray, with entries expected to be 0 or 1. Setting index
		// 7 yields a negative byte, for example -128 when only index 7 is 1.
		value = (byte) (bitArray[0] + (bitArray[1] << 1) + (bitArray[2] << 2) + (bitArray[3] << 3)
				+ (bitArray[4] << 4) + (bitArray[5] << 5) + (bitArray[6] << 6) + (bitArray[7] << 7));
		return value;
	}

	/**
	 * GBK字节数组转成字符串，前length个字节中首个0之后的字节均置0
	 * @param data 原字节数组
	 * @param length 需处理的字节数
	 */
	public static String transferGbkByteToString(byte[] data, int length){
		boolean replace = false;
		// The caller's array is changed: from the first NUL within the first length bytes, all
		// later bytes in that range become 0. For example, {'A','B',0,'C'} with length 4 becomes
		// {'A','B',0,0} and decodes as "AB".
		for(int i = 0;i < length;i++){
			if(data[i] == 0x0){
				replace = true;
			}else{
				if(replace){
					data[i] = 0x0;
				}
			}
		}
		
		// The whole array is decoded, not just length bytes, so bytes past length are left as they
		// are. The trailing NULs are then removed by the trim in transferServerByteToString.
		return transferServerByteToString(data,0,data.length);
	}

	/**
	 * 返回文件路径的文件名
	 * @param url 文件路径
	 * @return
	 */
	public static String getFilename(String url) {
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		int slash = url.lastIndexOf("/");

		// With no slash, lastIndexOf returns -1 and substring(0) returns the whole text. "a/b.txt"
		// gives "b.txt", and a trailing slash gives "".
		return url.substring(slash + 1);
	}
}
