/*
 * Copies five fixed-width raw byte fields to and from a 128-byte region of a buffer. set fills the
 * arrays from the buffer and get writes them out in the same order. Bytes move as-is, so any text
 * encoding, terminator or padding is the caller's concern.
 */
package keli.sensor.client.instrument.obj;

import keli.sensor.client.app.CTab;

public class ServerRemarkInfo {
    /**
     * 32 * 2 is addressName and companyName, 16 * 2 is contactPeople and contactPhone, and 32 is
     * beizhu: 64 + 32 + 32 = 128.
     */
    public static final int size = 32 * 2 + 16 * 2 + 32;
    public byte[] addressName = new byte[32];
    public byte[] companyName = new byte[32];
    public byte[] contactPeople = new byte[16];
    public byte[] contactPhone = new byte[16];
    public byte[] beizhu = new byte[32];

    public ServerRemarkInfo() {

    }

    /**
     * Reads the fields at offsets +0, +32, +64, +80 and +96 from startPos. ret must hold size
     * bytes from there, because only a null ret or a negative start is rejected.
     */
    public boolean set(byte[] ret, int startPos) {
        if (ret == null || startPos < 0) return false;

        clr();
        int pos = startPos;
        System.arraycopy(ret, pos, addressName, 0, addressName.length);
        pos += 32;
        System.arraycopy(ret, pos, companyName, 0, companyName.length);
        pos += 32;
        System.arraycopy(ret, pos, contactPeople, 0, contactPeople.length);
        pos += 16;
        System.arraycopy(ret, pos, contactPhone, 0, contactPhone.length);
        pos += 16;
        System.arraycopy(ret, pos, beizhu, 0, beizhu.length);
        pos += 32;
        return true;
    }

    /**
     * Overwrites exactly size bytes of ret starting at startPos and leaves every other byte
     * untouched.
     */
    public boolean get(byte[] ret, int startPos) {
        if (ret == null || startPos < 0) return false;

        int pos = startPos;
        System.arraycopy(addressName, 0, ret, pos, addressName.length);
        pos += 32;
        System.arraycopy(companyName, 0, ret, pos, companyName.length);
        pos += 32;
        System.arraycopy(contactPeople, 0, ret, pos, contactPeople.length);
        pos += 16;
        System.arraycopy(contactPhone, 0, ret, pos, contactPhone.length);
        pos += 16;
        System.arraycopy(beizhu, 0, ret, pos, beizhu.length);
        pos += 32;
        return true;
    }

    /**
     * Private, so it runs only at the start of set.
     */
    private void clr() {
        CTab.ClrBytes(addressName, addressName.length);
        CTab.ClrBytes(companyName, companyName.length);
        CTab.ClrBytes(contactPeople, contactPeople.length);
        CTab.ClrBytes(contactPhone, contactPhone.length);
        CTab.ClrBytes(beizhu, beizhu.length);
    }
}
