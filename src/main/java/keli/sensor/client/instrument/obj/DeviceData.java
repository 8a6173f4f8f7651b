package keli.sensor.client.instrument.obj;

import keli.sensor.client.app.CTab;

/**
 * Live data record of a device, 324 bytes, little-endian:
 * <pre>
 *   0 state[4]        4 Tare (int)        8 Net (int)          12 clockTime[8]
 *  20 overloadCount (int)                 24 chuanNum (byte), 3 spare
 *  28 biStat[4]      32 biTime[8]        40 simData (SIM_DATA, 4)              44 spare[24]
 *  68 chuanData[16], CHUAN_DATA.size (16) each
 * </pre>
 * biStat and biTime are adjacent, as the 12-byte steal/shell state that the callers rebuild.
 */
public class DeviceData {
	public static final int size = 324;
	public static final int CHUAN_MAX = 16;

	public byte[] state = new byte[4];
	public int Tare;
	public int Net;
	public byte[] clockTime = new byte[8];
	public int overloadCount;
	public int chuanNum;
	public byte[] biStat = new byte[4];
	public byte[] biTime = new byte[8];
	public SIM_DATA simData = new SIM_DATA();
	public CHUAN_DATA[] chuanData = new CHUAN_DATA[CHUAN_MAX];

	public DeviceData() {
		for (int i = 0; i < CHUAN_MAX; i++) {
			chuanData[i] = new CHUAN_DATA();
		}
	}

	/**
	 * Reads the record at offset; buffer must hold size bytes from there.
	 */
	public boolean set(byte[] buffer, int offset) {
		if (buffer == null || offset < 0 || buffer.length - offset < size) return false;
		int pos = offset;
		System.arraycopy(buffer, pos, state, 0, 4);
		Tare = CTab.BinToInt(buffer, pos + 4);
		Net = CTab.BinToInt(buffer, pos + 8);
		System.arraycopy(buffer, pos + 12, clockTime, 0, 8);
		overloadCount = CTab.BinToInt(buffer, pos + 20);
		chuanNum = CTab.ByteToUint8(buffer[pos + 24]);
		System.arraycopy(buffer, pos + 28, biStat, 0, 4);
		System.arraycopy(buffer, pos + 32, biTime, 0, 8);
		simData.set(buffer, pos + 40);
		pos += 68;
		for (int i = 0; i < CHUAN_MAX; i++) {
			chuanData[i].set(buffer, pos);
			pos += CHUAN_DATA.size;
		}
		return true;
	}

	/** SIM card state of the device's modem: csq = signal quality, then 3 spare bytes. */
	public static class SIM_DATA {
		public static final int size = 4;
		public int csq;

		public void set(byte[] buffer, int offset) {
			csq = CTab.ByteToUint8(buffer[offset]);
		}
	}

	/** One sensor channel: state[4], then current, max and min inside code (floats). */
	public static class CHUAN_DATA {
		public static final int size = 16;
		public byte[] state = new byte[4];
		public float currentISN;
		public float MAX_isn;
		public float MIN_isn;

		public void set(byte[] buffer, int offset) {
			System.arraycopy(buffer, offset, state, 0, 4);
			currentISN = CTab.BinToFloat(buffer, offset + 4);
			MAX_isn = CTab.BinToFloat(buffer, offset + 8);
			MIN_isn = CTab.BinToFloat(buffer, offset + 12);
		}
	}
}
