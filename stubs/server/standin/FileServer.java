// Stands in for the file server, UDP 8020 on the main server's address, plain frames (CFileClient):
// 8720 file info (size, CRC32), 8722 download chunk, 8721 upload chunk. Files are the "file" records
// of stubs/data.txt (user, name, path under stubs/); an upload replaces the user's file of that name
// in memory, so later infos and downloads return it.
package standin;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import keli.sensor.client.app.CTab;
import standin.Data.Rec;

public class FileServer extends UdpServer {
	public static final int PORT = 8020;
	/** Uploaded files by "user/name". */
	public static final Map<String, byte[]> UPLOADS = new HashMap<>();

	public FileServer() throws java.io.IOException {
		super(PORT, false, "file");
	}

	/** The user's file of that name: the last upload, else the data.txt file, else null. */
	public static byte[] file(String user, String name) throws java.io.IOException {
		synchronized (UPLOADS) {
			byte[] up = UPLOADS.get(user + "/" + name);
			if (up != null)
				return up;
		}
		for (Rec f : Data.all("file"))
			if (f.get("user").equalsIgnoreCase(user) && f.get("name").equals(name))
				return Files.readAllBytes(Data.DIR.resolve(f.get("path")));
		return null;
	}

	@Override
	protected void onFrame(Frame f) throws Exception {
		byte[] p = f.payload;
		if (p.length < 36)
			return;
		byte[] up = new byte[32];
		CTab.SimpleDecode(p, 0, up, 0, 32);
		String user = Data.text(up, 0, 16);
		Rec u = Data.user(user);
		if (u == null || !u.get("pass").equals(Data.text(up, 16, 16)))
			return;
		boolean info = f.code == 8720;
		String name = Data.text(p, info ? 32 : 36, 128);
		int pos = CTab.BinToInt(p, 32);
		byte[] body;
		if (info) {
			byte[] file = file(user, name);
			body = new byte[8];
			if (file != null) {
				CTab.IntToBin(body, 0, file.length);
				CTab.IntToBin(body, 4, CTab.CRC32(file, 0, file.length));
			}
		} else if (f.code == 8722) {
			byte[] file = file(user, name);
			int len = file == null || pos < 0 || pos > file.length ? 0 : Math.min(8192, file.length - pos);
			body = new byte[8 + len];
			CTab.IntToBin(body, 0, pos);
			CTab.IntToBin(body, 4, len);
			if (len > 0)
				System.arraycopy(file, pos, body, 8, len);
		} else if (f.code == 8721 && p.length > 164) {
			int len = p.length - 164;
			synchronized (UPLOADS) {
				byte[] old = pos == 0 ? new byte[0] : UPLOADS.getOrDefault(user + "/" + name, new byte[0]);
				byte[] file = Arrays.copyOf(old, Math.max(old.length, pos + len));
				System.arraycopy(p, 164, file, pos, len);
				UPLOADS.put(user + "/" + name, file);
			}
			body = new byte[8];
			CTab.IntToBin(body, 0, pos);
			CTab.IntToBin(body, 4, len);
		} else
			return;
		byte[] reply = new byte[32 + body.length];
		System.arraycopy(p, 0, reply, 0, 32);
		System.arraycopy(body, 0, reply, 32, body.length);
		send(f.from, f.code, 0, f.flag, reply);
	}
}
