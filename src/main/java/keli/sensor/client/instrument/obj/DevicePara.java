package keli.sensor.client.instrument.obj;

/**
 * Device parameter block of 144 bytes (paraInfo[24..168) of the detail info), in the order of
 * the D39 read sub codes: BIAO_PARA (44), PRINT_PARA (64), COM_PARA (4), NET_PARA (28), 4 spare.
 */
public class DevicePara {
	public static final int size = 144;

	public BIAO_PARA biaoPara = new BIAO_PARA();
	public COM_PARA comPara = new COM_PARA();
	public NET_PARA netPara = new NET_PARA();

	public boolean set(byte[] buffer, int offset) {
		if (buffer == null || offset < 0 || buffer.length - offset < size) return false;
		int pos = offset;
		biaoPara.set(buffer, pos);
		pos += BIAO_PARA.size + PRINT_PARA.size;
		comPara.set(buffer, pos);
		pos += COM_PARA.size;
		netPara.set(buffer, pos);
		return true;
	}
}
