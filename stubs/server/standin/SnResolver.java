// Stands in for the SN resolvers on UDP 8090: "dns.picserver.example" (CPicDown: which picture
// server holds a device's weighing pictures) and "dns.video-server.example" (NetworkVideoInfoActivity:
// which video server serves a device); stubs/hosts points both names at 127.0.0.1, so this one server
// answers both. Request: code 0xFFFF, payload sn8 + 8 zero bytes, each +0xAA. Reply: 36 bytes, payload
// sn8 + IPv4 + 4 zero bytes, each +0xAA. A device of stubs/data.txt gets the picture server
// (PicServer, 127.0.0.1); an SN neither lookup knows gets no reply.
//
// HOOK FOR THE VIDEO ANSWER: set SnResolver.video to a Lookup that returns the video server's IPv4 for
// the SNs it serves (null for others); it is asked first, the picture lookup after it.
package standin;

public class SnResolver extends UdpServer {
	public static final int PORT = 8090;

	/** SN (16 hex digits) to an IPv4 address, or null when this lookup does not know the SN. */
	public interface Lookup {
		byte[] ip(String sn);
	}

	/** The video servers' answer (devices task); null = none. */
	public static volatile Lookup video;

	/** The picture servers' answer: every device of data.txt has its pictures on PicServer. */
	public static final Lookup PICTURES = sn -> Data.find("device", "sn", sn) != null ? new byte[] { 127, 0, 0, 1 } : null;

	public SnResolver() throws java.io.IOException {
		super(PORT, false, "sn-resolver");
	}

	@Override
	protected void onFrame(Frame f) throws Exception {
		if (f.code != 0xFFFF || f.payload.length < 8)
			return;
		byte[] p = new byte[16];
		for (int i = 0; i < 8; i++)
			p[i] = (byte) (f.payload[i] - 0xAA);
		String sn = keli.sensor.client.app.CTab.SnToString(p, 0, false);
		byte[] ip = null;
		synchronized (Data.LOCK) {
			Lookup v = video;
			if (v != null)
				ip = v.ip(sn);
			if (ip == null)
				ip = PICTURES.ip(sn);
		}
		if (ip == null)
			return;
		System.arraycopy(ip, 0, p, 8, 4);
		for (int i = 0; i < p.length; i++)
			p[i] = (byte) (p[i] + 0xAA);
		send(f.from, f.code, 0, f.flag, p);
	}
}
