/*
 * Keeps a scale platform's width, height, permitted load, type and three spare bytes. set and get
 * convert these to and from an 8-byte block. Unlike the other record classes here, set does not
 * clear first; it overwrites every field directly.
 */
package keli.sensor.client.instrument.obj;

import keli.sensor.client.app.CTab;

public class WeighingPlatformInfo {
    /**
     * 1 byte of width + 1 of height + 2 for the short load + 1 of type + 3 for m_scale_temp = 8.
     */
    public static final int size = 8;
    private byte m_scale_width; // 称台宽度
    private byte m_scale_heigh; // 称台高度
    private short m_scale_size; // 称台允许承重
    private byte m_scale_type; // 称类型
    /**
     * Has no getter or setter, so its bytes change only through set or clr and are carried back
     * out by get.
     */
    private byte[] m_scale_temp = new byte[3];

    public byte getScaleWidth() {
        return m_scale_width;
    }

    public void setScaleWidth(byte scale_width) {
        m_scale_width = scale_width;
    }

    public byte getScaleHeigh() {
        return m_scale_heigh;
    }

    public void setScaleHeigh(byte scale_heigh) {
        m_scale_heigh = scale_heigh;
    }

    public short getScaleSize() {
        return m_scale_size;
    }

    public void setScaleSize(short scale_size) {
        m_scale_size = scale_size;
    }

    public byte getScaleType() {
        return m_scale_type;
    }

    public void setScaleType(byte scale_type) {
        m_scale_type = scale_type;
    }

    public void clr() {
        m_scale_width = 0;
        m_scale_heigh = 0;
        m_scale_size = 0;
        m_scale_type = 0;
        CTab.ClrBytes(m_scale_temp, m_scale_temp.length);
    }

    /**
     * Offsets from startPos: width at +0, height at +1, load at +2 and +3 via CTab.BinToShort,
     * type at +4 and spare bytes at +5 to +7. ret needs 8 bytes from startPos, as only a null ret
     * or a negative start is rejected.
     */
    public boolean set(byte[] ret, int startPos) {
        if (ret == null || startPos < 0) return false;
        int pos = startPos;
        m_scale_width = ret[pos]; pos++;
        m_scale_heigh = ret[pos]; pos++;
        m_scale_size = CTab.BinToShort(ret, pos); pos += 2;
        m_scale_type = ret[pos]; pos++;
        System.arraycopy(ret, pos, m_scale_temp, 0, m_scale_temp.length);
        return true;
    }

    /**
     * Mirror of set; it writes the same offsets into ret.
     */
    public boolean get(byte[] ret, int startPos) {
        if (ret == null || startPos < 0) return false;
        int pos = startPos;
        ret[pos] = m_scale_width; pos++;
        ret[pos] = m_scale_heigh; pos++;
        CTab.ShortToBin(ret, pos, m_scale_size); pos += 2;
        ret[pos] = m_scale_type; pos++;
        System.arraycopy(m_scale_temp, 0, ret, pos, m_scale_temp.length);
        return true;
    }



}
