/*
 * Parcelable holder of a device serial number and address that can be passed between screens in an
 * Intent. Both values are immutable and never null.
 */
package keli.sensor.client.instrument.obj;

import android.os.Parcel;
import android.os.Parcelable;

public class DeviceInfo implements Parcelable {
	private String deviceSn;
	private String deviceAddr;

	public DeviceInfo(String deviceSn, String deviceAddr) {
		// Null becomes "", so the getters never return null and the parcel always carries two
		// strings.
		this.deviceSn = deviceSn == null ? "" : deviceSn;
		this.deviceAddr = deviceAddr == null ? "" : deviceAddr;
	}

	private DeviceInfo(Parcel in) {
		// Reads back in the order writeToParcel writes them: serial number, then address.
		this(in.readString(), in.readString());
	}

	public String getDeviceSn() {
		return deviceSn;
	}

	public String getDeviceAddr() {
		return deviceAddr;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(deviceSn);
		out.writeString(deviceAddr);
	}

	public static final Parcelable.Creator<DeviceInfo> CREATOR = new Parcelable.Creator<DeviceInfo>() {
		@Override
		public DeviceInfo createFromParcel(Parcel in) {
			return new DeviceInfo(in);
		}

		@Override
		public DeviceInfo[] newArray(int size) {
			return new DeviceInfo[size];
		}
	};
}
