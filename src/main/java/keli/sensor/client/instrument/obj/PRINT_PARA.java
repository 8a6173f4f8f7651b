/*
 * Maps a 64-byte block of print settings to public fields and back. set clears the fields, then
 * reads single bytes, a 4-byte int and six shorts through CTab plus two fixed byte runs; get
 * writes the same fields at the same positions. The block order, not the declaration order, is the
 * format: mMicroPrintMode sits before mPaundPaperTitle in the block.
 */
package keli.sensor.client.instrument.obj;

import keli.sensor.client.app.CTab;

public class PRINT_PARA {
	public byte mAutoPrint;
	public byte mPrinterType;
	public byte mBackZeroPrintLimit;
	public byte mDraftNum;
	public int mMinPrintWeight;
	public byte mDraftSpace;
	public byte mPrintFormat;
	public byte mCarNumEnable;
	public byte mGrossNumEnable;
	public byte[] mFillContent = new byte[15];
	public byte mPrintHengRecord;
	public byte mPaperFormatControl;
	public byte[] mPaundPaperTitle = new byte[21];
	public byte mMicroPrintMode;
	public short[] mFillSpace = new short[6];
	public byte temp;
	/**
	 * Sums to 64, which matches the bytes set consumes and get produces.
	 */
	public static final int size = 1+1+1+1+4+1+1+1+1+15+1+1+1+21+1+2*6;	
	/**
	 * Offsets from offset: 0 to 3 single bytes, 4 to 7 mMinPrintWeight, 8 to 11 four flags, 12 to
	 * 26 mFillContent, 27 to 29 three bytes, 30 to 50 mPaundPaperTitle, 51 temp, 52 to 63 six
	 * shorts. Returns false only for null or a negative offset; a shorter array throws partway.
	 */
	public boolean set(byte[] array,int offset){
		if(null == array || offset < 0) return false;
		clr();
		int index = offset;
		this.mAutoPrint = array[index++];
		this.mPrinterType = array[index++];
		this.mBackZeroPrintLimit = array[index++];
		this.mDraftNum = array[index++];
		this.mMinPrintWeight = CTab.BinToInt(array, index);
		index += 4;
		this.mDraftSpace = array[index++];
		this.mPrintFormat = array[index++];
		this.mCarNumEnable = array[index++];
		this.mGrossNumEnable = array[index++];
		System.arraycopy(array, index, this.mFillContent, 0, 15);
		index += 15;
		this.mPrintHengRecord = array[index++];
		this.mPaperFormatControl = array[index++];
		this.mMicroPrintMode = array[index++];
		System.arraycopy(array, index, this.mPaundPaperTitle, 0, 21);
		index+=21;
		this.temp = array[index++];
		for(int i = 0;i < this.mFillSpace.length; i++){
			this.mFillSpace[i] = CTab.BinToShort(array, index);
			index += 2;
		}
		return true;
	}
	/**
	 * Must write the fields in the same order set reads them; the target is not cleared first, and
	 * exactly 64 bytes from offset are written.
	 */
	public boolean get(byte[] array,int offset){
		if(null == array || offset < 0) return false;
		int index = offset;
		array[index++] = mAutoPrint;
		array[index++] = mPrinterType;
		array[index++] = mBackZeroPrintLimit;
		array[index++] = mDraftNum;
		CTab.IntToBin(array, index, mMinPrintWeight);
		index += 4;
		array[index++] = mDraftSpace;
		array[index++] = mPrintFormat;
		array[index++] = mCarNumEnable;
		array[index++] = mGrossNumEnable;
		System.arraycopy(mFillContent, 0, array, index, mFillContent.length);
		index += mFillContent.length;
		array[index++] = mPrintHengRecord;
		array[index++] = mPaperFormatControl;
		array[index++] = mMicroPrintMode;
		System.arraycopy(mPaundPaperTitle, 0, array, index, mPaundPaperTitle.length);
		index += mPaundPaperTitle.length;
		array[index++] = temp;
		
		for(int i = 0;i < this.mFillSpace.length; i++){
			CTab.ShortToBin(array, index, this.mFillSpace[i]);
			index += 2;
		}
		return true;
	}
	public void clr(){
		this.mAutoPrint = 0;
		this.mPrinterType = 0;
		this.mBackZeroPrintLimit = 0;
		this.mDraftNum = 0;
		this.mMinPrintWeight = 0;
		this.mDraftSpace = 0;
		this.mPrintFormat = 0;
		this.mCarNumEnable = 0;
		this.mGrossNumEnable = 0;
		CTab.ClrBytes(this.mFillContent, this.mFillContent.length);
		this.mPrintHengRecord = 0;
		this.mPaperFormatControl = 0;
		this.mMicroPrintMode = 0;
		CTab.ClrBytes(this.mPaundPaperTitle, this.mPaundPaperTitle.length);
		this.temp = 0;
		for(int i = 0;i < this.mFillSpace.length; i++){
			this.mFillSpace[i] = 0;
		}
	}
}
