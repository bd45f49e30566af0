/*
 * Watches the system phone book and pushes new entries into the IM contact list for one account.
 * startMonitor records the manager and account, stores the highest existing people _id as a
 * watermark and registers a ContentObserver; each change re-runs addContactsFromPhoneBook over the
 * rows above that watermark. At most one contact is submitted per pass: mbSegment is set after a
 * submission and cleared by mLintener on codes 1020 or 1028 or on an error, and on 1020 or 1028 an
 * automatic contact sync runs if mbDoSync is set. setDoNotMix turns importing off, and stopMonitor
 * unregisters the observer.
 */
package com.netease.rpmms.im.service;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.provider.Contacts;
import android.text.TextUtils;

import com.netease.rpmms.im.engine.Contact;
import com.netease.rpmms.im.engine.ImErrorInfo;
import com.netease.rpmms.im.engine.ImMessageInfo;
import com.netease.rpmms.im.provider.ContactDB;
import com.netease.rpmms.im.service.old.AndroidSystemService;

public class MonitorContacts {
	private Context mContext = null;
	private RpmmsContactListManager mContactListManager = null;
	private static MonitorContacts mMonitor = null;
	/**
	 * Watermark: only rows whose _id is above this value are scanned as new.
	 */
	private long mMaxUid_Phonebook = 0;
	private long mAccountId = 0;

	private boolean mbSegment = false;
	/**
	 * Starts true, so a completed add triggers a sync until addContactsFromPhoneBook rewrites the
	 * flag.
	 */
	private boolean mbDoSync = true; /* 在添加联系人过程中，不去做同步 */
	private boolean mbNotMix = false; /* 为 true 时不从通讯录导入联系人 */

	/**
	 * @brief: add contacts from phone book
	 */
	private int addContactsFromPhoneBook() {
		// Returns -1 only when startMonitor has never supplied a manager.
		if (mContactListManager == null) {
			return -1;
		}

		if (mbNotMix) {
			return 0;
		}
		setSegment(false);
		/* 在添加联系人过程中，不去做同步 */
		setDoSync(false);
		// Records whether this pass submitted a contact; it is copied into mbDoSync after the
		// loop, so the listener syncs only after an add made in this pass.
		boolean doSync = false;
		// Once a valid row is held back because an add is pending, the watermark stops advancing,
		// so that row and later rows are scanned again. Example: with watermark 10 and rows 11, 12
		// and 13, row 11 is submitted and the watermark becomes 11, row 12 is held back, so the
		// next pass starts after 11.
		boolean bSkipped = false;
		ContentResolver resolver = mContext.getContentResolver();
		String where = "people._id > " + mMaxUid_Phonebook;

		Cursor cursor = resolver.query(Contacts.People.CONTENT_URI, null,
				where, null, null);
		int count = cursor.getCount();
		// start add contacts into im server
		if (count > 0) {
			// The cursor starts before the first row, so this call leaves it there and the first
			// moveToNext lands on row 0.
			cursor.moveToPrevious();
			while (cursor.moveToNext()) {
				Contact contact = new Contact();
				contact.setServerId(Contact.SERVERID_NEW_PHONE_CONTACT);
				/* Get contact's uid, name and im address */
				String uid = cursor.getString(cursor
						.getColumnIndex(android.provider.Contacts.Phones._ID));
				String name = cursor.getString(cursor
						.getColumnIndex("display_name"));
				// Rows with no name, or a name already known for this account, are skipped, and
				// the watermark still moves past them unless a row was held back earlier.
				if (TextUtils.isEmpty(name)
						|| (null != RpmmsContactListManager.getContactByName(
								mContext, name, mAccountId))) {// 名字为空或已存在时跳过

					if (!bSkipped) {
						mMaxUid_Phonebook = Long.parseLong(uid) > mMaxUid_Phonebook ? Long
								.parseLong(uid)
								: mMaxUid_Phonebook;
					}
					continue;
				} else {
					contact.setName(name);

					// ///////////////PHON/////////////////////////////////////
					String hasnumber = cursor
							.getString(cursor
									.getColumnIndex(android.provider.Contacts.People.PRIMARY_PHONE_ID));
					// A primary phone id above zero is taken to mean the person has numbers to
					// read.
					if (hasnumber != null && Integer.parseInt(hasnumber) > 0) {
						Cursor numbers = resolver.query(
								android.provider.Contacts.Phones.CONTENT_URI,
								new String[] { Contacts.Phones.NUMBER },
								android.provider.Contacts.Phones.PERSON_ID
										+ " = ?", new String[] { uid }, null);

						numbers.moveToPrevious();
						while (numbers.moveToNext()) {
							String unnormalizedNumber = numbers.getString(0);
							if (unnormalizedNumber != null
									&& unnormalizedNumber.length() > 0) {
								if (unnormalizedNumber != null
										&& unnormalizedNumber.length() > 0) {
									// mobile area is unknown now, so we just
									// pass zero(0).
									contact.addMobileAddress(
											unnormalizedNumber, (byte) 0);
								}
							}
						}
						numbers.close();
					}
					// ///////////////MAIL/////////////////////////////////////
					Cursor emailCur = resolver
							.query(
									Contacts.ContactMethods.CONTENT_EMAIL_URI,
									new String[] { Contacts.ContactMethodsColumns.DATA },
									Contacts.ContactMethods.PERSON_ID + " = ?",
									new String[] { uid }, null);

					emailCur.moveToPosition(-1);
					while (emailCur.moveToNext()) {
						String emailAddr = emailCur
								.getString(emailCur
										.getColumnIndex(Contacts.ContactMethodsColumns.DATA));
						if (emailAddr != null && emailAddr.length() > 0) {
							contact.addEmailAddress(emailAddr);
						}
					}
					emailCur.close();
					/* It is available to create a contact */
					if ((contact.getName().length() > 0)
							&& (contact.getMobileAddress().size() > 0 || contact
									.getEmailAddress().size() > 0)
							&& (!mbSegment)) {
						// The listener is registered before the add starts, so the completion or
						// error callback that clears mbSegment can reach it.
						mContactListManager.addContactListListener(mLintener);
						mContactListManager.doAddContact(contact);
						if (!bSkipped) {
							mMaxUid_Phonebook = Long.parseLong(uid) > mMaxUid_Phonebook ? Long
									.parseLong(uid)
									: mMaxUid_Phonebook;
						}
						doSync = true;
						// Marks an add as pending, so every later valid row in this pass sets
						// bSkipped instead of being submitted.
						setSegment(true);// 同时只加一个联系人
					} else if (mbSegment) {
						bSkipped = true;
					}
				}
			}
			setDoSync(doSync);
		}

		cursor.close();
		return 0;
	}

	/**
	 * Callback while RPMMS contact list event fires.
	 */
	RpmmsContactListListener mLintener = new RpmmsContactListListener() {
		@Override
		public void onError(ImErrorInfo error) {
			// An error clears the pending add and removes the listener without running a sync.
			setSegment(false);
			mContactListManager.removeContactListListener(mLintener);
			RpmmsLog.e("MonitorContacts", "Error:" + error.getCode() + "----"
					+ error.getDescription(), 4369);
		}

		@Override
		public void onMessage(int code, ImMessageInfo info) {
			// Only codes 1020 and 1028 end the pending add; other codes leave mbSegment set and
			// the listener registered.
			if (1020 == code || 1028 == code) {
				setSegment(false);
				mContactListManager.removeContactListListener(mLintener);
				if (mbDoSync) {
					ContactDB.DoContactSyncAuto(mContext);
				}
			}
		}
	};

	synchronized private void setSegment(boolean bSeg) {
		mbSegment = bSeg;
	}

	synchronized private void setDoSync(boolean bSync) {
		mbDoSync = bSync;
	}

	synchronized public void setDoNotMix(boolean bVal) {
		mbNotMix = bVal;
	}

	/*
	 * 监视器设计
	 */
	private class SystemContactObs extends ContentObserver {
		/*
		 * 构造触发器函数
		 */
		public SystemContactObs() {
			// The handler uses the main looper, so onChange runs on the main thread; registration
			// also covers changes to descendant URIs.
			super(new Handler(mContext.getMainLooper()));
			mContext.getContentResolver().registerContentObserver(
					Contacts.People.CONTENT_URI, true, this);
		}

		/**
		 * 如果通讯录发生变化，触发函数，遍历加入未加入的联系人
		 * 
		 * @param selfChange
		 */
		@Override
		public void onChange(boolean selfChange) {
			// Checked here as well, so no phone-book query is made while importing is off.
			if (!mbNotMix) {
				super.onChange(selfChange);
				addContactsFromPhoneBook();
			}
		}

		/**
		 * @brief stop monitor
		 */
		public void stopObs() {
			mContext.getContentResolver().unregisterContentObserver(this);
		}
	}

	private SystemContactObs systemContactObs = null;

	/**
	 * Created on first call; later calls return the same instance.
	 */
	public static MonitorContacts getInstance() {
		if (mMonitor == null) {
			mMonitor = new MonitorContacts();
		}
		return mMonitor;
	}

	private void getMaxUid() {
		Cursor cur = mContext.getContentResolver().query(
				Contacts.People.CONTENT_URI, null, null, null,
				"people._id DESC");
		if (cur != null && cur.moveToFirst()) {
			mMaxUid_Phonebook = cur
					.getLong(cur
							.getColumnIndex(android.provider.Contacts.People._ID));
		}
		if (cur != null) {
			cur.close();
		}
	}

	public void startMonitor(RpmmsContactListManager man, long accountid) {
		mContactListManager = man;
		mAccountId = accountid;
		mContext = AndroidSystemService.getInstance().getContext();

		// The watermark is reset on each start, so contacts that already exist are never imported;
		// only rows added later are scanned.
		getMaxUid();
		if (systemContactObs == null) {
			// Only one observer is created, so calling startMonitor again does not register a
			// second one.
			systemContactObs = new SystemContactObs();
		}
	}

	public void stopMonitor() {
		if (systemContactObs != null) {
			systemContactObs.stopObs();
		}
		systemContactObs = null;
	}
}
