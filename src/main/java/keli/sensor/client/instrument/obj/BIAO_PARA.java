/*
 * Holds the calibration parameters and converts them to and from a fixed 44-byte binary layout
 * that starts at an offset the caller gives. get writes the fields into a buffer, and set zeroes
 * everything with clr and then reads the fields back. Both walk the fields in the same order, so
 * any change to one must be made to the other.
 */
package keli.sensor.client.instrument.obj;

import keli.sensor.client.app.CTab;

/**
 * 标定参数结构
 */
public class BIAO_PARA {
	/** size: diag + point + filtType + Unit + PN_Trade + PN_NRTZeroTrackRate + PN_ZeroTrackArea + PN_ZeroManualArea
	 * + PN_ZeroStartArea + temp + fullWeight + diagChang1 + diagChang2 + ESlop + linearZero0 +linearZer01 + linearSlop0 +linearSlop1*/
	public static final int size=44;

	public byte diag;//高16位：0=c3，1=D3，2=D5，3=D10 低16位：0=不带板载，1=板载
	public byte point;//小数位
	public byte filtType;//滤波强度
	public byte Unit;//单位
	public byte PN_Trade;//交易零点范围
	public byte PN_NRTZeroTrackRate;//非实时置零速率（追踪零点速率）
	public byte PN_ZeroTrackArea;//自动零点追踪范围（自动置零范围）
	public byte PN_ZeroManualArea;//手动置零范围
	public byte PN_ZeroStartArea;//开机置零范围
	/**
	 * Copied in and out byte for byte, keeping the same 3-byte array instance.
	 */
	public byte[] temp = new byte[3];//保留长度3
	public int fullWeight;//最大载重
	public int diagChang1;//分度值1
	public int diagChang2;//分度值2
	public float ESlop;//电子调整码
	public float linearZero0;//线性矫正静点
	public float linearZero1;//自动修正静点
	public float linearSlop0;//线性学习码
	public float linearSlop1;//自动学习码

	/**
	 * Layout from offset: nine single bytes at 0 to 8, temp at 9 to 11, then fullWeight,
	 * diagChang1 and diagChang2 as 4-byte ints at 12, 16 and 20, and the five floats at 24, 28,
	 * 32, 36 and 40, ending at 44 = size. CTab encodes the ints and floats. Only a null buffer or
	 * a negative offset returns false; a buffer shorter than offset + 44 makes the writes throw
	 * instead.
	 */
	public boolean get(byte[] buffer, int offset){
		boolean rets = false;

		if(buffer!=null && offset>=0){
			int pos = offset;
			buffer[pos++]=diag;
			buffer[pos++]=point;
			buffer[pos++]=filtType;
			buffer[pos++]=Unit;
			buffer[pos++]=PN_Trade;
			buffer[pos++]=PN_NRTZeroTrackRate;
			buffer[pos++]=PN_ZeroTrackArea;
			buffer[pos++]=PN_ZeroManualArea;
			buffer[pos++]=PN_ZeroStartArea;
			System.arraycopy(temp,0,buffer,pos,temp.length);
			pos+=temp.length;

			CTab.IntToBin(buffer, pos, fullWeight);pos+=4;
			CTab.IntToBin(buffer, pos, diagChang1);pos+=4;
			CTab.IntToBin(buffer, pos, diagChang2);pos+=4;

			CTab.FloatToBin(buffer, pos, ESlop);pos+=4;
			CTab.FloatToBin(buffer, pos, linearZero0);pos+=4;
			CTab.FloatToBin(buffer, pos, linearZero1);pos+=4;
			CTab.FloatToBin(buffer, pos, linearSlop0);pos+=4;
			CTab.FloatToBin(buffer, pos, linearSlop1);pos+=4;

			rets = true;
		}

		return rets;
	}
	
	/**
	 * Reads the same offsets that get writes. Because clr runs first, a buffer that runs out
	 * midway leaves the fields not yet read at zero rather than at their old values.
	 */
	public boolean set(byte[] buffer, int offset){
		boolean rets = false;

		if(buffer!=null && offset>=0){
			clr();
			int pos = offset;
			diag = buffer[pos++];
			point = buffer[pos++];
			filtType = buffer[pos++];
			Unit = buffer[pos++];
			PN_Trade = buffer[pos++];
			PN_NRTZeroTrackRate = buffer[pos++];
			PN_ZeroTrackArea = buffer[pos++];
			PN_ZeroManualArea = buffer[pos++];
			PN_ZeroStartArea = buffer[pos++];
			System.arraycopy(buffer, pos, temp, 0, temp.length);
			pos += temp.length;

			fullWeight = CTab.BinToInt(buffer, pos);pos+=4;
			diagChang1 = CTab.BinToInt(buffer, pos);pos+=4;
			diagChang2 = CTab.BinToInt(buffer, pos);pos+=4;

			ESlop = CTab.BinToFloat(buffer, pos);pos+=4;
			linearZero0 = CTab.BinToFloat(buffer, pos);pos+=4;
			linearZero1 = CTab.BinToFloat(buffer, pos);pos+=4;
			linearSlop0 = CTab.BinToFloat(buffer, pos);pos+=4;
			linearSlop1 = CTab.BinToFloat(buffer, pos);pos+=4;

			rets = true;
		}

		return rets;
	}
	
	/**
	 * 清空结构成员值
	 */
	public void clr(){
		diag = 0;
		point = 0;
		filtType = 0;
		Unit = 0;
		PN_Trade = 0;
		PN_NRTZeroTrackRate = 0;
		PN_ZeroTrackArea = 0;
		PN_ZeroManualArea = 0;
		PN_ZeroStartArea = 0;
		CTab.ClrBytes(temp, temp.length);
		fullWeight = 0;
		diagChang1 = 0;
		diagChang2 = 0;
		ESlop = 0;
		linearZero0 = 0;
		linearZero1 = 0;
		linearSlop0 = 0;
		linearSlop1 = 0;
	}
}
