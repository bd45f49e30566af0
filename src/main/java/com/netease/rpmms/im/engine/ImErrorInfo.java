package com.netease.rpmms.im.engine;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An error code with its description. Crosses the service boundary as a Parcelable: a subclass
 * arrives on the other side as a plain ImErrorInfo with the same code and description.
 */
public class ImErrorInfo implements Parcelable {

	protected int mCode;

	protected String mDescription;

	public ImErrorInfo() {
	}

	public ImErrorInfo(int code, String description) {
		mCode = code;
		mDescription = description;
	}

	/**
	 * Reads the fields in the order writeToParcel writes them: code, then description.
	 */
	public ImErrorInfo(Parcel source) {
		mCode = source.readInt();
		mDescription = source.readString();
	}

	public int getCode() {
		return mCode;
	}

	public String getDescription() {
		return mDescription;
	}

	@Override
	public String toString() {
		return mCode + " - " + mDescription;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mCode);
		dest.writeString(mDescription);
	}

	public static final Parcelable.Creator<ImErrorInfo> CREATOR = new Parcelable.Creator<ImErrorInfo>() {
		public ImErrorInfo createFromParcel(Parcel source) {
			return new ImErrorInfo(source);
		}

		public ImErrorInfo[] newArray(int size) {
			return new ImErrorInfo[size];
		}
	};
}
