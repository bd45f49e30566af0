/*
 * Carries one status report about contact, import, blacklist or backup work and moves it between
 * processes as a Parcelable. It is made of an int code, a free-text description and a list of
 * ContactOP entries. writeToParcel and the Parcel constructor use the same order: code,
 * description, mAffectedCount, then that many ContactOP records, each written and read by
 * ContactOP itself. The static getMessage turns a code into localized text without needing an
 * instance.
 */
package com.netease.rpmms.im.engine;

import android.os.Parcel;
import android.os.Parcelable;

import com.netease.rpmms.im.service.old.AndroidSystemService;
import com.netease.rpmms16.R;

import java.util.ArrayList;
import java.util.List;

public class ImMessageInfo implements Parcelable {

	/**
	 * The contact and blacklist codes run from 1001 to 1032, but 1001 is declared further down, so
	 * the range is not in declaration order; getMessage and readers switch on these values, so
	 * they must stay distinct.
	 */
	public static final int CODE_SUBMIT_CONTACT = 1002;
	public static final int CODE_UPDATE_CONTACT = 1003;
	public static final int CODE_UPLOAD_CONTACT = 1004;
	public static final int CODE_DOWNLOAD_CONTACT = 1005;
	public static final int CODE_NO_CONTACT_UPLOAD = 1006;
	public static final int CODE_SYNC_BLACKLIST_FINISH = 1007;
	public static final int CODE_PUSH_CONTACT_FINISH = 1008;
	public static final int CODE_PUSH_BLACKLIST_FINISH = 1009;
	public static final int CODE_DOWNLOAD_CONTACT_FINISH = 1010;
	public static final int CODE_UPLOAD_CONTACT_FINISH = 1011;
	public static final int CODE_SYNC_CONTACT_FINISH = 1012;
	public static final int CODE_STREAM_UPLOAD_CONTACT_FINISH = 1013;
	public static final int CODE_STREAM_DOWNLOAD_CONTACT_FINISH = 1014;
	public static final int CODE_STREAM_MERGE_CONTACT_FINISH = 1015;
	public static final int CODE_IMPORT_CANCEL = 1016;
	public static final int CODE_IMPORT_INIT_DATA = 1017;
	public static final int CODE_IMPORT_TRIM_DATA = 1018;
	public static final int CODE_IMPORT_CLEAR_UP = 1019;
	public static final int CODE_IMPORT_FINISH = 1020;
	public static final int CODE_DOWNLOAD_CONTACT_CANCEL = 1021;
	public static final int CODE_SYNC_CONTACT_CANCEL = 1022;
	public static final int CODE_STREAM_UPLOAD_CONTACT_CANCEL = 1023;
	public static final int CODE_STREAM_DOWNLOAD_CONTACT_CANCEL = 1024;
	public static final int CODE_STREAM_MERGE_CONTACT_CANCEL = 1025;
	public static final int CODE_SYNC_BLACKLIST_CANCEL = 1026;
	public static final int CODE_PUSH_CONTACT_NOT_FINISH = 1027;
	public static final int CODE_UOLOAD_CONTACT_CANCEL = 1001;
	public static final int CODE_ADD_CONTACT_FINISH = 1028;
	public static final int CODE_MODIFY_CONTACT_FINISH = 1029;
	public static final int CODE_DELETE_CONTACT_FINISH = 1030;
	public static final int CODE_COMMIT_STRANGE_FINISH = 1031;
	public static final int CODE_DELETE_CONTACT_CANCEL = 1032;

	// for progress of upload,download,merger
	public static final int CODE_UPLOAD_PROCESS = 1050;
	public static final int CODE_DOWNLOAD_PROCESS = 1051;
	public static final int CODE_MERGER_PROCESS = 1052;

	public static final int CODE_XMS_BACKUP_REQUEST = 2000;
	public static final int CODE_XMS_BACKUPING = 2001;
	public static final int CODE_XMS_BACKUP_CANCEL = 2002;
	public static final int CODE_XMS_BACKUP_SUCCEED = 2003;

	private int mCode;
	private String mDescription;
	private List<ContactOP> mContactOPInfos;

	/**
	 * Number of ContactOP records a parcel carries. The constructors and setMessageInfo set it
	 * from the list size, 0 for a null list. writeToParcel uses this count rather than asking the
	 * list for its size.
	 */
	int mAffectedCount;

	/**
	 * Starts with an empty list and a count of 0, so a parcel from this instance carries no
	 * ContactOP records until setMessageInfo is called.
	 */
	public ImMessageInfo(int code, String desc) {
		mCode = code;
		mDescription = desc;
		mContactOPInfos = new ArrayList<ContactOP>();
		mAffectedCount = 0;
	}

	/**
	 * Keeps the caller's list object itself, so later changes to that list show up in
	 * getMessageInfo while mAffectedCount stays at the size taken here. A null list gives a count
	 * of 0 and a null getMessageInfo result.
	 */
	public ImMessageInfo(int code, String desc, List<ContactOP> contactOPList) {
		mCode = code;
		mDescription = desc;
		mContactOPInfos = contactOPList;
		mAffectedCount = contactOPList != null ? contactOPList.size() : 0;
	}

	/**
	 * The count read third decides how many ContactOP records follow; for example, a count of 2
	 * reads two ContactOP(in) records right after it. The list is always a new ArrayList, never
	 * null.
	 */
	public ImMessageInfo(Parcel in) {
		mCode = in.readInt();
		mDescription = in.readString();
		mAffectedCount = in.readInt();
		mContactOPInfos = new ArrayList<ContactOP>();

		for (int i = 0; i < mAffectedCount; i++) {
			ContactOP mol = new ContactOP(in);
			mContactOPInfos.add(mol);
		}
	}

	/**
	 * Maps a code to a string resource and loads it from the context held by AndroidSystemService.
	 * Streamed and plain variants share text: 1013 and 1011 both give UPLOAD_CONTACT_FINISH, and
	 * 1023 and 1001 both give UPLOAD_CANCEL. Codes without a case, such as CODE_NO_CONTACT_UPLOAD
	 * or any CODE_XMS_ value, return "" without touching resources.
	 */
	static public String getMessage(int code) {
		int stringId = 0;

		switch (code) {
		case CODE_SUBMIT_CONTACT:
			stringId = R.string.SUBMIT_CONTACT;
			break;
		case CODE_UPDATE_CONTACT:
			stringId = R.string.UPDATE_CONTACT;
			break;
		case CODE_UPLOAD_CONTACT:
			stringId = R.string.UPLOAD_CONTACT;
			break;
		case CODE_DOWNLOAD_CONTACT:
			stringId = R.string.DOWNLOAD_CONTACT;
			break;
		case CODE_UPLOAD_CONTACT_FINISH:
			stringId = R.string.UPLOAD_CONTACT_FINISH;
			break;
		case CODE_DOWNLOAD_CONTACT_FINISH:
			stringId = R.string.DOWNLOAD_CONTACT_FINISH;
			break;
		case CODE_STREAM_UPLOAD_CONTACT_FINISH:
			stringId = R.string.UPLOAD_CONTACT_FINISH;
			break;
		case CODE_STREAM_DOWNLOAD_CONTACT_FINISH:
			stringId = R.string.DOWNLOAD_CONTACT_FINISH;
			break;
		case CODE_STREAM_MERGE_CONTACT_FINISH:
			stringId = R.string.MERGE_CONTACT_FINISH;
			break;
		case CODE_SYNC_CONTACT_FINISH:
			stringId = R.string.SYNC_CONTACT_FINISH;
			break;
		case CODE_UOLOAD_CONTACT_CANCEL:
			stringId = R.string.UPLOAD_CANCEL;
			break;
		case CODE_DOWNLOAD_CONTACT_CANCEL:
			stringId = R.string.DOWNLOAD_CANCEL;
			break;
		case CODE_SYNC_CONTACT_CANCEL:
			stringId = R.string.SYNC_CANCEL;
			break;
		case CODE_STREAM_UPLOAD_CONTACT_CANCEL:
			stringId = R.string.UPLOAD_CANCEL;
			break;

		case CODE_STREAM_DOWNLOAD_CONTACT_CANCEL:
			stringId = R.string.DOWNLOAD_CANCEL;
			break;
		case CODE_STREAM_MERGE_CONTACT_CANCEL:
			stringId = R.string.MERGE_CANCEL;
			break;
		case CODE_IMPORT_CANCEL:
			stringId = R.string.IMPORT_CANCEL;
			break;
		case CODE_IMPORT_INIT_DATA:
			stringId = R.string.IMPORT_INIT_DATA;
			break;
		case CODE_IMPORT_TRIM_DATA:
			stringId = R.string.IMPORT_TRIM_DATA;
			break;
		case CODE_IMPORT_CLEAR_UP:
			stringId = R.string.IMPORT_CLEAR_UP;
			break;
		case CODE_IMPORT_FINISH:
			stringId = R.string.IMPORT_FINISH;
			break;
		case CODE_PUSH_CONTACT_FINISH:
			stringId = R.string.PUSH_CONTACT_FINISH;
			break;
		case CODE_SYNC_BLACKLIST_CANCEL:
			stringId = R.string.BLACKLIST_SYNC_CANCEL;
			break;
		case CODE_SYNC_BLACKLIST_FINISH:
			stringId = R.string.BLACKLIST_SYNC_FINISH;
			break;
		case CODE_PUSH_BLACKLIST_FINISH:
			stringId = R.string.PUSH_BLACKLIST_FINISH;
			break;

		case CODE_UPLOAD_PROCESS:
			stringId = R.string.uploading_process;
			break;
		case CODE_DOWNLOAD_PROCESS:
			stringId = R.string.downloading_process;

			break;
		case CODE_MERGER_PROCESS:
			stringId = R.string.mergering_process;
			break;
		default:
			break;
		}

		// 0 means no case matched; Android resource ids are never 0, so it cannot be taken for a
		// real string.
		if (stringId != 0) {
			return AndroidSystemService.getInstance().getContext()
					.getResources().getString(stringId);
		}
		return "";
	}

	public int describeContents() {
		return 0;
	}

	public int getCode() {
		return mCode;
	}

	public String getDescription() {
		return mDescription;
	}

	/**
	 * Returns the stored list itself, so changes made through it alter this object but do not
	 * update mAffectedCount.
	 */
	public List<ContactOP> getMessageInfo() {
		return mContactOPInfos;
	}

	/**
	 * Copies sop, so later changes to the caller's list do not reach this object. A null sop
	 * throws NullPointerException. mAffectedCount is set to the size of the copied list.
	 */
	public void setMessageInfo(List<ContactOP> sop) {
		mContactOPInfos = (List<ContactOP>) new ArrayList<ContactOP>(sop);
		mAffectedCount = mContactOPInfos.size();
	}

	@Override
	public String toString() {
		// Produces code, " - ", description, e.g. "1011 - done"; a null description prints as
		// "null".
		StringBuilder strBd = new StringBuilder();
		strBd.append(mCode);
		strBd.append(" - ");
		strBd.append(mDescription);

		return strBd.toString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mCode);
		dest.writeString(mDescription);
		dest.writeInt(mAffectedCount);
		// Iterates mAffectedCount times so the number of records matches the count written just
		// above, which is what the Parcel constructor reads back.
		for (int i = 0; i < mAffectedCount; i++) {
			mContactOPInfos.get(i).writeToParcel(dest, flags);
		}
	}

	public static final Parcelable.Creator<ImMessageInfo> CREATOR = new Parcelable.Creator<ImMessageInfo>() {
		public ImMessageInfo createFromParcel(Parcel in) {
			return new ImMessageInfo(in);
		}

		public ImMessageInfo[] newArray(int size) {
			return new ImMessageInfo[size];
		}
	};
}
