package com.netease.rpmms.im.engine;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user's presence: status, status text, optional avatar and client type. Crosses the service
 * boundary as a Parcelable.
 */
public class Presence implements Parcelable {

	private int mStatus;

	private String mStatusText;

	private byte[] mAvatarData;

	private String mAvatarType;

	private int mClientType;

	public Presence(int status, String statusText, byte[] avatarData,
			String avatarType, int clientType) {
		mStatus = status;
		mStatusText = statusText;
		mAvatarData = avatarData;
		mAvatarType = avatarType;
		mClientType = clientType;
	}

	/**
	 * Reads the fields in the order writeToParcel writes them. A null avatar is carried as a null
	 * byte array.
	 */
	public Presence(Parcel source) {
		mStatus = source.readInt();
		mStatusText = source.readString();
		mAvatarData = source.createByteArray();
		mAvatarType = source.readString();
		mClientType = source.readInt();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mStatus);
		dest.writeString(mStatusText);
		dest.writeByteArray(mAvatarData);
		dest.writeString(mAvatarType);
		dest.writeInt(mClientType);
	}

	public static final Parcelable.Creator<Presence> CREATOR = new Parcelable.Creator<Presence>() {
		public Presence createFromParcel(Parcel source) {
			return new Presence(source);
		}

		public Presence[] newArray(int size) {
			return new Presence[size];
		}
	};
}
