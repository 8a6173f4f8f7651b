// Stands in for the servers' database: the records of stubs/data.txt (format at the top of that file),
// held in memory; what the app writes through the stand-ins is kept here and read back.
package standin;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import keli.sensor.client.app.CTab;

public final class Data {
	public static final Path DIR = Paths.get("stubs");
	public static final Charset GBK = Charset.forName("GBK");
	public static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	/** Every access to the records synchronizes on this. */
	public static final Object LOCK = new Object();
	private static final List<Rec> RECS = new ArrayList<>();

	/** One line of data.txt: its kind and its key=value fields, in order. */
	public static final class Rec {
		public final String kind;
		public final Map<String, String> f = new LinkedHashMap<>();

		public Rec(String kind) {
			this.kind = kind;
		}

		public String get(String key) {
			String v = f.get(key);
			return v == null ? "" : v;
		}

		public int num(String key) {
			String v = get(key);
			return v.isEmpty() ? 0 : Integer.decode(v);
		}

		public float real(String key) {
			String v = get(key);
			return v.isEmpty() ? 0 : Float.parseFloat(v);
		}

		public Rec put(String key, Object value) {
			f.put(key, String.valueOf(value));
			return this;
		}

		/** True when the comma list under key holds item. */
		public boolean lists(String key, String item) {
			for (String s : get(key).split(","))
				if (s.trim().equalsIgnoreCase(item))
					return true;
			return false;
		}

		@Override
		public String toString() {
			return kind + " " + f;
		}
	}

	private Data() {
	}

	/** (Re)reads stubs/data.txt; earlier in-memory writes are dropped. */
	public static void load() {
		List<String> lines;
		try {
			lines = Files.readAllLines(DIR.resolve("data.txt"), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException("stand-in data: " + e);
		}
		synchronized (LOCK) {
			RECS.clear();
			for (String line : lines) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#"))
					continue;
				int sp = line.indexOf(' ');
				Rec r = new Rec(sp < 0 ? line : line.substring(0, sp));
				if (sp > 0)
					for (String kv : line.substring(sp + 1).split("\\|")) {
						int eq = kv.indexOf('=');
						if (eq > 0)
							r.f.put(kv.substring(0, eq).trim(), kv.substring(eq + 1).trim());
					}
				RECS.add(r);
			}
		}
	}

	/** The records of a kind, in file order (a copy: add or remove through add/remove). */
	public static List<Rec> all(String kind) {
		List<Rec> list = new ArrayList<>();
		synchronized (LOCK) {
			for (Rec r : RECS)
				if (r.kind.equals(kind))
					list.add(r);
		}
		return list;
	}

	/** The first record of a kind whose key equals value (case-insensitive), or null. */
	public static Rec find(String kind, String key, String value) {
		for (Rec r : all(kind))
			if (r.get(key).equalsIgnoreCase(value))
				return r;
		return null;
	}

	public static Rec add(Rec r) {
		synchronized (LOCK) {
			RECS.add(r);
		}
		return r;
	}

	public static void remove(Rec r) {
		synchronized (LOCK) {
			RECS.remove(r);
		}
	}

	/** The single "server" record's value for key. */
	public static String server(String key) {
		List<Rec> s = all("server");
		return s.isEmpty() ? "" : s.get(0).get(key);
	}

	// ---------------------------------------------------------------- the devices a user sees

	public static Rec user(String name) {
		return find("user", "name", name);
	}

	/** A big user sees the devices it owns; a small user those listed in its devices field. */
	public static List<Rec> devicesOf(Rec user) {
		List<Rec> list = new ArrayList<>();
		for (Rec d : all("device"))
			if (user.num("big") != 0 ? d.get("owner").equalsIgnoreCase(user.get("name")) : user.lists("devices", d.get("sn")))
				list.add(d);
		return list;
	}

	/** The user's device with this SN, or null. */
	public static Rec deviceOf(Rec user, byte[] sn, int pos) {
		String s = CTab.SnToString(sn, pos, false);
		for (Rec d : devicesOf(user))
			if (d.get("sn").equalsIgnoreCase(s))
				return d;
		return null;
	}

	/** The small users of a big user. */
	public static List<Rec> usersOf(Rec big) {
		List<Rec> list = new ArrayList<>();
		for (Rec u : all("user"))
			if (u.get("parent").equalsIgnoreCase(big.get("name")))
				list.add(u);
		return list;
	}

	// ---------------------------------------------------------------- byte helpers for the records

	/** GBK text into max bytes at pos, NUL-padded (cut at max). */
	public static void text(byte[] b, int pos, String s, int max) {
		byte[] t = s.getBytes(GBK);
		System.arraycopy(t, 0, b, pos, Math.min(t.length, max));
	}

	/** GBK text up to the first NUL within max bytes. */
	public static String text(byte[] b, int pos, int max) {
		return new String(b, pos, CTab.Strlen(b, pos, max), GBK);
	}

	/** SN text (16 hex digits) into 8 bytes at pos. */
	public static void sn(byte[] b, int pos, String sn) {
		byte[] out = new byte[8];
		CTab.StrToBin(sn.getBytes(StandardCharsets.US_ASCII), 16, out, false);
		System.arraycopy(out, 0, b, pos, 8);
	}

	/** Time text (yyyy-MM-dd HH:mm:ss; empty = zeros) into the client's 8-byte time at pos. */
	public static void time(byte[] b, int pos, String s) {
		if (s.isEmpty())
			return;
		LocalDateTime t = LocalDateTime.parse(s, TIME);
		CTab.ShortToBin(b, pos, (short) t.getYear());
		b[pos + 2] = (byte) t.getMonthValue();
		b[pos + 3] = (byte) t.getDayOfMonth();
		b[pos + 4] = (byte) t.getHour();
		b[pos + 5] = (byte) t.getMinute();
		b[pos + 6] = (byte) t.getSecond();
	}

	/** The client's 8-byte time at pos as text. */
	public static String time(byte[] b, int pos) {
		return String.format("%04d-%02d-%02d %02d:%02d:%02d", CTab.ShortToUint16(CTab.BinToShort(b, pos)), b[pos + 2],
				b[pos + 3], b[pos + 4], b[pos + 5], b[pos + 6]);
	}

	public static String now() {
		return LocalDateTime.now().format(TIME);
	}

	/** 16 hex digits into 8 bytes at pos (permission bytes). */
	public static void hex(byte[] b, int pos, String hex) {
		for (int i = 0; i + 1 < hex.length() && i / 2 < 8; i += 2)
			b[pos + i / 2] = (byte) Integer.parseInt(hex.substring(i, i + 2), 16);
	}
}
