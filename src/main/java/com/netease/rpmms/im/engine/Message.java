/*
 * Models one chat message: sender and recipient addresses and names, body, time, direction,
 * content type, read flag, category and transport. It travels between processes as a Parcelable.
 * Only the Parcel path carries mId and mSmsId; the copy constructor leaves both at -1. The Date is
 * never shared: getDateTime and both setters work with copies or times, not the caller's object.
 */
package com.netease.rpmms.im.engine;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class Message implements Parcelable {
	/**
	 * -1 marks a message that has no database id yet; mSmsId starts at the same -1.
	 */
	public static final int MESSAGE_INITIAL_DB_ID = -1;
	public static final byte MSG_ORIENT_RECEIVE = 0x00;
	public static final byte MSG_ORIENT_SENT = 0x01;
	public static final byte MSG_TRANS_FAILED = 0x02;
	/**
	 * The MSG_TYPE_ values form two groups that reuse numbers; for example, VIDEO and SYS are both
	 * 0x04. Going by the defaults below, TEXT, FILE, AUDIO and VIDEO go in mContentType, and SYS,
	 * NORMAL, FAVORITE and TRASH go in mType, so a value only has meaning alongside its field.
	 */
	public static final byte MSG_TYPE_TEXT = 0x01;
	public static final byte MSG_TYPE_AUDIO = 0x03;
	public static final byte MSG_TYPE_VIDEO = 0x04;
	public static final byte MSG_TYPE_FILE = 0x02;
	public static final byte MSG_TYPE_SYS = 0x04;
	public static final byte MSG_TYPE_NORMAL = 0x02;
	public static final byte MSG_TYPE_FAVORITE = 0x08;
	public static final byte MSG_TYPE_TRASH = 0x01;
	public static final byte MSG_BY_TCP = 0x00;
	public static final byte MSG_BY_SMS = 0x01;
	public static final byte MSG_BY_SYSSMS_PENDING = 0x03;
	public static final byte MSG_BY_SYSSMS_COMPLETE = 0x04;

	private Address mFrom;
	private String mFromName = "";
	private Address mTo;
	private String mToName;
	private String mBody;
	private Date mDate;

	/**
	 * These defaults make a new message an outgoing, unread TCP text of normal type with no
	 * database or SMS id.
	 */
	private byte mOrient = MSG_ORIENT_SENT;
	private byte mContentType = MSG_TYPE_TEXT;
	private boolean mIsRead = false;
	private byte mType = MSG_TYPE_NORMAL;
	private byte mTransport = MSG_BY_TCP;
	private int mId = MESSAGE_INITIAL_DB_ID;
	private int mSmsId = -1;

	public Message() {
		// empty
	}

	/**
	 * mId and mSmsId are not copied, so the copy keeps -1 for both, like an unsaved message. The
	 * Address objects are shared. The Date is copied, so setting the time on one message does not
	 * change the other.
	 */
	public Message(Message msg) {
		mFrom = msg.mFrom;
		mFromName = msg.mFromName;
		mTo = msg.mTo;
		mToName = msg.mToName;
		mBody = msg.mBody;
		mDate = (msg.mDate == null) ? null : new Date(msg.mDate.getTime());
		mOrient = msg.mOrient;
		mContentType = msg.mContentType;
		mIsRead = msg.mIsRead;
		mType = msg.mType;
		mTransport = msg.mTransport;
	}

	/**
	 * A null body throws NullPointerException. Every other field keeps its default, so mFromName
	 * is "" while mToName, both addresses and the date stay null.
	 */
	public Message(String msg) {
		if (msg == null) {
			throw new NullPointerException("null msg");
		}
		mBody = msg;
	}

	public Message(Parcel in) {
		mId = in.readInt();
		mSmsId = in.readInt();
		mFrom = AddressParcelHelper.readFromParcel(in);
		mFromName = in.readString();
		mTo = AddressParcelHelper.readFromParcel(in);
		mToName = in.readString();
		mBody = in.readString();
		// -1 stands for no date, matching what writeToParcel writes when mDate is null.
		long l = in.readLong();
		if (l != -1) {
			mDate = new Date(l);
		}
		mOrient = in.readByte();
		mContentType = in.readByte();
		// The read flag travels as one byte, 1 for true and 0 for false; any other byte reads back
		// as false.
		mIsRead = in.readByte() == 1 ? true : false;
		mType = in.readByte();
		mTransport = in.readByte();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getBody() {
		return mBody;
	}

	public byte getContentType() {
		return mContentType;
	}

	/**
	 * Returns a copy, so callers cannot change this message's time through the result; returns
	 * null when no time was set.
	 */
	public Date getDateTime() {
		return (mDate == null) ? null : new Date(mDate.getTime());
	}

	public Address getFrom() {
		return mFrom;
	}

	public String getFromName() {
		return mFromName;
	}

	public int getID() {
		return mId;
	}

	public boolean getIsRead() {
		return mIsRead;
	}

	public byte getOrient() {
		return mOrient;
	}

	public int getSmsID() {
		return mSmsId;
	}

	public Address getTo() {
		return mTo;
	}

	public String getToName() {
		return mToName;
	}

	public byte getTransport() {
		return mTransport;
	}

	public byte getType() {
		return mType;
	}

	public void setBody(String msg) {
		mBody = msg;
	}

	public void setContentType(byte type) {
		mContentType = type;
	}

	/**
	 * Reuses the held Date when present and changes it in place; because getDateTime and the copy
	 * constructor hand out copies, no other object sees the change.
	 */
	public void setDateTime(long dTime) {
		if (mDate == null) {
			mDate = new Date(dTime);
		} else {
			mDate.setTime(dTime);
		}
	}

	/**
	 * Takes only the time from the argument, so later changes to that Date do not reach this
	 * message; a null date throws NullPointerException.
	 */
	public void setDateTime(Date date) {
		long dTime = date.getTime();
		if (mDate == null) {
			mDate = new Date(dTime);
		} else {
			mDate.setTime(dTime);
		}
	}

	public void setFrom(Address from) {
		mFrom = from;
	}

	public void setFromName(String fromName) {
		mFromName = fromName;
	}

	public void setID(int id) {
		mId = id;
	}

	public void setIsRead(boolean isRead) {
		mIsRead = isRead;
	}

	public void setOrient(byte orient) {
		mOrient = orient;
	}

	public void setSmsID(int smsId) {
		mSmsId = smsId;
	}

	public void setTo(Address to) {
		mTo = to;
	}

	public void setToName(String toName) {
		mToName = toName;
	}

	public void setTransport(byte transport) {
		mTransport = transport;
	}

	public void setType(byte type) {
		mType = type;
	}

	@Override
	public String toString() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("From: " + mFrom.getScreenName() + " To: "
				+ mTo.getScreenName());
		stringBuilder.append(" " + mBody);
		return stringBuilder.toString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The field order here must match the Parcel constructor exactly, so a new field has to be
		// added at the same position in both.
		dest.writeInt(mId);
		dest.writeInt(mSmsId);
		AddressParcelHelper.writeToParcel(dest, mFrom);
		dest.writeString(mFromName);
		AddressParcelHelper.writeToParcel(dest, mTo);
		dest.writeString(mToName);
		dest.writeString(mBody);
		dest.writeLong((mDate == null) ? -1 : mDate.getTime());
		dest.writeByte(mOrient);
		dest.writeByte(mContentType);
		dest.writeByte((byte) (mIsRead ? 1 : 0));
		dest.writeByte(mType);
		dest.writeByte(mTransport);
	}

	/**
	 * Parcelable.Creator that instantiates Message objects
	 */
	public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
		public Message createFromParcel(Parcel in) {
			return new Message(in);
		}

		public Message[] newArray(int size) {
			return new Message[size];
		}
	};
}
