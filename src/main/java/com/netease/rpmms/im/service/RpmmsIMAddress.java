/*
 * Holds a contact address made of a mobile string and a state byte; full and screen name both
 * return the mobile, and the Parcel methods write and read these two values in the same order.
 */
package com.netease.rpmms.im.service;

import android.os.Parcel;

import com.netease.rpmms.im.engine.Address;
import com.netease.rpmms.im.engine.ImEntity;

/**
 * IMAddress的具体实现类
 */
public class RpmmsIMAddress extends Address {

    protected String mMobile;

    protected byte mState;

    public RpmmsIMAddress() {
    }

    public RpmmsIMAddress(String mobile) {
        mMobile = mobile;
        mState = 0;
    }

    public RpmmsIMAddress(String mobile, byte state) {
        mMobile = mobile;
        mState = state;
    }

    public ImEntity getEntity(RpmmsConnection connection) {
        return null;
    }

    @Override
    public String getFullName() {
        return mMobile;
    }

    @Override
    public String getScreenName() {
        return mMobile;
    }

    public byte getState() {
        return mState;
    }

    /**
     * Mirrors writeToParcel: a flag byte (0 means null mobile), the string when present, then the
     * state byte.
     */
    @Override
    public void readFromParcel(Parcel pl) {
        if (pl.readByte() == 0) {
            mMobile = null;
        } else {
            mMobile = pl.readString();
        }
        mState = pl.readByte();
    }

    public void setState(byte state) {
        mState = state;
    }

    @Override
    public void writeToParcel(Parcel pl) {
        if (mMobile == null) {
            pl.writeByte((byte) 0);
        } else {
            pl.writeByte((byte) 1);
            pl.writeString(mMobile);
        }
        pl.writeByte(mState);
    }
}
