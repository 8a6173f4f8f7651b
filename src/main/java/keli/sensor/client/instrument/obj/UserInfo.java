/*
 * Parcelable holder of a user name and company that can be passed between screens in an Intent.
 * Both values are immutable and never null.
 */
package keli.sensor.client.instrument.obj;

import android.os.Parcel;
import android.os.Parcelable;

public class UserInfo implements Parcelable {
	private String username;
	private String company;

	public UserInfo(String username, String company) {
		// Null becomes "", so both getters always return a string and the parcel always carries
		// two strings.
		this.username = username == null ? "" : username;
		this.company = company == null ? "" : company;
	}

	private UserInfo(Parcel in) {
		// Reads back in the order writeToParcel writes them: user name, then company.
		this(in.readString(), in.readString());
	}

	public String getUsername() {
		return username;
	}

	public String getUserCompany() {
		return company;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(username);
		out.writeString(company);
	}

	public static final Parcelable.Creator<UserInfo> CREATOR = new Parcelable.Creator<UserInfo>() {
		@Override
		public UserInfo createFromParcel(Parcel in) {
			return new UserInfo(in);
		}

		@Override
		public UserInfo[] newArray(int size) {
			return new UserInfo[size];
		}
	};
}
