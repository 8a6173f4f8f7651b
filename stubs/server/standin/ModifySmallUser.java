// Stands in for the main server's 0x2007 (create or change a sub-user from a USER_DETAIL_INFO,
// CUserBase): the data.txt "user" record is added or its fields replaced.
package standin;

import java.time.LocalDate;

import keli.sensor.client.app.CTab;
import standin.Data.Rec;

/**
 * 0x2007: USER_DETAIL_INFO -> a new sub-user "<big user>_<name>", or the big user's sub-user with
 * password, company, contact, phone, permissions and devices replaced. Stat 4 (invalid data) for a
 * requester that is no big user, a bad password, another name or one taken elsewhere; stat 2 for a
 * device that is not the big user's own.
 */
public final class ModifySmallUser implements MainServer.Handler {
	@Override
	public byte[] handle(MainServer.Req r) {
		byte[] d = r.data();
		String big = r.user.get("name");
		String name = d.length >= SmallUserDetail.DETAIL ? Data.text(d, 0, 16) : "";
		String pass = d.length >= SmallUserDetail.DETAIL ? Data.text(d, 16, 16) : "";
		Rec u = Data.user(name);
		if (r.user.num("big") == 0 || !SmallUserDetail.valid(pass)) {
			r.stat = 4;
			return new byte[0];
		}
		if (u == null ? !SmallUserDetail.valid(name) || !name.startsWith(big + "_") : !u.get("parent").equalsIgnoreCase(big)) {
			r.stat = 4;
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
