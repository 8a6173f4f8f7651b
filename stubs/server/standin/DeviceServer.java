// Stands in for the main server's device commands (payloads after the 32-byte user block):
//   0x1003 real-time data   sn8 sn8 -> forwarded: sn8, desc4, the instrument's DeviceData (Instruments)
//   0x2003 device detail    sn8 -> GPRS_DETAIL_INFO (1080)
//   0x200A write remarks    sn8 + ServerRemarkInfo (128); contactPhone[15] = installed, taken from big users
//                           (1 marks a device installed; it then stays installed)
//   0x2045 transfer device  sn8 from16 to16 flag4 -> result u32 (0 done, 1 no device, 2 no source user,
//                           3 no target user, 4 the device is not the source user's)
//   0x2011 users of device  sn8 -> n u32, big users u32, n x (user16 company32), big users first
//   0x200D / 0x200E service deadline  sn8 -> sn8 date8 / sn8 date8 -> nothing
//   0x2010 funCode u32, then for funCode 5 (forced debug mode) sn8 state u32 -> funCode sn8; other
//          funCodes go to FUNCS
// and the video servers' answer of the SN resolver (UDP 8090, SnResolver.video): this machine for a
// device with video channels.
// Device keys it reads and writes besides those of Records.device: company, person, phone, desc,
// created, installDate and deadline (yyyy-MM-dd).
package standin;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import keli.sensor.client.app.CTab;
import keli.sensor.client.instrument.obj.ServerRemarkInfo;
import standin.Data.Rec;

public final class DeviceServer {
	/** 0x2010 by funCode (5 is here). */
	public static final Map<Integer, MainServer.Handler> FUNCS = new HashMap<>();

	static {
		FUNCS.put(5, DeviceServer::debugMode);
		FUNCS.put(3, Params::industry);
	}

	private DeviceServer() {
	}

	/** The request's device (SN at pos of the data), or null with stat 2. */
	static Rec device(MainServer.Req r, byte[] d, int pos) {
		Rec dev = d.length < pos + 8 ? null : Data.deviceOf(r.user, d, pos);
		if (dev == null)
			r.stat = 2;
		return dev;
	}

	public static byte[] realData(MainServer.Req r) {
		byte[] d = r.data();
		Rec dev = device(r, d, 0);
		if (dev == null || dev.num("online") == 0) {
			r.stat = dev == null ? 2 : 5;
			return new byte[0];
		}
		byte[] b = new byte[4 + Instruments.SIZE];
		System.arraycopy(Instruments.of(dev).deviceData(), 0, b, 4, Instruments.SIZE);
		return MainServer.fwd(d, 0, b);
	}

	public static byte[] detail(MainServer.Req r) {
		Rec dev = device(r, r.data(), 0);
		if (dev == null)
			return new byte[0];
		Instruments.State s = Instruments.of(dev);
		byte[] b = new byte[1080];
		Data.sn(b, 0, dev.get("sn"));
		Data.text(b, 8, dev.get("company"), 32);
		Data.text(b, 40, dev.get("addr"), 32);
		Data.text(b, 72, dev.get("person"), 16);
		Data.text(b, 88, dev.get("phone"), 16);
		Data.time(b, 104, dev.get("created"));
		b[112] = (byte) dev.num("online");
		b[113] = (byte) dev.num("stat");
		b[114] = (byte) dev.num("longOff");
		b[115] = (byte) dev.num("type");
		System.arraycopy(s.deviceData(), 0, b, 116, Instruments.SIZE);
		System.arraycopy(Params.paraInfo(s), 0, b, 496, 520);
		Data.text(b, 1016, dev.get("desc"), 32);
		Params.area(dev, b, 1048);
		b[1051] = (byte) (s.debug ? 1 : 0);
		date(b, 1076, dev.get("installDate"));
		return b;
	}

	public static byte[] remark(MainServer.Req r) {
		byte[] d = r.data();
		Rec dev = device(r, d, 0);
		if (dev == null || d.length < 8 + 128) {
			r.stat = dev == null ? 2 : 0x81;
			return new byte[0];
		}
		ServerRemarkInfo info = new ServerRemarkInfo();
		info.set(d, 8);
		dev.put("addr", Data.text(info.addressName, 0, 32));
		dev.put("company", Data.text(info.companyName, 0, 32));
		dev.put("person", Data.text(info.contactPeople, 0, 16));
		dev.put("phone", Data.text(info.contactPhone, 0, 15));
		dev.put("desc", Data.text(info.beizhu, 0, 32));
		if (r.user.num("big") != 0) {
			if (info.contactPhone[15] == 1 && dev.num("installed") == 0)
				dev.put("installDate", LocalDate.now().toString());
			dev.put("installed", info.contactPhone[15] == 1 ? 1 : dev.num("installed"));
		}
		return new byte[0];
	}

	public static byte[] transfer(MainServer.Req r) {
		byte[] d = r.data();
		byte[] b = new byte[4];
		if (d.length < 40) {
			r.stat = 0x81;
			return new byte[0];
		}
		Rec dev = Data.find("device", "sn", CTab.SnToString(d, 0, false));
		Rec from = Data.user(Data.text(d, 8, 16)), to = Data.user(Data.text(d, 24, 16));
		int res = dev == null ? 1 : from == null ? 2 : to == null ? 3 : Data.devicesOf(from).contains(dev) ? 0 : 4;
		if (res == 0) {
			String sn = dev.get("sn");
			if (from.num("big") == 0)
				from.put("devices", drop(from.get("devices"), sn));
			else if (to.num("big") != 0)
				dev.put("owner", to.get("name"));
			if (to.num("big") == 0 && !to.lists("devices", sn))
				to.put("devices", to.get("devices").isEmpty() ? sn : to.get("devices") + "," + sn);
		}
		CTab.IntToBin(b, 0, res);
		return b;
	}

	private static String drop(String list, String item) {
		List<String> out = new ArrayList<>();
		for (String s : list.split(","))
			if (!s.trim().isEmpty() && !s.trim().equalsIgnoreCase(item))
				out.add(s.trim());
		return String.join(",", out);
	}

	public static byte[] users(MainServer.Req r) {
		byte[] d = r.data();
		if (d.length < 8) {
			r.stat = 0x81;
			return new byte[0];
		}
		String sn = CTab.SnToString(d, 0, false);
		List<Rec> big = new ArrayList<>(), small = new ArrayList<>();
		for (Rec u : Data.all("user"))
			for (Rec dev : Data.devicesOf(u))
				if (dev.get("sn").equalsIgnoreCase(sn))
					(u.num("big") != 0 ? big : small).add(u);
		big.addAll(small);
		byte[] b = new byte[8 + big.size() * 48];
		CTab.IntToBin(b, 0, big.size());
		CTab.IntToBin(b, 4, big.size() - small.size());
		for (int i = 0; i < big.size(); i++) {
			Data.text(b, 8 + i * 48, big.get(i).get("name"), 16);
			Data.text(b, 24 + i * 48, big.get(i).get("company"), 32);
		}
		return b;
	}

	public static byte[] readDeadline(MainServer.Req r) {
		byte[] d = r.data();
		Rec dev = device(r, d, 0);
		if (dev == null)
			return new byte[0];
		byte[] b = new byte[16];
		System.arraycopy(d, 0, b, 0, 8);
		date(b, 8, dev.get("deadline"));
		return b;
	}

	public static byte[] writeDeadline(MainServer.Req r) {
		byte[] d = r.data();
		Rec dev = device(r, d, 0);
		if (dev == null || d.length < 12) {
			r.stat = dev == null ? 2 : 0x81;
			return new byte[0];
		}
		dev.put("deadline", LocalDate.of(CTab.BinToShort(d, 8), d[10], d[11]).toString());
		return new byte[0];
	}

	/** SnResolver.video: a device with video channels has its video server on this machine. */
	public static byte[] videoServer(String sn) {
		Rec dev = Data.find("device", "sn", sn);
		return dev != null && dev.num("video") > 0 ? new byte[] { 127, 0, 0, 1 } : null;
	}

	/** GPRS_BASE_INFO.re[0..1]: days left to the service deadline, 0 when past, 9999 when none is set. */
	public static short deadlineDays(Rec dev) {
		if (dev.get("deadline").isEmpty())
			return 9999;
		return (short) Math.max(0, ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(dev.get("deadline"))));
	}

	public static byte[] fun(MainServer.Req r) throws Exception {
		byte[] d = r.data();
		MainServer.Handler h = d.length < 4 ? null : FUNCS.get(CTab.BinToInt(d, 0));
		if (h == null) {
			r.stat = 0x81;
			return new byte[0];
		}
		return h.handle(r);
	}

	static byte[] debugMode(MainServer.Req r) {
		byte[] d = r.data();
		Rec dev = device(r, d, 4);
		if (dev == null || d.length < 16) {
			r.stat = dev == null ? 2 : 0x81;
			return new byte[0];
		}
		Instruments.of(dev).debug = CTab.BinToInt(d, 12) != 0;
		byte[] b = new byte[12];
		System.arraycopy(d, 0, b, 0, 12);
		return b;
	}

	/** yyyy-MM-dd into the client's date bytes (year u16, month, day) at pos; empty leaves zeros. */
	static void date(byte[] b, int pos, String s) {
		if (s.isEmpty())
			return;
		LocalDate t = LocalDate.parse(s);
		CTab.ShortToBin(b, pos, (short) t.getYear());
		b[pos + 2] = (byte) t.getMonthValue();
		b[pos + 3] = (byte) t.getDayOfMonth();
	}
}
