// Stands in for the main server's sub-user and password commands (CUserClient channel commands):
// 0x2005 read a sub-user's USER_DETAIL_INFO, 0x2006 delete a sub-user, 0x2007 create or change a
// sub-user from a USER_DETAIL_INFO, 0x2008 change the logged-in user's password. The sub-users are
// the data.txt "user" records whose parent is the requesting big user; writes go into those records.
package standin;

import java.time.LocalDate;

import keli.sensor.client.app.CTab;
import standin.Data.Rec;

public final class Users {
	/** USER_DETAIL_INFO (CUserBase), 832 bytes. */
	static final int DETAIL = 832;

	private Users() {
	}

	/** The requester's sub-user named by the 16 bytes at pos, or null (stat 0x0A: no such user). */
	static Rec subUser(MainServer.Req r, byte[] d, int pos) {
		Rec u = d.length >= pos + 16 ? Data.user(Data.text(d, pos, 16)) : null;
		if (u == null || !u.get("parent").equalsIgnoreCase(r.user.get("name"))) {
			r.stat = 0x0A;
			return null;
		}
		return u;
	}

	/** 4 to 15 of [0-9A-Za-z_], as CUserBase.UserOk/PassOk take a name or password. */
	static boolean valid(String s) {
		return s.matches("[0-9A-Za-z_]{4,15}");
	}

	/** 0x2005: user16 -> the sub-user's USER_DETAIL_INFO. */
	public static final class Detail implements MainServer.Handler {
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

	/** 0x2006: user16 -> the sub-user is removed. */
	public static final class Delete implements MainServer.Handler {
		@Override
		public byte[] handle(MainServer.Req r) {
			Rec u = subUser(r, r.data(), 0);
			if (u != null)
				Data.remove(u);
			return new byte[0];
		}
	}

	/**
	 * 0x2007: USER_DETAIL_INFO -> a new sub-user "<big user>_<name>" (stat 6 for another name or one
	 * taken elsewhere), or the big user's sub-user with password, company, contact, phone, permissions
	 * and devices replaced. Devices must be the big user's own (else stat 2); a bad password is 0x81.
	 */
	public static final class Modify implements MainServer.Handler {
		@Override
		public byte[] handle(MainServer.Req r) {
			byte[] d = r.data();
			String big = r.user.get("name");
			String name = d.length >= DETAIL ? Data.text(d, 0, 16) : "";
			String pass = d.length >= DETAIL ? Data.text(d, 16, 16) : "";
			Rec u = Data.user(name);
			if (r.user.num("big") == 0 || !valid(pass)) {
				r.stat = 0x81;
				return new byte[0];
			}
			if (u == null ? !valid(name) || !name.startsWith(big + "_") : !u.get("parent").equalsIgnoreCase(big)) {
				r.stat = 6;
				return new byte[0];
			}
			StringBuilder devices = new StringBuilder();
			int n = CTab.BinToShort(d, 190);
			for (int i = 0; i < n && i < 80; i++) {
				Rec dev = Data.deviceOf(r.user, d, 192 + i * 8);
				if (dev == null) {
					r.stat = 2;
					return new byte[0];
				}
				devices.append(devices.length() == 0 ? "" : ",").append(dev.get("sn"));
			}
			StringBuilder limit = new StringBuilder();
			for (int i = 0; i < 8; i++)
				limit.append(String.format("%02X", d[164 + i]));
			if (u == null)
				u = Data.add(new Rec("user")).put("name", name).put("big", 0).put("parent", big)
						.put("created", LocalDate.now());
			u.put("pass", pass).put("company", Data.text(d, 32, 32)).put("manager", Data.text(d, 64, 16))
					.put("phone", Data.text(d, 80, 16)).put("limit", limit).put("devices", devices);
			return new byte[0];
		}
	}

	/**
	 * 0x2008: new password16 -> the logged-in user's password; stat 3 (no permission to change the
	 * password) for a user whose data.txt record has fixpass=1, 0x81 for an invalid password.
	 */
	public static final class Password implements MainServer.Handler {
		@Override
		public byte[] handle(MainServer.Req r) {
			byte[] d = r.data();
			String pass = d.length >= 16 && CTab.Strlen(d, 0, 16) < 16 ? Data.text(d, 0, 16) : "";
			if (r.user.num("fixpass") != 0)
				r.stat = 3;
			else if (!valid(pass))
				r.stat = 0x81;
			else
				r.user.put("pass", pass);
			return new byte[0];
		}
	}
}
