/*
 * Performs one local contact-database task, chosen by the task code given to the constructor: add,
 * modify, delete, or turn a stranger into a contact. The caller fills in that task's input through
 * the matching setter before onTransact runs. Each task writes through
 * ContactDBTransaction.applyBatchContact, and only after a successful write does it record ADD,
 * MODIFY or DELETE entries in contactOPList. onTransact then reports through the completion
 * callback: onMessage with the recorded list on success, or onError with a task-specific error
 * code. onTransact sends no packets, and processResponse and processResponseError return null.
 */
package com.netease.rpmms.im.service;

import android.content.Context;

import com.netease.rpmms.im.app.PbNumOrMailSelect;
import com.netease.rpmms.im.engine.Contact;
import com.netease.rpmms.im.engine.ContactOP;
import com.netease.rpmms.im.engine.ImErrorInfo;
import com.netease.rpmms.im.engine.ImMessageInfo;
import com.netease.rpmms.im.provider.ContactDB;
import com.netease.rpmms.im.provider.ContactDBTransaction;
import com.netease.rpmms.im.service.old.AndroidSystemService;
import com.netease.rpmms.utils.pinyin.PinYin1;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

public class ContactBasicTransaction extends MultiPhaseTransaction {

	private Context context;
	/**
	 * Holds one of ADD_CONTACT, MODIFY_CONTACT, DELETE_CONTACT or COMMIT_STRANGE; any other value
	 * makes onTransact do nothing and report nothing.
	 */
	private int mTask;
	private Contact addContact;
	private Contact modifyCotnact;
	private long[] deleteContactIdArray;
	private String strangeName;
	private String mobileOrEmail;
	private int type;
	/** 通讯录资料操作列表 */
	private List<ContactOP> contactOPList = new LinkedList<ContactOP>();

	/**
	 * These three sets hold the ids already recorded per kind, so one id gets at most one ADD, one
	 * MODIFY and one DELETE entry.
	 */
	private Vector<Long> addContactIds = new Vector<Long>();
	private Vector<Long> moidfContactIds = new Vector<Long>();
	private Vector<Long> deleteContactIds = new Vector<Long>();

	/** 创建联系人基础操作 */
	public static final int ADD_CONTACT = 0;
	/** 修改联系人基础操作 */
	public static final int MODIFY_CONTACT = 1;
	/** 删除联系人基础操作 */
	public static final int DELETE_CONTACT = 2;
	/** 陌生人转联系人基础操作 */
	public static final int COMMIT_STRANGE = 3;

	public ContactBasicTransaction(int task, RpmmsTransactionManager mgr,
			AsyncCompletion cb) {
		super(mgr, cb);

		this.mTask = task;
		context = AndroidSystemService.getInstance().getContext();
	}

	/**
	 * Returns 0 on success and -1 on failure. A new contact may share its name with at most one
	 * valid contact, and never with a phone contact. A non-phone namesake is merged into the new
	 * contact and deleted in the same batch as the insert.
	 */
	private int appendContact(Contact contact) {

		if (contact == null) {
			return -1;
		}

		RpmmsLog.log(contact.toString());

		// Element 0 goes into the pinyin field and element 1 into the first letter; a null result
		// fails the add.
		String[] pinyin = PinYin1.getInstance().getPinYin(contact.getName());

		if (pinyin == null) {
			return -1;
		} else {
			contact.setPinyin(pinyin[0]);
			contact.setFirstLetter(pinyin[1]);
		}

		contact.setMobileHotspot(0L);
		contact.setEmailHotspot(0L);
		contact.setVersion(0L);
		contact.setValid(true);
		contact.setIsLog(true);
		contact.setAccountId(getUserId());

		List<Contact> list = ContactDB.getValidContactByName(context, contact
				.getName(), getUserId());

		// A null result means the query failed; more than one match makes the name ambiguous, so
		// both cases refuse the add.
		if (list == null || list.size() > 1) {
			return -1;
		}

		List<Long> appendStrangerId = new ArrayList<Long>();

		if (list.size() == 1) {
			Contact sameNameContact = list.get(0);

			if (sameNameContact.getType() == Contact.CONTACT_TYPE_PHONE) {
				return -1;
			}

			RpmmsContactListManager.merge(contact, sameNameContact);

			// 陌生人标识
			appendStrangerId.add(new Long(sameNameContact.getId()));
		}

		// Adds the ids of stranger records tied to this contact to the same delete list, so one
		// batch both inserts and removes them.
		RpmmsContactListManager.getStrangeIdsByContact(context, getUserId(),
				contact, appendStrangerId);

		List<Contact> appendList = new ArrayList<Contact>();
		appendList.add(contact);

		boolean applyResult = ContactDBTransaction.applyBatchContact(context,
				appendList, null, appendStrangerId, getUserId());

		if (applyResult == true) {

			appendContactOPIsAdd(appendList);
			appendContactOPIsDelete(appendStrangerId);

			return 0;
		}

		return -1;
	}

	/**
	 * Returns the affected contact id (> 0) or -1. type2 1 means an email address and 2 a mobile
	 * number; any other type fails. An existing holder of the address gets its hotspot set to now,
	 * which is the value appendStrange compares when it evicts old strangers. Otherwise the
	 * address goes to the contact with the same name, or else into a new stranger.
	 */
	private long commitStrange(String strangerName, String mobileOrEmail,
			int type2) {
		long contactId;

		if (mobileOrEmail == null || strangerName == null) {
			return -1;
		}

		// type 1: email address, type 2: mobile number
		if (type2 == 1) {
			String name = strangerName;

			String[] splitEmail = mobileOrEmail.split("@");

			// If the part before the "@" is a mobile number that already belongs to a contact,
			// that contact's name replaces the given stranger name.
			if (PbNumOrMailSelect.PhoneNumberCheck.IsMobileNumber(splitEmail[0])) {
				List<Contact> contacts = ContactDB.getContactsByMobile(context,
						splitEmail[0], getUserId());

				if (contacts != null && contacts.size() > 0) {
					Contact contact = contacts.get(0);
					name = contact.getName();
				}
			}

			List<Contact> list = ContactDB.getValidContactByEmail(context,
					mobileOrEmail, getUserId());

			if (list == null) {
				return -1;
			} else if (list.size() == 0) {
				List<Contact> list2 = ContactDB.getValidContactByName(context,
						name, getUserId());

				if (list2 == null) {
					return -1;
				} else if (list2.size() == 0) {
					contactId = appendStrange(context, name, type2,
							new String[] { mobileOrEmail }, null, getUserId());

					if (contactId <= 0) {
						return -1;
					}
				} else {
					Contact contact = list2.get(0);

					// A message-only stranger that now also has an email gets the combined
					// email-and-message server id.
					if (contact.getType() == Contact.CONTACT_TYPE_MSG_STRANGER) {
						contact.setServerId(Contact.SERVERID_NEW_EMAIL_AND_MSG_CONTACT);
					}

					contact.addEmailAddress(mobileOrEmail);
					contact.setEmailHotspot(System.currentTimeMillis());

					contactId = modifyContactForm(context, contact,
							getUserId());

					if (contactId <= 0) {
						return -1;
					}
				}
			} else {
				Contact contact = list.get(0);

				if (contact.getType() == Contact.CONTACT_TYPE_PHONE) {
					contact.setEmailHotspot(System.currentTimeMillis());
					contactId = modifyContact(context, contact, getUserId());

					if (contactId <= 0) {
						return -1;
					}
				} else if (contact.getType() == Contact.CONTACT_TYPE_EMAIL_AND_MSG_STRANGER) {
					contact.setEmailHotspot(System.currentTimeMillis());
					contactId = modifyContact(context, contact, getUserId());

					if (contactId <= 0) {
						return -1;
					}
				} else if (contact.getType() == Contact.CONTACT_TYPE_EMAIL_STRANGER) {
					// When a plain email stranger's name differs from the chosen name: the
					// stranger is renamed if the name is free; otherwise its address moves into
					// the contact with that name and the stranger is deleted.
					if (contact.getName().equals(name)) {
						contact.setEmailHotspot(System.currentTimeMillis());
						contactId = modifyContact(context, contact, getUserId());

						if (contactId <= 0) {
							return -1;
						}
					} else {
						List<Contact> tmpList = ContactDB
								.getValidContactByName(context, name,
										getUserId());

						if (tmpList == null) {
							return -1;
						} else if (tmpList.size() == 0) {
							contact.setName(name);
							contact.setEmailHotspot(System.currentTimeMillis());
							contactId = modifyContact(context, contact,
									getUserId());

							if (contactId <= 0) {
								return -1;
							}
						} else {
							Contact contact2 = tmpList.get(0);
							contact2.addEmailAddress(mobileOrEmail);
							contact2.setEmailHotspot(System.currentTimeMillis());

							contactId = modifyContactForm(context, contact2,
									getUserId());

							if (contactId == -1) {
								return -1;
							}

							if (delContact(context, contact.getId(),
									getUserId()) != 0) {
								return -1;
							}
						}
					}
				} else {
					// An address held by a contact of any other type fails the commit.
					return -1;
				}
			}
		} else if (type2 == 2) {

			// The mobile branch uses strangerName as given. Any existing holder, whatever its
			// type, only has its mobile hotspot set to now.
			List<Contact> list = ContactDB.getValidContactByMobile(context,
					mobileOrEmail, getUserId());

			if (list == null) {
				return -1;
			} else if (list.size() == 0) {
				List<Contact> list2 = ContactDB.getValidContactByName(context,
						strangerName, getUserId());

				if (list2 == null) {
					return -1;
				} else if (list2.size() == 0) {
					contactId = appendStrange(context, strangerName, type2,
							null, new String[] { mobileOrEmail }, getUserId());

					if (contactId <= 0) {
						return -1;
					}
				} else {
					Contact contact = list2.get(0);

					// An email-only stranger that now also has a mobile number gets the combined
					// server id.
					if (contact.getType() == Contact.CONTACT_TYPE_EMAIL_STRANGER) {
						contact.setServerId(Contact.SERVERID_NEW_EMAIL_AND_MSG_CONTACT);
					}

					contact.addMobileAddress(mobileOrEmail, (byte) 0);
					contact.setMobileHotspot(System.currentTimeMillis());

					contactId = modifyContactForm(context, contact,
							getUserId());

					if (contactId <= 0) {
						return -1;
					}
				}
			} else {
				Contact contact = list.get(0);

				if (contact.getType() == Contact.CONTACT_TYPE_PHONE) {
					contact.setMobileHotspot(System.currentTimeMillis());
					contactId = modifyContact(context, contact, getUserId());

					if (contactId <= 0) {
						return -1;
					}
				} else if (contact.getType() == Contact.CONTACT_TYPE_EMAIL_AND_MSG_STRANGER) {
					contact.setMobileHotspot(System.currentTimeMillis());
					contactId = modifyContact(context, contact, getUserId());

					if (contactId <= 0) {
						return -1;
					}
				} else {
					contact.setMobileHotspot(System.currentTimeMillis());
					contactId = modifyContact(context, contact, getUserId());

					if (contactId <= 0) {
						return -1;
					}
				}
			}

		} else {
			return -1;
		}

		return contactId;
	}

	/**
	 * Returns 0 on success, -1 for a null array or a failed write, and -2 when cancelled.
	 * Cancellation is checked only before the batch write, so a cancel leaves the database
	 * untouched.
	 */
	private int deleteContact(long[] contactIds) {
		if (isCancel()) {
			return -2;
		}

		if (contactIds == null) {
			return -1;
		}

		List<Contact> modifyList = new ArrayList<Contact>();
		List<Long> deleteList = new ArrayList<Long>();

		RpmmsLog.log("-------------get all contact begin-----------------");
		// All of the user's contacts are loaded once into a table keyed by id, so each requested
		// id is found without another query.
		Hashtable<Long, Contact> contactTable = new Hashtable<Long, Contact>();
		List<Contact> list = ContactDB.getAllContacts(context, getUserId());

		for (int i = 0; i < list.size(); i++) {
			Contact contact = list.get(i);
			contactTable.put(new Long(contact.getId()), contact);
		}
		RpmmsLog.log("----------------get all contact over------------------");

		for (int i = 0; i < contactIds.length; i++) {
			if (isCancel()) {
				return -2;
			}
			Contact contact = contactTable.get(new Long(contactIds[i]));
			// A contact with a server id is only marked invalid and logged, not removed. A contact
			// without one is removed. For example, ids [3, 9] where only 3 has a server id: 3 is
			// modified, 9 is deleted, and both are recorded as DELETE.
			if (contact.getServerId() > 0) {
				contact.setValid(false);
				contact.setIsLog(true);
				modifyList.add(contact);
			} else {
				deleteList.add(new Long(contact.getId()));
			}
		}

		RpmmsLog
				.log("--------------delete or modify contact data-------------------");

		boolean result = ContactDBTransaction.applyBatchContact(context, null,
				modifyList, deleteList, getUserId());

		if (result) {

			RpmmsLog
					.log("--------------delete or modify contact data successs-------------------");

			// Soft-deleted contacts are added to the delete list only after the write, so the
			// callback sees them as deletions too.
			for (int i = 0; i < modifyList.size(); i++) {
				Contact contact = modifyList.get(i);
				deleteList.add(new Long(contact.getId()));
			}

			appendContactOPIsDelete(deleteList);

			return 0;
		}

		return -1;
	}

	/**
	 * Returns 0 or -1 and follows the same name rules as appendContact. A single namesake that is
	 * the same record needs no merge; a different non-phone namesake is merged in and deleted.
	 */
	private int modifyContact(Contact contact) {
		if (contact == null) {
			return -1;
		}

		List<Contact> list = ContactDB.getValidContactByName(context, contact
				.getName(), getUserId());
		if (list == null || list.size() > 1) {
			return -1;
		}

		List<Long> deleteList = new ArrayList<Long>();
		if (list.size() == 1) {
			Contact existContact = list.get(0);

			if (existContact.getId() == contact.getId()) {
				// same contact, nothing to merge
			} else {
				if (existContact.getType() == Contact.CONTACT_TYPE_PHONE) {
					return -1;
				}

				RpmmsContactListManager.merge(contact, existContact);
				deleteList.add(new Long(existContact.getId()));
			}

		}

		// Pinyin is recomputed because the name may have changed.
		String[] pinyin = PinYin1.getInstance().getPinYin(contact.getName());

		if (pinyin == null) {
			return -1;
		} else {
			contact.setPinyin(pinyin[0]);
			contact.setFirstLetter(pinyin[1]);
			contact.setIsLog(true);
		}

		RpmmsContactListManager.getStrangeIdsByContact(context, getUserId(),
				contact, deleteList);

		List<Contact> modifyList = new ArrayList<Contact>();
		modifyList.add(contact);

		boolean applyResult = ContactDBTransaction.applyBatchContact(context,
				null, modifyList, deleteList, getUserId());

		if (applyResult) {
			appendContactOPIsModify(modifyList);
			appendContactOPIsDelete(deleteList);

			return 0;
		}

		return -1;
	}

	/**
	 * With no callback registered, the error is dropped.
	 */
	private void notifyCompletionError(ImErrorInfo err) {
		if (mCompletionCallback != null) {
			mCompletionCallback.onError(err);
		}
	}

	private void notifyMessage(ImMessageInfo msg) {
		if (mCompletionCallback != null) {
			mCompletionCallback.onMessage(msg);
		}
	}

	public void appendContactOPIsAdd(List<Contact> appendList) {
		if (appendList != null) {
			for (int i = 0; i < appendList.size(); i++) {
				Contact contact = appendList.get(i);

				if (addContactIds
						.contains(new Long(contact.getId())) == false) {
					ContactOP contactOP = new ContactOP(contact.getId(), ContactOP.ADD);

					contactOPList.add(contactOP);
					addContactIds.add(new Long(contact.getId()));
				}
			}
		}
	}

	public void appendContactOPIsAdd(long[] ids) {
		if (ids != null) {
			for (int i = 0; i < ids.length; i++) {
				if (addContactIds.contains(new Long(ids[i])) == false) {
					ContactOP contactOP = new ContactOP(ids[i], ContactOP.ADD);

					contactOPList.add(contactOP);
					addContactIds.add(new Long(ids[i]));
				}
			}
		}
	}

	public void appendContactOPIsDelete(List<Long> deleteList) {
		if (deleteList != null) {
			for (int i = 0; i < deleteList.size(); i++) {
				Long contactId = deleteList.get(i);

				if (deleteContactIds.contains(contactId) == false) {
					ContactOP contactOP = new ContactOP(contactId, ContactOP.DELETE);

					contactOPList.add(contactOP);
					deleteContactIds.add(contactId);
				}
			}
		}
	}

	public void appendContactOPIsModify(List<Contact> modifyList) {
		if (modifyList != null) {
			for (int i = 0; i < modifyList.size(); i++) {
				Contact contact = modifyList.get(i);

				if (moidfContactIds.contains(new Long(contact.getId())) == false) {
					ContactOP contactOP = new ContactOP(contact.getId(), ContactOP.MODIFY);

					contactOPList.add(contactOP);
					moidfContactIds.add(new Long(contact.getId()));
				}
			}
		}
	}

	/**
	 * Creates a stranger (type 1 email, 2 message) and returns its id, or -1 on failure. At least
	 * one address list must be given. Email strangers are capped at 200 and message strangers at
	 * 40. At or above the cap, the one with the smallest hotspot is deleted in the same batch; for
	 * example, a 201st email stranger evicts one, so the count stays at 200.
	 */
	public long appendStrange(Context context, String strangerName,
			int strangerType, String[] emailAddress, String[] smsAddress,
			long userId) {
		if (strangerName == null
				|| (emailAddress == null && smsAddress == null)) {
			return -1;
		}

		Contact contact = new Contact();
		contact.setName(strangerName);

		String[] pinyin = PinYin1.getInstance().getPinYin(strangerName);

		if (pinyin == null) {
			return -1;
		} else {
			contact.setPinyin(pinyin[0]);
			contact.setFirstLetter(pinyin[1]);
		}

		if (emailAddress != null) {
			for (int i = 0; i < emailAddress.length; i++) {
				contact.addEmailAddress(emailAddress[i]);
			}
		}

		if (smsAddress != null) {
			for (int i = 0; i < smsAddress.length; i++) {
				contact.addMobileAddress(smsAddress[i], (byte) 0);
			}
		}

		contact.setMobileHotspot(0L);
		contact.setEmailHotspot(0L);

		if (strangerType == 1) {
			contact.setServerId(Contact.SERVERID_NEW_EMAIL_CONTACT);
			contact.setEmailHotspot(System.currentTimeMillis());
		} else if (strangerType == 2) {
			contact.setServerId(Contact.SERVERID_NEW_MSG_CONTACT);
			contact.setMobileHotspot(System.currentTimeMillis());
		} else {
			return -1;
		}

		contact.setVersion(0L);
		contact.setValid(true);
		contact.setIsLog(true);
		contact.setAccountId(userId);

		List<Long> deleteList = new ArrayList<Long>();

		if (strangerType == 1) {
			int emailStrangeCount = ContactDB.getEmailStrangeCount(context,
					userId);

			// -1 from the count query means it failed, and the add is refused.
			if (emailStrangeCount == -1) {
				return -1;
			}

			if (emailStrangeCount >= 200) {
				long min = ContactDB.GetEmailStrangeIdHaveMinEmailHotspot(
						context, userId);
				deleteList.add(new Long(min));
			}
		} else if (strangerType == 2) {
			int mobileStrangeCount = ContactDB.getMSGStrangeCount(context,
					userId);

			if (mobileStrangeCount == -1) {
				return -1;
			}

			if (mobileStrangeCount >= 40) {
				long min = ContactDB
						.getMSGStrangeIdHaveMinMSGHotspot(context, userId);
				deleteList.add(new Long(min));
			}
		} else {
			return -1;
		}

		List<Contact> appendList = new ArrayList<Contact>();
		appendList.add(contact);

		boolean applyResult = ContactDBTransaction.applyBatchContact(context,
				appendList, null, deleteList, userId);

		if (applyResult) {
			appendContactOPIsAdd(appendList);
			appendContactOPIsDelete(deleteList);

			// The id is read after the batch write.
			return contact.getId();
		}

		return -1;
	}

	/**
	 * Deletes a single contact outright and returns 0 or -1.
	 */
	public int delContact(Context context, long contactid, long userId) {
		int result = -1;

		List<Long> deleteList = new ArrayList<Long>();
		deleteList.add(new Long(contactid));

		boolean applyResult = ContactDBTransaction.applyBatchContact(context,
				null, null, deleteList, userId);

		if (applyResult) {
			appendContactOPIsDelete(deleteList);
			result = 0;
		}

		return result;
	}

	/**
	 * Writes the contact as it is, with no pinyin refresh and no name checks; returns its id or
	 * -1.
	 */
	public long modifyContact(Context context, Contact contact, long userId) {
		long result = -1;
		if (contact == null) {
			return result;
		}

		List<Contact> modifyList = new ArrayList<Contact>();
		modifyList.add(contact);

		boolean applyResult = ContactDBTransaction.applyBatchContact(context,
				null, modifyList, null, userId);

		if (applyResult) {
			appendContactOPIsModify(modifyList);
			result = contact.getId();
		}

		return result;
	}

	/**
	 * Refreshes pinyin and the log flag before the write, for callers that changed the name or
	 * addresses. Any result of 0 or below becomes -1.
	 */
	public long modifyContactForm(Context context, Contact contact, long userId) {
		if (contact == null) {
			return -1;
		}

		String[] pinyin = PinYin1.getInstance().getPinYin(contact.getName());

		if (pinyin == null) {
			return -1;
		} else {
			contact.setPinyin(pinyin[0]);
			contact.setFirstLetter(pinyin[1]);
			contact.setIsLog(true);
		}

		long contactId = modifyContact(context, contact, userId);

		if (contactId <= 0) {
			return -1;
		}

		return contactId;
	}

	@Override
	public TransactionStatus processResponse(Packet pkt) {
		return null;
	}

	@Override
	public TransactionStatus processResponseError(RpmmsErrorInfo err) {
		return null;
	}

	public void setAddContent(Contact contact) {
		addContact = contact;
	}

	public void setModifyContent(Contact contact) {
		modifyCotnact = contact;
	}

	public void setDeleteContactContent(long[] deleteContactIds) {
		deleteContactIdArray = deleteContactIds;
	}

	public void setCommitStrangeContent(String strangerName,
			String mobileOrEmail, int type) {
		this.strangeName = strangerName;
		this.mobileOrEmail = mobileOrEmail;
		this.type = type;
	}

	@Override
	public void onTransact() {
		switch (mTask) {
		case ADD_CONTACT:
			int addContactResult = appendContact(addContact);

			if (addContactResult == 0) {
				notifyMessage(new ImMessageInfo(ImMessageInfo.CODE_ADD_CONTACT_FINISH, null, contactOPList));
			} else {
				// add failed!
				notifyCompletionError(new RpmmsErrorInfo(RpmmsErrorInfo.ADD_CONTACT_FAIL));
			}
			break;
		case MODIFY_CONTACT:
			int modifyContactResult = modifyContact(modifyCotnact);

			if (modifyContactResult == 0) {
				notifyMessage(new ImMessageInfo(ImMessageInfo.CODE_MODIFY_CONTACT_FINISH, null, contactOPList));
			} else {
				// modify failed!
				notifyCompletionError(new RpmmsErrorInfo(RpmmsErrorInfo.MODIFY_CONTACT_FAIL));
			}
			break;
		case DELETE_CONTACT:
			int deleteContactResult = deleteContact(deleteContactIdArray);

			if (deleteContactResult == 0) {
				notifyMessage(new ImMessageInfo(ImMessageInfo.CODE_DELETE_CONTACT_FINISH, null, contactOPList));
			} else if (deleteContactResult == -1) {
				// delete failed!
				notifyCompletionError(new RpmmsErrorInfo(RpmmsErrorInfo.DELETE_CONTACT_FAIL));
			} else {
				// Reached on -2, the cancel case. The list is empty at this point, because
				// deleteContact records nothing before its write.
				notifyMessage(new ImMessageInfo(ImMessageInfo.CODE_DELETE_CONTACT_CANCEL, null, contactOPList));
			}
			break;
		case COMMIT_STRANGE:
			long result = commitStrange(strangeName, mobileOrEmail, type);

			// commitStrange returns an id on success, so only values above 0 count as success.
			if (result > 0) {
				// commitStrange success!
				notifyMessage(new ImMessageInfo(ImMessageInfo.CODE_COMMIT_STRANGE_FINISH, null, contactOPList));
			} else {
				// commitStrange failed!
				notifyCompletionError(new RpmmsErrorInfo(RpmmsErrorInfo.COMMIT_STRANGE_FAIL));
			}
			break;
		}
	}
}
