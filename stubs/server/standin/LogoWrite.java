// Stands in for the main server's 0x2046: the user's "normal" LOGO record (352 bytes, CUserBase.LOGO;
// CustomerTextActivity) replaces the data.txt "logo" line with normal=1 of that user, so the next
// login reply carries it.
package standin;

import standin.Data.Rec;

public final class LogoWrite implements MainServer.Handler {
	@Override
	public byte[] handle(MainServer.Req r) {
		byte[] d = r.data();
		if (d.length < 352) {
			r.stat = 3;
			return new byte[0];
		}
		Rec l = Records.logoOf(r.userName, true);
		if (l == null)
			l = Data.add(new Rec("logo").put("user", r.userName).put("normal", 1));
		l.put("code", Data.text(d, 16, 16)).put("company", Data.text(d, 32, 32)).put("company_t", Data.text(d, 64, 32))
				.put("program", Data.text(d, 96, 32)).put("right", Data.text(d, 128, 48))
				.put("right_e", Data.text(d, 176, 48)).put("phone1", Data.text(d, 224, 32))
				.put("phone2", Data.text(d, 256, 32)).put("url", Data.text(d, 288, 64));
		return new byte[0];
	}
}
