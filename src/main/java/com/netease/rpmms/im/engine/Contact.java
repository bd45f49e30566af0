/*
 * Models an address-book contact that holds mobile and email addresses, local and server IDs, sort
 * keys (pinyin, first letter), hotspot counters and several flags, and carries it across process
 * boundaries as an Android Parcelable. writeToParcel and the Parcel constructor must write and
 * read the same fields in the same order, with both address lists going through
 * AddressParcelHelper. Adding a mobile address with a positive state marks the contact as
 * registered by setting mRpmmsRegisterStatus to 0. getType derives the category purely from the
 * server ID, and equality and hashing use only the local ID.
 */
package com.netease.rpmms.im.engine;

import android.os.Parcel;
import android.os.Parcelable;

import com.netease.rpmms.im.service.FormatUtil;
import com.netease.rpmms.im.service.RpmmsEmailAddress;
import com.netease.rpmms.im.service.RpmmsIMAddress;

import java.util.LinkedList;
import java.util.List;

/**
 * IM Service contact
 * 
 */
public class Contact extends ImEntity implements Parcelable {

	/**
	 * Cap checked by addMobileAddress(String, byte); once eight numbers are held, further numbers
	 * are ignored.
	 */
	public static final int MAX_MOBILE_NUM = 8;

	/**
	 * Cap checked by addEmailAddress; a fourth distinct address is silently dropped.
	 */
	public static final int MAX_EMAIL_NUM = 3;

	public static final int STRANGE_EMAIL_MAX = 200;

	public static final int STRANGE_MSG_MAX = 40;

	public static final int PHONEBOOK_MAX = 2500;

	/**
	 * Distinct single bits, so these values can be OR-ed together into one mask.
	 */
	public static final int FS_MOBILE = 0x01;

	public static final int FS_PC = 0x02;

	public static final int FS_WEB = 0x04;

	public static final int FS_OTHER = 0x08;

	/**
	 * Sentinel server IDs that getType maps to contact categories; any positive server ID also
	 * counts as a phone contact.
	 */
	public static final int SERVERID_NEW_PHONE_CONTACT = -1;

	public static final int SERVERID_NEW_EMAIL_CONTACT = -4;

	public static final int SERVERID_NEW_EMAIL_AND_MSG_CONTACT = 0;

	public static final int SERVERID_NEW_MSG_CONTACT = -6;

	public static final int CONTACT_TYPE_PHONE = 0;

	public static final int CONTACT_TYPE_EMAIL_STRANGER = 1;

	public static final int CONTACT_TYPE_MSG_STRANGER = 2;

	public static final int CONTACT_TYPE_EMAIL_AND_MSG_STRANGER = 4;

	public static final int CONTACT_TYPE_EMAIL = 5;

	/**
	 * Content creator
	 */
	public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
		public Contact createFromParcel(Parcel source) {
			return new Contact(source);
		}

		public Contact[] newArray(int size) {
			return new Contact[size];
		}
	};

	private String pinyin = "";

	private long mobileHotspot = 0L;

	private long emailHotspot = 0L;

	private String firstLetter = "";

	/**
	 * Constructor
	 */
	public Contact() {
		// Both lists start empty so the add methods can call size() on them without a null check.
		mMobileAddress = new LinkedList<Address>();
		mEmailAddress = new LinkedList<Address>();
	}

	/**
	 * Constructor for a contact with a single mobile address and no email
	 * addresses
	 * 
	 * @param address
	 *            Mobile address
	 * @param displayName
	 *            Display name
	 */
	public Contact(Address address, String displayName) {
		super();
		mName = displayName;
		mMobileAddress = new LinkedList<Address>();
		mMobileAddress.add(address);
		mValid = true;
		// The email list is left null here, so code reading it must check for null, as toString
		// does.
		mEmailAddress = null;
	}

	public Contact(Parcel in) {
		// Read order must match writeToParcel field for field; any mismatch shifts every later
		// value.
		mName = in.readString();
		this.mMobileAddress = AddressParcelHelper.readListFromParcel(in);
		this.mEmailAddress = AddressParcelHelper.readListFromParcel(in);
		mId = in.readLong();
		mAccountId = in.readLong();
		mServerId = in.readLong();

		pinyin = in.readString();
		firstLetter = in.readString();
		mobileHotspot = in.readLong();
		emailHotspot = in.readLong();
		mVersion = in.readLong();

		// Booleans travel as one byte each, and any non-zero byte reads as true.
		mValid = in.readByte() == 0 ? false : true;
		mIsLog = in.readByte() == 0 ? false : true;
		mType = in.readInt();
		mImContact = in.readByte();
	}

	/**
	 * Local ID
	 */
	private long mId;

	/**
	 * get Id of contact
	 * 
	 * @return Id of contact
	 */
	public long getId() {
		return mId;
	}

	public void setId(long id) {
		mId = id;
	}

	/**
	 * Associated account ID
	 */
	private long mAccountId;

	public long getAccountId() {
		return mAccountId;
	}

	public void setAccountId(long mAccountId) {
		this.mAccountId = mAccountId;
	}

	/**
	 * Server ID
	 */
	private long mServerId;

	public long getServerId() {
		return mServerId;
	}

	public int getType() {
		// Example: server ID 1234 or -1 gives CONTACT_TYPE_PHONE, 0 gives the email-and-message
		// stranger type, -4 the email stranger, -6 the message stranger, and anything else such as
		// -2 falls through to CONTACT_TYPE_EMAIL.
		if (mServerId > 0 || mServerId == SERVERID_NEW_PHONE_CONTACT) {
			return CONTACT_TYPE_PHONE;
		} else if (mServerId == SERVERID_NEW_EMAIL_AND_MSG_CONTACT) {
			return CONTACT_TYPE_EMAIL_AND_MSG_STRANGER;
		} else if (mServerId == SERVERID_NEW_EMAIL_CONTACT) {
			return CONTACT_TYPE_EMAIL_STRANGER;
		} else if (mServerId == SERVERID_NEW_MSG_CONTACT) {
			return CONTACT_TYPE_MSG_STRANGER;
		} else {
			return CONTACT_TYPE_EMAIL;
		}

	}

	public void setServerId(long serverId) {
		mServerId = serverId;
	}

	/**
	 * Version
	 */
	private long mVersion;

	public long getVersion() {
		return mVersion;
	}

	public void setVersion(long version) {
		mVersion = version;
	}

	/**
	 * Contact's name
	 */
	private String mName;

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getPinyin() {
		return pinyin;
	}

	public void setPinyin(String pinyinString) {
		pinyin = pinyinString;
	}

	public long getMobileHotspot() {
		return mobileHotspot;
	}

	public void setMobileHotspot(long mobileHotspot) {
		this.mobileHotspot = mobileHotspot;
	}

	public long getEmailHotspot() {
		return emailHotspot;
	}

	public void setEmailHotspot(long emailHotspot) {
		this.emailHotspot = emailHotspot;
	}

	public String getFirstLetter() {
		return firstLetter;
	}

	public void setFirstLetter(String firstLetter) {
		this.firstLetter = firstLetter;
	}

	protected List<Address> mMobileAddress;

	private List<Address> mEmailAddress;

	/**
	 * Starts at 1 and becomes 0 once a mobile address with a positive state is added; the setter
	 * accepts only 0 or 1.
	 */
	private int mRpmmsRegisterStatus = 1; // 初始可以使用

	/**
	 * Contact's address: the first mobile address
	 */
	public Address getAddress() {
		// Returns null when the list is null or empty, otherwise the first entry whatever its
		// state.
		if (mMobileAddress == null || mMobileAddress.size() == 0)
			return null;
		return mMobileAddress.get(0);
	}

	public void setPresence(Presence presence) {

	}

	public Presence getPresence() {
		return null;
	}

	/**
	 * Return list of numbers of current contact
	 * 
	 * @return All the numbers
	 */
	public List<Address> getAllAddress() {
		// Hands back the live list itself, so changes made by the caller change this contact.
		return mMobileAddress;
	}

	public List<Address> getMobileAddress() {
		return mMobileAddress;
	}

	public void setMMobileAddress(List<Address> mobileAddress) {
		mMobileAddress = mobileAddress;
	}

	public List<Address> getEmailAddress() {
		return mEmailAddress;
	}

	public void setEmailAddress(List<Address> emailAddress) {
		mEmailAddress = emailAddress;
	}

	private void addMobileAddress(RpmmsIMAddress address) {
		mMobileAddress.add(address);
	}

	public void addEmailAddress(String address) {
		// Entries are cast to RpmmsEmailAddress, so the list must hold only that type; an exact
		// full-name match is treated as a duplicate and skipped.
		if (mEmailAddress.size() < MAX_EMAIL_NUM) {
			for (int i = 0; i < mEmailAddress.size(); ++i) {
				RpmmsEmailAddress emailAddr = (RpmmsEmailAddress) mEmailAddress
						.get(i);
				if (emailAddr.getFullName().equals(address)) {
					return;
				}
			}
			RpmmsEmailAddress contactEmailAddress = new RpmmsEmailAddress(
					address);
			mEmailAddress.add(contactEmailAddress);
		}

	}

	public void addMobileAddress(String address, byte state) {
		// The number is passed through formatNumber_Filter86 first, and that result is what gets
		// compared and stored.
		String mobile = FormatUtil.formatNumber_Filter86(address);
		// The cap check wraps the duplicate search, so with eight numbers already held even the
		// state of an existing match is not updated.
		if (mMobileAddress.size() < MAX_MOBILE_NUM
		) {
			for (int i = 0; i < mMobileAddress.size(); ++i) {
				RpmmsIMAddress mobileAddr = (RpmmsIMAddress) mMobileAddress
						.get(i);
				// A match gets its state replaced instead of gaining a second entry; a state of 0
				// does not reset the register status back to 1.
				if (mobileAddr.getFullName().equals(mobile)) {
					mobileAddr.setState(state);
					if(state>0){
						// 此时为已经注册并且可以使用的rpmms的联系人
						mRpmmsRegisterStatus = 0;
					}
					return;
				}
			}
			RpmmsIMAddress contactMobileAddress = new RpmmsIMAddress(mobile,
					state);
			addMobileAddress(contactMobileAddress);
			if(state>0){
				// 此时为已经注册并且可以使用的rpmms的联系人
				mRpmmsRegisterStatus = 0;
			}
		}
	
	}

	public void clearAllMobile() {
		mMobileAddress.clear();
	}

	/**
	 * 记录本地存储可以是否是注册的rpmms的联系人
	 */
	private byte mImContact;

	public byte getIsImContact() {
		return mImContact;
	}

	public void setIsImContact(byte b) {

		mImContact = b;
	}

	/**
	 * Computed on each call from the states of the mobile addresses, unlike mImContact, which is a
	 * stored value; every entry must be an RpmmsIMAddress.
	 */
	public boolean isIMContact() {
		boolean ret = false;
		if (mMobileAddress != null) {
			for (Address contactAddress : mMobileAddress) {
				RpmmsIMAddress address = (RpmmsIMAddress) contactAddress;
				if (address.getState() > 0) {
					ret = true;
					break;
				}
			}
		}
		return ret;
	}

	public boolean isBelongContact(String number) {
		if (mMobileAddress != null) {
			for (Address contactAddress : mMobileAddress) {
				// Exact string comparison with no formatting, so the caller must pass the number
				// in the same stored form.
				if (contactAddress.getFullName().equals(number)) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean equals(Object object) {
		// Identity is the local ID alone, so two contacts that both still have ID 0 compare equal.
		return ((object instanceof Contact) && (mId == ((Contact) object).mId));
	}

	public int hashCode() {
		// Folds the high and low 32 bits of the ID together, which keeps hashCode consistent with
		// equals.
		return (int) (mId ^ (mId >>> 32));
	}

	/**
	 * Valid contact flag
	 */
	private boolean mValid;

	public boolean isValid() {
		return mValid;
	}

	public void setValid(boolean valid) {
		mValid = valid;
	}

	/**
	 * 如果为true那么表示联系人状态有更新，而不是删除操作
	 */
	private boolean mIsOnlyStateChanged;

	public boolean isOnlyStateChanged() {
		return mIsOnlyStateChanged;
	}

	public void setIsOnlyStateChanged(boolean isState) {
		mIsOnlyStateChanged = isState;
	}

	private boolean mIsLog;

	public boolean isLog() {
		return mIsLog;
	}

	public void setIsLog(boolean isLog) {
		mIsLog = isLog;
	}

	private int mType;

	public void setType(int type) {
		mType = type;
	}

	public int getRpmmsRegisterStatus() {
		return mRpmmsRegisterStatus;
	}

	public void setRpmmsRegisterStatus(int mRpmmsRegisterStatus) {
		// Any other value is ignored; for example, passing 2 leaves the status unchanged.
		if (mRpmmsRegisterStatus == 1 || mRpmmsRegisterStatus == 0) {
			this.mRpmmsRegisterStatus = mRpmmsRegisterStatus;
		}

	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("name: " + this.getName());
		buffer.append("\r\n");
		buffer.append("serverId: " + this.getServerId());
		buffer.append("\r\n");
		buffer.append("email: ");
		// contacts built from a single address have no email list
		if (this.mEmailAddress != null) {
			for (int i = 0; i < this.mEmailAddress.size(); i++) {
				buffer.append(((RpmmsEmailAddress) mEmailAddress.get(i))
						.getFullName());
				buffer.append("\t");
			}
		}
		buffer.append("\r\n");
		buffer.append("mobile: ");
		for (int i = 0; i < this.mMobileAddress.size(); i++) {
			buffer.append(((RpmmsIMAddress) mMobileAddress.get(i))
					.getFullName());
			buffer.append("\t");
		}
		buffer.append("\r\n");
		buffer.append("vaild: " + this.isValid());
		buffer.append("\r\n");
		buffer.append("version: " + this.getVersion());
		return buffer.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int arg1) {
		// Order mirrors the Parcel constructor; mRpmmsRegisterStatus and mIsOnlyStateChanged are
		// not written, so an unparceled copy has them at 1 and false.
		dest.writeString(mName);
		AddressParcelHelper.writeListToParcel(dest, mMobileAddress);
		AddressParcelHelper.writeListToParcel(dest, mEmailAddress);
		dest.writeLong(mId);
		dest.writeLong(mAccountId);
		dest.writeLong(mServerId);

		dest.writeString(pinyin);
		dest.writeString(firstLetter);
		dest.writeLong(mobileHotspot);
		dest.writeLong(emailHotspot);
		dest.writeLong(mVersion);
		if (mValid == true) {
			dest.writeByte((byte) 1);
		} else {
			dest.writeByte((byte) 0);
		}

		if (mIsLog == true) {
			dest.writeByte((byte) 1);
		} else {
			dest.writeByte((byte) 0);
		}
		dest.writeInt(mType);
		dest.writeByte(mImContact);
	}
}
