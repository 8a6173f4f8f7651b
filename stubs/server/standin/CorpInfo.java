// Stands in for the main server's 0x2020 (SettingMenuActivity): the user's WeChat work company, the
// data.txt "corp" line: id (128 bytes), secret (512) and the URL of its QR picture (256), which the
// HTTP stand-in serves from the file the record names. A user with no company gets zeros.
package standin;

import standin.Data.Rec;

public final class CorpInfo implements MainServer.Handler {
	@Override
	public byte[] handle(MainServer.Req r) {
		byte[] b = new byte[128 + 512 + 256];
		Rec c = Data.find("corp", "user", r.userName);
		if (c != null) {
			Data.text(b, 0, c.get("id"), 128);
			Data.text(b, 128, c.get("secret"), 512);
			Data.text(b, 640, Servers.url("/" + c.get("qr")), 256);
		}
		return b;
	}
}
