// Stands in for the weighing-picture server, TCP 8026 on the address SnResolver names (CPicConnect):
// plain frames as UdpServer.frame builds them. 1 init (sn8, id, index) -> sn8 + a start flag;
// 4 read (sn8, id, index, pos, size) -> same flag, sn8, id, index, pos, n, total, then the n (at most
// size) bytes of the picture from pos; 5 check (sn8, id, index, total, CRC32) -> sn8, id, index, total when the
// CRC32 is the picture's. The pictures are files stubs/pics/<SN>_<id>_<index>.jpg; for a picture
// that is not there, or a wrong CRC, no reply comes and the client times out.
package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import keli.sensor.client.app.CTab;

public class PicServer implements Runnable {
	public static final int PORT = 8026;
	private final ServerSocket server;
	private int startFlag = 100;

	public PicServer() throws IOException {
		server = new ServerSocket(PORT, 8, InetAddress.getLoopbackAddress());
		Thread t = new Thread(this, "standin-pics");
		t.setDaemon(true);
		t.start();
	}

	public void close() {
		try {
			server.close();
		} catch (IOException e) {
		}
	}

	@Override
	public void run() {
		while (!server.isClosed()) {
			try {
				final Socket s = server.accept();
				Thread t = new Thread(() -> serve(s), "standin-pics-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
			}
		}
	}

	/** The picture file of (sn, id, index), or null. */
	static byte[] picture(byte[] sn, int id, int index) throws IOException {
		Path p = Data.DIR.resolve("pics").resolve(CTab.SnToString(sn, 0, false) + "_" + CTab.IntToUint32(id) + "_" + index + ".jpg");
		return Files.isRegularFile(p) ? Files.readAllBytes(p) : null;
	}

	private void serve(Socket s) {
		try (Socket sock = s; DataInputStream in = new DataInputStream(sock.getInputStream()); OutputStream out = sock.getOutputStream()) {
			byte[] head = new byte[18];
			while (true) {
				in.readFully(head);
				int len = CTab.BinToInt(head, 4);
				if (CTab.BinToInt(head, 0) != UdpServer.HEAD || CTab.CRC16(head, 0, 16) != CTab.BinToShort(head, 16) || len < 0 || len > 1 << 20)
					return;
				byte[] rest = new byte[len + 2];
				in.readFully(rest);
				int code = CTab.ShortToUint16(CTab.BinToShort(head, 8));
				int flag = CTab.BinToInt(head, 12);
				byte[] d = new byte[Math.max(len, 24)];
				System.arraycopy(rest, 0, d, 0, len);
				byte[] pic = picture(d, CTab.BinToInt(d, 8), CTab.BinToInt(d, 12));
				if (pic == null)
					continue;
				byte[] reply;
				if (code == 1) {
					reply = new byte[12];
					System.arraycopy(d, 0, reply, 0, 8);
					CTab.IntToBin(reply, 8, ++startFlag);
				} else if (code == 4) {
					int pos = CTab.BinToInt(d, 16);
					int n = Math.max(0, Math.min(CTab.BinToInt(d, 20), pic.length - pos));
					reply = new byte[28 + n];
					System.arraycopy(d, 0, reply, 0, 20);
					CTab.IntToBin(reply, 20, n);
					CTab.IntToBin(reply, 24, pic.length);
					if (n > 0)
						System.arraycopy(pic, pos, reply, 28, n);
				} else if (code == 5 && CTab.BinToInt(d, 16) == pic.length && CTab.BinToInt(d, 20) == CTab.CRC32(pic, 0, pic.length)) {
					reply = new byte[20];
					System.arraycopy(d, 0, reply, 0, 20);
				} else {
					continue;
				}
				out.write(UdpServer.frame(code, 0, flag, reply));
				out.flush();
			}
		} catch (IOException e) {
		}
	}
}
