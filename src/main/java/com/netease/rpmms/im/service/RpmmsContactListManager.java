/*
 * Manages one connection's contact list and blacklist in two layers. Instance methods wrap each
 * request in a transaction object and hand it to the shared transaction manager. Results come back
 * through onComplete, onError and onMessage, which pass them to every registered listener. Static
 * helpers read and write the local contact, stranger, 163-contact, blacklist and version tables,
 * mostly returning 0 or a row id on success and -1 on failure. The interactive editing methods
 * (appendContactForm1, modifyContactForm1, commitStrange, deleteContactsForm) share one static
 * busy flag: they return -2 while it is held and clear it before each of their returns.
 */
package com.netease.rpmms.im.service;

import android.content.Context;

import com.netease.rpmms.im.app.PbNumOrMailSelect;
import com.netease.rpmms.im.engine.Address;
import com.netease.rpmms.im.engine.BlackList;
import com.netease.rpmms.im.engine.Contact;
import com.netease.rpmms.im.engine.ImErrorInfo;
import com.netease.rpmms.im.engine.ImMessageInfo;
import com.netease.rpmms.im.provider.BlacklistDB;
import com.netease.rpmms.im.provider.Contact163DB;
import com.netease.rpmms.im.provider.ContactDB;
import com.netease.rpmms.im.provider.ContactDBTransaction;
import com.netease.rpmms.im.provider.PropertyDB;
import com.netease.rpmms.utils.pinyin.PinYin1;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Acts both as the server-transaction listener, so that pushed packets reach
 * notifyServerTransaction, and as the completion callback that every transaction started here
 * reports to.
 */
public class RpmmsContactListManager implements ServerTransactionListener, AsyncCompletion
{
	/**
	 * Busy flag shared by every instance, because it is static. It is only read or replaced while
	 * holding existContactTaskLock. A separate lock object is needed because the flag is
	 * reassigned to a new Boolean, so synchronizing on the flag itself would lock a different
	 * object after each change.
	 */
	private static Boolean existContactTask = new  Boolean(false);
	private static final Object existContactTaskLock = new Object();

	RpmmsConnection mConnection;
	RpmmsTransactionManager mTransactionManager;
	/**
	 * Registered listeners. add and remove lock this Vector, and each callback iterates over a
	 * copy, so a listener may add or remove listeners while it is being notified.
	 */
	Vector<RpmmsContactListListener> mContactListListeners;

	public RpmmsContactListManager(RpmmsConnection rpmmsConnection)
	{
		mConnection = rpmmsConnection; 
		mConnection.getLoginUser();
		mTransactionManager = mConnection.getTransactionManager();

		mContactListListeners = new Vector<RpmmsContactListListener>();
		// Registers this manager with the transaction manager under transaction id 21, so matching
		// server transactions are delivered to notifyServerTransaction.
		mTransactionManager.setTransactionListener(21, this);
	}

	public void addContactListListener(RpmmsContactListListener listener)
	{
		synchronized(mContactListListeners)
		{
			if(null != listener)
			{
				// The contains check keeps each listener registered at most once, so it receives
				// each event once; a null listener is ignored.
				if(!mContactListListeners.contains(listener))
					mContactListListeners.add(listener);
			}
		}
	}

	public void removeContactListListener(RpmmsContactListListener listener)
	{
		synchronized(mContactListListeners)
		{
			if(null != listener)
			{
				if(mContactListListeners.contains(listener))	
					mContactListListeners.remove(listener);
			}
		}
	}

	/**
	 * Starts a stream transaction with mode 0 and returns whatever beginClientTransaction returns;
	 * cancelTransaction takes a client transaction id.
	 */
	public int doDownloadContact()
	{
		ContactStreamTransaction1 transaction = new ContactStreamTransaction1(0, mTransactionManager, this);
		return mTransactionManager.beginClientTransaction(transaction);
	}

	
	public int doImportFileContact(String[] filePatches)
	{
		// Mode 0 imports from the given file paths; doImportPhoneContact uses mode 1 with the same
		// array-based constructor.
		ContactImportTransaction transaction = new ContactImportTransaction(0, filePatches, mTransactionManager, this);
		return mTransactionManager.beginClientTransaction(transaction);
	}

	public int doImportPhoneContact(String number)
	{
		// The single number is wrapped in a one-element array so that both import modes share one
		// constructor.
		ContactImportTransaction transaction = new ContactImportTransaction(1, new String[]{number}, mTransactionManager, this);
		return mTransactionManager.beginClientTransaction(transaction);
	}

	public int doSyncContact()
	{
		ContactStreamTransaction1 transaction = new ContactStreamTransaction1(2, mTransactionManager, this);
		return mTransactionManager.beginClientTransaction(transaction);
	}

	/**
	 * <p>营造 联系人同步事物</p>
	 */
	public int doSyncContactAuto()
	{
		// Sync transaction with the local-to-server flag off; doSyncContactForPush builds the same
		// transaction with the flag on.
		ContactTransaction transaction = new ContactTransaction(2, mTransactionManager, this);
		transaction.setIsLocalToServer(false);
		return mTransactionManager.beginClientTransaction(transaction);
	}
	
	/**
	 * Also started from onMessage whenever a push reports that it has not finished.
	 */
	public int doSyncContactForPush()
	{
		ContactTransaction transaction = new ContactTransaction(2, mTransactionManager, this);
		transaction.setIsLocalToServer(true);
		return mTransactionManager.beginClientTransaction(transaction);	
	}

	public int doUploadContact()
	{
		ContactStreamTransaction1 transaction = new ContactStreamTransaction1(1, mTransactionManager, this);
		return mTransactionManager.beginClientTransaction(transaction);
	}

	public int doAddContact(Contact contact)
	{
		// ContactBasicTransaction operation codes used here: 0 carries an added contact, 1 a
		// modified contact, 2 a list of unique ids to delete, and 3 a stranger's name, address and
		// type.
		ContactBasicTransaction transaction = new ContactBasicTransaction(0, mTransactionManager, this);
		transaction.setAddContent(contact);
		return mTransactionManager.beginClientTransaction(transaction);
	}

	public int doModifyCotnact(Contact contact)
	{
		ContactBasicTransaction transaction = new ContactBasicTransaction(1, mTransactionManager, this);
		transaction.setModifyContent(contact);
		return mTransactionManager.beginClientTransaction(transaction);
	}

	public int doDeleteContacts(long[] uniqueIDs)
	{
		ContactBasicTransaction transaction = new ContactBasicTransaction(2, mTransactionManager, this);
		transaction.setDeleteContactContent(uniqueIDs);
		return mTransactionManager.beginClientTransaction(transaction);
	}

	public int doCommitStrange(String name, String address, int type)
	{
		ContactBasicTransaction transaction = new ContactBasicTransaction(3, mTransactionManager, this);
		transaction.setCommitStrangeContent(name, address, type);
		return mTransactionManager.beginClientTransaction(transaction);
	}
	
	public int doPushContact(Packet packet)
	{
		ContactTransaction transaction = new ContactTransaction(3, mTransactionManager, this);
		// The pushed packet is attached as the response, so this transaction starts from data the
		// server has already sent.
		transaction.setResponsePacket(packet);

		return mTransactionManager.beginClientTransaction(transaction);
	}

	public int doSyncBlackList()
	{
		BlackListTransaction transaction = new BlackListTransaction(mTransactionManager, this, 0);
		return mTransactionManager.beginClientTransaction(transaction);
	
	}

	/**
	 * Maps every e-mail and mobile full name of the contact to the contact's id. An address
	 * already in the table is overwritten by the latest contact that has it, and a contact whose
	 * lists are both null adds nothing.
	 */
	public static void  addMobileOrEmailToTable(Contact contact, Hashtable<String, Long> table)
	{
		if(null == contact)
			return;
		List<Address> list = contact.getEmailAddress();		
		if(null != list)
		{
			// The casts require the e-mail list to hold RpmmsEmailAddress objects and the mobile
			// list to hold RpmmsIMAddress objects.
			for(int i = 0; i < list.size(); i++)
				table.put(((RpmmsEmailAddress)list.get(i)).getFullName(), Long.valueOf(contact.getId()));
		}
		
		list = contact.getMobileAddress();
		if(null != list)
		{
			for(int i= 0; i < list.size(); i++)
				table.put(((RpmmsIMAddress)list.get(i)).getFullName(), Long.valueOf(contact.getId()));
		}
	}
	
	/**
	 * Appends the contact's addresses that are not already in the output lists, keeping first-seen
	 * order. Each contains call is a linear scan, so the cost grows with the square of the list
	 * sizes.
	 */
	protected static void addNewMobilesOrNewEmails(List<String> newMobiles, List<String> newEmails, Contact contact)
	{
		if(null == contact)
			return;
		List<Address> list = contact.getEmailAddress();
		if(null != list)
		{
			for(int i = 0; i < list.size(); i++)
			{
				RpmmsEmailAddress address = (RpmmsEmailAddress)list.get(i);
				if(!newEmails.contains(address.getFullName()))
					newEmails.add(address.getFullName());							
			}
		}
		
		list = contact.getMobileAddress();
		if(null != list)
		{
			for(int i = 0; i < list.size(); i++)
			{
				RpmmsIMAddress address = (RpmmsIMAddress)list.get(i);
				if(!newMobiles.contains(address.getFullName()))
					newMobiles.add(address.getFullName());
			}
		}
	}
	
	/**
	 * Looks up stranger ids for the given mobiles and e-mails and adds each id once to strangeIds.
	 * E-mails are queried first, then mobiles. Example: with strangeIds empty, e-mails matching
	 * [5, 7] and mobiles matching [7, 9] give [5, 7, 9].
	 */
	protected static void getStrangeIdsByMobilesOrEmails(Context context, List<String> mobiles, List<String> emails, List<Long> strangeIds, long accountId)
	{
		if(null == mobiles && null == emails)
			return;
		String[] tmpMobiles = null;
		String[] tmpEmails = null;
		if(null != mobiles)
		{
			tmpMobiles = new String[mobiles.size()];
			mobiles.toArray(tmpMobiles);
		}
		
		if(null != emails)
		{
			tmpEmails = new String[emails.size()];
			emails.toArray(tmpEmails);
		}
		
		// An empty or missing array skips its query entirely instead of sending an empty lookup.
		if(null != tmpEmails && tmpEmails.length != 0)
		{
			long[] ids = getStrangeByEmails(context, tmpEmails, accountId);
			if(null != ids)
			{
				for(int i = 0; i < ids.length; i++)
				{
					if(!strangeIds.contains(Long.valueOf(ids[i])))
						strangeIds.add(Long.valueOf(ids[i]));
				}
			}
		}
		
		if(null != tmpMobiles && tmpMobiles.length != 0)
		{
			long[] ids = getStrangeByNumbers(context, tmpMobiles, accountId);
			if(null != ids)
			{
				for(int i = 0; i < ids.length; i++)
				{
					if(!strangeIds.contains(Long.valueOf(ids[i])))
						strangeIds.add(Long.valueOf(ids[i]));
				}
			}
		}
	}

	/**
	 * Collects ids of strangers sharing any address with contact, skipping contact's own id and
	 * ids already in strangeIds. While doing so, contact's e-mail or mobile hotspot is raised to
	 * the largest found among those strangers. For example, if contact has 1000 and a matched
	 * stranger has 1500, contact ends with 1500. A null address list of contact is treated as
	 * empty.
	 */
	protected static void getStrangeIdsByContact(Context context, long accountId, Contact contact, List<Long> strangeIds)
	{
		List<Address> addresses = contact.getEmailAddress();
		// A null list becomes a zero-length array, so the length checks further down skip the
		// query.
		String[] emails = new String[null != addresses ? addresses.size() : 0];
		if(null != addresses)
		{
			for(int i = 0;  i < addresses.size(); i++)
			{
				RpmmsEmailAddress address = (RpmmsEmailAddress)addresses.get(i);
				emails[i] = address.getFullName();
			}
		}
		
		addresses= contact.getMobileAddress();
		String[] numbers = new String[null != addresses ? addresses.size() : 0];
		if(null != addresses)
		{
			for(int i = 0; i < addresses.size(); i++)
			{
				RpmmsIMAddress address = (RpmmsIMAddress)addresses.get(i);
				numbers[i] = address.getFullName();
			}
		}
		
		if(emails.length != 0)
		{
			long[] ids = getStrangeByEmails(context, emails, accountId);
			if(null != ids)
			{
				for(int i = 0; i < ids.length; i++)
				{
					// The contact's own id is excluded because callers pass strangeIds as the list
					// of rows to delete in the same batch that saves this contact.
					if(ids[i] != contact.getId() && !strangeIds.contains(Long.valueOf(ids[i])))
					{
						Contact strangeContact = getContactByUID(context, ids[i]);
						if(null != strangeContact)
						{
							if(strangeContact.getEmailHotspot() > contact.getEmailHotspot())
								contact.setEmailHotspot(strangeContact.getEmailHotspot());
						}
						// The id is queued even when the stranger row could not be loaded; only
						// the hotspot update is skipped.
						strangeIds.add(Long.valueOf(ids[i]));
					}
				}
			}
		}
		
		if(numbers.length != 0)
		{
			long[] ids = getStrangeByNumbers(context, numbers, accountId);
			if(null != ids)
			{
				for(int i = 0; i < ids.length; i++)
				{
					if(ids[i] != contact.getId() && !strangeIds.contains(Long.valueOf(ids[i])))
					{
						Contact strangeContact = getContactByUID(context, ids[i]);
						if(null != strangeContact)
						{
							if(strangeContact.getMobileHotspot() > contact.getMobileHotspot())
								contact.setMobileHotspot(strangeContact.getMobileHotspot());
						}
						strangeIds.add(Long.valueOf(ids[i]));
					}					
				}
			}
		}		
	}
	
	public static List<Contact> get163Contacts(Context context, long accountId)
	{
		List<Contact> list = Contact163DB.get163ContactsByAccountId(context, accountId);
		if(null == list)
			return null;
		else
			return list;
	}
	
	/**
	 * Stamps the account id on every contact before the batch insert, so the stored rows belong to
	 * that account. Returns -1 if the context or list is null, or if the batch fails.
	 */
	public static int add163Contact(Context context, List<Contact> contacts, long accountId)
	{
		if(null == context || null == contacts)
			return -1;
		for (Contact contact : contacts) {
			contact.setAccountId(accountId);
		}
		boolean success = ContactDBTransaction.add163Contact(context, contacts, accountId);
		return success ? 0 : -1;
	}
	
	/**
	 * Same stamping as add163Contact, but hands the list to replace163Contact; only a null list is
	 * rejected up front.
	 */
	public static int replace163Contacts(Context context, List<Contact> contacts, long accountId)
	{
		if(null == contacts)
			return -1;
		for (Contact contact : contacts) {
			contact.setAccountId(accountId);
		}
		boolean success =  ContactDBTransaction.replace163Contact(context, contacts, accountId);
		return success ? 0 : -1;
	}
	
	public static int clear163Contact(Context context, long accountId)
	{
		if(null == context)
			return -1;
		return ContactDBTransaction.clear163Contact(context, accountId) ? 0 : -1;
	}
	
	/**
	 * Returns the first matching entry, or null when the query returns null or nothing.
	 * Deleted-marked entries are included; getValidBlackListByNumber filters them out.
	 */
	public static BlackList getBlackListByNumber(Context context, String number, long accountId)
	{
		List<BlackList> list = BlacklistDB.getBlackListByNumber(context, number, accountId);
		if(null == list)
			return null;
		if(list.size() == 0)
			return null;
		else
			return list.get(0);
	}
	
	public static BlackList getValidBlackListByNumber(Context context, String number, long accountId)
	{
		BlackList blackList = getBlackListByNumber(context, number, accountId);
		if(null == blackList)
			return null;
		// operate 'D': entry marked for deletion
		if(blackList.getOperate() == IMProtocol.BlACKLIST_DELETE)
			return null;
		else
			return blackList;
	}
	
	/**
	 * Returns entries whose operate marker is not the no-op value; setBlackListHaveNoOp resets the
	 * marker for the whole account.
	 */
	public static List<BlackList> getBlackListOPIsNotN(Context context, long accountId)
	{
		return BlacklistDB.getBlackListOPIsNotN(context, accountId);	
	}
	
	/**
	 * Any result other than -1 from the table update is reported as 0.
	 */
	public static int setBlackListHaveNoOp(Context context, long accountId)
	{
		// operate 'N'
		if(BlacklistDB.setBlackListOp(context, accountId, BlackList.NO_OPERATE) == -1)
			return -1;
		else
			return 0;
	}
	
	public static int deleteBlackList(Context context, long accountId)
	{
		if(BlacklistDB.deleteBlackList(context, accountId) == -1 )
			return -1;
		else
			return 0;
	}
	
	/**
	 * Physically removes the entries that delBlackList only marked with the delete operate.
	 */
	public static int deleteBlackListOpIsD(Context context, long accountId)
	{
		if(BlacklistDB.deleteBlackListByOp(context, accountId, IMProtocol.BlACKLIST_DELETE) == -1)
			return -1;
		else
			return 0;
	}
	
	public static int modifyBlackList(Context context, BlackList blackList)
	{
		if(BlacklistDB.updateBlackList(context, blackList) == -1 )
			return -1;
		else
			return 0;		
	}
	
	/**
	 * Three outcomes. With no entry for the number, the new entry is inserted. With an entry
	 * marked deleted, that row is re-marked as added instead of inserting a second row. With a
	 * live entry already present, the call returns -1.
	 */
	public static int appendBlackList(Context context, BlackList blackList, long accountId)
	{
		BlackList _blackList = getBlackListByNumber(context, blackList.getNumber(), accountId);
		if(null == _blackList)
		{
			if(BlacklistDB.insertBlackList(context, blackList, accountId) == -1)
				return -1;
			else
				return 0;
		}
		else if(_blackList.getOperate() == IMProtocol.BlACKLIST_DELETE)
		{
			// an entry marked for deletion is reused with operate 'R'
			_blackList.setOperate(IMProtocol.BLACKLIST_ADD);
			if(modifyBlackList(context, _blackList) == 0)
				return 0;
			else
				return -1;
		}
		return -1;
	}
	
	public static int delBlackList(Context context, long[] ids)
	{
		// Rows are only marked with the delete operate here and stay in the table until
		// deleteBlackListOpIsD removes them.
		if(BlacklistDB.setBlackListOPByIds(context, ids, IMProtocol.BlACKLIST_DELETE) == -1)
			return -1;
		else
			return 0;
	}
	
	/**
	 * Checks whether adding addCount entries would exceed a group's limit: 2500 for type 0 phone
	 * contacts, and 240 for the stranger count shared by types 1 and 2. A failed count (-1) counts
	 * as full. Example: 2499 phone contacts plus 2 gives 2501, which is full; 2498 plus 2 gives
	 * 2500, which is not. Any other type returns false.
	 */
	public static boolean isContactFull(Context context, int addCount, int type, long accountId)
	{
		if(type == 0)
		{
	 		int count = ContactDB.getPhoneContactCount(context, accountId);
			if(count == -1)
				return true;
			if(count + addCount > 2500)
				return true;
		}
		if(type == 1 || type == 2)
		{
			int count = ContactDB.getStrangeContactCount(context, accountId);
			if(count == -1)
				return true;
			if(count + addCount > 240)
				return true;
		}		
		return false;
	}
	
	/**
	 * Builds a stranger contact and stores it. The name and at least one address array are
	 * required, pinyin must be derivable, and only type 1 (e-mail) or type 2 (mobile) is accepted.
	 * Returns the new id, or -1.
	 */
	public static long appendStrange(Context context, String displayName, int type, String[] emails, String[] numbers, long accountId)
	{
		if(null == displayName || ((null == emails) && (null == numbers)))
			return -1;
		
		Contact _contact = new Contact();
		_contact.setName(displayName);
		
		String[] pinStr = PinYin1.getInstance().getPinYin(displayName);
		if(null == pinStr)
			return -1;
		_contact.setPinyin(pinStr[0]);
		_contact.setFirstLetter(pinStr[1]);
		if(null != emails)
		{
			for(int i = 0; i < emails.length; i++)
				_contact.addEmailAddress(emails[i]);
		}
		if(null != numbers)
		{
			for(int i = 0; i < numbers.length; i++)
				_contact.addMobileAddress(numbers[i], (byte) 0);
		}
		
		// Both hotspots start at 0, and only the one matching the type is set to the current time.
		// The eviction below picks the stranger with the smallest hotspot, so this marks the new
		// entry as the most recent.
		_contact.setMobileHotspot(0L);
		_contact.setEmailHotspot(0L);
		switch(type)
		{
		case 1:
			_contact.setServerId(Contact.SERVERID_NEW_EMAIL_CONTACT);
			_contact.setEmailHotspot(System.currentTimeMillis());
			break;
		case 2:
			_contact.setServerId(Contact.SERVERID_NEW_MSG_CONTACT);
			_contact.setMobileHotspot(System.currentTimeMillis());
			break;
		default:
			return -1;
		}
		_contact.setVersion(0L);
		_contact.setValid(true);
		_contact.setIsLog(true);
		_contact.setAccountId(accountId);
		
		// when the stranger group is full, the entry with the oldest hotspot is dropped
		List<Long> needDeleteContacts = new ArrayList<Long>();
		switch(type)
		{
		case 1:
			int count = ContactDB.getEmailStrangeCount(context, accountId);

			if(count == -1)
				return -1;
			// The e-mail stranger limit is 200. Example: at 200 entries, the id with the smallest
			// e-mail hotspot is queued for deletion, so after the batch the count stays at 200.
			if(count >= 200)
			{
				long tmpId = ContactDB.GetEmailStrangeIdHaveMinEmailHotspot(context, accountId);
				needDeleteContacts.add(new Long(tmpId));
			}
			break;
		case 2:
			count = ContactDB.getMSGStrangeCount(context, accountId);
			if(count == -1)
				return -1;
			// The message stranger limit is 40, handled the same way using the mobile hotspot.
			if(count >= 40)
			{
				long tmpId = ContactDB.getMSGStrangeIdHaveMinMSGHotspot(context, accountId);
				needDeleteContacts.add(new Long(tmpId));
			}
			break;
		default:
			return -1;
		}
		
		List<Contact> contactsToAppend = new ArrayList<Contact>();
		contactsToAppend.add(_contact);
		// The insert and the eviction go into one batch call. The returned id is whatever the
		// contact object holds after that call.
		boolean success = ContactDBTransaction.applyBatchContact(context, contactsToAppend, null, needDeleteContacts, accountId);
		if(success)
			return _contact.getId();
		else
			return -1;
	}

	public static long getContactVersion(Context context, long accountId)
	{
		long contactVersion = PropertyDB.getContactVersionByAccountId(context, accountId);	
		// A missing version row (-1) is created with version 0.
		if(contactVersion == -1)
		{
			long id = PropertyDB.insertContactVersion(context, 0L, accountId);
			if(id == 1)
				contactVersion = 0L;
			else
				contactVersion = -1;
		}
		return contactVersion;
	}
	
	public static long getBlackListVersion(Context context, long accountId)
	{
		long blackListVersion = PropertyDB.getBlackListVersion(context, accountId);
		if(-1 == blackListVersion)
		{
			// A missing blacklist version row is created with version 0; if that insert fails, -1
			// is returned.
			if(PropertyDB.insertBlackListVersion(context, 0L, accountId) == -1)
				blackListVersion = -1;
			else
				blackListVersion = 0L;
		}
		return blackListVersion;
	}

	/**
	 * Copies the query result into an array; a null query result gives null, and an empty result
	 * gives an empty array.
	 */
	public static Contact[] getPhoneBookContacts(Context context, long accountId)
	{
		List<Contact> list = ContactDB.getAllPhoneContacts(context, accountId);
		if(null == list)
			return null;
		else
		{
			Contact[] contacts = new Contact[list.size()];
			list.toArray(contacts);
			return contacts;
		}
	}

	public static long[] getUnValidContact(Context context, long accountId)
	{
		return ContactDB.getUnValidContactByAccountId(context, accountId);
	}
	
	public static List<Contact> getContactsByMobile(Context context, String mobile, long accountId)
	{
		return ContactDB.getContactsByMobile(context, mobile, accountId);
	}

	/***
	 * 按照指定的手机号码 从联系人中 找到手机号码正确的联系人
	 */
	public static Contact getFirstContactsByMobile(Context context, String mobile, long accountId)
	{
		// Returns the first valid contact in query order that has this mobile; invalid matches are
		// skipped, and null is returned when none is valid.
		List<Contact> contacts = ContactDB.getContactsByMobile(context, mobile, accountId);
		
		if(null == contacts)
			return null;
		else if(contacts.size() > 0)
		{
			int size = contacts.size();
			for(int i = 0; i < size; i++)
			{
				Contact _contact = contacts.get(i);
				if(_contact.isValid())
					return _contact;
			}
		}
		return null;
	}
	
	public static Contact[] getPhoneBookContactsHaveLog(Context context, long accountId)
	{
		List<Contact> list = ContactDB.getPhoneContactsHaveLog(context, accountId);
		if(null == list)
			return null;
		else
		{
			Contact[] contacts = new Contact[list.size()];
			list.toArray(contacts);
			return contacts;
		}
	}

	public static long[] getHaveServerIdContactIds(Context context, long accountId)
	{
		return ContactDB.getHaveServerIdContactIdsByAccountId(context, accountId);
	}
	
	public static List<Contact> getNotServerContacts(Context context, long accountId)
	{
		return ContactDB.getNotServerContactsByAccountId(context, accountId);
	}
	
	public static Contact[] getAllContacts(Context context, long accountId)
	{
		List<Contact> list = ContactDB.getAllContacts(context, accountId);
		if(null == list)
			return null;
		else
		{
			Contact[] contacts  = new Contact[list.size()];
			list.toArray(contacts);
			return contacts;
		}
	}
	
	/**
	 * The type selects the group: 0 valid phone contacts, 1 e-mail strangers, 2 mobile strangers.
	 * Any other type leaves the list null and returns -1. Matches are appended to result without
	 * clearing it.
	 */
	public static int getContactByGroup(Context context, int type, Vector<Contact> result, long accountId)
	{
		List<Contact> list = null;
		if(type == 0)
			list = ContactDB.getAllValidPhoneContacts(context, accountId);
		else if(type == 1)
			list = ContactDB.getAllEmailStrangeContacts(context, accountId);
		else if(type == 2)
			list = ContactDB.getAllMobileStrangeContacts(context, accountId);

		if(null == list)
			return -1;
		else
		{
			result.addAll(list);
			RpmmsLog.log("getContactByGroup over");
			return 0;
		}
	}
	
	public static Contact getContactByName(Context context, String name, long accountId)
	{
		if(null != name)
		{
			List<Contact> list = ContactDB.getValidContactByName(context, name, accountId);

			if(null == list)
				return null;
			// Only an unambiguous match counts: no match and more than one match both give null.
			if(list.size() == 1)
				return list.get(0);
			else
				return null;
		}
		return null;
	}
	
	public static Contact findContactByServerId(Context context, long serverId, long accountId)
	{
		List<Contact> list = ContactDB.queryContactBySID(context, serverId, accountId);
		if(null == list)
			return null;
		// As with names, a server id matching several rows gives null.
		if(list.size() == 1)
			return list.get(0);
		else
			return null;
	}
	
	public static Contact getContactByUID(Context context, long id)
	{
		return ContactDB.queryContactByUID(context, id);
	}

	/**
	 * <p> 向 数据库中 增加 联系人</p>
	 * <p>name: 与 已有 不能发生歧义</p>
	 */
	public static long appendContact(Context c, Contact contact, long accountId) 
	{
		RpmmsLog.log("appendContact");
		if(null == contact)
			return -1;
		
		// The number of valid contacts with the same name decides the outcome: none means insert,
		// one means merge into it, and more than one means reject.
		List<Contact> contacts = ContactDB.getValidContactByName(c, contact.getName(), accountId);
		if(null == contacts)
		{
			RpmmsLog.log("contacts is null");
			return -1;
		}
		else if(contacts.size() == 0)
		{
			RpmmsLog.log("contacts size == 0");

			List<Contact> contactsToAppend = new ArrayList<Contact>();
			contactsToAppend.add(contact);
			boolean success = ContactDBTransaction.applyBatchContact(c, contactsToAppend, null, null, accountId);
			if(success)
				return contact.getId();
			else
				return -1;
		}
		else if(contacts.size() == 1)
		{
			RpmmsLog.log("contacts size == 1");

			Contact _contact = contacts.get(0);
			// Only addresses are carried over into the existing row; the other fields of the
			// passed contact are dropped, and the existing row's id is returned.
			merge(_contact, contact);
			List<Contact> contactsToModify = new ArrayList<Contact>();
			contactsToModify.add(_contact);
			boolean success = ContactDBTransaction.applyBatchContact(c, null, contactsToModify, null, accountId);
			if(success)
				return _contact.getId();
			else
				return -1;
		}
		else
		{
			RpmmsLog.log("contacts size > 1");

			return -1;
		}
	}

	/***
	 * 添加联系人
	 */
	public static long appendContactForm(Context c, Contact contact, long accountId)
	{
		if(null == contact)
			return -1;
		
		// Pinyin and first letter are recomputed from the name. If they cannot be derived, nothing
		// is stored and -1 is returned.
		String[] ret = PinYin1.getInstance().getPinYin(contact.getName());
		if(null != ret)
		{
			contact.setPinyin(ret[0]);
			contact.setFirstLetter(ret[1]);
		}
		else
		{
			return -1;
		}
		
		contact.setVersion(0L);
		contact.setValid(true);
		contact.setIsLog(true);
		contact.setAccountId(accountId);
		
		return appendContact(c, contact, accountId);
	}

	public static long appendContactForm(Context c, String name, String[] emails, String[] numbers, int type, long accountId)
	{
		RpmmsLog.log("appendContactForm");
		if(null == name || ((null == emails) && (null == numbers)))
			return -1;

		Contact contact = new Contact();
		contact.setName(name);

		String[] ret = PinYin1.getInstance().getPinYin(contact.getName());
		if(null != ret)
		{
			contact.setPinyin(ret[0]);
			contact.setFirstLetter(ret[1]);
		}
		else
		{
			return -1;
		}
		if(null != emails)
		{
			for(int i = 0; i < emails.length; i++)
				contact.addEmailAddress(emails[i]);
		}
		if(null != numbers)
		{
			for(int i = 0; i < numbers.length; i++)
				contact.addMobileAddress(numbers[i], (byte) 0);
		}

		// The type picks a placeholder server id for a new phone, e-mail or message contact; an
		// unknown type leaves the server id as the Contact default.
		switch(type)
		{
		case 0:
			contact.setServerId(Contact.SERVERID_NEW_PHONE_CONTACT);
			break;
		case 1:
			contact.setServerId(Contact.SERVERID_NEW_EMAIL_CONTACT);
			break;
		case 2:
			contact.setServerId(Contact.SERVERID_NEW_MSG_CONTACT);
			break;
		default:
			break;
		}

		contact.setVersion(0L);
		contact.setValid(true);
		contact.setIsLog(true);
		contact.setAccountId(accountId);

		return appendContact(c, contact, accountId);
	}
	
	/**
	 * Adds a new contact from the editing form while holding the busy flag. Unlike appendContact,
	 * any existing valid contact with the same name causes rejection rather than a merge.
	 * Strangers that share an address with the new contact are deleted in the same batch, and the
	 * contact takes over the highest hotspots found among them.
	 */
	public static long appendContactForm1(Context c, Contact contact, long accountId)
	{
		if(!canDoContactTask())
		{
			return -2;
		}
		
		if(null == contact)
		{
			removeExistContactTask();
			return -1;
		}
		
		String[] ret = PinYin1.getInstance().getPinYin(contact.getName());
		if(null != ret)
		{
			contact.setPinyin(ret[0]);
			contact.setFirstLetter(ret[1]);
		}
		else
		{
			removeExistContactTask();
			return -1;
		}
		// Hotspots are zeroed first so that getStrangeIdsByContact raises them to exactly the
		// largest values of the absorbed strangers.
		contact.setMobileHotspot(0L);
		contact.setEmailHotspot(0L);
		contact.setVersion(0L);
		contact.setValid(true);
		contact.setIsLog(true);
		contact.setAccountId(accountId);
		
		List<Contact> contacts = ContactDB.getValidContactByName(c, contact.getName(), accountId);
		if(null == contacts)
		{
			removeExistContactTask();
			return -1;
		}
		if(contacts.size() > 0)
		{
			removeExistContactTask();
			return -1;
		}
		
		List<Long> deleteStrangeIds = new ArrayList<Long>();
		getStrangeIdsByContact(c, accountId, contact, deleteStrangeIds);
		
		List<Contact> contactsToAppend = new ArrayList<Contact>();
		contactsToAppend.add(contact);
		boolean success = ContactDBTransaction.applyBatchContact(c, contactsToAppend, null, deleteStrangeIds, accountId);
		if(success)
		{
			long[] deleteStrangeIdsEx = new long[deleteStrangeIds.size()];
			for(int i = 0; i < deleteStrangeIds.size(); i++)
				deleteStrangeIdsEx[i] = deleteStrangeIds.get(i).longValue();
			// Change notifications are sent only after the batch succeeds: code 3 with the new id,
			// and code 2 with the removed stranger ids.
			ContactDB.NotifyContactChanged(c, 3, new long[]{contact.getId()});
			ContactDB.NotifyContactChanged(c, 2, deleteStrangeIdsEx);
			removeExistContactTask();
			return 0;
		}
		else
		{
			removeExistContactTask();
			return -1;
		}
	}

	/**
	 * Appends the source's addresses to the target. Mobiles keep their state, while e-mails carry
	 * only the full name. Whether duplicates are stored depends on Contact's add methods.
	 */
	public static void merge(Contact target, Contact source)
	{
		if(null == target || null == source)
			return;
		List<Address> addresses = source.getEmailAddress();
		if(null != addresses)
		{
			for(int i = 0;  i < addresses.size(); i++)
			{
				RpmmsEmailAddress address = (RpmmsEmailAddress)addresses.get(i);
				target.addEmailAddress(address.getFullName());
			}
		}
		addresses = source.getMobileAddress();
		if(null != addresses)
		{
			for(int i= 0; i < addresses.size(); i++)
			{
				RpmmsIMAddress address = (RpmmsIMAddress)addresses.get(i);
				target.addMobileAddress(address.getFullName(), address.getState());
			}
		}
	}
	

	/**
	 * Unlike merge, clears the target's e-mail and mobile lists first, so the target ends with
	 * exactly the source's addresses. Returns -1 only for a null argument.
	 */
	public static int  displaceMobileAndEmail(Contact targetContact, Contact sourceContact)
	{
		if(null == targetContact || null == sourceContact)
			return -1;
		if(targetContact.getEmailAddress() != null)
			targetContact.getEmailAddress().clear();
		if(targetContact.getMobileAddress() != null)
			targetContact.getMobileAddress().clear();

		List<Address> addresses = sourceContact.getEmailAddress();
		if(null != addresses)
		{
			for(int i = 0;  i < addresses.size(); i++)
			{
				RpmmsEmailAddress address = (RpmmsEmailAddress)addresses.get(i);
				targetContact.addEmailAddress(address.getFullName());
			}
		}
		
		addresses = sourceContact.getMobileAddress();
		if(null != addresses)
		{
			for(int i= 0; i < addresses.size(); i++)
			{
				RpmmsIMAddress address = (RpmmsIMAddress)addresses.get(i);
				targetContact.addMobileAddress(address.getFullName(), address.getState());
			}
		}
		return 0;
	}

	public static long modifyContact(Context c, Contact contact, long accountId)
	{
		if(null == contact)
			return -1;
		List<Contact> contacts = new ArrayList<Contact>();
		contacts.add(contact);

		// A single-element batch update; returns the contact id, or -1 when the batch fails.
		boolean success = ContactDBTransaction.applyBatchContact(c, null, contacts, null, accountId);
		if(success)
			return contact.getId();
		else
			return -1;
	}
	/***
	 * 修改 联系人
	 */
	public static long modifyContactForm(Context c, Contact contact, long accountId)
	{
		if(null == contact)
			return -1;
		
		// Pinyin is recomputed because the name may have changed, and the log flag is set before
		// the update.
		String[] ret = PinYin1.getInstance().getPinYin(contact.getName());
		if(null != ret)
		{
			contact.setPinyin(ret[0]);
			contact.setFirstLetter(ret[1]);
		}
		else
		{
			return -1;
		}
		
		contact.setIsLog(true);
		long id = modifyContact(c, contact, accountId);
		if(id > 0)
			return id;
		else
			return -1;
	}

	/**
	 * Saves an edited contact while holding the busy flag. The name may only be shared with the
	 * contact's own row: any other valid contact with that name, or several of them, causes -1.
	 */
	public static int modifyContactForm1(Context c, Contact contact, long accountId)
	{
		if(!canDoContactTask())
		{
			return -2;
		}
		if(null == contact)
		{
			removeExistContactTask();
			return -1;
		}
		List<Contact> contacts = ContactDB.getValidContactByName(c, contact.getName(), accountId);
		if(null == contacts)
		{
			removeExistContactTask();
			return -1;
		}
		if(contacts.size() == 1 && contacts.get(0).getId() != contact.getId())
		{
			removeExistContactTask();
			return -1;
		}
		if(contacts.size() > 1)
		{
			removeExistContactTask();
			return -1;
		}
		// A message stranger or a combined e-mail and message stranger that is edited here becomes
		// a phone contact: it gets the new-phone placeholder server id and is marked valid.
		if(contact.getType() == Contact.CONTACT_TYPE_MSG_STRANGER || contact.getType() == Contact.CONTACT_TYPE_EMAIL_AND_MSG_STRANGER)
		{
			contact.setServerId(Contact.SERVERID_NEW_PHONE_CONTACT);
			contact.setValid(true);
		}
		
		String[] ret = PinYin1.getInstance().getPinYin(contact.getName());
		if(null != ret)
		{
			contact.setPinyin(ret[0]);
			contact.setFirstLetter(ret[1]);
		}
		else
		{
			removeExistContactTask();
			return -1;
		}
		
		contact.setIsLog(true);
		
		List<Long> deleteStrangeIds = new ArrayList<Long>();
		// As in appendContactForm1, strangers sharing an address are deleted in the same batch and
		// their higher hotspots are kept. The update is reported with code 1 and the removed
		// strangers with code 2.
		getStrangeIdsByContact(c, accountId, contact, deleteStrangeIds);
		
		List<Contact> contactsToModify = new ArrayList<Contact>();
		contactsToModify.add(contact);
		boolean success = ContactDBTransaction.applyBatchContact(c, null, contactsToModify, deleteStrangeIds, accountId);
		if(success)
		{
			long[] deleteStrangeIdsEx = new long[deleteStrangeIds.size()];
			for(int i = 0; i < deleteStrangeIds.size(); i++)
				deleteStrangeIdsEx[i] = deleteStrangeIds.get(i).longValue();
			ContactDB.NotifyContactChanged(c, 1, new long[]{contact.getId()});
			ContactDB.NotifyContactChanged(c, 2, deleteStrangeIdsEx);
			removeExistContactTask();
			return 0;
		}
		else
		{
			removeExistContactTask();
			return -1;			
		}
	}
	
	/**
	 * Records a stranger address (1: e-mail, 2: mobile number), merging it
	 * into an existing contact where one matches.
	 */
	public static long commitStrange(Context c, String displayName, String content, int addressType, long accountId)
	{
		// Returns -2 without touching the tables when another form operation holds the flag; other
		// results are an id or -1.
		if(!canDoContactTask())
		{
			return -2;
		}
		if(null == content || null == displayName)
		{
			removeExistContactTask();
			return -1;
		}
		if(addressType == 1)
		{
			String tmpNumber = content;
		
			// the part before '@' may be a mobile number
			String[] prv_mail = tmpNumber.split("@");
			// split always yields at least one element, so the local part is available even
			// without an '@'.
			String realNumber = prv_mail[0];
			String finalName = displayName;

			// If the local part is a mobile number that belongs to a contact, that contact's name
			// replaces displayName for the lookups below.
			if(PbNumOrMailSelect.PhoneNumberCheck.IsMobileNumber(realNumber))
			{
				List<Contact> contactss = getContactsByMobile(c, realNumber, accountId);

				if(contactss != null && contactss.size() > 0)
				{
					Contact tmpContact = contactss.get(0);
					finalName = tmpContact.getName();
				}
			}

			List<Contact> contacts = ContactDB.getValidContactByEmail(c, content, accountId);

			if(null == contacts)
			{
				removeExistContactTask();
				return -1;
			}
			// No contact owns this e-mail yet. If no contact has the name, a new e-mail stranger
			// is created. Otherwise the e-mail is added to the first contact with that name, and a
			// message stranger becomes a combined contact.
			if(contacts.size() == 0)
			{
				List<Contact> _contacts = ContactDB.getValidContactByName(c, finalName, accountId);
				if(null == _contacts)
				{
					removeExistContactTask();
					return -1;
				}
				if(_contacts.size() == 0)
				{
					long id = appendStrange(c, finalName, addressType, new String[]{content}, null, accountId);
					if(id > 0)
					{
						removeExistContactTask();
						return id;
					}
					else
					{
						removeExistContactTask();
						return -1;
					}
				}
				else
				{
					Contact _contact = _contacts.get(0);
					if(_contact.getType() == Contact.CONTACT_TYPE_MSG_STRANGER)
						_contact.setServerId(Contact.SERVERID_NEW_EMAIL_AND_MSG_CONTACT);
					_contact.addEmailAddress(content);
					_contact.setEmailHotspot(System.currentTimeMillis());
					
					long id = modifyContactForm(c, _contact, accountId);
					if(id > 0)
					{
						removeExistContactTask();
						return id;
					}
					else
					{
						removeExistContactTask();
						return -1;
					}
				}
			}
			else
			{
				// The e-mail already belongs to a contact. For a phone contact or a combined
				// stranger, only the e-mail hotspot is refreshed.
				Contact _contact = contacts.get(0);
				if(_contact.getType() == Contact.CONTACT_TYPE_PHONE)
				{
					_contact.setEmailHotspot(System.currentTimeMillis());
					long id = modifyContact(c, _contact, accountId);
					if(id > 0)
					{
						removeExistContactTask();
						return id;
					}
					else
					{
						removeExistContactTask();
						return -1;
					}
				}
				else if(_contact.getType() == Contact.CONTACT_TYPE_EMAIL_AND_MSG_STRANGER)
				{
					_contact.setEmailHotspot(System.currentTimeMillis());
					long id = modifyContact(c, _contact, accountId);
					if(id > 0)
					{
						removeExistContactTask();
						return id;
					}
					else
					{
						removeExistContactTask();
						return -1;
					}
				}
				else if(_contact.getType() == Contact.CONTACT_TYPE_EMAIL_STRANGER)
				{
					// An e-mail stranger whose name matches only gets its hotspot refreshed.
					// Otherwise it is renamed if the new name is free; if the name is taken, the
					// address moves as described below.
					if(_contact.getName().equals(finalName))
					{
						_contact.setEmailHotspot(System.currentTimeMillis());
						long id = modifyContact(c, _contact, accountId);
						if(id > 0)
						{
							removeExistContactTask();
							return id;
						}
						else
						{
							removeExistContactTask();
							return -1;
						}
					}
					else
					{
						List<Contact> otherContacts = ContactDB.getValidContactByName(c, finalName, accountId);
						if(null == otherContacts)
						{
							removeExistContactTask();
							return -1;
						}
						if(otherContacts.size() == 0)
						{
							_contact.setName(finalName);
							_contact.setEmailHotspot(System.currentTimeMillis());
							long id = modifyContact(c, _contact, accountId);
							if(id > 0)
							{
								removeExistContactTask();
								return id;
							}
							else
							{
								removeExistContactTask();
								return -1;
							}
						}
						else
						{
							// the address moves to the contact with that name; the stranger entry is removed
							Contact otherContact = otherContacts.get(0);							
							otherContact.addEmailAddress(content);
							otherContact.setEmailHotspot(System.currentTimeMillis());
							long tmpVersion = modifyContactForm(c, otherContact, accountId);
							if(tmpVersion == -1)
							{
								removeExistContactTask();
								return -1;
							}
							else
							{
								int result = delContact(c, _contact.getId(),accountId);
								if(result == 0)
								{
									removeExistContactTask();
									// Returns the id of the contact that received the address, not
									// the id of the deleted stranger.
									return tmpVersion;
								}
								else
								{
									removeExistContactTask();
									return -1;
								}
							}
						}
					}
				}
				else
				{
					removeExistContactTask();
					return -1;
				}
			}
		}
		else if(addressType == 2)
		{
			// The mobile branch follows the e-mail branch but does no name substitution:
			// displayName is used as given, and an e-mail stranger that gains a number becomes a
			// combined contact.
			List<Contact> contacts = ContactDB.getValidContactByMobile(c, content, accountId);
			if(null == contacts)
			{
				removeExistContactTask();
				return -1;
			}
			if(contacts.size() == 0)
			{
				List<Contact> _contacts = ContactDB.getValidContactByName(c, displayName, accountId);
				if(null == _contacts)
				{
					removeExistContactTask();
					return -1;
				}
				if(_contacts.size() == 0)
				{
					long id = appendStrange(c, displayName, addressType, null, new String[]{content}, accountId);
					if(id > 0)
					{
						removeExistContactTask();
						return id;
					}
					else
					{
						removeExistContactTask();
						return -1;
					}
				}
				else
				{
					Contact _contact = _contacts.get(0);
					if(_contact.getType() == Contact.CONTACT_TYPE_EMAIL_STRANGER)
						_contact.setServerId(Contact.SERVERID_NEW_EMAIL_AND_MSG_CONTACT);

					_contact.addMobileAddress(content, (byte) 0);
					_contact.setMobileHotspot(System.currentTimeMillis());
					long id = modifyContactForm(c, _contact, accountId);
					if(id > 0)
					{
						removeExistContactTask();
						return id;
					}
					else
					{
						removeExistContactTask();
						return -1;
					}
				}
			}
			else
			{
				Contact _contact = contacts.get(0);
				if(_contact.getType() == Contact.CONTACT_TYPE_PHONE)
				{
					_contact.setMobileHotspot(System.currentTimeMillis());
					long id = modifyContact(c, _contact, accountId);
					if(id > 0)
					{
						removeExistContactTask();
						return id;
					}
					else
					{
						removeExistContactTask();
						return -1;
					}
				}
				else if(_contact.getType() == Contact.CONTACT_TYPE_EMAIL_AND_MSG_STRANGER)
				{
					_contact.setMobileHotspot(System.currentTimeMillis());
					long id = modifyContact(c, _contact, accountId);
					if(id > 0)
					{
						removeExistContactTask();
						return id;
					}
					else
					{
						removeExistContactTask();
						return -1;
					}
				}
				else
				{
					// Every other contact type that already owns the number just gets its mobile
					// hotspot refreshed.
					_contact.setMobileHotspot(System.currentTimeMillis());
					long id = modifyContact(c, _contact, accountId);
					if(id > 0)
					{	
						removeExistContactTask();
						return id;
					}
					else
					{
						removeExistContactTask();
						return -1;
					}
				}
			}
		}
		else
		{
			removeExistContactTask();
			return -1;
		
		}
	}

	/**
	 * Each contact is written in its own batch, so a failure returns -1 after the earlier contacts
	 * have already been stored.
	 */
	public static int modifyContacts(Context c, Vector<Contact> contacts, long accountId)
	{
		if(null == contacts)
			return -1;

		for(int i = 0; i < contacts.size(); i++)
		{
			Contact _contact = contacts.get(i);
			long version = modifyContact(c, _contact, accountId);
			if(version == -1)
			{
				return -1;
			}
		}
		return 0;
	}

	
	/**
	 * Copies server id, mobile list and version from the incoming contacts onto the matching
	 * stored rows, clearing their log flag, then writes them all in one batch. Incoming contacts
	 * with no stored row are skipped.
	 */
	public static int modifyServerIdAndMobilesAndVersion(Context c, Vector<Contact> contacts, long accountId)
	{
		List<Contact> contactsToModify = new ArrayList<Contact>();
		
		for(int i = 0; i < contacts.size(); i++)
		{
			Contact contact = contacts.elementAt(i);
			Contact dbContact = ContactDB.queryContactByUID(c, contact.getId());
			if(null != dbContact)
			{
				dbContact.setServerId(contact.getServerId());
				dbContact.clearAllMobile();
				List<Address> addresses = contact.getMobileAddress();
				for(int j = 0; j < addresses.size(); j++)
				{
					RpmmsIMAddress address = (RpmmsIMAddress)addresses.get(j);
					dbContact.addMobileAddress(address.getFullName(), address.getState());
				}
				dbContact.setVersion(contact.getVersion());
				dbContact.setIsLog(false);
				contactsToModify.add(dbContact);
			}
		}
		
		boolean success = ContactDBTransaction.applyBatchContact(c, null, contactsToModify, null, accountId);
		return success ?  0 : -1;
	}
	
	/**
	 * Sets the flag on the caller's own objects as well, then writes all of them in one batch.
	 */
	public static int setContactsIsLog(Context c, Vector<Contact> contacts, boolean isLog, long accountId)
	{
		if(null == contacts)
			return -1;
		
		List<Contact> contactsToModify = new ArrayList<Contact>();
		
		for(int i = 0; i < contacts.size(); i++)
		{
			Contact contact = contacts.elementAt(i);
			contact.setIsLog(isLog);
			contactsToModify.add(contact);
		}
		
		boolean success = ContactDBTransaction.applyBatchContact(c, null, contactsToModify, null, accountId);
		return success ? 0 : -1;
	}
	
	public static int setBlackListVersion(Context c, long version, long accountId)
	{
		// Tries an update first and inserts a row only when the update reports -1, so the first
		// write for an account creates the row.
		if(PropertyDB.updateBlackListVersion(c, version, accountId) == -1)
		{
			if(PropertyDB.insertBlackListVersion(c, version, accountId) == -1)
				return -1;
			else
				return 0;
		}
		else
			return 0;
	}
	
	public static int setContactVersion(Context c, long version, long accountId)
	{
		if(PropertyDB.updateContactVersion(c, version, accountId) == -1)
		{
			if(PropertyDB.insertContactVersion(c, version, accountId) == 1)
				return 0;
			else
				return -1;
		}
		else
			return 0;
	}
	
	/**
	 * Deletes one row by unique id through the same batch path used for multi-row changes.
	 */
	public static int delContact(Context c, long id, long accountId)
	{
		List<Long> deleteContacts = new ArrayList<Long>();
		deleteContacts.add(new Long(id));
		boolean success = ContactDBTransaction.applyBatchContact(c, null, null, deleteContacts, accountId);
		return success ? 0 : -1;
	}
	/****
	 * Contacts known to the server are marked invalid; the others are deleted.
	 */
	public static int deleteContactsForm(Context c, long[] uniqueIDs, long accountId)
	{
		if(!canDoContactTask())
		{
			return -2;
		}
		if(null == uniqueIDs)
		{
			removeExistContactTask();
			return -1;
		}
		List<Contact> contacts = new ArrayList<Contact>();
		List<Long> deleteContacts = new ArrayList<Long>();
		// Ids with no stored row are skipped. Example: for ids [4, 9] where 4 has server id 12 and
		// 9 has 0, row 9 is deleted, row 4 is marked invalid, and the notification lists [9, 4].
		for(int i = 0; i < uniqueIDs.length; i++)
		{
			Contact contact = ContactDB.queryContactByUID(c, uniqueIDs[i]);
			if(null == contact)
				continue;
			if(contact.getServerId() > 0)
			{
				contact.setValid(false);
				contact.setIsLog(true);
				contacts.add(contact);
			}
			else
			{
				deleteContacts.add(new Long(contact.getId()));
			}
		}
		boolean success = ContactDBTransaction.applyBatchContact(c, null, contacts, deleteContacts, accountId);
		if(success)
		{
			long[] deleteIds = new long[deleteContacts.size() + contacts.size()];
			for(int i = 0; i < deleteContacts.size(); i++)
				deleteIds[i] = (deleteContacts.get(i)).longValue();
			int nodeCount = deleteContacts.size();
			for(int i = 0; i < contacts.size(); i++)
				deleteIds[i + nodeCount] = contacts.get(i).getId();

			ContactDB.NotifyContactChanged(c, 2, deleteIds);
			removeExistContactTask();
			return 0;
		}
		else
		{
			removeExistContactTask();
			return -1;
		}
	}

	public static long[] getStrangeByEmails(Context c, String[] emailAddresses, long accountId)
	{
		return ContactDB.getStrangeByEmails(c, emailAddresses, accountId);
	}
	
	public static long[] getStrangeByNumbers(Context c, String[] mobiles, long accountId)
	{
		return ContactDB.getStrangeByNumbers(c, mobiles, accountId);
	}
	
	public static Contact getAndCreateContactByTelNumber(Context context, String telNumber, long accountId)
	{
		// The number is normalized with formatNumber_Filter86 before the first lookup;
		// formatNumber_FilterFix gives a second form to try if that fails.
		telNumber = FormatUtil.formatNumber_Filter86( telNumber);

		Contact contact = getFirstContactsByMobile(context, telNumber, accountId);
		if(null == contact)
		{
			String tmpStr = FormatUtil.formatNumber_FilterFix(telNumber);
			contact = getFirstContactsByMobile(context, tmpStr, accountId);
			if(null != contact)
			{
				// A contact found through the second form gets the normalized number added under
				// its own name if it has fewer than 8 mobiles; with 8 or more, the match is
				// dropped and a stranger is created instead.
				if(contact.getMobileAddress().size() < 8)
				{
					commitStrange(context, contact.getName(), telNumber, 2, accountId);					
				}
				else
				{
					contact = null;
				}
			}
		}

		if(null == contact)
		{
			// The number is used as both name and address. A result of -1 or -2 leaves contact
			// null, and null is returned.
			long tmp = commitStrange(context, telNumber, telNumber, 2, accountId);
			if(tmp >= 0)
			{
				contact = getContactByUID(context, tmp);
			}
			if(null == contact)
			{
				RpmmsLog.log("contact is null");
			}
		}
		
		return contact;
	}
	
	/**
	 * Releases the busy flag so the next form operation can proceed.
	 */
	private static void removeExistContactTask()
	{
		synchronized(existContactTaskLock)
		{
			 existContactTask = new Boolean(false);
		}
	}
	
	/**
	 * The check and the set happen under one lock, so two concurrent callers cannot both receive
	 * true.
	 */
	private static boolean canDoContactTask()
	{
		synchronized(existContactTaskLock)
		{
	           if (existContactTask)
	           {
	        	   return false;
	           }
	           else
	           {
	        	   existContactTask = new Boolean(true);           
	        	   return true;
	           }
		}
	}

	@Override
	public void notifyServerTransaction(ServerTransaction serverTransaction)
	{
		// Packets without a link frame are ignored; only command 11 is handled, and it starts a
		// push transaction.
		Packet packet = serverTransaction.getPacket();
		LinkFrame frame = packet.getLinkFrame();
		if(null == frame)
			return;
		switch(frame.m_commandId)
		{
		case 11:
			doPushContact(packet);
			break;
		default:
			break;
		}
	}

	@Override
	public void onComplete()
	{		
		// Each listener receives code 0 with no message info.
		for(RpmmsContactListListener listener : new ArrayList<RpmmsContactListListener>(mContactListListeners))
			listener.onMessage(0, null);
	}

	@Override
	public void onError(ImErrorInfo error)
	{		
		for(RpmmsContactListListener listener : new ArrayList<RpmmsContactListListener>(mContactListListeners))
			listener.onError(error);
	}
	
	@Override
	public void onMessage(ImMessageInfo message)
	{
		// An unfinished push starts another push sync before the message is forwarded to the
		// listeners.
		if(message.getCode() == ImMessageInfo.CODE_PUSH_CONTACT_NOT_FINISH)
			doSyncContactForPush();
		for(RpmmsContactListListener listener : new ArrayList<RpmmsContactListListener>(mContactListListeners))
			listener.onMessage(message.getCode(), message);

	}
	
	public void cancelTransaction(int clientTransactionId)
	{
		RpmmsLog.log("transactionId: " + clientTransactionId);
		mTransactionManager.cancelTransaction(clientTransactionId);
	}


}
