// Stands in for the main server's 0x2005 (read a sub-user's USER_DETAIL_INFO, CUserBase): the
// data.txt "user" record of a sub-user of the requesting big user (stat 8, record not found, for
// any other name).
package standin;

import java.time.LocalDate;

import keli.sensor.client.app.CTab;
import standin.Data.Rec;

/** 0x2005: user16 -> the sub-user's USER_DETAIL_INFO. */
public final class SmallUserDetail implements MainServer.Handler {
	/** USER_DETAIL_INFO (CUserBase), 832 bytes. */
	static final int DETAIL = 832;

	/** The requester's sub-user named by the 16 bytes at pos, or null (stat 8: record not found). */
	static Rec subUser(MainServer.Req r, byte[] d, int pos) {
		Rec u = d.length >= pos + 16 ? Data.user(Data.text(d, pos, 16)) : null;
		if (u == null || !u.get("parent").equalsIgnoreCase(r.user.get("name"))) {
			r.stat = 8;
			return null;
		}
		return u;
	}

	/** 4 to 15 of [0-9A-Za-z_], as CUserBase.UserOk/PassOk take a name or password. */
	static boolean valid(String s) {
		return s.matches("[0-9A-Za-z_]{4,15}");
	}

	@Override
	public byte[] handle(MainServer.Req r) {
		Rec u = subUser(r, r.data(), 0);
		if (u == null)
			return new byte[0];
		byte[] b = new byte[DETAIL];
		Data.text(b, 0, u.get("name"), 16);
		Data.text(b, 16, u.get("pass"), 16);
		Data.text(b, 32, u.get("company"), 32);
		Data.text(b, 64, u.get("manager"), 16);
		Data.text(b, 80, u.get("phone"), 16);
		Data.hex(b, 164, u.get("limit"));
		if (!u.get("created").isEmpty()) {
			// 7 bits year - 2000, 4 bits month, 5 bits day, high byte first (SmallUserInfoActivity)
			LocalDate c = LocalDate.parse(u.get("created"));
			int v = (c.getYear() - 2000) << 9 | c.getMonthValue() << 5 | c.getDayOfMonth();
			b[180] = (byte) (v >> 8);
			b[181] = (byte) v;
		}
		b[188] = (byte) u.num("logined");
		b[189] = (byte) u.num("type");
		String[] sns = u.get("devices").isEmpty() ? new String[0] : u.get("devices").split(",");
		CTab.ShortToBin(b, 190, (short) sns.length);
		for (int i = 0; i < sns.length && i < 80; i++)
			Data.sn(b, 192 + i * 8, sns[i].trim());
		return b;
	}
}
