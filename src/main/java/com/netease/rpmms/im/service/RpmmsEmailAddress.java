/*
 * An address holding a single e-mail string, used as both full name and screen name. It is
 * parceled as a flag byte, followed by the string only when it is non-null.
 */
package com.netease.rpmms.im.service;

import android.os.Parcel;

import com.netease.rpmms.im.engine.Address;

public class RpmmsEmailAddress extends Address {
	private String mEmail;
	
	public RpmmsEmailAddress() {
	}
	
	public RpmmsEmailAddress(String email) {
		mEmail = email;
	}
	
	@Override
	public String getFullName() {
		return mEmail;
	}
	
	@Override
	public String getScreenName() {
		return mEmail;
	}

	@Override
	public void readFromParcel(Parcel in) {
		// A zero flag leaves mEmail unchanged, matching how writeToParcel encodes null.
		if(in.readByte() != 0x00)
			mEmail = in.readString();
	}

	@Override
	public void writeToParcel(Parcel out) {
		if(mEmail == null) {
			out.writeByte((byte) 0x00);
		} else {
			out.writeByte((byte) 0x01);
			out.writeString(mEmail);
		}
	}
}
