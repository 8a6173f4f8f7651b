// Stands in for the main server (UDP, a free port the resolver names; CUserBase/CUserClient): frames
// with the datagram transform, login 0x2001, the device list 0x2002, the user list 0x2004, the alarm
// and weighing-record polls 0x2101/0x2102 with their acks 0x2105/0x2106, logout 0x200F, and the
// generic channel 0x10FE/0x10FF that forwards D39 frames to a device. Answers come from standin.Data.
//
// HOW TO ADD A COMMAND OR AN INSTRUMENT:
//  - A command code: write a class in stubs/server/standin/ implementing MainServer.Handler and add
//    ONE line to the registration block below: HANDLERS.put(0x2003, new DeviceDetail());
//    handle(r) gets the request (r.user = the data.txt user whose name and password the request's
//    32-byte user block carries; r.data() = the payload after that block) and returns the reply
//    payload AFTER the user block (the core echoes the block, the code and the flag), or null for no
//    reply; set r.stat for a result code other than 0. Requests of an unknown user or with a wrong
//    password get stat 1 before any handler runs; codes with no handler get stat 0x81.
//  - A device type for the channel 0x10FE/0x10FF (request: sn8, sn8, D39 frame): implement
//    MainServer.Instrument and add ONE line: INSTRUMENTS.put(1, new D39Instrument()); (1 D39, 2 K9W,
//    14 D28). answer() gets host code, guest code and the frame's data and returns the data of the
//    device's reply frame after its guest code (the core frames it with host|0x80 and wraps it in the
//    forwarded layout, see fwd()), or null (stat 9). The SN must be one of the user's devices (else
//    stat 2) and online (else stat 5). fwd() and d39() are public for handlers such as 0x1003.
package standin;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import keli.sensor.client.app.CTab;
import standin.Data.Rec;

public class MainServer extends UdpServer {

	/** Answers one command code; see the top of this file. */
	public interface Handler {
		byte[] handle(Req r) throws Exception;
	}

	/** Answers the D39 frames the channel forwards to one type of device; see the top of this file. */
	public interface Instrument {
		byte[] answer(Req r, Rec device, int host, int guest, byte[] data) throws Exception;
	}

	public static final Map<Integer, Handler> HANDLERS = new HashMap<>();
	public static final Map<Integer, Instrument> INSTRUMENTS = new HashMap<>();

	static {
		// ---- registration: one line per command code / device type ----
		HANDLERS.put(0x2001, MainServer::login);
		HANDLERS.put(0x2002, r -> delta(r, Data.devicesOf(r.user), true));
		HANDLERS.put(0x2004, r -> delta(r, r.user.num("big") != 0 ? Data.usersOf(r.user) : new ArrayList<>(), false));
		HANDLERS.put(0x2101, r -> poll(r, "alarm"));
		HANDLERS.put(0x2102, r -> poll(r, "heng"));
		HANDLERS.put(0x2105, r -> ack(r, "alarm"));
		HANDLERS.put(0x2106, r -> ack(r, "heng"));
		HANDLERS.put(0x200F, r -> {
			r.user.put("logined", 0);
			return new byte[0];
		});
		HANDLERS.put(0x2005, new SmallUserDetail());
		HANDLERS.put(0x2006, new DeleteSmallUser());
		HANDLERS.put(0x2007, new ModifySmallUser());
		HANDLERS.put(0x2008, new ModifyPassword());
		HANDLERS.put(0x10FE, MainServer::chanel);
		HANDLERS.put(0x10FF, MainServer::chanel);
		// devices: the instruments and the device commands (DeviceServer, Instruments)
		INSTRUMENTS.put(1, new Instruments());
		INSTRUMENTS.put(14, INSTRUMENTS.get(1));
		INSTRUMENTS.put(2, INSTRUMENTS.get(1)); // params: the K9W codes and the parameter blocks (Params)
		HANDLERS.put(0x1003, DeviceServer::realData);
		HANDLERS.put(0x2003, DeviceServer::detail);
		HANDLERS.put(0x200A, DeviceServer::remark);
		HANDLERS.put(0x2045, DeviceServer::transfer);
		HANDLERS.put(0x2011, DeviceServer::users);
		HANDLERS.put(0x200D, DeviceServer::readDeadline);
		HANDLERS.put(0x200E, DeviceServer::writeDeadline);
		HANDLERS.put(0x2010, DeviceServer::fun);
		SnResolver.video = DeviceServer::videoServer;
		HANDLERS.put(0x200B, new SmsPhones());
		HANDLERS.put(0x200C, new SmsPhones());
		HANDLERS.put(0x2009, new Feedbacks());
		HANDLERS.put(0x2044, new Feedbacks());
		HANDLERS.put(0x2046, new LogoWrite());
		HANDLERS.put(0x2020, new CorpInfo());
		// records: weighing-record queries (HengQueries)
		HANDLERS.put(0x2104, HengQueries::history);
		HANDLERS.put(0x2110, HengQueries::mulHistory);
		HANDLERS.put(0x2111, HengQueries::mulCount);
		HANDLERS.put(0x2012, HengQueries::microApp);
		HANDLERS.put(0x2099, HengQueries::monthTotal);
		HANDLERS.put(0x210E, HengQueries::dayData);
		// alarms-repair: alarm history (AlarmHistory), service and repair orders (Service)
		HANDLERS.put(0x2103, new AlarmHistory());
		for (int c = 0x2107; c <= 0x210D; c++) HANDLERS.put(c, new Service());
	}

	/** One request. */
	public static final class Req {
		public SocketAddress from;
		public int code, flag;
		/** The whole payload, the 32-byte user block first. */
		public byte[] payload;
		/** The data.txt user the user block names (password checked; null only for 0x2001). */
		public Rec user;
		public String userName, pass;
		/** Result code of the reply, 0 = OK. */
		public int stat;

		/** The payload after the user block. */
		public byte[] data() {
			byte[] d = new byte[payload.length - 32];
			System.arraycopy(payload, 32, d, 0, d.length);
			return d;
		}
	}

	public MainServer() throws java.io.IOException {
		super(0, true, "main");
	}

	@Override
	protected void onFrame(Frame f) throws Exception {
		if (f.payload.length < 32)
			return;
		Req r = new Req();
		r.from = f.from;
		r.code = f.code;
		r.flag = f.flag;
		r.payload = f.payload;
		byte[] up = new byte[32];
		CTab.SimpleDecode(f.payload, 0, up, 0, 32);
		r.userName = Data.text(up, 0, 16);
		r.pass = Data.text(up, 16, 16);
		byte[] body;
		synchronized (Data.LOCK) {
			Rec u = Data.user(r.userName);
			if (u != null && u.get("pass").equals(r.pass))
				r.user = u;
			Handler h = HANDLERS.get(f.code);
			if (r.user == null && f.code != 0x2001) {
				r.stat = 1;
				body = new byte[0];
			} else if (h == null) {
				System.err.println("standin: no handler for command 0x" + Integer.toHexString(f.code));
				r.stat = 0x81;
				body = new byte[0];
			} else {
				body = h.handle(r);
			}
		}
		if (body == null)
			return;
		byte[] p = new byte[32 + body.length];
		System.arraycopy(f.payload, 0, p, 0, 32);
		System.arraycopy(body, 0, p, 32, body.length);
		send(f.from, f.code, r.stat, f.flag, p);
		if (f.code == 0x2001 && r.stat == 0 && r.user.num("debug") != 0)
			send(f.from, 0x21FF, 0, f.flag, debugSwitch(p, r.userName));
	}

	/** 0x21FF: the user block, then the debug user name, the collector's IP and its port. */
	static byte[] debugSwitch(byte[] userBlock, String user) {
		byte[] p = new byte[56];
		System.arraycopy(userBlock, 0, p, 0, 32);
		Data.text(p, 32, user, 16);
		p[48] = 127;
		p[51] = 1;
		CTab.IntToBin(p, 52, Servers.debug().port());
		return p;
	}

	/** 0x2001: stat 1 unknown user, 2 wrong password, 11 custom code not accepted; else the 1500-byte login info. */
	static byte[] login(Req r) {
		Rec u = Data.user(r.userName);
		String custom = Data.text(r.payload, 36, 16);
		String accepted = Data.server("custom");
		if (u == null)
			r.stat = 1;
		else if (r.user == null)
			r.stat = 2;
		else if (!accepted.isEmpty() && !("," + accepted + ",").contains("," + custom + ","))
			r.stat = 11;
		if (r.stat != 0)
			return new byte[0];
		byte[] b = new byte[1500];
		CTab.IntToBin(b, 0, r.flag);
		CTab.IntToBin(b, 4, u.num("big"));
		Data.hex(b, 8, u.get("limit"));
		Data.time(b, 16, u.get("last"));
		CTab.ShortToBin(b, 24, (short) Integer.parseInt("0" + Data.server("appVersion")));
		String apk = Data.server("apk");
		if (!apk.isEmpty())
			Data.text(b, 28, Servers.url("/" + apk), 256);
		System.arraycopy(Records.logo(Records.logoOf(r.userName, false)), 0, b, 540, 352);
		b[892] = (byte) Integer.parseInt("0" + Data.server("tipType"));
		Data.text(b, 893, Data.server("tipContent"), 255);
		System.arraycopy(Records.logo(Records.logoOf(r.userName, true)), 0, b, 1148, 352);
		u.put("last", Data.now());
		u.put("logined", 1);
		return b;
	}

	/**
	 * 0x2002 / 0x2004: the request lists (idCrc, dataCrc) of the records the client holds. When the
	 * ids are exactly the server's, only changed records go out (refreshAll 0); else all (refreshAll 1).
	 */
	static byte[] delta(Req r, List<Rec> recs, boolean devices) {
		byte[] d = r.data();
		Set<Integer> ids = new HashSet<>(), pairs = new HashSet<>();
		for (int i = 0; i + 4 <= d.length; i += 4) {
			ids.add(CTab.BinToShort(d, i) & 0xFFFF);
			pairs.add(CTab.BinToInt(d, i));
		}
		int size = devices ? 84 : 72;
		List<byte[]> all = new ArrayList<>(), changed = new ArrayList<>();
		boolean same = d.length / 4 == recs.size();
		for (Rec x : recs) {
			byte[] b = devices ? Records.device(x) : Records.userBase(x);
			all.add(b);
			same &= ids.contains(CTab.BinToShort(b, size - 4) & 0xFFFF);
			if (!pairs.contains(CTab.BinToInt(b, size - 4)))
				changed.add(b);
		}
		List<byte[]> out = same ? changed : all;
		byte[] p = new byte[4 + out.size() * size];
		CTab.IntToBin(p, 0, same ? 0 : 1);
		for (int i = 0; i < out.size(); i++)
			System.arraycopy(out.get(i), 0, p, 4 + i * size, size);
		return p;
	}

	/** Last batch sent per session (user@client address) and kind, marked delivered when the client acks it. */
	private static final Map<String, List<Rec>> SENT = new HashMap<>();

	/**
	 * 0x2101 / 0x2102: the alarms or weighing records of the user's devices not yet acked in this session
	 * (at most 64). Delivery is kept per session, user@client address, in the record's "acked" list, so a
	 * client left running by an earlier test takes nothing from a new one; a plain user name there (as
	 * data.txt may set it) means delivered to that user for good.
	 */
	static byte[] poll(Req r, String kind) {
		String session = r.userName + "@" + r.from;
		List<Rec> batch = new ArrayList<>();
		List<Rec> devs = Data.devicesOf(r.user);
		for (Rec x : Data.all(kind)) {
			boolean mine = false;
			for (Rec dev : devs)
				mine |= dev.get("sn").equalsIgnoreCase(x.get("sn"));
			if (mine && !x.lists("acked", session) && !x.lists("acked", r.userName) && batch.size() < 64)
				batch.add(x);
		}
		SENT.put(session + kind, batch);
		int size = kind.equals("alarm") ? 20 : 256;
		byte[] p = new byte[batch.size() * size];
		for (int i = 0; i < batch.size(); i++)
			System.arraycopy(kind.equals("alarm") ? Records.alarm(batch.get(i)) : Records.heng(batch.get(i)), 0, p, i * size, size);
		return p;
	}

	/** 0x2105 / 0x2106: the last batch is delivered; no reply. */
	static byte[] ack(Req r, String kind) {
		String session = r.userName + "@" + r.from;
		List<Rec> batch = SENT.remove(session + kind);
		if (batch != null)
			for (Rec x : batch)
				x.put("acked", x.get("acked").isEmpty() ? session : x.get("acked") + "," + session);
		return null;
	}

	/** 0x10FE / 0x10FF: sn8, sn8, D39 frame [len u16][0][host][guest][data][sum8][xor] to the device's Instrument. */
	static byte[] chanel(Req r) throws Exception {
		byte[] d = r.data();
		if (d.length < 16 + 7) {
			r.stat = 0x81;
			return new byte[0];
		}
		Rec dev = Data.deviceOf(r.user, d, 0);
		if (dev == null || dev.num("online") == 0) {
			r.stat = dev == null ? 2 : 5;
			return new byte[0];
		}
		int len = Math.min((d[16] & 0xFF) + (d[17] & 0xFF) * 256 + 2, d.length - 16);
		byte[] data = new byte[Math.max(0, len - 7)];
		System.arraycopy(d, 21, data, 0, data.length);
		Instrument ins = INSTRUMENTS.get(dev.num("type"));
		byte[] ans = ins == null ? null : ins.answer(r, dev, d[19] & 0xFF, d[20] & 0xFF, data);
		if (ans == null) {
			r.stat = 9;
			return new byte[0];
		}
		return fwd(d, 0, d39(d[19] | 0x80, d[20], ans));
	}

	/** A D39 frame as CUserClient.CreateD39Cmd builds it. */
	public static byte[] d39(int host, int guest, byte[] data) {
		byte[] c = new byte[data.length + 7];
		CTab.ShortToBin(c, 0, (short) (data.length + 5));
		c[3] = (byte) host;
		c[4] = (byte) guest;
		System.arraycopy(data, 0, c, 5, data.length);
		for (int i = 0; i < data.length + 5; i++) {
			c[data.length + 5] += c[i];
			c[data.length + 6] ^= c[i];
		}
		return c;
	}

	/** The forwarded-reply layout after the user block: [4..7] length, from 18 the SN and the device's data. */
	public static byte[] fwd(byte[] sn, int snPos, byte[] data) {
		byte[] p = new byte[18 + 8 + data.length];
		CTab.IntToBin(p, 4, 8 + data.length);
		System.arraycopy(sn, snPos, p, 18, 8);
		System.arraycopy(data, 0, p, 26, data.length);
		return p;
	}
}
