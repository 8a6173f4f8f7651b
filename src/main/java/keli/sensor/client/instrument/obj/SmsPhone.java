/*
 * Maps an 80-byte block to four 16-byte phone fields, a 4-byte flag field, two int counters and
 * four single bytes. set clears the fields and then parses a buffer into them. get writes the
 * fields back in the same order, and clr resets them all to zero. The offsets in set and get must
 * agree with size.
 */
package keli.sensor.client.instrument.obj;

import keli.sensor.client.app.CTab;

public class SmsPhone {
    /**
     * 16 * 4 is the four phone arrays, 4 * 2 the two int counters, 4 msgFlag and 4 the trailing
     * single bytes: 64 + 8 + 4 + 4 = 80.
     */
    public static final int size = 16 * 4 + 4 * 2 + 4 + 4;
    public byte[] almMsgPhone_1 = new byte[16];
    public byte[] almMsgPhone_2 = new byte[16];
    public byte[] hengMsgPhone_1 = new byte[16];
    public byte[] hengMsgPhone_2 = new byte[16];

    public byte[] msgFlag = new byte[4];
    public int mTotalSmsNum; // 告警发送总条数
    public int mSendedNum; // 已经成功发送的条数

    public byte collectionDuration;
    public byte collectSndHour;
    public byte collectSndMinute;
    public byte re;

    public SmsPhone() {

    }

    /**
     * Offsets from startPos are: phones at +0, +16, +32 and +48, msgFlag at +64, mTotalSmsNum at
     * +68 and mSendedNum at +72. collectionDuration, collectSndHour, collectSndMinute and re
     * follow at +76 to +79. Only a null ret or a negative start fails; buffer length is not
     * checked.
     */
    public boolean set(byte[] ret, int startPos) {
        if (ret == null || startPos < 0) return false;

        clr();
        int pos = startPos;
        System.arraycopy(ret, pos, almMsgPhone_1, 0, almMsgPhone_1.length);
        pos += 16;
        System.arraycopy(ret, pos, almMsgPhone_2, 0, almMsgPhone_2.length);
        pos += 16;
        System.arraycopy(ret, pos, hengMsgPhone_1, 0, hengMsgPhone_1.length);
        pos += 16;
        System.arraycopy(ret, pos, hengMsgPhone_2, 0, hengMsgPhone_2.length);
        pos += 16;

        System.arraycopy(ret, pos, msgFlag, 0, msgFlag.length);
        pos += 4;
        mTotalSmsNum = CTab.BinToInt(ret, pos);
        pos += 4;
        mSendedNum = CTab.BinToInt(ret, pos);
        pos += 4;

        collectionDuration = ret[pos];
        pos++;
        collectSndHour = ret[pos];
        pos++;
        collectSndMinute = ret[pos];
        pos++;
        // This is the record's last byte, so pos is not advanced after it.
        re = ret[pos];
        return true;
    }

    /**
     * Writes the same layout as set, touching only startPos to startPos + 79 in ret.
     */
    public boolean get(byte[] ret, int startPos) {
        if (ret == null || startPos < 0) return false;

        int pos = startPos;
        System.arraycopy(almMsgPhone_1, 0, ret, pos, almMsgPhone_1.length);
        pos += 16;
        System.arraycopy(almMsgPhone_2, 0, ret, pos, almMsgPhone_2.length);
        pos += 16;
        System.arraycopy(hengMsgPhone_1, 0, ret, pos, hengMsgPhone_1.length);
        pos += 16;
        System.arraycopy(hengMsgPhone_2, 0, ret, pos, hengMsgPhone_2.length);
        pos += 16;
        System.arraycopy(msgFlag, 0, ret, pos, msgFlag.length);
        pos += 4;
        CTab.IntToBin(ret, pos, mTotalSmsNum);
        pos += 4;
        CTab.IntToBin(ret, pos, mSendedNum);
        pos += 4;
        ret[pos] = collectionDuration;
        pos++;
        ret[pos] = collectSndHour;
        pos++;
        ret[pos] = collectSndMinute;
        pos++;
        ret[pos] = re;
        return true;
    }

    public void clr() {
        CTab.ClrBytes(almMsgPhone_1, almMsgPhone_1.length);
        CTab.ClrBytes(almMsgPhone_2, almMsgPhone_2.length);
        CTab.ClrBytes(hengMsgPhone_1, hengMsgPhone_1.length);
        CTab.ClrBytes(hengMsgPhone_2, hengMsgPhone_2.length);
        CTab.ClrBytes(msgFlag, msgFlag.length);
        mTotalSmsNum = 0;
        mSendedNum = 0;
        collectionDuration = 0;
        collectSndHour = 0;
        collectSndMinute = 0;
        re = 0;
    }
}
