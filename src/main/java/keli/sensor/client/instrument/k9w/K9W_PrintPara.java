/*
 * Holds a 12-byte print-settings record and converts it to and from a byte array at a given
 * offset. The layout is four single-byte fields, a 4-byte float minimum weight, then four more
 * single bytes. set clears all fields, then reads them in that order; get writes them in the same
 * order.
 */
package keli.sensor.client.instrument.k9w;

import keli.sensor.client.app.CTab;

public class K9W_PrintPara {
	/**
	 * The record length is 4 + 4 (float) + 4 = 12, matching the offsets advanced in set and get.
	 */
	public static final int size = 12;
	public byte Print_Auto_Mode;
	public byte Print_Type;
	public byte Print_limit;
	public byte Print_Format;
	public float Print_Min_Weight;
	public byte Print_Use_Koulv;
	public byte Print_FlagA;
	public byte Feed_papers;
	public byte decp;

	/**
	 * Returns false for null data or a negative start. Length is never checked, so data needs 12
	 * bytes from iBeginPos or an ArrayIndexOutOfBoundsException is thrown.
	 */
	public boolean set(byte[] data, int iBeginPos) {
		if (data == null) {
			return false;
		}

		if (iBeginPos < 0) {
			return false;
		}

		// Clearing first means a throw part way leaves the fields not yet read at zero.
		clr();

		Print_Auto_Mode = data[iBeginPos];
		iBeginPos++;

		Print_Type = data[iBeginPos];
		iBeginPos++;

		Print_limit = data[iBeginPos];
		iBeginPos++;

		Print_Format = data[iBeginPos];
		iBeginPos++;

		// With iBeginPos 0 the float takes bytes 4-7, Print_Use_Koulv byte 8 and decp byte 11.
		Print_Min_Weight = CTab.BinToFloat(data, iBeginPos);
		iBeginPos += 4;

		Print_Use_Koulv = data[iBeginPos];
		iBeginPos++;

		Print_FlagA = data[iBeginPos];
		iBeginPos++;

		Feed_papers = data[iBeginPos];
		iBeginPos++;

		decp = data[iBeginPos];
		iBeginPos++;

		return true;
	}

	/**
	 * Applies the same null and negative-start checks as set, and writes into the caller's array,
	 * which must also hold 12 bytes from iBeginPos.
	 */
	public boolean get(byte[] data, int iBeginPos) {
		if (data == null) {
			return false;
		}

		if (iBeginPos < 0) {
			return false;
		}

		data[iBeginPos] = Print_Auto_Mode;
		iBeginPos++;

		data[iBeginPos] = Print_Type;
		iBeginPos++;

		data[iBeginPos] = Print_limit;
		iBeginPos++;

		data[iBeginPos] = Print_Format;
		iBeginPos++;

		CTab.FloatToBin(data, iBeginPos, Print_Min_Weight);
		iBeginPos += 4;

		data[iBeginPos] = Print_Use_Koulv;
		iBeginPos++;

		data[iBeginPos] = Print_FlagA;
		iBeginPos++;

		data[iBeginPos] = Feed_papers;
		iBeginPos++;

		data[iBeginPos] = decp;
		iBeginPos++;

		return true;
	}

	public void clr() {
		Print_Auto_Mode = 0;
		Print_FlagA = 0;
		Print_Format = 0;
		Print_limit = 0;
		Print_Min_Weight = 0;
		Print_Type = 0;
		Print_Use_Koulv = 0;
		Feed_papers = 0;
		decp = 0;
	}
};
