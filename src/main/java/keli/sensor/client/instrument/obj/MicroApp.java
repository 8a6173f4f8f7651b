/*
 * Parses one fixed-layout block of 27968 bytes into a 32-byte user name followed by nine sections,
 * each a 32-byte name and a table of 96 rows of 32 bytes, and turns those bytes back into strings.
 * set clears every buffer, then walks the block in declaration order, handing each section to copy
 * while advancing a running position. The name getters return an empty string when the first byte
 * is 0, and the info getters collect rows up to the first one that decodes to an empty string.
 * Text decoding is left to Tools.transferGbkByteToString.
 */
package keli.sensor.client.instrument.obj;

import java.util.ArrayList;
import java.util.List;

import keli.sensor.client.app.CTab;
import keli.sensor.client.instrument.utils.Tools;

public class MicroApp {
    byte[] userName = new byte[32];
    byte[] cheName = new byte[32];
    /**
     * Row-major table of 96 entries of 32 bytes each; every other *Info field has the same shape,
     * which the size constant and the offset steps in set rely on.
     */
    byte[][] cheInfo = new byte[96][32];
    byte[] huoName = new byte[32];
    byte[][] huoInfo = new byte[96][32];
    byte[] chuName = new byte[32];
    byte[][] chuInfo = new byte[96][32];
    byte[] jinName = new byte[32];
    byte[][] jinInfo = new byte[96][32];

    byte[] yunName = new byte[32];
    byte[][] yunInfo = new byte[96][32];

    byte[] siName = new byte[32];
    byte[][] siInfo = new byte[96][32];

    byte[] bangName = new byte[32];
    byte[][] bangInfo = new byte[96][32];




    byte[] bei1Name = new byte[32];
    byte[][] bei1Info = new byte[96][32];
    byte[] bei2Name = new byte[32];
    byte[][] bei2Info = new byte[96][32];

    /**
     * Reads one section starting at pos: the name fills its whole length, then the table follows
     * row by row, so row i byte j comes from pos + name.length + i * rowLength + j. With a 32-byte
     * name and 32-byte rows, row 2 starts 32 + 64 = 96 bytes after pos. data must hold pos +
     * name.length + info.length * rowLength bytes, or an index exception escapes.
     */
    private void copy(int pos, byte[] data, byte[] name, byte[][] info) {
        int startPos = pos;
        System.arraycopy(data, startPos, name, 0, name.length);
        startPos += name.length;
        for (int i = 0; i < info.length; i++) {
            for (int j = 0; j < info[i].length; j++) {
                info[i][j] = data[startPos + i * info[i].length + j];
            }
        }
    }

    /**
     * Returns false only for a negative offset, null or empty data; any other array shorter than
     * offset + size makes a copy throw partway, after clr has zeroed everything, so fields read
     * before that point hold new data and the rest stay 0.
     */
    public boolean set(int offset, byte[] data) {
        if (offset < 0 || data == null || data.length == 0) {
            return false;
        }
        clr();
        int startPos = offset;
        System.arraycopy(data, startPos, userName, 0, userName.length);
        startPos += userName.length;

        copy(startPos, data, cheName, cheInfo);
        // Each step skips one whole section of 32 + 96 * 32 = 3104 bytes, so the huo section
        // begins at offset + 32 + 3104 = offset + 3136.
        startPos += cheName.length + cheInfo.length * cheInfo[0].length;

        copy(startPos, data, huoName, huoInfo);
        startPos += huoName.length + huoInfo.length * huoInfo[0].length;

        copy(startPos, data, chuName, chuInfo);
        startPos += chuName.length + chuInfo.length * chuInfo[0].length;

        copy(startPos, data, jinName, jinInfo);
        startPos += jinName.length + jinInfo.length * jinInfo[0].length;

        copy(startPos, data, yunName, yunInfo);
        startPos += yunName.length + yunInfo.length * yunInfo[0].length;

        copy(startPos, data, siName, siInfo);
        startPos += siName.length + siInfo.length * siInfo[0].length;

        copy(startPos, data, bangName, bangInfo);
        startPos += bangName.length + bangInfo.length * bangInfo[0].length;

        copy(startPos, data, bei1Name, bei1Info);
        startPos += bei1Name.length + bei1Info.length * bei1Info[0].length;
        copy(startPos, data, bei2Name, bei2Info);
        startPos += bei2Name.length + bei2Info.length * bei2Info[0].length;
        return true;
    }

    public String getCheName() {
        String ret = "";
        // A leading 0 byte marks an empty name and returns "" without decoding; otherwise all 32
        // bytes go to the decoder. The other name getters follow the same rule.
        if (cheName[0] != 0) {
            ret = Tools.transferGbkByteToString(cheName, cheName.length);
        }
        return ret;
    }

    public String getHuoName() {
        String ret = "";
        if (huoName[0] != 0) {
            ret = Tools.transferGbkByteToString(huoName, huoName.length);
        }
        return ret;
    }

    public String getChuName() {
        String ret = "";
        if (chuName[0] != 0) {
            ret = Tools.transferGbkByteToString(chuName, chuName.length);
        }
        return ret;
    }

    public String getJinName() {
        String ret = "";
        if (jinName[0] != 0) {
            ret = Tools.transferGbkByteToString(jinName, jinName.length);
        }
        return ret;
    }

    public String getYunName() {
        String ret = "";
        if (yunName[0] != 0) {
            ret = Tools.transferGbkByteToString(yunName, yunName.length);
        }
        return ret;
    }

    public String getSiName() {
        String ret = "";
        if (siName[0] != 0) {
            ret = Tools.transferGbkByteToString(siName, siName.length);
        }
        return ret;
    }

    public String getBangName() {
        String ret = "";
        if (bangName[0] != 0) {
            ret = Tools.transferGbkByteToString(bangName, bangName.length);
        }
        return ret;
    }

    public String getBei1Name() {
        String ret = "";
        if (bei1Name[0] != 0) {
            ret = Tools.transferGbkByteToString(bei1Name, bei1Name.length);
        }
        return ret;
    }

    public String getBei2Name() {
        String ret = "";
        if (bei2Name[0] != 0) {
            ret = Tools.transferGbkByteToString(bei2Name, bei2Name.length);
        }
        return ret;
    }

    /**
     * Byte length of the block set reads: ten 32-byte names (the user name plus nine section
     * names) and nine 96 x 32 tables, 320 + 27648 = 27968.
     */
    public static final int size = 32 * 10 + (32 * 96) * 9;

    /**
     * Stops at the first row that decodes to an empty string, so rows after a blank one are never
     * returned even if they hold data; the list has 0 to 96 entries. The other info getters work
     * the same way.
     */
    public List<String> getBei2Info() {
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < bei2Info.length; i++) {
            String tmp = Tools.transferGbkByteToString(bei2Info[i], bei2Info[i].length);
            if (tmp.equals("")) {
                break;
            }
            list.add(tmp);
        }
        return list;
    }

    public List<String> getBei1Info() {
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < bei1Info.length; i++) {
            String tmp = Tools.transferGbkByteToString(bei1Info[i], bei1Info[i].length);
            if (tmp.equals("")) {
                break;
            }
            list.add(tmp);
        }
        return list;
    }

    public List<String> getCheInfo() {
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < cheInfo.length; i++) {
            String tmp = Tools.transferGbkByteToString(cheInfo[i], cheInfo[i].length);
            if (tmp.equals("")) {
                break;
            }
            list.add(tmp);
        }
        return list;
    }

    public List<String> getHuoInfo() {
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < huoInfo.length; i++) {
            String tmp = Tools.transferGbkByteToString(huoInfo[i], huoInfo[i].length);
            if (tmp.equals("")) {
                break;
            }
            list.add(tmp);
        }
        return list;
    }

    public List<String> getChuInfo() {
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < chuInfo.length; i++) {
            String tmp = Tools.transferGbkByteToString(chuInfo[i], chuInfo[i].length);
            if (tmp.equals("")) {
                break;
            }
            list.add(tmp);
        }
        return list;
    }

    public List<String> getJinInfo() {
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < jinInfo.length; i++) {
            String tmp = Tools.transferGbkByteToString(jinInfo[i], jinInfo[i].length);
            if (tmp.equals("")) {
                break;
            }
            list.add(tmp);
        }
        return list;
    }

    public List<String> getSiInfo() {
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < siInfo.length; i++) {
            String tmp = Tools.transferGbkByteToString(siInfo[i], siInfo[i].length);
            if (tmp.equals("")) {
                break;
            }
            list.add(tmp);
        }
        return list;
    }

    public List<String> getBangInfo() {
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < bangInfo.length; i++) {
            String tmp = Tools.transferGbkByteToString(bangInfo[i], bangInfo[i].length);
            if (tmp.equals("")) {
                break;
            }
            list.add(tmp);
        }
        return list;
    }

    public List<String> getYunInfo() {
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < yunInfo.length; i++) {
            String tmp = Tools.transferGbkByteToString(yunInfo[i], yunInfo[i].length);
            if (tmp.equals("")) {
                break;
            }
            list.add(tmp);
        }
        return list;
    }

    /**
     * Zeroes every name and table through CTab helpers, so no bytes from an earlier block survive
     * when set stops partway.
     */
    private void clr() {
        CTab.ClrBytes(userName, userName.length);

        CTab.ClrBytes(cheName, cheName.length);
        CTab.clr2DArray(cheInfo);

        CTab.ClrBytes(huoName, huoName.length);
        CTab.clr2DArray(huoInfo);

        CTab.ClrBytes(chuName, chuName.length);
        CTab.clr2DArray(chuInfo);

        CTab.ClrBytes(jinName, jinName.length);
        CTab.clr2DArray(jinInfo);

        CTab.ClrBytes(yunName, yunName.length);
        CTab.clr2DArray(yunInfo);

        CTab.ClrBytes(siName, siName.length);
        CTab.clr2DArray(siInfo);

        CTab.ClrBytes(bangName, bangName.length);
        CTab.clr2DArray(bangInfo);



        CTab.ClrBytes(bei1Name, bei1Name.length);
        CTab.clr2DArray(bei1Info);
        CTab.ClrBytes(bei2Name, bei2Name.length);
        CTab.clr2DArray(bei2Info);
    }
}
