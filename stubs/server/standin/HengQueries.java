// Stands in for the main server's weighing-record queries: 0x2104 one device's history, 0x2110 the
// history of up to 32 devices (LZW-coded), 0x2111 their totals (HengCount), 0x2012 the micro app's
// filter lists (MicroApp, LZW-coded), 0x2099 a device's totals of this month and 0x210E a device's
// trucks and gross weight of one day. Answers are computed from the heng, alarm, device and microapp
// records of stubs/data.txt, over the devices of the requesting user.
//
// A record is selected when its device is asked for, its time lies in [start, end], each non-empty
// text filter is contained in its field (truck, goods, sender, receiver, carrier, weigher, scale,
// note 1, note 2) and its net weight in kg is at least the minimum and, unless the maximum is 0, at
// most the maximum. Records go out in time order, 120 a page (240 for 0x2110); the client asks for
// the next page from the last record's time + 1 s.
// Totals (0x2111, in kg): tare, gross, net, real weight (jinf), money = sum of jia * jinf / 1000 (price
// a tonne), mark1 = sum of kou (deductions), mark2 = sum of jinf - kou, and the number of records.
// Month totals (0x2099): a record is over the limit when the device's "overLimit" (kg, 0 = none) is
// below its net weight.
package standin;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import keli.sensor.client.app.CTab;
import standin.Data.Rec;
import standin.MainServer.Req;

public final class HengQueries {
	static final String[] TEXT = { "che", "huo", "chu", "jin", "yun", "si", "bang", "bei1", "bei2" };

	private HengQueries() {
	}

	/** 0x2104: sn8, start8, end8, nine 32-byte filters from 24, min net at 312, max at 316. */
	public static byte[] history(Req r) {
		byte[] d = r.data();
		Rec dev = Data.deviceOf(r.user, d, 0);
		if (dev == null) {
			r.stat = 2;
			return new byte[0];
		}
		return page(select(r, d, 0, 1, 8, 24, 312), 120);
	}

	/** 0x2110: 32 SN slots, start at 256, end at 264, filters from 272, min net at 560, max at 564. */
	public static byte[] mulHistory(Req r) {
		byte[] recs = page(select(r, r.data(), 0, 32, 256, 272, 560), 240);
		return recs.length == 0 ? recs : LzwCoder.Encode(recs);
	}

	/** 0x2111: the request of 0x2110, answered by the HengCount of all selected records. */
	public static byte[] mulCount(Req r) {
		double pi = 0, mao = 0, jing = 0, real = 0, money = 0, kou = 0;
		List<Rec> list = select(r, r.data(), 0, 32, 256, 272, 560);
		for (Rec h : list) {
			pi += kg(h, "pi");
			mao += kg(h, "mao");
			jing += kg(h, "jing");
			real += h.real("jinf");
			money += h.real("jia") * h.real("jinf") / 1000;
			kou += h.real("kou");
		}
		byte[] b = new byte[44];
		CTab.IntToBin(b, 0, (int) Math.round(pi));
		CTab.IntToBin(b, 4, (int) Math.round(mao));
		CTab.IntToBin(b, 8, (int) Math.round(jing));
		CTab.IntToBin(b, 12, (int) Math.round(real));
		putDouble(b, 16, money);
		putDouble(b, 24, kou);
		putDouble(b, 32, real - kou);
		CTab.IntToBin(b, 40, list.size());
		return b;
	}

	/** 0x2012: the MicroApp block: user name, then per list its title (microapp record) and the values the user's records hold. */
	public static byte[] microApp(Req r) {
		byte[] b = new byte[32 + TEXT.length * (32 + 96 * 32)];
		Data.text(b, 0, r.userName, 32);
		Rec titles = Data.find("microapp", "user", r.userName);
		List<Rec> devs = Data.devicesOf(r.user);
		for (int g = 0; g < TEXT.length; g++) {
			int pos = 32 + g * (32 + 96 * 32);
			if (titles == null || titles.get(TEXT[g]).isEmpty())
				continue;
			Data.text(b, pos, titles.get(TEXT[g]), 32);
			Set<String> values = new LinkedHashSet<>();
			for (Rec h : Data.all("heng"))
				if (owned(devs, h.get("sn")) && !h.get(TEXT[g]).isEmpty())
					values.add(h.get(TEXT[g]));
			int i = 0;
			for (String v : values)
				if (i < 96)
					Data.text(b, pos + 32 + 32 * i++, v, 32);
		}
		return LzwCoder.Encode(b);
	}

	/** 0x2099: sn8 -> alarms, normal and over-limit records, and their net weights (kg), of this month. */
	public static byte[] monthTotal(Req r) {
		byte[] d = r.data();
		Rec dev = Data.deviceOf(r.user, d, 0);
		if (dev == null) {
			r.stat = 2;
			return new byte[0];
		}
		String month = LocalDate.now().toString().substring(0, 7);
		int alarms = 0, normal = 0, over = 0;
		double normalNet = 0, overNet = 0;
		for (Rec a : Data.all("alarm"))
			if (a.get("sn").equalsIgnoreCase(dev.get("sn")) && a.get("time").startsWith(month))
				alarms++;
		for (Rec h : Data.all("heng")) {
			if (!h.get("sn").equalsIgnoreCase(dev.get("sn")) || !h.get("time").startsWith(month))
				continue;
			double net = kg(h, "jing");
			if (dev.num("overLimit") > 0 && net > dev.num("overLimit")) {
				over++;
				overNet += net;
			} else {
				normal++;
				normalNet += net;
			}
		}
		byte[] b = new byte[28];
		CTab.IntToBin(b, 0, alarms);
		CTab.IntToBin(b, 4, normal);
		CTab.IntToBin(b, 8, over);
		putDouble(b, 12, normalNet);
		putDouble(b, 20, overNet);
		return b;
	}

	/** 0x210E: time8 (the day), truck filter 64, goods filter 64, sn8 -> trucks and gross weight (kg) of that day. */
	public static byte[] dayData(Req r) {
		byte[] d = r.data();
		Rec dev = Data.deviceOf(r.user, d, 136);
		if (dev == null) {
			r.stat = 2;
			return new byte[0];
		}
		String day = Data.time(d, 0).substring(0, 10);
		String car = Data.text(d, 8, 64), goods = Data.text(d, 72, 64);
		int trucks = 0;
		double gross = 0;
		for (Rec h : Data.all("heng"))
			if (h.get("sn").equalsIgnoreCase(dev.get("sn")) && h.get("time").startsWith(day) && h.get("che").contains(car)
					&& h.get("huo").contains(goods)) {
				trucks++;
				gross += kg(h, "mao");
			}
		byte[] b = new byte[8];
		CTab.IntToBin(b, 0, trucks);
		CTab.IntToBin(b, 4, (int) Math.round(gross));
		return b;
	}

	/** The selected records in time order (see the top of this file); the SNs are slots of 8 bytes from snPos. */
	static List<Rec> select(Req r, byte[] d, int snPos, int slots, int timePos, int textPos, int netPos) {
		List<Rec> devs = new ArrayList<>();
		for (int i = 0; i < slots; i++) {
			Rec dev = Data.deviceOf(r.user, d, snPos + 8 * i);
			if (dev != null)
				devs.add(dev);
		}
		String start = Data.time(d, timePos), end = Data.time(d, timePos + 8);
		int min = CTab.BinToInt(d, netPos), max = CTab.BinToInt(d, netPos + 4);
		List<Rec> list = new ArrayList<>();
		for (Rec h : Data.all("heng")) {
			boolean ok = owned(devs, h.get("sn")) && h.get("time").compareTo(start) >= 0 && h.get("time").compareTo(end) <= 0;
			for (int i = 0; ok && i < TEXT.length; i++)
				ok = h.get(TEXT[i]).contains(Data.text(d, textPos + 32 * i, 32));
			double net = kg(h, "jing");
			if (ok && net >= min && (max == 0 || net <= max))
				list.add(h);
		}
		list.sort((a, b) -> a.get("time").compareTo(b.get("time")));
		return list;
	}

	/** The first n records as GPRS_HENG. */
	static byte[] page(List<Rec> list, int n) {
		int count = Math.min(n, list.size());
		byte[] b = new byte[count * 256];
		for (int i = 0; i < count; i++)
			System.arraycopy(Records.heng(list.get(i)), 0, b, i * 256, 256);
		return b;
	}

	static boolean owned(List<Rec> devs, String sn) {
		for (Rec dev : devs)
			if (dev.get("sn").equalsIgnoreCase(sn))
				return true;
		return false;
	}

	/** A weight field in kg: the state's low two bits are its decimals, bit 0x04 means tonnes. */
	static double kg(Rec h, String key) {
		int state = h.num("state");
		return h.num(key) / Math.pow(10, state & 3) * ((state & 4) != 0 ? 1000 : 1);
	}

	static void putDouble(byte[] b, int pos, double v) {
		long bits = Double.doubleToLongBits(v);
		CTab.IntToBin(b, pos, (int) bits);
		CTab.IntToBin(b, pos + 4, (int) (bits >>> 32));
	}
}
