/*
 * Holds a 24-byte standard parameter block and converts it to and from a byte array. get and set
 * walk the same layout. First come eight single bytes in the order CalRati, Decp, Use_situation,
 * Stab_range, Zero_Trace, Startzero_range, Setzero_range, Filter, which differs from the
 * declaration order. Then come CalFull (4 bytes), linearSlopA and linearSlopB (2 each), and
 * diagChang1 and diagChang2 (4 each), for 8 + 4 + 2 + 2 + 4 + 4 = 24 bytes. Byte order for
 * multi-byte values is set by CTab.
 */
package keli.sensor.client.instrument.k9w;

import keli.sensor.client.app.CTab;

public class K9W_StandardPara {
    public static final int size = 24;//尺寸
    public byte Use_situation;     //使用环境
    public byte Filter;             //滤波强度
    public byte CalRati;
    public byte Zero_Trace;         //零点跟踪范围
    public byte Startzero_range;    //开零范围
    public byte Stab_range;         //稳定区范围
    public byte Decp;               //小数点位置
    public byte Setzero_range;      //置零范围
    public int CalFull;            //标定满度值
    public short linearSlopA;
    public short linearSlopB;
    public int diagChang1;
    public int diagChang2;

    /**
     * Writes every field starting at offset. Only a null array or a negative offset is rejected,
     * so the caller must leave size bytes free from offset.
     */
    public boolean get(byte[] out, int offset) {
        if (out == null || offset < 0) {
            return false;
        }
        out[offset++] = CalRati;
        out[offset++] = Decp;
        out[offset++] = Use_situation;
        out[offset++] = Stab_range;
        out[offset++] = Zero_Trace;
        out[offset++] = Startzero_range;
        out[offset++] = Setzero_range;
        out[offset++] = Filter;
        CTab.IntToBin(out, offset, CalFull);
        offset += 4;
        CTab.ShortToBin(out, offset, linearSlopA);
        offset += 2;
        CTab.ShortToBin(out, offset, linearSlopB);
        offset += 2;
        CTab.IntToBin(out, offset, diagChang1);
        offset += 4;
        CTab.IntToBin(out, offset, diagChang2);
        offset += 4;
        return true;
    }

    /**
     * Reads the same layout back. clr runs first, and at least size bytes must follow offset.
     */
    public boolean set(byte[] in, int offset) {
        if (in == null || offset < 0) {
            return false;
        }
        this.clr();
        CalRati = in[offset++];
        Decp = in[offset++];
        Use_situation = in[offset++];
        Stab_range = in[offset++];
        Zero_Trace = in[offset++];
        Startzero_range = in[offset++];
        Setzero_range = in[offset++];
        Filter = in[offset++];
        CalFull = CTab.BinToInt(in, offset);
        offset += 4;
        linearSlopA = CTab.BinToShort(in, offset);
        offset += 2;
        linearSlopB = CTab.BinToShort(in, offset);
        offset += 2;
        diagChang1 = CTab.BinToInt(in, offset);
        offset += 4;
        diagChang2 = CTab.BinToInt(in, offset);
        offset += 4;
        return true;
    }

    public void clr() {
        CalRati = 0;
        Decp = 0;
        Use_situation = 0;
        Stab_range = 0;
        Zero_Trace = 0;
        Startzero_range = 0;
        Setzero_range = 0;
        Filter = 0;
        CalFull = 0;
        linearSlopA = 0;
        linearSlopB = 0;
        diagChang1 = 0;
        diagChang2 = 0;
    }
}
