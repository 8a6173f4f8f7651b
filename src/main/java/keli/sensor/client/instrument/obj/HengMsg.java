/*
 * Holds one record as an int number, three int amounts, a state byte and ten fixed-size byte
 * arrays, and carries it through Android Parcels. The main constructor copies caller arrays into
 * buffers allocated at field initialisation, while the setters put the caller's own array in
 * place. writeToParcel and the Parcel constructor walk the fields in the same order, and CREATOR
 * hands the Parcel constructor to Android when an instance is unpacked.
 */
package keli.sensor.client.instrument.obj;

import android.os.Parcel;
import android.os.Parcelable;

public class HengMsg implements Parcelable {
	private int mHengNum;
	private byte[] mHengAddr = new byte[32];
	private byte[] mHengSN = new byte[8];
	private byte[] mHengCreateTime = new byte[8];
	private byte[] mHengCheHao = new byte[12];
	private byte[] mHengHuoHao = new byte[12];
	private int mHengMaoZhong;
	private int mHengPiZhong;
	private int mHengJingZhong;
	private byte mHengState;
	private byte[] mHengSiBang = new byte[9];
	private byte[] mHengChuHuo = new byte[24];
	private byte[] mHengRuHuo = new byte[24];
	private byte[] mBeizhu1 = new byte[24];
	/**
	 * Each array argument must be at least as long as the count copied from it, or
	 * System.arraycopy throws; for chehao and huohao only the first 11 bytes are taken, so byte 11
	 * of each 12-byte field stays 0.
	 */
	public HengMsg(int num,byte[] addr,byte[] sn,byte[] createtime,byte[] chehao,byte[] huohao,
			int maozhong,int pizhong,int jingzhong,byte state,byte[] sibang,byte[] chuhuo,byte[] ruhuo,byte[] beizhu1){
		mHengNum = num;
		System.arraycopy(addr, 0, mHengAddr, 0, 32);
		System.arraycopy(sn, 0, mHengSN, 0, 8);
		System.arraycopy(createtime, 0, mHengCreateTime, 0, 8);
		System.arraycopy(chehao, 0, mHengCheHao, 0, 11);
		System.arraycopy(huohao, 0, mHengHuoHao, 0, 11);
		mHengMaoZhong = maozhong;
		mHengPiZhong = pizhong;
		mHengJingZhong = jingzhong;
		mHengState = state;
		System.arraycopy(sibang, 0, mHengSiBang, 0, 9);
		System.arraycopy(chuhuo, 0, mHengChuHuo, 0, 24);
		System.arraycopy(ruhuo, 0, mHengRuHuo, 0, 24);
		// Copies the whole of beizhu1, so it must be no longer than 24 bytes; a shorter one leaves
		// the tail of mBeizhu1 at 0.
		System.arraycopy(beizhu1, 0, mBeizhu1, 0, beizhu1.length);
	}
	public int getHengNum() {
		return mHengNum;
	}
	public void setHengNum(int hengNum) {
		this.mHengNum = hengNum;
	}
	/**
	 * Returns the internal buffer, not a copy, so writes through it change this object.
	 */
	public byte[] getHengAddr() {
		return mHengAddr;
	}
	/**
	 * Stores the caller's array itself, so later changes the caller makes to it show up here.
	 */
	public void setHengAddr(byte[] mHengAddr) {
		this.mHengAddr = mHengAddr;
	}
	public byte[] getHengSN() {
		return mHengSN;
	}
	public void setHengSN(byte[] mHengSN) {
		this.mHengSN = mHengSN;
	}
	public byte[] getHengCreateTime() {
		return mHengCreateTime;
	}
	public void setHengCreateTime(byte[] mHengCreateTime) {
		this.mHengCreateTime = mHengCreateTime;
	}
	public byte[] getHengCheHao() {
		return mHengCheHao;
	}
	public void setHengCheHao(byte[] mHengCheHao) {
		this.mHengCheHao = mHengCheHao;
	}
	public byte[] getHengHuoHao() {
		return mHengHuoHao;
	}
	public void setHengHuoHao(byte[] mHengHuoHao) {
		this.mHengHuoHao = mHengHuoHao;
	}
	public int getHengMaoZhong() {
		return mHengMaoZhong;
	}
	public void setHengMaoZhong(int mHengMaoZhong) {
		this.mHengMaoZhong = mHengMaoZhong;
	}
	public int getHengPiZhong() {
		return mHengPiZhong;
	}
	public void setHengPiZhong(int mHengPiZhong) {
		this.mHengPiZhong = mHengPiZhong;
	}
	public int getHengJingZhong() {
		return mHengJingZhong;
	}
	public void setHengJingZhong(int mHengJingZhong) {
		this.mHengJingZhong = mHengJingZhong;
	}
	public byte getHengState() {
		return mHengState;
	}
	public void setHengState(byte mHengState) {
		this.mHengState = mHengState;
	}
	public byte[] getHengSiBang() {
		return mHengSiBang;
	}
	public byte[] getHengChuHuo() {
		return mHengChuHuo;
	}
	public byte[] getHengRuHuo() {
		return mHengRuHuo;
	}
	public byte[] getBeizhu1() {
		return mBeizhu1;
	}
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flag) {
		dest.writeInt(this.mHengNum);
		dest.writeByteArray(this.mHengAddr);
		dest.writeByteArray(this.mHengSN);
		dest.writeByteArray(this.mHengCreateTime);
		dest.writeByteArray(this.mHengCheHao);
		dest.writeByteArray(this.mHengHuoHao);
		dest.writeInt(this.mHengMaoZhong);
		dest.writeInt(this.mHengPiZhong);
		dest.writeInt(this.mHengJingZhong);
		dest.writeByte(this.mHengState);
		dest.writeByteArray(this.mHengSiBang);
		dest.writeByteArray(this.mHengChuHuo);
		dest.writeByteArray(this.mHengRuHuo);
		dest.writeByteArray(this.mBeizhu1);
	}
	/**
	 * Parcel.readByteArray fills the preallocated buffers in place, so each array written by
	 * writeToParcel must have the length allocated here (32, 8, 8, 12, 12, 9, 24, 24, 24) for the
	 * read to succeed.
	 */
	public HengMsg(Parcel source){
		this.mHengNum = source.readInt();
		source.readByteArray(this.mHengAddr);
		source.readByteArray(this.mHengSN);
		source.readByteArray(this.mHengCreateTime);
		source.readByteArray(this.mHengCheHao);
		source.readByteArray(this.mHengHuoHao);
		this.mHengMaoZhong = source.readInt();
		this.mHengPiZhong = source.readInt();
		this.mHengJingZhong = source.readInt();
		this.mHengState = source.readByte();
		source.readByteArray(this.mHengSiBang);
		source.readByteArray(this.mHengChuHuo);
		source.readByteArray(this.mHengRuHuo);
		source.readByteArray(this.mBeizhu1);
	}
	/**
	 * Android calls createFromParcel to rebuild an instance and newArray to size arrays of this
	 * type.
	 */
	public static final Parcelable.Creator<HengMsg> CREATOR = new Parcelable.Creator<HengMsg>(){

		@Override
		public HengMsg createFromParcel(Parcel source) {
			return new HengMsg(source);
		}

		@Override
		public HengMsg[] newArray(int size) {
			return new HengMsg[size];
		}
		
	};
}
