/*
 * Pairs a local contact ID with an operation code (ADD, MODIFY or DELETE) so the pair can be
 * passed between processes as a Parcelable, written as a long followed by an int.
 */
package com.netease.rpmms.im.engine;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Operation on a contact
 * 
 */
public class ContactOP implements Parcelable {

	/**
	 * Values stored in operate; neither the constructor nor the setter checks that a code is one
	 * of these three.
	 */
	public static final int ADD = 0x01;

	public static final int MODIFY = 0x02;

	public static final int DELETE = 0x03;

	/**
	 * Content creator
	 */
	public static final Parcelable.Creator<ContactOP> CREATOR = new Parcelable.Creator<ContactOP>() {
		public ContactOP createFromParcel(Parcel source) {
			return new ContactOP(source);
		}

		public ContactOP[] newArray(int size) {
			return new ContactOP[size];
		}
	};

	/**
	 * Local ID
	 */
	long id;

	public long getId() {
		return id;
	}

	public void setId(long mId) {
		id = mId;
	}

	/**
	 * Operation type
	 */
	int operate;

	public int getOperate() {
		return operate;
	}

	public void setOperate(int ope) {
		this.operate = ope;
	}

	/**
	 * Constructor
	 */
	public ContactOP(long id, int operate) {
		this.id = id;
		this.operate = operate;
	}

	public ContactOP(Parcel in) {

		// Reads the long and then the int, the same order writeToParcel uses.
		this.id = in.readLong();
		this.operate = in.readInt();

	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int arg1) {
		dest.writeLong(this.id);
		dest.writeInt(this.operate);
	}
}
