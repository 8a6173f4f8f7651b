/*
 * Holds one device alarm record (serial number, address, fault code, alarm address, fault time,
 * fault sequence number and device type) and passes it between Android components as a Parcelable.
 * The public constructor copies fixed-length slices of the caller's arrays. The Parcel constructor
 * refills the pre-sized arrays, reading the fields in the order writeToParcel writes them.
 */
package keli.sensor.client.instrument.obj;

import android.os.Parcel;
import android.os.Parcelable;

public class AlarmMsg implements Parcelable{

	private byte mDeviceType;				/** 传感器类型*/
	private byte mDeviceAlmAddr;			/** 传感器地址*/
	/**
	 * The arrays are allocated at their fixed sizes of 8, 32 and 8 bytes so both constructors can
	 * fill them in place.
	 */
	private byte[] mDeviceSN=new byte[8];	/** 设备序列号*/
	private byte[] mDeviceAddress=new byte[32];	/** 设备地址省市区县乡村小区*/
	private byte mDeviceErrorMsgContent;	/** 故障代码*/
	private byte[] mDeviceErrorMsgTime=new byte[8];//["04"]["04"]["04"]["00"]["00"]["00"]["00"]["00"]  byte 天 时 分 秒 毫秒
	private int  mDeviceErrorMsgNum;        /** 故障序号，标识最新的或历史故障 */

	public AlarmMsg(byte[] devSN,byte[] devAdress,byte errorMsgCode, byte errorAddress, byte[] errorMsgtime,
		int errorMsgid,byte deviceType){

		// Copies exactly 8, 32 and 8 bytes: a shorter source array makes System.arraycopy throw,
		// and longer ones are cut off. Because these are copies, later changes to the caller's
		// arrays don't reach this object.
		System.arraycopy(devSN, 0, this.mDeviceSN, 0, 8);
		System.arraycopy(devAdress, 0, this.mDeviceAddress, 0, 32);
		this.mDeviceErrorMsgContent =errorMsgCode;
		this.mDeviceAlmAddr=errorAddress;
		System.arraycopy(errorMsgtime, 0, this.mDeviceErrorMsgTime, 0, 8);
		this.mDeviceErrorMsgNum =errorMsgid;
		this.mDeviceType=deviceType;

	}

	public AlarmMsg(Parcel in){
		// readByteArray fills the existing array and throws if the parceled length differs, so the
		// arrays that were written must keep these sizes.
		in.readByteArray(this.mDeviceSN);
		in.readByteArray(this.mDeviceAddress);
		this.mDeviceErrorMsgContent =in.readByte();
		this.mDeviceAlmAddr=in.readByte();
		in.readByteArray(this.mDeviceErrorMsgTime);
		this.mDeviceErrorMsgNum=in.readInt();
		this.mDeviceType=in.readByte();
	}

	public byte getDeviceType() {
		return mDeviceType;
	}

	public void setDeviceType(byte deviceType) {
		this.mDeviceType = deviceType;
	}

	public byte getDeviceAlmAddr() {
		return mDeviceAlmAddr;
	}

	public void setDeviceAlmAddr(byte deviceAlmAddr) {
		this.mDeviceAlmAddr = deviceAlmAddr;
	}

	public byte[] getDeviceSN() {
		return mDeviceSN;
	}

	/**
	 * Unlike the constructor, the array setters store the given array itself, without copying it
	 * or checking its length.
	 */
	public void setDeviceSN(byte[] deviceSN) {
		this.mDeviceSN = deviceSN;
	}

	public byte[] getDeviceAddress() {
		return mDeviceAddress;
	}

	public void setDeviceAddress(byte[] deviceAddress) {
		this.mDeviceAddress = deviceAddress;
	}

	public byte getDeviceErrorMsgCode() {
		return mDeviceErrorMsgContent;
	}

	public void setDeviceErrorMsgContent(byte deviceErrorMsgContent) {
		this.mDeviceErrorMsgContent =deviceErrorMsgContent;
	}

	public int getDeviceErrorMsgNum() {
		return mDeviceErrorMsgNum;
	}

	public void setmDeviceErrorMsgNum(int deviceErrorMsgNum) {
		this.mDeviceErrorMsgNum =deviceErrorMsgNum;
	}

	public byte[] getDeviceErrorMsgTime() {
		return mDeviceErrorMsgTime;
	}

	public void setDeviceErrorMsgTime(byte[] deviceErrorMsgTime) {
		this.mDeviceErrorMsgTime = deviceErrorMsgTime;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeByteArray(this.mDeviceSN);
		out.writeByteArray(this.mDeviceAddress);
		out.writeInt(this.mDeviceErrorMsgContent);
		out.writeInt(this.mDeviceAlmAddr);
		out.writeByteArray(this.mDeviceErrorMsgTime);
		out.writeInt(this.mDeviceErrorMsgNum);
		out.writeInt(this.mDeviceType);
	}

	/**
	 * Parcelable requires this creator; it rebuilds each object through the Parcel constructor.
	 */
	public static final Parcelable.Creator<AlarmMsg> CREATOR=new Creator<AlarmMsg>(){

		@Override
		public AlarmMsg createFromParcel(Parcel in) {
			return new AlarmMsg(in);
		}

		@Override
		public AlarmMsg[] newArray(int size) {
			return new AlarmMsg[size];
		}
		
	};

}
