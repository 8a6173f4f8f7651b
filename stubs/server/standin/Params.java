// Stands in for the parameter memory of the instruments (the params task's part of Instruments) and
// for the server's copy of it in the detail info (0x2003 paraInfo), and answers 0x2010 funCode 3
// (industry information). Blocks per device, by read guest code (host 2), built from the device's
// "para" record of stubs/data.txt when its instrument state is made:
//  D39/D28  2 sales service (68), 7 calibration BIAO_PARA (44), 8 sensors CHUAN_PARA (196), 9 print
//           PRINT_PARA (64), 0x0A PC COM_PARA (4), 0x0B network NET_PARA (28);
//           writes (host 3): 2 -> 0x0A, 3 -> 0x0B, 4 -> 2, 5 -> 9
//  K9W      0x37 calibration (24), 0x39 print (12), 0x3A communication (4); writes 0x32 -> 0x3A, 0x35 -> 0x39
// The server's copy (paraInfo) is made from the current blocks: at 24 calibration, print, PC, network
// (obj.DevicePara), at 168 the sensor ids and the sensor block (SERVER_CHUAN_PARA).
package standin;

import keli.sensor.client.app.CTab;
import standin.Data.Rec;

public final class Params {
	static {
		int[][] writes = { { 2, 0x0A }, { 3, 0x0B }, { 4, 2 }, { 5, 9 }, { 0x32, 0x3A }, { 0x35, 0x39 } };
		for (int[] w : writes)
			Instruments.WRITES.put(w[0], w[1]);
	}

	private Params() {
	}

	/** Fills a new instrument's parameter blocks; a K9W keeps its decimals (0xC0) and unit t (0x04) in state[0]. */
	static void load(Instruments.State s) {
		if (s.dev.num("type") == 2)
			s.state[0] = (byte) ((s.state[0] & 0x10) | (s.dev.num("dp") & 3) << 6 | ("t".equals(s.dev.get("unit")) ? 0x04 : 0));
		int[][] blocks = s.dev.num("type") == 2 ? new int[][] { { 0x37, 24 }, { 0x39, 12 }, { 0x3A, 4 } }
				: new int[][] { { 2, 68 }, { 7, 44 }, { 8, 196 }, { 9, 64 }, { 0x0A, 4 }, { 0x0B, 28 } };
		Rec p = Data.find("para", "sn", s.dev.get("sn"));
		for (int[] b : blocks)
			s.paras.put(b[0], block(p != null ? p : new Rec("para"), b[0], b[1]));
	}

	/** Fills and returns the server's copy (GPRS_DETAIL_INFO.paraInfo, 520 bytes) from the instrument's current blocks. */
	static byte[] paraInfo(Instruments.State s) {
		byte[] p = s.paraInfo;
		int pos = 24;
		for (int guest : new int[] { 7, 9, 0x0A, 0x0B }) {
			byte[] b = s.paras.get(guest);
			if (b != null)
				System.arraycopy(b, 0, p, pos, b.length);
			pos += guest == 7 ? 44 : guest == 9 ? 64 : guest == 0x0A ? 4 : 28;
		}
		byte[] chuan = s.paras.get(8);
		for (int i = 0; chuan != null && i < chuan[2]; i++)
			CTab.IntToBin(p, 168 + i * 4, 0x1000 + i);
		if (chuan != null)
			System.arraycopy(chuan, 0, p, 168 + 64, chuan.length);
		return p;
	}

	/**
	 * 0x2010 funCode 3: [0..3] funCode, [4..11] sn, [12] province, [13] city, [14] industry, [16..23]
	 * WeighingPlatformInfo; kept on the device record and shown by 0x2003. No reply data.
	 */
	static byte[] industry(MainServer.Req r) {
		byte[] d = r.data();
		Rec dev = d.length < 24 ? null : Data.deviceOf(r.user, d, 4);
		if (dev == null) {
			r.stat = d.length < 24 ? 0x81 : 2;
			return new byte[0];
		}
		dev.put("province", d[12]).put("city", d[13]).put("industry", d[14]);
		dev.put("pw", String.format("%d,%d,%d,%d", d[16], d[17], CTab.BinToShort(d, 18), d[20]));
		return new byte[0];
	}

	/** The detail info's province, city, industry (at pos) and platform (at pos + 4) of a device. */
	static void area(Rec dev, byte[] b, int pos) {
		b[pos] = (byte) dev.num("province");
		b[pos + 1] = (byte) dev.num("city");
		b[pos + 2] = (byte) dev.num("industry");
		String[] w = dev.get("pw").split(",");
		if (w.length == 4) {
			b[pos + 4] = (byte) Integer.parseInt(w[0]);
			b[pos + 5] = (byte) Integer.parseInt(w[1]);
			CTab.ShortToBin(b, pos + 6, (short) Integer.parseInt(w[2]));
			b[pos + 8] = (byte) Integer.parseInt(w[3]);
		}
	}

	/** A block from the para record's keys (see stubs/data.txt). */
	private static byte[] block(Rec p, int guest, int size) {
		byte[] b = new byte[size];
		switch (guest) {
		case 0x0B:
			ip(b, 0, p.get("ip"));
			ip(b, 4, p.get("gateway"));
			ip(b, 8, p.get("mask"));
			ip(b, 12, p.get("dns1"));
			ip(b, 16, p.get("dns2"));
			ip(b, 20, p.get("host"));
			CTab.ShortToBin(b, 24, (short) p.num("port"));
			b[26] = (byte) p.num("netOn");
			break;
		case 0x0A:
			b[0] = (byte) p.num("comAddr");
			b[1] = (byte) p.num("baud");
			b[2] = (byte) p.num("comm");
			b[3] = (byte) p.num("check");
			break;
		case 7:
			b[0] = (byte) p.num("diag");
			b[1] = (byte) p.num("point");
			b[2] = (byte) p.num("filter");
			b[3] = (byte) p.num("unit");
			CTab.IntToBin(b, 12, p.num("full"));
			CTab.IntToBin(b, 16, p.num("div1"));
			CTab.IntToBin(b, 20, p.num("div2"));
			CTab.FloatToBin(b, 28, p.real("zero0"));
			CTab.FloatToBin(b, 36, p.real("slope0"));
			break;
		case 8:
			String[] zero = p.get("zero").split(","), corner = p.get("corner").split(",");
			b[0] = (byte) p.num("sensorType");
			b[2] = (byte) (p.get("zero").isEmpty() ? 0 : zero.length);
			for (int i = 0; i < b[2] && i < 16; i++) {
				CTab.FloatToBin(b, 4 + i * 4, Float.parseFloat(zero[i]));
				CTab.FloatToBin(b, 68 + i * 4, i < corner.length ? Float.parseFloat(corner[i]) : 1f);
				CTab.IntToBin(b, 132 + i * 4, i + 1);
			}
			break;
		case 9:
			b[0] = (byte) p.num("autoPrint");
			b[1] = (byte) p.num("printer");
			CTab.IntToBin(b, 4, p.num("minPrint"));
			Data.text(b, 30, p.get("title"), 21);
			break;
		case 2:
			Data.text(b, 0, p.get("company"), 22);
			Data.text(b, 22, p.get("people"), 10);
			Data.text(b, 32, p.get("phone"), 16);
			break;
		case 0x37:
			b[0] = (byte) p.num("calRati");
			b[1] = (byte) p.num("decp");
			CTab.IntToBin(b, 8, p.num("calFull"));
			break;
		case 0x39:
			b[0] = (byte) p.num("printAuto");
			b[2] = (byte) p.num("printLimit");
			CTab.FloatToBin(b, 4, p.real("printMin"));
			b[9] = (byte) p.num("printFlags");
			b[10] = (byte) p.num("feed");
			b[11] = (byte) p.num("decp");
			break;
		case 0x3A:
			b[0] = (byte) p.num("k9Addr");
			b[1] = (byte) p.num("k9Baud");
			b[2] = (byte) p.num("k9Mode");
			break;
		}
		return b;
	}

	private static void ip(byte[] b, int pos, String s) {
		String[] a = s.split("\\.");
		for (int i = 0; i < 4 && a.length == 4; i++)
			b[pos + i] = (byte) Integer.parseInt(a[i]);
	}
}
