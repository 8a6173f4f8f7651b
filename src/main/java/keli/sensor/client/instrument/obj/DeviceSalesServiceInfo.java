/*
 * Copies a fixed 68-byte record between a byte buffer and four arrays. set reads and get writes
 * the same widths in the same order, so get after set reproduces the input bytes.
 */
package keli.sensor.client.instrument.obj;

/**
 * Sales service record kept in the device, 68 bytes: company name (22, GBK, zero-ended),
 * contact people (10), contact phone (16), 20 spare bytes.
 */
public class DeviceSalesServiceInfo {
	public static final int size = 68;

	public byte[] deviceCompanyName = new byte[22];
	public byte[] deviceContactPeople = new byte[10];
	public byte[] deviceContactPhone = new byte[16];
	private byte[] spare = new byte[20];

	public boolean set(byte[] buffer, int offset) {
		// Fails without touching any field when fewer than 68 bytes remain; for example, a length
		// of 100 at offset 40 leaves only 60.
		if (buffer == null || offset < 0 || buffer.length - offset < size) return false;
		int pos = offset;
		System.arraycopy(buffer, pos, deviceCompanyName, 0, 22);
		pos += 22;
		System.arraycopy(buffer, pos, deviceContactPeople, 0, 10);
		pos += 10;
		System.arraycopy(buffer, pos, deviceContactPhone, 0, 16);
		pos += 16;
		System.arraycopy(buffer, pos, spare, 0, 20);
		return true;
	}

	/**
	 * Writes the spare bytes back as well, so bytes this class does not interpret survive a
	 * read-then-write cycle.
	 */
	public boolean get(byte[] buffer, int offset) {
		if (buffer == null || offset < 0 || buffer.length - offset < size) return false;
		int pos = offset;
		System.arraycopy(deviceCompanyName, 0, buffer, pos, 22);
		pos += 22;
		System.arraycopy(deviceContactPeople, 0, buffer, pos, 10);
		pos += 10;
		System.arraycopy(deviceContactPhone, 0, buffer, pos, 16);
		pos += 16;
		System.arraycopy(spare, 0, buffer, pos, 20);
		return true;
	}
}
