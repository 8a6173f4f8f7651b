// Stands in for the UDP side common to the account resolver, the main server and the file server:
// a socket on 127.0.0.1, the frames of CUdpNormal (head 0x89ABCDEF, length, code, stat, flag, CRC16
// of the header, payload, CRC16 of all) reassembled per sender from any number of datagrams, the
// optional datagram transform of the main server, and replies split into datagrams.
package standin;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;

import keli.sensor.client.app.CTab;

public abstract class UdpServer implements Runnable {
	static final int HEAD = 0x89ABCDEF;
	/** Largest datagram a reply is sent in; longer frames go out in several. */
	static final int DATAGRAM = 16384;

	private final boolean transform;
	private final DatagramSocket socket;
	private final Map<SocketAddress, ByteArrayOutputStream> pending = new HashMap<>();

	/** One received frame. */
	public static final class Frame {
		public SocketAddress from;
		public int code, stat, flag;
		public byte[] payload;
	}

	/** port 0 takes a free port. transform: the main server's byte transform on every datagram. */
	protected UdpServer(int port, boolean transform, String name) throws java.io.IOException {
		this.transform = transform;
		socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		Thread t = new Thread(this, "standin-" + name);
		t.setDaemon(true);
		t.start();
	}

	public int port() {
		return socket.getLocalPort();
	}

	public void close() {
		socket.close();
	}

	/** Handles one whole frame; exceptions are printed and the frame dropped. */
	protected abstract void onFrame(Frame f) throws Exception;

	@Override
	public void run() {
		byte[] buf = new byte[65536];
		while (!socket.isClosed()) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				socket.receive(p);
			} catch (java.io.IOException e) {
				continue;
			}
			byte[] d = new byte[p.getLength()];
			System.arraycopy(p.getData(), 0, d, 0, d.length);
			if (transform)
				for (int i = 0; i < d.length; i++)
					d[i] = (byte) ~((d[i] & 0xFF) - 0xA5);
			ByteArrayOutputStream b = pending.computeIfAbsent(p.getSocketAddress(), k -> new ByteArrayOutputStream());
			b.write(d, 0, d.length);
			byte[] rest = b.toByteArray();
			int used = 0;
			while (true) {
				int n = take(rest, used, p.getSocketAddress());
				if (n == 0)
					break;
				used += n;
			}
			b.reset();
			b.write(rest, used, rest.length - used);
		}
	}

	/** Bytes consumed from b at pos: a whole frame (handled), garbage before a head, or 0 to wait. */
	private int take(byte[] b, int pos, SocketAddress from) {
		int n = b.length - pos;
		int head = -1;
		for (int i = pos; i + 4 <= b.length; i++)
			if (CTab.BinToInt(b, i) == HEAD) {
				head = i;
				break;
			}
		if (head < 0)
			return n > 3 ? n - 3 : 0;
		if (head > pos)
			return head - pos;
		if (n < 18)
			return 0;
		int len = CTab.BinToInt(b, pos + 4);
		if (len < 0 || len > 1 << 20 || CTab.CRC16(b, pos, 16) != CTab.BinToShort(b, pos + 16))
			return 4;
		if (n < len + 20)
			return 0;
		if (CTab.CRC16(b, pos, len + 18) != CTab.BinToShort(b, pos + len + 18))
			return 4;
		Frame f = new Frame();
		f.from = from;
		f.code = CTab.ShortToUint16(CTab.BinToShort(b, pos + 8));
		f.stat = CTab.ShortToUint16(CTab.BinToShort(b, pos + 10));
		f.flag = CTab.BinToInt(b, pos + 12);
		f.payload = new byte[len];
		System.arraycopy(b, pos + 18, f.payload, 0, len);
		try {
			onFrame(f);
		} catch (Exception e) {
			System.err.println("standin: frame 0x" + Integer.toHexString(f.code) + " failed: " + e);
			e.printStackTrace();
		}
		return len + 20;
	}

	/** A whole frame as CUdpNormal.CreateCmd builds it. */
	public static byte[] frame(int code, int stat, int flag, byte[] payload) {
		byte[] c = new byte[payload.length + 20];
		CTab.IntToBin(c, 0, HEAD);
		CTab.IntToBin(c, 4, payload.length);
		CTab.ShortToBin(c, 8, (short) code);
		CTab.ShortToBin(c, 10, (short) stat);
		CTab.IntToBin(c, 12, flag);
		CTab.ShortToBin(c, 16, CTab.CRC16(c, 0, 16));
		System.arraycopy(payload, 0, c, 18, payload.length);
		CTab.ShortToBin(c, payload.length + 18, CTab.CRC16(c, 0, payload.length + 18));
		return c;
	}

	/** Sends a frame to the sender, transformed if this server transforms, in datagrams of at most 16 KB. */
	public void send(SocketAddress to, int code, int stat, int flag, byte[] payload) throws java.io.IOException {
		byte[] c = frame(code, stat, flag, payload);
		if (transform)
			for (int i = 0; i < c.length; i++)
				c[i] = (byte) (((~c[i]) & 0xFF) + 0xA5);
		for (int pos = 0; pos < c.length; pos += DATAGRAM)
			socket.send(new DatagramPacket(c, pos, Math.min(DATAGRAM, c.length - pos), to));
	}
}
