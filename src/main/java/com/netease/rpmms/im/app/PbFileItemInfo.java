/*
 * Holds one browser row's kind, name and checked state; compareTo orders by type value, then by
 * name, and throws IllegalArgumentException when this item's name is null.
 */
package com.netease.rpmms.im.app;

public class PbFileItemInfo implements Comparable<PbFileItemInfo> {
	int mType;
	String mFilePath;
	boolean mbChecked;
	
	public PbFileItemInfo(int type, String filepath, boolean b) {
		mType = type;
		mFilePath = filepath;
		mbChecked = b;
	}
    public int compareTo(PbFileItemInfo o) {
        if (mType != o.mType) {
        	return mType - o.mType;
        } else if (this.mFilePath != null) {
        	return this.mFilePath.compareTo(o.mFilePath);
        } else {
            throw new IllegalArgumentException();
        }
    } 
}
