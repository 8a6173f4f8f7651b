// Stands in for the main server's 0x2008 (change the logged-in user's password): the new password
// replaces the "pass" of the user's data.txt record, which later requests and logins are checked with.
package standin;

import keli.sensor.client.app.CTab;

/**
 * 0x2008: new password16 -> the logged-in user's password; stat 3 (no permission to change the
 * password) for a user whose data.txt record has fixpass=1, 4 (invalid data) for an invalid password.
 */
public final class ModifyPassword implements MainServer.Handler {
	@Override
	public byte[] handle(MainServer.Req r) {
		byte[] d = r.data();
		String pass = d.length >= 16 && CTab.Strlen(d, 0, 16) < 16 ? Data.text(d, 0, 16) : "";
		if (r.user.num("fixpass") != 0)
			r.stat = 3;
		else if (!SmallUserDetail.valid(pass))
			r.stat = 4;
		else
			r.user.put("pass", pass);
		return new byte[0];
	}
}
