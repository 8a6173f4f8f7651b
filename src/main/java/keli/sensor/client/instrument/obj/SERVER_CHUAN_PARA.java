/*
 * Packs and unpacks a fixed 260-byte record holding 16 slots plus four header bytes. Each slot has
 * an int id, a zero float, a corner float and a bind int. get writes the fields into a caller's
 * buffer and set reads them back in the same order, so their loops must stay in step. clr zeroes
 * every field, and set calls it before parsing.
 */
package keli.sensor.client.instrument.obj;

import keli.sensor.client.app.CTab;

public class SERVER_CHUAN_PARA {
    /**
     * Slot count shared by all four arrays and every loop; changing it also changes size.
     */
    private static final int CHUAN_MAX = 16;
    public int[] chuanId = new int[CHUAN_MAX];
    public byte type;
    public byte exttype;

    public byte num;
    public byte re;

    public float[] ZeroISN = new float[CHUAN_MAX];
    public float[] cornerPara = new float[CHUAN_MAX];
    public int[] bindId = new int[CHUAN_MAX];

    /**
     * 16 * 4 * 4 covers the four 16-element arrays of 4-byte values, and the trailing 4 is the
     * header bytes type, exttype, num and re: 256 + 4 = 260.
     */
    public static final int size = CHUAN_MAX * 4 * 4 + 4;

    public SERVER_CHUAN_PARA() {
    }

    /**
     * Only a null ret or a negative startPos is rejected; ret must hold at least size bytes from
     * startPos. Layout from startPos: chuanId at +0, the header bytes at +64..+67, ZeroISN at +68,
     * cornerPara at +132 and bindId at +196 through +259.
     */
    public boolean get(byte[] ret, int startPos) {
        if (ret == null || startPos < 0) return false;
        int pos = startPos;
        int i = 0;
        for (i = 0; i < CHUAN_MAX; i++) {
            CTab.IntToBin(ret, pos, chuanId[i]);
            pos += 4;
        }

        ret[pos] = type;
        pos++;
        ret[pos] = exttype;
        pos++;
        ret[pos] = num;
        pos++;
        ret[pos] = re;
        pos++;
        for (i = 0; i < CHUAN_MAX; i++) {
            CTab.FloatToBin(ret, pos, ZeroISN[i]);
            pos += 4;
        }
        for (i = 0; i < CHUAN_MAX; i++) {
            CTab.FloatToBin(ret, pos, cornerPara[i]);
            pos += 4;
        }
        for (i = 0; i < CHUAN_MAX; i++) {
            CTab.IntToBin(ret, pos, bindId[i]);
            pos += 4;
        }
        return true;
    }

    /**
     * Reads exactly the layout get writes, after zeroing all fields; the same length precondition
     * on ret applies.
     */
    public boolean set(byte[] ret, int startPos) {
        if (ret == null || startPos < 0) return false;
        clr();
        int pos = startPos;
        int i = 0;
        for (i = 0; i < CHUAN_MAX; i++) {
            chuanId[i] = CTab.BinToInt(ret, pos);
            pos += 4;
        }

        type = ret[pos];
        pos++;
        exttype = ret[pos];
        pos++;
        num = ret[pos];
        pos++;
        re = ret[pos];
        pos++;
        for (i = 0; i < CHUAN_MAX; i++) {
            ZeroISN[i] = CTab.BinToFloat(ret, pos);
            pos += 4;
        }
        for (i = 0; i < CHUAN_MAX; i++) {
            cornerPara[i] = CTab.BinToFloat(ret, pos);
            pos += 4;
        }
        for (i = 0; i < CHUAN_MAX; i++) {
            bindId[i] = CTab.BinToInt(ret, pos);
            pos += 4;
        }
        return true;
    }

    public void clr() {
        int i = 0;
        type = 0;
        exttype = 0;

        num = 0;
        re = 0;

        for (i = 0; i < CHUAN_MAX; i++) {
            chuanId[i] = 0;
            ZeroISN[i] = 0.0f;
            cornerPara[i] = 0.0f;
            bindId[i] = 0;
        }
    }
}
