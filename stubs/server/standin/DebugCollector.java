// Stands in for the debug collector that the server names in its debug switch (0x21FF; app/CDebug):
// plain frames on a free UDP port of 127.0.0.1. It keeps every frame the client sends (code 1: a
// report, the debug user name then the picture client's and the user client's debug information;
// code 2: the answer to a query), acknowledges each report with the user name, as CDebug waits for
// before it sends the next, and can query the client (code 2: user name, function code). Each frame
// kept is printed as one line (user, code, length), as the start prints toasts.
package standin;

import java.net.SocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import keli.sensor.client.app.CTab;

public class DebugCollector extends UdpServer {
	/** The frames received, oldest first. */
	public final List<Frame> frames = new CopyOnWriteArrayList<>();
	private volatile SocketAddress client;

	public DebugCollector() throws java.io.IOException {
		super(0, false, "debug");
	}

	@Override
	protected void onFrame(Frame f) throws Exception {
		if (f.payload.length < 16)
			return;
		frames.add(f);
		client = f.from;
		System.out.println("debug report: " + Data.text(f.payload, 0, 16) + ", code " + f.code + ", " + f.payload.length + " bytes");
		if (f.code == 1)
			send(f.from, 1, 0, f.flag, java.util.Arrays.copyOf(f.payload, 16));
	}

	/** Asks the client that last reported for one of CDebug's function codes. */
	public void query(byte[] user, int funCode) throws java.io.IOException {
		byte[] p = new byte[20];
		System.arraycopy(user, 0, p, 0, 16);
		CTab.IntToBin(p, 16, funCode);
		send(client, 2, 0, 1, p);
	}
}
