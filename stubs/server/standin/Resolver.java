// Stands in for the account resolver "resolver.example", UDP 8089 (CUserBase.getServerDNS): command
// 0xFFFE with the user name (+0xAA on each byte) is answered by the 104-byte reply the client checks,
// naming the main server as the text "127.0.0.1" and its port.
package standin;

import keli.sensor.client.app.CTab;

public class Resolver extends UdpServer {
	public static final int PORT = 8089;
	private final int mainPort;

	public Resolver(int mainPort) throws java.io.IOException {
		super(PORT, false, "resolver");
		this.mainPort = mainPort;
	}

	@Override
	protected void onFrame(Frame f) throws Exception {
		if (f.code != 0xFFFE || f.payload.length < 16)
			return;
		byte[] p = new byte[84];
		for (int i = 0; i < 16; i++)
			p[i] = (byte) (f.payload[i] - 0xAA);
		Data.text(p, 16, "127.0.0.1", 64);
		CTab.IntToBin(p, 80, mainPort);
		for (int i = 0; i < p.length; i++)
			p[i] = (byte) (p[i] + 0xAA);
		send(f.from, f.code, 0, f.flag, p);
	}
}
