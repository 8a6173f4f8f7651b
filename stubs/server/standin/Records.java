// Stands in for the main server's record encoding: the data.txt records (standin.Data) as the byte
// layouts CUserBase's inner classes read (GPRS_BASE_INFO, USER_BASE_INFO, GPRS_ALM, GPRS_HENG, LOGO).
package standin;

import keli.sensor.client.app.CTab;
import standin.Data.Rec;

/**
 * Encodes data.txt records into fixed-size byte arrays at fixed offsets, leaving every byte it
 * does not write as zero; device and userBase write their two CRC16 fields last, over bytes
 * already filled (SN or name, then everything before the CRCs), so any field set after them would
 * not be covered, and logoOf returns the first logo record matching user (ignoring case) and the
 * normal flag.
 */
public final class Records {
	private Records() {
	}

	/** GPRS_BASE_INFO, 84 bytes; snCrc = CRC16 of the SN, dataCrc = CRC16 of bytes 0..79. */
	public static byte[] device(Rec d) {
		byte[] b = new byte[84];
		Data.sn(b, 0, d.get("sn"));
		Data.text(b, 8, d.get("addr"), 32);
		b[40] = (byte) d.num("online");
		b[41] = (byte) d.num("longOff");
		b[42] = (byte) d.num("service");
		b[46] = (byte) d.num("installed");
		b[47] = (byte) d.num("video");
		CTab.ShortToBin(b, 78, (short) d.num("serviceCrc"));
		CTab.FloatToBin(b, 48, d.real("totalJin"));
		CTab.ShortToBin(b, 52, DeviceServer.deadlineDays(d));
		b[54] = (byte) d.num("stat");
		b[55] = (byte) d.num("type");
		CTab.IntToBin(b, 56, d.num("total"));
		CTab.IntToBin(b, 60, d.num("jin"));
		CTab.IntToBin(b, 64, d.num("chu"));
		CTab.ShortToBin(b, 68, (short) d.num("hengNum"));
		b[70] = (byte) d.num("detail");
		CTab.ShortToBin(b, 80, CTab.CRC16(b, 0, 8));
		CTab.ShortToBin(b, 82, CTab.CRC16(b, 0, 80));
		return b;
	}

	/** USER_BASE_INFO, 72 bytes; userCrc = CRC16 of the name, dataCrc = CRC16 of bytes 0..67. */
	public static byte[] userBase(Rec u) {
		byte[] b = new byte[72];
		Data.text(b, 0, u.get("name"), 16);
		Data.text(b, 16, u.get("pass"), 16);
		Data.text(b, 32, u.get("company"), 32);
		b[64] = (byte) u.num("logined");
		b[65] = (byte) u.num("type");
		CTab.ShortToBin(b, 66, (short) Data.devicesOf(u).size());
		CTab.ShortToBin(b, 68, CTab.CRC16(b, 0, 16));
		CTab.ShortToBin(b, 70, CTab.CRC16(b, 0, 68));
		return b;
	}

	/** GPRS_ALM, 20 bytes. */
	public static byte[] alarm(Rec a) {
		byte[] b = new byte[20];
		Data.sn(b, 0, a.get("sn"));
		b[8] = (byte) a.num("code");
		b[9] = (byte) a.num("addr");
		Data.time(b, 12, a.get("time"));
		return b;
	}

	/** GPRS_HENG, 256 bytes: SN, HENG_RECORD (240), createTime. */
	public static byte[] heng(Rec h) {
		byte[] b = new byte[256];
		Data.sn(b, 0, h.get("sn"));
		int r = 8;
		Data.text(b, r, h.get("che"), 11);
		Data.text(b, r + 11, h.get("huo"), 19);
		b[r + 30] = (byte) h.num("state");
		CTab.IntToBin(b, r + 32, h.num("mao"));
		CTab.IntToBin(b, r + 36, h.num("pi"));
		CTab.IntToBin(b, r + 40, h.num("jing"));
		Data.text(b, r + 44, h.get("chu"), 24);
		Data.text(b, r + 68, h.get("jin"), 24);
		Data.text(b, r + 92, h.get("yun"), 24);
		CTab.IntToBin(b, r + 116, h.num("pic"));
		b[r + 120] = (byte) h.num("picNum");
		Data.text(b, r + 121, h.get("si"), 9);
		Data.text(b, r + 130, h.get("bang"), 18);
		CTab.FloatToBin(b, r + 148, h.real("jia"));
		CTab.FloatToBin(b, r + 152, h.real("jinf"));
		CTab.FloatToBin(b, r + 156, h.real("kou"));
		Data.text(b, r + 160, h.get("bei1"), 24);
		Data.text(b, r + 184, h.get("bei2"), 24);
		Data.text(b, r + 208, h.get("bei3"), 24);
		Data.time(b, r + 232, h.get("first"));
		Data.time(b, 248, h.get("time"));
		return b;
	}

	/** LOGO, 352 bytes (all zero for null). */
	public static byte[] logo(Rec l) {
		byte[] b = new byte[352];
		if (l == null)
			return b;
		Data.text(b, 0, l.get("user"), 16);
		Data.text(b, 16, l.get("code"), 16);
		Data.text(b, 32, l.get("company"), 32);
		Data.text(b, 64, l.get("company_t"), 32);
		Data.text(b, 96, l.get("program"), 32);
		Data.text(b, 128, l.get("right"), 48);
		Data.text(b, 176, l.get("right_e"), 48);
		Data.text(b, 224, l.get("phone1"), 32);
		Data.text(b, 256, l.get("phone2"), 32);
		Data.text(b, 288, l.get("url"), 64);
		return b;
	}

	/** The user's LOGO record (normal or custom), or null. */
	public static Rec logoOf(String user, boolean normal) {
		for (Rec l : Data.all("logo"))
			if (l.get("user").equalsIgnoreCase(user) && (l.num("normal") != 0) == normal)
				return l;
		return null;
	}
}
