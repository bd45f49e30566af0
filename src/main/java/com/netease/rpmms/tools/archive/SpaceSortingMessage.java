/*
 * Plain holder pairing a message type and subtype with progress and total values, each kept both
 * as int and as long; the constructor only copies its arguments.
 */
package com.netease.rpmms.tools.archive;

public class SpaceSortingMessage {
	
	public int mIntTotalValue;
	public long mLongTotalValue;
	public int mMessageType;
	public int mSubMessagetype;
	public int mIntProgress;
	public long mLongProgress;

	public SpaceSortingMessage(int messageType, int subMessagetype, int intProgress, long longProgress, int intTotalValue,
			long longTotalValue) {
		mIntTotalValue = intTotalValue;
		mLongTotalValue = longTotalValue;
		mMessageType = messageType;
		mSubMessagetype = subMessagetype;
		mIntProgress = intProgress;
		mLongProgress = longProgress;
	}
}
