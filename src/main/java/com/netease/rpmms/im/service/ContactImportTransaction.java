/*
 * Imports contacts from vCard files or the device phone book and merges them into the user's
 * stored contacts in one database batch. onTransact picks importFromFile or importFromPhoneBook
 * from mTask. Each of these gathers Contact objects, passes them through trimContactData to match
 * them by lowercase name against local contacts, and then calls clearUpContactData once to apply
 * the append, modify and delete lists and record ContactOP entries. The working tables are created
 * on the first trim call and shared by every file of one run. Methods return 0 for success, -1 for
 * failure and -2 for cancel, and onTransact turns these codes into callback messages.
 */
package com.netease.rpmms.im.service;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.provider.Contacts.ContactMethods;
import android.provider.Contacts.People;
import android.provider.Contacts.Phones;

import com.netease.rpmms.im.engine.Contact;
import com.netease.rpmms.im.engine.ContactOP;
import com.netease.rpmms.im.engine.ImErrorInfo;
import com.netease.rpmms.im.engine.ImMessageInfo;
import com.netease.rpmms.im.provider.ContactDBTransaction;
import com.netease.rpmms.im.service.old.AndroidSystemService;
import com.netease.rpmms.utils.pinyin.PinYin1;
import com.netease.rpmms.utils.vcard.VCard;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

public class ContactImportTransaction extends MultiPhaseTransaction {
	/**
	 * Task codes passed to the constructor; onTransact switches on them.
	 */
	public static final int TSK_IMPORT_FILE = 0;
	public static final int TSK_IMPORT_PHONEBOOK = 1;

	private Context context;
	private String[] files;
	private int mTask;
	/**
	 * Operations handed to the callback in the completion or cancel message; entries are added
	 * only after a successful batch write.
	 */
	private List<ContactOP> contactOPList = new LinkedList<ContactOP>();

	/**
	 * Ids already queued for each kind, so each id yields at most one ADD, MODIFY or DELETE op
	 * even across repeated append calls.
	 */
	private Vector<Long> addContactIds = new Vector<Long>();
	private Vector<Long> moidfContactIds = new Vector<Long>();
	private Vector<Long> deleteContactIds = new Vector<Long>();

	/**
	 * Per-import working state; null until trimContactData first runs, and that null check is how
	 * later calls know whether local contacts still need loading.
	 */
	List<Contact> appendContacts;
	List<Contact> modifyContacts;
	List<Long> deleteStrangeIds;
	Hashtable<String, Contact> nameMatchTable; // <name,contact>,key小写
	/**
	 * Maps a stranger contact's mobile or email to its id, filled by addMobileOrEmailToTable.
	 */
	Hashtable<String, Long> strangeMatchTable;
	/**
	 * Addresses gathered from merged or new contacts; clearUpContactData looks each up in
	 * strangeMatchTable to find strangers to delete.
	 */
	List<String> mobiles;
	List<String> emails;

	public ContactImportTransaction(int task, String[] files,
			RpmmsTransactionManager sm, AsyncCompletion callback) {
		super(sm, callback);
		mTask = task;
		this.files = files;

		context = AndroidSystemService.getInstance().getContext();
	}

	private void notifyCompletionError(ImErrorInfo errInfo) {
		if (mCompletionCallback != null) {
			mCompletionCallback.onError(errInfo);
		}
	}

	private void notifyMessage(ImMessageInfo info) {
		if (mCompletionCallback != null) {
			mCompletionCallback.onMessage(info);
		}
	}

	/**
	 * Vector.contains compares Long by equals, so calling this twice with a contact of id 5 queues
	 * a single ADD op.
	 */
	public void appendContactOPIsAdd(List<Contact> contactList) {
		if (contactList != null) {
			for (int index = 0; index < contactList.size(); index++) {
				if (addContactIds.contains(new Long(contactList.get(index)
						.getId())) == false) {
					ContactOP contactOP = new ContactOP(contactList.get(index)
							.getId(), ContactOP.ADD);
					contactOPList.add(contactOP);
					addContactIds.add(new Long(contactList.get(index).getId()));
				}
			}
		}
	}

	public void appendContactOPIsAdd(long[] ids) {
		if (ids != null) {
			for (int index = 0; index < ids.length; index++) {
				if (addContactIds.contains(new Long(ids[index])) == false) {
					ContactOP contactOP = new ContactOP(ids[index], ContactOP.ADD);
					contactOPList.add(contactOP);
					addContactIds.add(new Long(ids[index]));
				}
			}
		}
	}

	/**
	 * Same de-duplication as the add variant, keyed on deleteContactIds.
	 */
	public void appendContactOPIsDelete(List<Long> ids) {
		if (ids != null) {
			for (int index = 0; index < ids.size(); index++) {
				if (deleteContactIds.contains(ids.get(index)) == false) {
					ContactOP contactOP = new ContactOP(ids.get(index), ContactOP.DELETE);
					contactOPList.add(contactOP);
					deleteContactIds.add(ids.get(index));
				}
			}
		}
	}

	public void appendContactOPIsDelete(Vector<Contact> contactList) {
		if (contactList != null) {
			for (int index = 0; index < contactList.size(); index++) {
				if (deleteContactIds.contains(new Long(contactList
						.elementAt(index).getId())) == false) {
					ContactOP contactOP = new ContactOP(contactList
							.elementAt(index).getId(), ContactOP.DELETE);
					contactOPList.add(contactOP);
					deleteContactIds.add(new Long(contactList.elementAt(index)
							.getId()));
				}
			}
		}
	}

	/**
	 * Same de-duplication as the add variant, keyed on moidfContactIds.
	 */
	public void appendContactOPIsModify(List<Contact> contactList) {
		if (contactList != null) {
			for (int index = 0; index < contactList.size(); index++) {
				if (moidfContactIds.contains(new Long(contactList.get(index)
						.getId())) == false) {
					ContactOP contactOP = new ContactOP(contactList.get(index)
							.getId(), ContactOP.MODIFY);
					contactOPList.add(contactOP);
					moidfContactIds.add(new Long(contactList.get(index).getId()));
				}
			}
		}
	}

	// 清空收集好的与contact操作相关的vector
	public void clearContactVector() {
		// Tables are emptied but stay non-null, so a later trimContactData reuses them without
		// reloading local contacts.
		nameMatchTable.clear();
		strangeMatchTable.clear();
		mobiles.clear();
		emails.clear();
		modifyContacts.clear();
		appendContacts.clear();
		deleteStrangeIds.clear();
	}

	// 整理数据完毕时，再批量添加数据库操作
	public int clearUpContactData() {

		RpmmsLog.log("----------import clear up data----------------");
		Contact modifyContact;

		// Null means trimContactData never ran, so there is nothing to write; this counts as
		// success.
		if (appendContacts == null) {
			return 0; // nothing was trimmed
		}

		// A stranger whose email now belongs to an imported or merged contact is scheduled for
		// deletion; the contains check keeps each id once.
		for (int i = 0; i < emails.size(); i++) {
			Long deleteStrangeId = strangeMatchTable.get(emails.get(i));
			if (deleteStrangeId != null) {
				if (deleteStrangeIds.contains(deleteStrangeId) == false) {
					deleteStrangeIds.add(deleteStrangeId);
				}
			}
		}

		for (int i = 0; i < mobiles.size(); i++) {
			Long deleteStrangeId = strangeMatchTable.get(mobiles.get(i));
			if (deleteStrangeId != null) {
				if (deleteStrangeIds.contains(deleteStrangeId) == false) {
					deleteStrangeIds.add(deleteStrangeId);
				}
			}
		}

		// A stranger that was itself matched and modified must not also be deleted; passing a Long
		// picks remove(Object), so this removes by value, not by index.
		for (int i = 0; i < modifyContacts.size(); i++) {
			modifyContact = modifyContacts.get(i);
			deleteStrangeIds.remove(new Long(modifyContact.getId()));
		}

		// Checked last before the write, so a cancel here leaves the database untouched.
		if (isCancel()) {
			return -2; // user cancel
		}

		// One call writes all three lists; ops are recorded only when it reports success, and the
		// tables are cleared on both outcomes.
		if (ContactDBTransaction.applyBatchContact(context, appendContacts,
				modifyContacts, deleteStrangeIds, getUserId())) {
			RpmmsLog.log("import clear up data success");
			appendContactOPIsAdd(appendContacts);
			appendContactOPIsModify(modifyContacts);
			appendContactOPIsDelete(deleteStrangeIds);
			clearContactVector();
			return 0;
		} else {
			RpmmsLog.log("import clear up data fail");
			clearContactVector();
			return -1;
		}
	}

	/**
	 * Reads the People provider and adds one Contact per person that has a non-empty name and at
	 * least one phone number or email; returns -2 on cancel, otherwise 0.
	 */
	public int getContactsFromPhoneBook(Vector<Contact> contactList) {
		ContentResolver cr = context.getContentResolver();
		Cursor cur = cr.query(People.CONTENT_URI, null, null, null, null);
		if (cur.getCount() > 0) {
			// Places the cursor before the first row so the while loop visits every row.
			cur.moveToPrevious();

			while (cur.moveToNext()) {
				if (isCancel()) {
					cur.close();
					return -2;
				}

				Contact contact = new Contact();
				contact.setServerId(Contact.SERVERID_NEW_PHONE_CONTACT);
				String id = cur.getString(cur
						.getColumnIndex(BaseColumns._ID));
				String name = cur.getString(cur
						.getColumnIndex(People.DISPLAY_NAME));
				if (name == null || name.length() == 0) {
					continue;
				}
				contact.setName(name);

				// get mobile address
				String phoneNumber = cur.getString(cur
						.getColumnIndex(People.PRIMARY_PHONE_ID));
				// A primary phone id above zero means the person has phones, so all of that
				// person's numbers are queried, not only the primary one.
				if (phoneNumber != null) {
					if (Integer.parseInt(phoneNumber) > 0) {
						Cursor phones = cr.query(Phones.CONTENT_URI,
								new String[] { Phones.NUMBER }, "person = ?",
								new String[] { id }, null);
						phones.moveToPrevious();
						while (phones.moveToNext()) {
							phoneNumber = phones.getString(phones
									.getColumnIndex(Phones.NUMBER));
							if (phoneNumber != null) {
								// Dashes are stripped, so "138-0000-0000" becomes "13800000000"; a
								// number left empty is skipped.
								phoneNumber = phoneNumber.replace("-", "");
							}
							if (phoneNumber != null && phoneNumber.length() > 0) {
								contact.addMobileAddress(phoneNumber,
										(byte) 0);
							}
						}

						phones.close();
					}
				}

				// Emails are queried for every person, whether or not they have a phone.
				Cursor mails = cr.query(ContactMethods.CONTENT_EMAIL_URI,
						new String[] { ContactMethods.DATA }, "person = ?",
						new String[] { id }, null);
				mails.moveToPosition(-1);
				while (mails.moveToNext()) {

					String email = mails.getString(mails
							.getColumnIndex(ContactMethods.DATA));

					if (email != null && email.length() > 0) {
						contact.addEmailAddress(email);
					}
				}

				mails.close();

				if (contact.getName().length() > 0) {
					if (contact.getMobileAddress().size() > 0
							|| contact.getEmailAddress().size() > 0) {
						contactList.add(contact);
					}
				}
			}
		}

		cur.close();
		return 0;
	}

	/**
	 * Each file is parsed and trimmed before the next. A file that throws IOException is logged
	 * and skipped, with its partial list cleared, so one bad file does not stop the rest. A null
	 * files array returns -1.
	 */
	public int importFromFile() {
		RpmmsLog.log("---------------import contact file start---------------");
		if (files != null) {
			Vector<Contact> contactList = new Vector<Contact>();
			// import started
			notifyMessage(new ImMessageInfo(
					1017, ImMessageInfo
							.getMessage(1017)));
			for (int index = 0; index < files.length; index++) {
				if (isCancel()) {
					return -2;
				}
				try {
					VCard.newInstance().importContactFile(files[index],
							contactList);
				} catch (IOException e) {
					e.printStackTrace();
					RpmmsLog.log("import contact file " + files[index]
							+ " error");
					contactList.removeAllElements();
					continue;
				}

				// 对contactList过滤，与用户已有contact合并
				RpmmsLog.log("---------------import contact file trim data---------------");
				int trimResult = trimContactData(contactList);
				if (trimResult == -1) {
					return -1;
				} else if (trimResult == -2) {
					return -2;
				}
				// Cleared so the next file's trim does not process this file's contacts again.
				contactList.removeAllElements();
			}
			// import ended
			notifyMessage(new ImMessageInfo(
					1019, ImMessageInfo
							.getMessage(1019)));
			// The batch is written once, after every file has been trimmed into the shared tables.
			int clearResult = clearUpContactData();
			if (clearResult == -1) {
				return -1;
			} else if (clearResult == -2) {
				return -2;
			} else if (isCancel()) {
				return -2;
			} else
				return 0;
		} else {
			return -1;
		}
	}

	public int importFromPhoneBook() {
		RpmmsLog.log("---------------import contact phoneBook start---------------");
		Vector<Contact> contactList = new Vector<Contact>();
		// import started
		notifyMessage(new ImMessageInfo(
				1017, ImMessageInfo
						.getMessage(1017)));
		int getContactResult = getContactsFromPhoneBook(contactList);
		// Only -2 needs checking, because getContactsFromPhoneBook otherwise returns 0.
		if (getContactResult == -2) {
			return -2; // user cancel
		}

		int trimResult = trimContactData(contactList);
		if (trimResult == -1) {
			return -1;
		} else if (trimResult == -2) {
			return -2; // user cancel
		}
		contactList.removeAllElements();
		// import ended
		notifyMessage(new ImMessageInfo(
				1019, ImMessageInfo
						.getMessage(1019)));
		int clearResult = clearUpContactData();
		if (clearResult == -1) {
			return -1;
		} else if (clearResult == -2) {
			return -2;
		} else if (isCancel()) {
			return -2;
		} else
			return 0;
	}

	public void initContactVector() {
		nameMatchTable = new Hashtable<String, Contact>();
		strangeMatchTable = new Hashtable<String, Long>();
		mobiles = new ArrayList<String>();
		emails = new ArrayList<String>();
		modifyContacts = new ArrayList<Contact>();
		appendContacts = new ArrayList<Contact>();
		deleteStrangeIds = new ArrayList<Long>();
	}

	@Override
	public void onTransact() {
		// 0 sends message 1020 with the op list, -1 sends error -1109, and -2 sends message 1016
		// with whatever ops were recorded so far; both tasks map codes the same way.
		int rc = 0;
		switch (mTask) {
		case TSK_IMPORT_FILE:
			rc = importFromFile();
			if (rc == 0) {
				notifyMessage(new ImMessageInfo(
						1020,
						ImMessageInfo
								.getMessage(1020),
						contactOPList));
			} else if (rc == -1) {
				notifyCompletionError(new RpmmsErrorInfo(
						-1109));
			} else if (rc == -2) {
				RpmmsLog.log("cancel cancel cancel");
				notifyMessage(new ImMessageInfo(
						1016,
						ImMessageInfo
								.getMessage(1016),
						contactOPList));
			}
			break;
		case TSK_IMPORT_PHONEBOOK:
			rc = importFromPhoneBook();
			if (rc == 0) {
				notifyMessage(new ImMessageInfo(
						1020,
						ImMessageInfo
								.getMessage(1020),
						contactOPList));
			} else if (rc == -1) {
				notifyCompletionError(new RpmmsErrorInfo(
						-1109));
			} else if (rc == -2) {
				RpmmsLog.log("cancel cancel cancel");
				notifyMessage(new ImMessageInfo(
						1016,
						ImMessageInfo
								.getMessage(1016),
						contactOPList));
			}
			break;
		}
	}

	@Override
	public TransactionStatus processResponse(Packet packet) {
		// Any response completes the transaction at once.
		return TransactionStatus.TRANSACTION_COMPLETED;
	}

	@Override
	public TransactionStatus processResponseError(RpmmsErrorInfo error) {
		return null;
	}

	/**
	 * On the first call it loads all local contacts, indexes valid ones by lowercase name and
	 * stranger types by address. Then each imported contact is matched by lowercase name and
	 * either merged into an existing contact or set up as a new one.
	 */
	public int trimContactData(Vector<Contact> contactList) {
		if (isCancel()) {
			return -2; // user cancel
		}

		if (appendContacts == null) {
			initContactVector();
			PinYin1.getInstance().setContext(context);
			Contact[] localContacts = RpmmsContactListManager
					.getAllContacts(context, getUserId());
			// Without the local contact list, matching is impossible, so the whole import fails.
			if (localContacts == null) {
				return -1;
			}
			Contact localContact;
			for (int index = 0; index < localContacts.length; index++) {
				localContact = localContacts[index];
				// Only valid contacts are indexed by name; strangers are indexed by address
				// whatever their validity.
				if (localContact.isValid()) {
					nameMatchTable.put(localContact.getName().toLowerCase(),
							localContact);
				}
				if (localContact.getType() == Contact.CONTACT_TYPE_MSG_STRANGER
						|| localContact.getType() == Contact.CONTACT_TYPE_EMAIL_STRANGER
						|| localContact.getType() == Contact.CONTACT_TYPE_EMAIL_AND_MSG_STRANGER) {
					RpmmsContactListManager.addMobileOrEmailToTable(
							localContact, strangeMatchTable);
				}
			}
		}

		Contact matchContact, contact;
		for (int index = 0; index < contactList.size(); index++) {
			if (isCancel()) {
				return -2;
			}
			contact = contactList.elementAt(index);
			matchContact = nameMatchTable.get(contact.getName().toLowerCase());

			if (matchContact != null && matchContact.getId() > 0) {
				// For a matched contact whose server id is 0 or below but not -1, merge is called
				// with its arguments swapped compared with the else branch, addresses are
				// displaced, and the server id is reset to the new-phone-contact value.
				if (matchContact.getServerId() <= 0
						&& matchContact.getServerId() != -1) {
					RpmmsContactListManager.merge(contact,
							matchContact); // 合并属性
					RpmmsContactListManager.displaceMobileAndEmail(
							matchContact, contact);
					RpmmsContactListManager.addNewMobilesOrNewEmails(
							mobiles, emails, matchContact);
					matchContact.setServerId(Contact.SERVERID_NEW_PHONE_CONTACT);
					matchContact.setIsLog(true);
				} else {
					RpmmsContactListManager.merge(matchContact, contact);
					RpmmsContactListManager.addNewMobilesOrNewEmails(
							mobiles, emails, matchContact);

					matchContact.setIsLog(true);
				}

				// Every matched contact with a positive id is queued for modify; its ops are
				// de-duplicated later by id.
				modifyContacts.add(matchContact);
			} else if (matchContact != null && matchContact.getId() == 0) {
				// Id为0时只合并地址，不加入modifyContacts
				RpmmsContactListManager.merge(matchContact, contact); // 合并属性
				RpmmsContactListManager.addNewMobilesOrNewEmails(mobiles,
						emails, matchContact);
			} else if (matchContact == null) {// 新建联系人
				// A new contact needs a pinyin result: index 0 holds the pinyin and index 1 the
				// first letter. If the result is null, the contact is dropped silently.
				String[] contactName = PinYin1.getInstance().getPinYin(
						contact.getName()); // 拼音处理
				if (contactName != null) {
					contact.setPinyin(contactName[0]);
					contact.setFirstLetter(contactName[1]);
					contact.setServerId(Contact.SERVERID_NEW_PHONE_CONTACT);
					contact.setMobileHotspot(0);
					contact.setEmailHotspot(0);
					contact.setVersion(0);
					contact.setValid(true);
					contact.setIsLog(true);
					contact.setAccountId(getUserId());
					RpmmsContactListManager.addNewMobilesOrNewEmails(mobiles,
							emails, contact);
					// Adding the new contact to the table means a later entry with the same name
					// in this run, for example a second "abc" in the same file, matches it instead
					// of creating a duplicate.
					nameMatchTable
							.put(contact.getName().toLowerCase(), contact);
					appendContacts.add(contact);
				}
			}
		}
		return 0;
	}
}
