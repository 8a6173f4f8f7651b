// Stands in for the weighing instruments behind the server (D39 / D28 data collectors, and the live
// state a K9W shares with them): per device of data.txt the instrument's state, its live record
// (obj.DeviceData, 324 bytes: the 0x1003 reply and GPRS_DETAIL_INFO.gprsData), its parameter blocks,
// and the answers to the D39 frames the channel 0x10FE/0x10FF forwards (cmd/CommandHolder):
//   host 2 read   guest 13: theft/shell state (biStat[4] biTime[8]); any other guest: its parameter block
//   host 3 write  guest g + data: stored as the block that read guest WRITES.get(g) (else g) answers; [1]
//   host 4 lock   guest 1 lock / 2 unlock: [1] done, [2] refused (in forced debug mode, see 0x2010)
//   host 5 bind   guest 1: binds the sensors now connected (clears their "ID not bound" bit); [1], [2] no sensors
//   host 6 reset  guest 1: clears the theft bits (biStat bits 0 and 1); [1]
//   host 0x70 video guest 1: the channel list; guest 2 [channel]: [0] started, [1] already running (60 s),
//                 [3] no such channel
// State keys of a device record (all optional): tare, net (ints, in units of 10^-dp), dp (0..3 decimal
// places), unit (t or kg), sensors (load cells, default 4 on D39/D28), chuanState (comma list of 4-hex-digit
// states, one per sensor: byte 0 then byte 1), bi (biStat[0] as hex), biTime, csq, locked (1), debug (1),
// overload, videoTypes (comma list, 1 Dahua 2 Hikvision; default all 1), videoUser, videoPwd.
// The parameter blocks, the write codes and the K9W codes and live-state bits are in Params.
package standin;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import keli.sensor.client.app.CTab;
import keli.sensor.client.instrument.obj.SERVER_CHUAN_PARA;
import standin.Data.Rec;

public final class Instruments implements MainServer.Instrument {
	/** Write guest code (host 3) to the read guest code (host 2) whose block it replaces. */
	public static final Map<Integer, Integer> WRITES = new HashMap<>();
	/** The state per device record; a reload of data.txt makes new records and so fresh state. */
	private static final Map<Rec, State> STATES = new WeakHashMap<>();
	/** obj.DeviceData's record: its size, where its 16 sensor channels start, and their size. */
	static final int SIZE = 324, CHUAN = 68, CHUAN_SIZE = 16, CHUAN_MAX = 16;

	/** One instrument. */
	public static final class State {
		public final Rec dev;
		/** DeviceData.state: [0] 0x10 locked, 0x20 unit t; [1] 0x02 stable, 0x04 zero, 0x08|0x10 weight valid, 0xC0 decimals. */
		public final byte[] state = new byte[4];
		public int tare, net, overload, sensors, csq;
		public final byte[][] chuan = new byte[CHUAN_MAX][4];
		public final float[] zero = new float[CHUAN_MAX], max = new float[CHUAN_MAX],
				min = new float[CHUAN_MAX];
		public final byte[] bi = new byte[4], biTime = new byte[8];
		public boolean debug;
		/** Parameter blocks by read guest code (0x10FE host 2). */
		public final Map<Integer, byte[]> paras = new HashMap<>();
		/** GPRS_DETAIL_INFO.paraInfo, the server's copy of the parameters (520 bytes; SERVER_CHUAN_PARA at 168). */
		public final byte[] paraInfo = new byte[520];
		/** Video channel -> time it was started. */
		final Map<Integer, Long> videoOn = new HashMap<>();

		State(Rec d) {
			dev = d;
			tare = d.num("tare");
			net = d.num("net");
			overload = d.num("overload");
			csq = d.get("csq").isEmpty() ? 20 : d.num("csq");
			int type = d.num("type");
			sensors = d.get("sensors").isEmpty() ? (type == 1 || type == 14 ? 4 : 0) : d.num("sensors");
			state[0] = (byte) ((d.num("locked") != 0 ? 0x10 : 0) | ("t".equals(d.get("unit")) ? 0x20 : 0));
			state[1] = (byte) (0x18 | 0x02 | (d.num("dp") & 3) << 6);
			String[] cs = d.get("chuanState").split(",");
			for (int i = 0; i < sensors; i++) {
				int s = i < cs.length && !cs[i].trim().isEmpty() ? Integer.parseInt(cs[i].trim(), 16) : 0;
				chuan[i][0] = (byte) (s >> 8);
				chuan[i][1] = (byte) s;
				zero[i] = 10000 + 250 * i;
				max[i] = min[i] = code(i);
			}
			SERVER_CHUAN_PARA server = new SERVER_CHUAN_PARA();
			server.num = (byte) sensors;
			System.arraycopy(zero, 0, server.ZeroISN, 0, CHUAN_MAX);
			server.get(paraInfo, 168);
			bi[0] = (byte) Integer.parseInt("0" + d.get("bi"), 16);
			Data.time(biTime, 0, d.get("biTime"));
			debug = d.num("debug") != 0;
			Params.load(this);
		}

		/** Inside code of sensor i: its zero plus an even share of the gross load (1 code a unit). */
		float code(int i) {
			return zero[i] + (tare + net) / (float) Math.max(1, sensors);
		}

		/** The live record, DeviceData's 324-byte layout, with the clock at now. */
		public byte[] deviceData() {
			state[1] = (byte) (net == 0 ? state[1] | 0x04 : state[1] & ~0x04);
			byte[] b = new byte[SIZE];
			System.arraycopy(state, 0, b, 0, 4);
			CTab.IntToBin(b, 4, tare);
			CTab.IntToBin(b, 8, net);
			Data.time(b, 12, Data.now());
			CTab.IntToBin(b, 20, overload);
			b[24] = (byte) sensors;
			System.arraycopy(bi, 0, b, 28, 4);
			System.arraycopy(biTime, 0, b, 32, 8);
			b[40] = (byte) csq;
			for (int i = 0; i < sensors; i++) {
				int p = CHUAN + i * CHUAN_SIZE;
				float c = code(i);
				max[i] = Math.max(max[i], c);
				min[i] = Math.min(min[i], c);
				System.arraycopy(chuan[i], 0, b, p, 4);
				CTab.FloatToBin(b, p + 4, c);
				CTab.FloatToBin(b, p + 8, max[i]);
				CTab.FloatToBin(b, p + 12, min[i]);
			}
			return b;
		}

		public boolean locked() {
			return (state[0] & 0x10) != 0;
		}
	}

	/** The instrument of a device record. */
	public static State of(Rec dev) {
		synchronized (STATES) {
			return STATES.computeIfAbsent(dev, State::new);
		}
	}

	@Override
	public byte[] answer(MainServer.Req r, Rec dev, int host, int guest, byte[] data) {
		State s = of(dev);
		switch (host) {
		case 2:
			if (guest == 13) {
				byte[] b = new byte[12];
				System.arraycopy(s.bi, 0, b, 0, 4);
				System.arraycopy(s.biTime, 0, b, 4, 8);
				return b;
			}
			return s.paras.get(guest);
		case 3:
			s.paras.put(WRITES.getOrDefault(guest, guest), data);
			return new byte[] { 1 };
		case 4:
			if (guest != 1 && guest != 2)
				return null;
			if (s.debug)
				return new byte[] { 2 };
			s.state[0] = (byte) (guest == 1 ? s.state[0] | 0x10 : s.state[0] & ~0x10);
			return new byte[] { 1 };
		case 5:
			for (int i = 0; i < s.sensors; i++)
				s.chuan[i][0] &= ~0x40;
			return new byte[] { (byte) (s.sensors > 0 ? 1 : 2) };
		case 6:
			s.bi[0] &= ~3;
			return new byte[] { 1 };
		case 0x70:
			return video(s, guest, data);
		default:
			return null;
		}
	}

	/** 0x70: guest 1 the list (user16 pwd16 port2 spare3 count types...), guest 2 [channel] starts one. */
	private static byte[] video(State s, int guest, byte[] data) {
		int n = s.dev.num("video");
		if (guest == 1) {
			byte[] b = new byte[38 + n];
			Data.text(b, 0, s.dev.get("videoUser").isEmpty() ? "admin" : s.dev.get("videoUser"), 16);
			Data.text(b, 16, s.dev.get("videoPwd").isEmpty() ? "admin" : s.dev.get("videoPwd"), 16);
			CTab.ShortToBin(b, 32, (short) 8027);
			b[37] = (byte) n;
			String[] types = s.dev.get("videoTypes").split(",");
			for (int i = 0; i < n; i++)
				b[38 + i] = (byte) (i < types.length && !types[i].trim().isEmpty() ? Integer.parseInt(types[i].trim()) : 1);
			return b;
		}
		if (guest != 2 || data.length < 1)
			return null;
		int ch = data[0] & 0xFF;
		long now = System.currentTimeMillis();
		Long on = s.videoOn.get(ch);
		if (ch < 1 || ch > n)
			return new byte[] { 3 };
		if (on != null && now - on < 60000)
			return new byte[] { 1 };
		s.videoOn.put(ch, now);
		return new byte[] { 0 };
	}
}
