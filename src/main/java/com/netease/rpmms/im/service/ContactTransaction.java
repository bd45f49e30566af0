/*
 * Runs one contact task against the server as a multi-phase transaction: a full download, a full
 * upload, a push handled from one packet, or a multi-step sync, chosen by the task id given to the
 * constructor. onTransact starts the task at phase 0. Each server reply reaches processResponse,
 * which stores the packet, advances mSyncPhase by one and re-enters the same task method, while
 * processResponseError can turn a sync toward the full-list path. Server data is written to the
 * local store in one batch per step through ContactDBTransaction, using shared working lists that
 * initContactVector prepares and clearCotnactVector empties. Ids written by a successful batch are
 * recorded once per operation kind in contactOPList, which is handed to the listener with the
 * finish or cancel message.
 */
package com.netease.rpmms.im.service;

import android.content.Context;

import com.netease.rpmms.im.engine.Address;
import com.netease.rpmms.im.engine.Contact;
import com.netease.rpmms.im.engine.ContactOP;
import com.netease.rpmms.im.engine.ImErrorInfo;
import com.netease.rpmms.im.engine.ImMessageInfo;
import com.netease.rpmms.im.engine.Message;
import com.netease.rpmms.im.provider.ContactDBTransaction;
import com.netease.rpmms.im.provider.ImDB;
import com.netease.rpmms.im.service.old.AndroidSystemService;
import com.netease.rpmms.loginex.AccountConfigEx;
import com.netease.rpmms.utils.pinyin.PinYin1;
import com.netease.rpmms16.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

public class ContactTransaction extends MultiPhaseTransaction {
    /**
     * Phase numbers are counted per task: download and upload use 0 to send and 1 for the result,
     * push uses only 0, and sync runs 0 through 5, which is why several names share a value.
     */
    private static final int PHASE_REV_APPLYMODIFY_CONTACT_RESULT = 5;
    private static final int PHASE_REV_CONTACT_PUSH = 0;
    private static final int PHASE_REV_DOWNLOAD_CONTACT_RESULT = 1;
    private static final int PHASE_REV_GET_GETALL_RESULT = 3;
    private static final int PHASE_REV_GET_GETMODIFY_RESULT = 1;
    private static final int PHASE_REV_UPLOAD_CONTACT_RESULT = 1;
    private static final int PHASE_SEND_APPLYMODIFY_CONTACT_REQUEST = 4;
    private static final int PHASE_SEND_DOWNLOAD_CONTACT_REQUEST = 0;
    private static final int PHASE_SEND_GETALL_CONTACT_REQUEST = 2;
    private static final int PHASE_SEND_GETMODIFY_CONTACT_REQUEST = 0;
    private static final int PHASE_SEND_UPLOAD_CONTACT_REQUEST = 0;
    /**
     * Task ids select the branch taken in onTransact, processResponse, processResponseError and
     * getCancelMsgInfo.
     */
    public static final int TSK_CONTACT_GETALL = 0;
    public static final int TSK_CONTACT_PUSH = 3;
    public static final int TSK_CONTACT_SYNC = 2;
    public static final int TSK_CONTACT_UPLOADALL = 1;
    /**
     * Working lists for one merge step: addContacts, modifyContacts and delContacts (local ids) go
     * into one applyBatchContact call, and emails and mobiles collect the addresses of incoming
     * server contacts; initContactVector creates or empties all of them.
     */
    List<Contact> addContacts;
    List<Long> delContacts;
    /**
     * Read by lower-cased name in parseDataAndAdd to copy a hotspot value onto a matched contact;
     * emptied together with the other working lists.
     */
    Hashtable<String, Long> emailHotspotTable;
    List<String> emails;
    /**
     * Passed to synchronize as localToServer; when true, mergerContacts runs the full
     * synchronizedContact rules on local contacts that share a server id instead of only
     * reconciling version and validity.
     */
    boolean isLocalToServer;
    Hashtable<String, Long> mobileHotspotTable;
    List<String> mobiles;
    List<Contact> modifyContacts;
    /**
     * Lower-cased local contact name to local id; when two local contacts share a name, the one
     * read last wins.
     */
    Hashtable<String, Long> nameMatchTable;
    /**
     * Reply packet the current phase works on; set by processResponse, processResponseError or
     * setResponsePacket, and the push task reads it directly in onTransact.
     */
    Packet responsePacket;
    /**
     * Email or mobile full name to the id of a local contact whose server id is 0, -4 or -6, so
     * parseDataAndAdd can find such contacts whose addresses reappear in server contacts.
     */
    Hashtable<String, Long> strangeMatchTable;
    /**
     * Notices built by addSysMsg during a push merge; written to the message store only after the
     * batch succeeds.
     */
    List<Message> sysMsgs;
    /**
     * Set only when a sync reply fails with IMProtocol.RES_EVERSION; makes the phase-1 step skip
     * the merge and switch to requesting the full contact list.
     */
    boolean isError = false;

    /**
     * 联系人操作集合，包括add/modif/delete，在联系人更新完成时随消息通知
     */
    private List<ContactOP> contactOPList;
    /**
     * 已记录为新增操作的联系人ID集合
     */
    private Vector<Long> addContactIds;
    /**
     * 已记录为修改操作的联系人ID集合
     */
    private Vector<Long> moidfContactIds;
    /**
     * 联系人删除ID集合
     */
    private Vector<Long> deleteContactIds;

    /** 统计联系人数量 */
    int count;
    /** 任务类型 */
    private int mTask;
    private Context context;

    /**
     * 同步阶段，可能的取值为PHASE_*
     * 
     * @see ContactTransaction
     */
    private int mSyncPhase;

    /**
     * 初始化ContactTransaction
     */
    public ContactTransaction(int taskId, RpmmsTransactionManager manager,
            AsyncCompletion completion) {
        super(manager, completion);
        // The three id vectors below keep each id from being reported twice for the same operation
        // kind.
        contactOPList = new LinkedList<ContactOP>();
        addContactIds = new Vector<Long>();
        moidfContactIds = new Vector<Long>();
        deleteContactIds = new Vector<Long>();
        count = 0;
        mTask = taskId;
        // The context is used for every store, protocol and resource access in this class.
        context = AndroidSystemService.getInstance().getContext();
        // Starts at 0, written as one below the result phase: onTransact runs phase 0, and
        // processResponse calls nextphase before handling each reply, so the first reply is
        // handled at phase 1.
        mSyncPhase = PHASE_REV_DOWNLOAD_CONTACT_RESULT - 1;
    }

    /**
     * 将与该联系人邮箱或号码相同的陌生人加入删除集合
     * 
     * @param localContact
     */
    private void addNeedRemoveContactIds(Contact localContact) {
        // Collects the contact's email and mobile full names; a null address list gives an empty
        // array, which skips the matching lookup below. The casts require email entries to be
        // RpmmsEmailAddress and mobile entries RpmmsIMAddress.
        List<Address> emailAdds = localContact.getEmailAddress();
        String emails[] = new String[emailAdds == null ? 0 : emailAdds.size()];
        if (emailAdds != null) {
            for (int i = 0; i < emailAdds.size(); i++) {
                emails[i] = ((RpmmsEmailAddress) emailAdds.get(i)).getFullName();
            }
        }
        List<Address> mobileAdds = localContact.getMobileAddress();
        String mobiles[] = new String[mobileAdds == null ? 0 : mobileAdds.size()];
        if (mobileAdds != null) {
            for (int i = 0; i < mobileAdds.size(); i++) {
                mobiles[i] = ((RpmmsIMAddress) mobileAdds.get(i)).getFullName();
            }
        }

        // Matching stranger ids go into the delContacts field, not a parameter, so
        // initContactVector must have run first; contains keeps each id in the list once.
        if (emails.length != 0) {
            long contactIds[] = RpmmsContactListManager.getStrangeByEmails(context, emails,
                    getUserId());
            if (contactIds != null) {
                for (int i = 0; i < contactIds.length; i++) {
                    if (!delContacts.contains(new Long(contactIds[i]))) {
                        delContacts.add(new Long(contactIds[i]));
                    }
                }
            }
        }
        if (mobiles.length != 0) {
            long contactIds[] = RpmmsContactListManager.getStrangeByNumbers(context, mobiles,
                    getUserId());
            if (contactIds != null) {
                for (int i = 0; i < contactIds.length; i++) {
                    if (!delContacts.contains(new Long(contactIds[i]))) {
                        delContacts.add(new Long(contactIds[i]));
                    }
                }
            }
        }
    }

    private void addSysMsg(String sysMsg) {

        // Builds an unread incoming notice from a system sender address read from a string
        // resource to the account number from AccountConfigEx, stamped with the current time and
        // sms id -1.
        Message sm = new Message();
        RpmmsIMAddress from = new RpmmsIMAddress(context.getResources().getString(
                R.string.account_setup_account_type_nmmp_action), (byte) 0);
        String mailBoxAddrStr = AccountConfigEx.getAccountNumber(context);
        RpmmsIMAddress to = new RpmmsIMAddress(mailBoxAddrStr, (byte) 0);
        sm.setFrom(from);
        sm.setFromName(context.getResources().getString(R.string.view_message_center_system));
        sm.setTransport((byte) 0);
        sm.setTo(to);
        sm.setToName(context.getResources().getString(R.string.me));
        sm.setType((byte) 4);
        sm.setContentType((byte) 1);
        sm.setBody(sysMsg);
        sm.setIsRead(false);
        sm.setDateTime(System.currentTimeMillis());
        sm.setOrient((byte) 0);
        sm.setSmsID(-1);
        // sysMsgs must already exist; this holds because only mergerContacts calls addSysMsg, and
        // it runs initContactVector first.
        sysMsgs.add(sm);

    }

    /**
     * Empties every working list without nulling it, so a later initContactVector clears the same
     * objects again; calling it before initContactVector would throw NullPointerException.
     */
    private void clearCotnactVector() {
        emails.clear();
        mobiles.clear();
        delContacts.clear();
        modifyContacts.clear();
        addContacts.clear();
        nameMatchTable.clear();
        strangeMatchTable.clear();
        emailHotspotTable.clear();
        mobileHotspotTable.clear();
        sysMsgs.clear();
    }

    /**
     * 删除无效联系人，并清除联系人的日志标记
     */
    private void clearUnValidContactsAndSetLog() {
        // Ids that the store reports as not valid are deleted in the same batch that saves the
        // cleared log flags.
        long[] unValidContacts = RpmmsContactListManager.getUnValidContact(context, getUserId());
        List<Long> unValidContactIdList = new ArrayList<Long>();
        if (unValidContacts != null) {
            for (int i = 0; i < unValidContacts.length; i++) {
                unValidContactIdList.add(new Long(unValidContacts[i]));
            }
        }
        Vector<Contact> contacts = new Vector<Contact>();
        RpmmsContactListManager.getContactByGroup(context, 0, contacts,
                getUserId());
        List<Contact> updateContacts = new ArrayList<Contact>();

        // Only group 0 contacts with the log flag set are rewritten, with the flag cleared; this
        // runs after the server has answered the upload or apply-modify request.
        for (int i = 0; i < contacts.size(); i++) {
            Contact contact = contacts.elementAt(i);
            if (contact.isLog()) {
                contact.setIsLog(false);
                updateContacts.add(contact);
            }
        }
        // The add list is null, so nothing is added. Operations are recorded only when the batch
        // succeeds, so a failed write leaves contactOPList unchanged.
        boolean result = ContactDBTransaction.applyBatchContact(context, null, updateContacts,
                unValidContactIdList, getUserId());
        if (result) {
            appendContactOPIsModify(updateContacts);
            appendContactOPIsDelete(unValidContacts);
        }
    }

    /**
     * 请求服务器下发全部联系人
     * 
     * @throws IOException
     */
    private void doSendGetAllContactRequest() throws IOException {
        // Sent in sync phase 2, which is reached only after a version error turns the sync toward
        // the full list.
        sendPacket(IMProtocol.getInstance().getContactGetAll());
    }

    /**
     * 发送联系人列表更新请求，获取自本地联系人列表版本以来有更改的联系人信息；本地没有版本时请求全部联系人。
     * 
     * @throws IOException
     */
    private void doSendGetContactRequest() throws IOException {
        notifyMessage(new ImMessageInfo(1003,
                ImMessageInfo.getMessage(1003)));
        Packet packet = null;
        long version = RpmmsContactListManager.getContactVersion(context, getUserId());
        // A stored version of 0 or less asks for the full list, otherwise only changes since that
        // version; for example version 57 sends getContactGetModify(57). A 0 stored by
        // parseDataAndModify therefore leads to a full request on the next sync.
        if (version <= 0) {
            packet = IMProtocol.getInstance().getContactGetAll();
        } else {
            packet = IMProtocol.getInstance().getContactGetModify(version);
        }
        sendPacket(packet);
    }

    /**
     * 将设备中的全部联系人上传到服务器
     * 
     * @return 0 已发送 -1 失败 -2 取消
     * @throws IOException
     */
    private int doSendUploadContactRequest() throws IOException {
        notifyMessage(new ImMessageInfo(1004,
                ImMessageInfo.getMessage(1004)));
        int result = 0;
        Packet reqPacket;
        Vector<Contact> contacts = new Vector<Contact>();
        // Cancel is checked after this read so a cancelled task sends nothing.
        RpmmsContactListManager.getContactByGroup(context, 0, contacts,
                getUserId());
        // 已取消
        if (isCancel()) {
            return -2;
        }

        Contact[] tmpContacts = new Contact[contacts.size()];
        contacts.copyInto(tmpContacts);
        // count keeps the number of contacts sent; uploadContacts returns it when the reply
        // arrives at phase 1.
        this.count = tmpContacts.length;

        // With no contacts, or when the protocol builds no packet, nothing is sent and -1 is
        // returned; upload then reports this with the normal finish code.
        if (tmpContacts != null && tmpContacts.length > 0) {
            long version = RpmmsContactListManager.getContactVersion(context, getUserId());
            reqPacket = IMProtocol.getInstance().getContactUpload(tmpContacts, version);

            if (reqPacket == null) {
                result = -1;
            } else {
                sendPacket(reqPacket);
            }
        } else {
            result = -1;
        }
        return result;
    }

    /**
     * 下载联系人
     */
    private void downLoad() {
        try {
            // Maps downloadContacts results to listener messages: -2 sends cancel code 1021, -1
            // sends error -1101, 0 or more sends finish code 1010 with the recorded operations,
            // and -3 (request just sent) sends nothing because the reply path continues the task.
            int ret = downloadContacts(responsePacket);
            if (ret == -2) { // 取消
                notifyMessage(new ImMessageInfo(1021,
                        ImMessageInfo.getMessage(1021),
                        contactOPList));
            } else if (ret == -1) {
                notifyCompletionError(new RpmmsErrorInfo(-1101));
            } else if (ret >= 0) {
                RpmmsLog.log("--------------download contact finish---------------");
                notifyMessage(new ImMessageInfo(1010,
                        ImMessageInfo.getMessage(1010),
                        contactOPList));
            }
        } catch (IOException e) {
            e.printStackTrace();
            RpmmsLog.log("ContactTransaction.downLoad:" + e.toString());
            notifyCompletionError(new ImErrorInfo(-800,
                    "网络出错"));
        } catch (Exception e) {
            e.printStackTrace();
            RpmmsLog.log("ContactTransaction.downLoad:" + e.toString());
            notifyCompletionError(new RpmmsErrorInfo(-1101));
        }
    }

    /**
     * 初始化联系人同步用向量
     */
    private void initContactVector() {
        // Each list is created on first use and only cleared afterwards, so the same objects serve
        // every merge step; parseDataAndAdd and mergerContacts call this before using them.
        if (this.emails == null) {
            emails = new ArrayList<String>();
        } else {
            emails.clear();
        }
        if (this.mobiles == null) {
            mobiles = new ArrayList<String>();
        } else {
            mobiles.clear();
        }
        if (this.delContacts == null) {
            delContacts = new ArrayList<Long>();
        } else {
            delContacts.clear();
        }
        if (this.modifyContacts == null) {
            modifyContacts = new ArrayList<Contact>();
        } else {
            modifyContacts.clear();
        }
        if (this.addContacts == null) {
            addContacts = new ArrayList<Contact>();
        } else {
            addContacts.clear();
        }
        if (this.nameMatchTable == null) {
            nameMatchTable = new Hashtable<String, Long>();
        } else {
            nameMatchTable.clear();
        }
        if (this.strangeMatchTable == null) {
            strangeMatchTable = new Hashtable<String, Long>();
        } else {
            strangeMatchTable.clear();
        }
        if (this.emailHotspotTable == null) {
            emailHotspotTable = new Hashtable<String, Long>();
        } else {
            emailHotspotTable.clear();
        }
        if (this.mobileHotspotTable == null) {
            mobileHotspotTable = new Hashtable<String, Long>();
        } else {
            mobileHotspotTable.clear();
        }
        if (this.sysMsgs == null) {
            sysMsgs = new LinkedList<Message>();
        } else {
            sysMsgs.clear();
        }
    }

    private boolean isLogin() {
        // onTransact refuses to run the task, reporting error -301, unless the connection state
        // equals 2.
        return mTransManager.getRpmmsConnection().getState() == 2;
    }

    private void nextphase() {
        // Phases advance only here, apart from the direct reset to phase 1 in
        // processResponseError.
        mSyncPhase++;
    }

    private void notifyCompletionError(ImErrorInfo error) {
        // Both notifiers drop the event silently when no completion callback was given.
        if (mCompletionCallback != null) {
            mCompletionCallback.onError(error);
        }
    }

    private void notifyMessage(ImMessageInfo message) {
        if (mCompletionCallback != null) {
            mCompletionCallback.onMessage(message);
        }
    }

    /**
     * 解析服务器全部联系人数据并保存到本地
     * 
     * @param packet 包含联系人数据的数据包
     * @return 服务器联系人数量，取消时返回-1
     * @throws Exception
     */
    private int parseDataAndAdd(Packet packet) throws Exception {
        // Working lists are reset first, and PinYin1 receives the context before any pinyin
        // lookup; it is released at the end.
        initContactVector();
        PinYin1.getInstance().setContext(context);
        Contact[] mutiContacts = RpmmsContactListManager.getAllContacts(context, getUserId());

        // Every local contact with a positive server id starts in delContacts; a server contact
        // with the same name takes it out again below, so local server contacts missing from the
        // full server list end up deleted.
        for (int i = 0; i < mutiContacts.length; i++) {
            if (mutiContacts[i].getServerId() > 0) {
                delContacts.add(new Long(mutiContacts[i].getId()));
            }

            // 按名字索引本地联系人
            nameMatchTable.put(mutiContacts[i].getName().toLowerCase(),
                    new Long(mutiContacts[i].getId()));

            // 标记未加入服务器联系人
            if (mutiContacts[i].getServerId() == 0L
                    || mutiContacts[i].getServerId() == -4L
                    || mutiContacts[i].getServerId() == -6L) {
                // For contacts with server id 0, -4 or -6, each address is indexed so a server
                // contact bringing the same address can cause them to be deleted.
                addMobileOrEmailToTable(mutiContacts[i], strangeMatchTable);
            }

        }
        Vector<Contact> contact = new Vector<Contact>();// 服务器联系人列表
        // Fills the vector with server contacts and returns the list version, which is stored only
        // after a successful batch.
        long version = IMProtocol.getInstance().parseContactGetAll(packet, contact);// 版本信息
        int result = contact.size();

        // An empty server list skips all writes, so local contacts and the stored version stay as
        // they were, and 0 is returned.
        if (result > 0) {
            Contact tmpContact;
            int i = 0;
            Long conId;
            tmpContact = null;

            for (; i < contact.size(); i++) {
                // Cancel returns -1 here, before anything is written.
                if (isCancel()) {
                    return -1;
                }

                tmpContact = contact.elementAt(i);
                // Name matching ignores case: server contact "Li Lei" reuses the id of local "li
                // lei", so it is written as an update rather than an add.
                conId = nameMatchTable.get(tmpContact.getName().toLowerCase());
                if (conId != null) {
                    tmpContact.setId(conId.longValue());
                    String[] pinyin = PinYin1.getInstance().getPinYin(tmpContact.getName());
                    if (pinyin == null) {
                        // A name with no pinyin result is skipped, so the server contact is
                        // neither added nor updated.
                        continue;
                    } else {
                        tmpContact.setPinyin(pinyin[0]);
                        tmpContact.setFirstLetter(pinyin[1]);
                        tmpContact.setIsLog(false);
                        tmpContact.setValid(true);
                        Long idx = emailHotspotTable
                                .get(tmpContact.getName().toLowerCase());
                        if (idx != null) {
                            tmpContact.setEmailHotspot(idx.longValue());
                        }
                        idx = mobileHotspotTable.get(tmpContact.getName().toLowerCase());
                        if (idx != null) {
                            tmpContact.setMobileHotspot(idx.longValue());
                        }
                        tmpContact.setAccountId(getUserId());
                        // The boxed Long makes this remove(Object), which drops the id value, not
                        // the element at that index.
                        if (delContacts.contains(new Long(conId.longValue()))) {
                            delContacts.remove(new Long(conId.longValue()));
                        }

                        // Addresses of every kept server contact are gathered into mobiles and
                        // emails for the stranger check below.
                        RpmmsContactListManager.addNewMobilesOrNewEmails(mobiles, emails, tmpContact);// 收集新的号码和邮箱

                        modifyContacts.add(tmpContact);
                        continue;
                    }
                }
                // No name match: the server contact is queued as new, after the same pinyin check.
                String[] pinyin = PinYin1.getInstance().getPinYin(tmpContact.getName());
                if (pinyin == null) {
                    continue;
                }

                tmpContact.setPinyin(pinyin[0]);
                tmpContact.setFirstLetter(pinyin[1]);
                tmpContact.setValid(true);
                tmpContact.setIsLog(false);
                tmpContact.setAccountId(getUserId());
                RpmmsContactListManager.addNewMobilesOrNewEmails(mobiles, emails, tmpContact);// 收集新的号码和邮箱
                addContacts.add(tmpContact);
            }

            RpmmsLog.log("---------------save modify delete in database---------------");

            // 联系人删除掉被引用的陌生人
            List<Long> removeStrangerList = new ArrayList<Long>();

            // Local strangers whose address is carried by a server contact are collected, each id
            // once.
            for (int i2 = 0; i2 < emails.size(); i2++) {
                Long id = strangeMatchTable.get(emails.get(i2));
                if (id != null && !removeStrangerList.contains(id)) {
                    removeStrangerList.add(id);
                }
            }

            for (int i2 = 0; i2 < mobiles.size(); i2++) {
                Long id = strangeMatchTable.get(mobiles.get(i2));
                if (id != null && !removeStrangerList.contains(id)) {
                    removeStrangerList.add(id);
                }
            }

            // Example: local id 7 with server id 0, named "Li" and holding mobile 123, matches
            // server "Li" by name; 123 maps to 7 in strangeMatchTable, but 7 is in modifyContacts,
            // so it is taken out here and updated instead of deleted.
            for (int i2 = 0; i2 < modifyContacts.size(); i2++) {
                Contact c = modifyContacts.get(i2);
                removeStrangerList.remove(new Long(c.getId()));
            }

            // 将被引用的陌生人添加到删除联系人IDS中
            delContacts.addAll(removeStrangerList);

            long s = System.currentTimeMillis();
            // Adds, updates and deletes go in one batch; operations and the new version are
            // recorded only on success.
            boolean isSuccess = ContactDBTransaction.applyBatchContact(context, addContacts,
                    modifyContacts, delContacts, getUserId());
            if (isSuccess) {

                // 增加已经修改的联系人ID集合
                appendContactOPIsModify(modifyContacts);
                // 增加已经添加的联系人ID集合
                appendContactOPIsAdd(addContacts);
                // 增加已经删除的联系人集合
                appendContactOPIsDelete(delContacts);

                RpmmsContactListManager.setContactVersion(context, version, getUserId());
                RpmmsLog.log("-----------------success------------------------");
            }
            long e = System.currentTimeMillis();
            RpmmsLog.log("time: " + (e - s));
            // The working lists are cleared whether or not the batch succeeded.
            clearCotnactVector();
        }
        contact.removeAllElements();
        // 释放拼音资源
        PinYin1.getInstance().release();
        // The server contact count is returned even when the batch failed.
        return result;
    }

    private void parseDataAndModify(Packet responcePacket) throws Exception {
        Vector<Contact> contacts = new Vector<Contact>();
        // Returns a start and end version pair; only the end version is used here, and a value of
        // 0 or less becomes 0.
        long[] versions = IMProtocol.getInstance().parseContactGetModifyOrBatchModifyOrUpload(
                responcePacket, contacts);
        long version = 0;// 服务器返回的联系人版本
        if (versions[1] > 0) {
            version = versions[1];
        }
        int result = 0;
        // Server ids, mobiles and versions from the reply are written back to local contacts; a 0
        // result counts as success and records them as modified.
        result = RpmmsContactListManager.modifyServerIdAndMobilesAndVersion(context, contacts,
                getUserId());
        if (result == 0) {
            appendContactOPIsModify(contacts);
        }

        contacts.removeAllElements();
        // version is 0 or positive at this point, so it is stored, and then invalid contacts are
        // deleted and log flags cleared.
        if (version > -1) {
            RpmmsContactListManager.setContactVersion(context, version, getUserId());
            clearUnValidContactsAndSetLog();
        }
    }

    /**
     * @return 1 推送处理完成 0 需要同步
     */
    private int revPushContact(Packet responcePacket) throws Exception {
        int result = 1;
        // Push tasks stay at phase 0; the packet is applied with localToServer true, and a -1
        // result (server start version above the local one) becomes 0 so onTransact asks for a
        // sync with code 1027.
        switch (mSyncPhase) {
            case PHASE_REV_CONTACT_PUSH:
                if (updateContactsByServer(responcePacket, true) == -1) {
                    result = 0;
                }
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * 保存系统消息
     */
    private void saveSysMsg() {
        // A failed insert is only logged; the remaining notices are still written.
        Iterator<Message> msgs = sysMsgs.iterator();
        while (msgs.hasNext()) {
            Message sm = msgs.next();
            if (ImDB.insertMessage(context, sm) == -1) {
                RpmmsLog.log("create system message fail when push contact");
            } else {
                RpmmsLog.log("create system message ok when push contact");
            }
        }
    }

    /**
     * 同步联系人
     * 
     * @return 1 同步结束 0 继续等待服务器数据
     */
    private int sync() {
        try {
            // Results of synchronize: 1 (done) and -1 (upload packet could not be built) both send
            // finish code 1012, 0 means a request is out and returns 0 so processResponse keeps
            // the transaction alive, and -2 sends cancel code 1022.
            int ret = -1;
            if ((ret = synchronize(responsePacket, this.isLocalToServer)) == 1) {
                RpmmsLog.log("--------------------sync contact finish----------------");
                notifyMessage(new ImMessageInfo(1012,
                        ImMessageInfo.getMessage(1012),
                        contactOPList));
            } else if (ret == 0) { // 请求服务器数据
                return 0;
            } else if (ret == -1) {
                RpmmsLog.log("--------------------sync contact finish----------------");
                notifyMessage(new ImMessageInfo(1012,
                        ImMessageInfo.getMessage(1012),
                        contactOPList));
            } else if (ret == -2) { // 取消
                notifyMessage(new ImMessageInfo(1022,
                        ImMessageInfo.getMessage(1022),
                        contactOPList));
            }
        } catch (IOException e) {
            e.printStackTrace();
            RpmmsLog.log("sync io Exception:" + e.toString());
            notifyCompletionError(new ImErrorInfo(-800,
                    "网络出错"));
        } catch (Exception e) {
            e.printStackTrace();
            RpmmsLog.log("sync Exception:" + e.toString());
            notifyCompletionError(new RpmmsErrorInfo(-1102));
        }
        return 1;
    }

    /**
     * 同步联系人
     * 
     * @throws IOException
     */
    private int synchronize(Packet responcePacket, boolean localToServer) throws Exception {
        if (isCancel()) {
            return -2;
        }
        // Phase order: 0 sends a get-modify or get-all request, 1 merges that reply, 2 sends
        // get-all, 3 replaces local data from the full list, 4 uploads local changes, and 5
        // applies the upload reply and finishes. Sending phases fall through to return 0 and wait
        // for the reply.
        switch (mSyncPhase) {
            case PHASE_SEND_GETMODIFY_CONTACT_REQUEST:
                RpmmsLog.log("------------------begin sync contact-----------------------");
                RpmmsLog.log("----------------sync contact step 0-----------------");
                doSendGetContactRequest();
                break;
            case PHASE_REV_GET_GETMODIFY_RESULT:
                RpmmsLog.log("----------------sync contact step 1-----------------");
                if (isError) {// 服务器返回错误，转为请求全部联系人
                    // isError is set by processResponseError and the current packet is the error
                    // reply, so the merge is skipped and the phase moves to 2 before the packet is
                    // reassigned.
                    nextphase();
                    reassignTransaction(responcePacket);// 自动执行已经返回回来的数据包
                    break;
                }
                updateContactsByServer(responcePacket, localToServer);

                if (isCancel()) {
                    return -2;
                }

                // 跳到上传本地联系人
                nextphase();
                // Together with the advance just above, these take phase 1 to 4, so the full-list
                // phases 2 and 3 are skipped after an incremental merge.
                nextphase();
                nextphase();
                reassignTransaction(responcePacket);// 自动执行已经返回回来的数据包
                break;
            case PHASE_SEND_GETALL_CONTACT_REQUEST:
                RpmmsLog.log("----------------sync contact step 2-----------------");
                doSendGetAllContactRequest();
                break;
            case PHASE_REV_GET_GETALL_RESULT:
                RpmmsLog.log("----------------sync contact step 3-----------------");
                parseDataAndAdd(responcePacket);
                // After the full list replaces local data, the phase moves to 4 so local changes
                // are uploaded next.
                nextphase();
                reassignTransaction(responcePacket);// 自动执行已经返回回来的数据包

                if (isCancel()) {
                    return -2;
                }
                break;
            case PHASE_SEND_APPLYMODIFY_CONTACT_REQUEST:
                RpmmsLog.log("----------------sync contact step 4-----------------");
                notifyMessage(new ImMessageInfo(1002,
                        ImMessageInfo.getMessage(1002)));
                int code = uploadContactsForSynchronize();

                // -1 ends the sync with the finish message and -2 with the cancel message; 0 waits
                // for the server reply, handled at phase 5.
                if (code == -1) {
                    return -1;
                } else if (code == -2) {
                    return -2;
                }
                break;
            case PHASE_REV_APPLYMODIFY_CONTACT_RESULT:
                RpmmsLog.log("----------------sync contact step 5-----------------");
                parseDataAndModify(responcePacket);
                // The only phase that ends the sync with 1.
                return 1;
        }
        if (isCancel()) {
            return -2;
        }
        return 0;
    }

    /**
     * 同步联系人至设备
     */
    private boolean synchronizedContact(Contact contact, Contact localContact,
            List<Contact> addContactList, List<Contact> updateContactList, List<Long> delContacts,
            StringBuilder addNameSB, StringBuilder updataNameSB, StringBuilder delNameSB,
            StringBuilder becameImSB) {
        // Returns true only when the server contact was queued as an add or update; localContact
        // is the local contact with the same server id, or null when there is none.
        if (localContact != null) {
            // An invalid server contact queues its local twin for deletion once; for a push its
            // name is also listed for the deletion notice.
            if (!contact.isValid()) {
                if (!delContacts.contains(new Long(localContact.getId()))) {
                    delContacts.add(new Long(localContact.getId()));

                    if (mTask == TSK_CONTACT_PUSH) {
                        delNameSB.append(contact.getName());
                        delNameSB.append(",");
                    }
                }
                return false;
            }
            // A local contact carrying the server name is looked up; if it has no positive server
            // id it is merged into localContact and deleted below.
            Contact sameNameContact = RpmmsContactListManager.getContactByName(context,
                    contact.getName(), getUserId());
            localContact.setName(contact.getName());

            String[] pinyin = PinYin1.getInstance().getPinYin(localContact.getName());

            // When pinyin is null nothing is queued and false is returned, though the in-memory
            // name of localContact has already been changed.
            if (pinyin != null) {

                localContact.setPinyin(pinyin[0]);
                localContact.setFirstLetter(pinyin[1]);
                localContact.setVersion(contact.getVersion());
                localContact.setValid(true);

                if (mTask == TSK_CONTACT_PUSH) {
                    if (contact.isOnlyStateChanged()) {
                        // For a push, a state-only change that makes a non-IM local contact an IM
                        // contact lists its name for the became-user notice.
                        if (!localContact.isIMContact() && contact.isIMContact()) {
                            becameImSB.append(localContact.getName());
                            becameImSB.append(",");
                        }
                    }
                }

                RpmmsContactListManager.displaceMobileAndEmail(localContact, contact);

                // Strangers sharing an address with the updated contact are queued for deletion
                // through the delContacts field, which mergerContacts passes in as this same list.
                addNeedRemoveContactIds(localContact);

                if (sameNameContact != null && sameNameContact.getServerId() <= 0) {

                    if (!delContacts.contains(new Long(sameNameContact.getId()))) {
                        delContacts.add(new Long(sameNameContact.getId()));
                    }

                    RpmmsContactListManager.merge(localContact, sameNameContact);

                    // The log flag is set only when a local-only contact was merged in;
                    // clearUnValidContactsAndSetLog clears such flags after the server reply.
                    localContact.setIsLog(true);
                } else {
                    localContact.setIsLog(false);
                }

                updateContactList.add(localContact);
                if (mTask == TSK_CONTACT_PUSH) {
                    if (!contact.isOnlyStateChanged()) {
                        updataNameSB.append(contact.getName());
                        updataNameSB.append(",");
                    }
                }
                return true;
            }
        } else {
            // No local contact has this server id: a same-name contact without a positive server
            // id adopts the server id and version and is updated; a same-name contact with a
            // positive server id leaves nothing queued and false returned; with no same-name
            // contact the server contact is added.
            if (contact.isValid()) {
                Contact tmpContact = RpmmsContactListManager.getContactByName(context,
                        contact.getName(), getUserId());

                if (tmpContact != null && tmpContact.getServerId() <= 0) {
                    RpmmsContactListManager.merge(contact, tmpContact);

                    RpmmsContactListManager.displaceMobileAndEmail(tmpContact, contact);

                    tmpContact.setIsLog(true);

                    addNeedRemoveContactIds(tmpContact);

                    tmpContact.setServerId(contact.getServerId());
                    tmpContact.setVersion(contact.getVersion());
                    tmpContact.setValid(true);

                    updateContactList.add(tmpContact);
                    if (mTask == TSK_CONTACT_PUSH) {
                        // Counted as an addition in the push notice, even though an existing local
                        // row is updated.
                        addNameSB.append(contact.getName());
                        addNameSB.append(",");
                    }
                    return true;
                }

                if (tmpContact == null) {
                    String[] pinyin = PinYin1.getInstance().getPinYin(contact.getName());
                    if (pinyin == null) {
                        return false;
                    }

                    contact.setPinyin(pinyin[0]);
                    contact.setFirstLetter(pinyin[1]);
                    contact.setValid(true);
                    contact.setIsLog(false);
                    contact.setAccountId(getUserId());

                    addNeedRemoveContactIds(contact);

                    addContactList.add(contact);
                    if (mTask == TSK_CONTACT_PUSH) {
                        addNameSB.append(contact.getName());
                        addNameSB.append(",");
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 根据服务器更新信息更新本地联系人
     * 
     * @param responcePacket
     * @param localToServer 为true时按服务器数据完整同步已存在的本地联系人
     * @return -1 服务器起始版本大于本地版本 0 其它
     */
    private int updateContactsByServer(Packet responcePacket, boolean localToServer)
            throws Exception {
        // Command 2 carries a full list and goes to parseDataAndAdd; commands 10 and 11 carry
        // changes; any other command writes nothing and returns 0.
        int cmd = responcePacket.getLinkFrame().m_commandId;
        if (cmd == 2) {
            // 全量同步
            parseDataAndAdd(responcePacket);
        } else if (cmd == 10
                || cmd == 11) {
            Vector<Contact> contacts = new Vector<Contact>();
            long[] versions = IMProtocol.getInstance()
                    .parseContactGetModifyOrBatchModifyOrUpload(responcePacket, contacts); // 版本信息

            // 服务器起始版本大于本地版本
            if (versions[0] > RpmmsContactListManager.getContactVersion(context, getUserId())) {
                // A server start version above the stored one means changes were missed; for
                // example stored 40 and start 42 return -1 before anything is written.
                return -1;
            }

            if (contacts.size() > 0) {
                mergerContacts(contacts, localToServer);
            }

            // The end version is stored only when positive.
            if (versions[1] > 0) {
                long version = versions[1];
                RpmmsContactListManager.setContactVersion(context, version, getUserId());
            }
            // 释放拼音资源
            PinYin1.getInstance().release();
        }
        return 0;
    }

    /**
     * 上传
     */
    private void upload() {
        try {
            // -1 is turned into 0, so an upload that sent nothing gets the same finish code 1011
            // as a finished one; -2 sends cancel code 1001; -3 (request sent) sends nothing.
            int ret = uploadContacts(responsePacket);

            if (ret == -1) { // 失败
                ret = 0;
            } else if (ret == -2) { // 取消
                notifyMessage(new ImMessageInfo(1001,
                        ImMessageInfo.getMessage(1001),
                        contactOPList));
            }
            if (ret >= 0) {
                RpmmsLog.log("-----------------upload contact finish------------------");
                notifyMessage(new ImMessageInfo(1011,
                        ImMessageInfo.getMessage(1011),
                        contactOPList));
            }
        } catch (IOException e) {
            e.printStackTrace();
            RpmmsLog.log(e.toString());
            notifyCompletionError(new ImErrorInfo(-800,
                    "网络出错"));
        } catch (Exception e) {
            e.printStackTrace();
            RpmmsLog.log(e.toString());
            notifyCompletionError(new RpmmsErrorInfo(-1100));
        }
    }

    /**
     * 上传联系人信息
     * 
     * @throws Exception
     */
    private int uploadContactsForSynchronize() throws Exception {
        Contact[] tmpContacts;
        Packet packet = null;
        int result = 0;

        // With a stored version of 0 or less, all phonebook contacts go out in an upload packet;
        // otherwise only contacts from getPhoneBookContactsHaveLog go out in a batch-modify packet
        // carrying the version.
        long version = RpmmsContactListManager.getContactVersion(context, getUserId());
        if (version <= 0) {
            // 全量上传
            tmpContacts = RpmmsContactListManager.getPhoneBookContacts(context, getUserId());
            if (isCancel()) {
                return -2;
            }
            packet = IMProtocol.getInstance().getContactUpload(tmpContacts, version);
        } else {
            // 批量上传有修改的联系人
            tmpContacts = RpmmsContactListManager.getPhoneBookContactsHaveLog(context, getUserId());
            if (isCancel()) {
                return -2;
            }

            packet = IMProtocol.getInstance().getContactBatchModify(tmpContacts, version);
        }

        // A null packet returns -1 and nothing is sent, which synchronize passes on and sync
        // reports with the finish code.
        if (packet == null) {
            result = -1;
        } else {
            sendPacket(packet);
        }

        return result;
    }

    /**
     * 将一个联系人的所有邮箱和号码存入哈希表
     * 
     * @param contact 联系人
     * @param table 哈希表
     */
    public void addMobileOrEmailToTable(Contact contact, Hashtable<String, Long> table) {
        // Each email and mobile full name maps to the contact's local id; an address shared by two
        // contacts keeps the id written last. A null contact or null list is skipped.
        if (contact != null) {
            List<Address> emailList = contact.getEmailAddress();
            if (emailList != null) {// 判断是否有email地址
                int i = 0;
                while (i < emailList.size()) {
                    table.put(((RpmmsEmailAddress) emailList.get(i)).getFullName(),
                            new Long(contact.getId()));
                    i++;
                }
            }
            List<Address> phoneList = contact.getMobileAddress();
            if (phoneList != null) {// 判断是否有电话号码
                int i = 0;
                while (i < phoneList.size()) {
                    table.put(((RpmmsIMAddress) phoneList.get(i)).getFullName(),
                            new Long(contact.getId()));
                    i++;
                }
            }
        }
    }

    /**
     * 追加新添加联系人ID列表
     * 
     * @param contacts
     */
    public void appendContactOPIsAdd(List<Contact> contacts) {
        // Each id is reported as ADD once per transaction; the id vectors are kept per operation
        // kind, so the same id can also appear as MODIFY or DELETE.
        if (contacts != null) {
            for (int i = 0; i < contacts.size(); i++) {
                Contact contact = contacts.get(i);
                if (!addContactIds.contains(new Long(contact.getId()))) {
                    ContactOP contactOP = new ContactOP(contact.getId(), ContactOP.ADD);
                    contactOPList.add(contactOP);
                    addContactIds.add(new Long(contact.getId()));
                }
            }
        }
    }

    /**
     * 追加新添加联系人ID列表
     * 
     * @param ids
     */
    public void appendContactOPIsAdd(long[] ids) {
        // Same rule for raw ids; a null array adds nothing.
        if (ids != null) {
            for (int i = 0; i < ids.length; i++) {
                if (!addContactIds.contains(new Long(ids[i]))) {
                    ContactOP contactOP = new ContactOP(ids[i], ContactOP.ADD);
                    contactOPList.add(contactOP);
                    addContactIds.add(new Long(ids[i]));
                }
            }
        }
    }

    /**
     * 追加已删除联系人ID列表
     * 
     * @param delContacts
     */
    public void appendContactOPIsDelete(List<Long> delContacts) {
        // Each id is reported as DELETE once per transaction; a null list adds nothing.
        if (delContacts != null) {
            for (int i = 0; i < delContacts.size(); i++) {
                Long delId = delContacts.get(i);
                if (!deleteContactIds.contains(delId)) {
                    ContactOP contactOP = new ContactOP(delId.longValue(), ContactOP.DELETE);
                    contactOPList.add(contactOP);
                    deleteContactIds.add(delId);
                }
            }
        }
    }

    /**
     * 追加已删除联系人ID列表
     * 
     * @param ds
     */
    public void appendContactOPIsDelete(long[] ds) {
        // Same rule for raw ids, as passed by clearUnValidContactsAndSetLog from the store lookup.
        if (ds != null) {
            for (int i = 0; i < ds.length; i++) {
                if (!deleteContactIds.contains(new Long(ds[i]))) {
                    ContactOP contactOP = new ContactOP(ds[i], ContactOP.DELETE);
                    contactOPList.add(contactOP);
                    deleteContactIds.add(new Long(ds[i]));
                }
            }
        }
    }

    /**
     * 追加更新联系人ID列表
     * 
     * @param contacts
     */
    public void appendContactOPIsModify(List<Contact> contacts) {
        // Each id is reported as MODIFY once per transaction; a null list adds nothing.
        if (contacts != null) {
            for (int i = 0; i < contacts.size(); i++) {
                Contact contact = contacts.get(i);
                if (!moidfContactIds.contains(new Long(contact.getId()))) {
                    ContactOP contactOP = new ContactOP(contact.getId(), ContactOP.MODIFY);
                    contactOPList.add(contactOP);
                    moidfContactIds.add(new Long(contact.getId()));
                }
            }
        }
    }

    /**
     * 下载联系人
     * 
     * @return -1 失败 -2 取消 -3 已发送请求，否则为联系人数量
     */
    public int downloadContacts(Packet responcePacket) throws Exception {
        // Phase 0 sends the get-all request and returns -3; phase 1 writes the reply to the store
        // and returns the server contact count, or -2 if cancel arrived meanwhile; any other phase
        // returns -1.
        if (isCancel()) {
            return -2;
        }
        int ret = -1;

        switch (mSyncPhase) {
            case PHASE_SEND_DOWNLOAD_CONTACT_REQUEST:
                RpmmsLog.log("------------------begin download contact-----------------");
                RpmmsLog.log("----------------download contact setp 0-------------------");
                notifyMessage(new ImMessageInfo(1005,
                        ImMessageInfo.getMessage(1005)));
                Packet reqPacket = IMProtocol.getInstance().getContactGetAll();
                sendPacket(reqPacket);
                ret = -3;
                break;
            case PHASE_REV_DOWNLOAD_CONTACT_RESULT:
                RpmmsLog.log("----------------download contact setp 1-------------------");

                ret = parseDataAndAdd(responcePacket);// 结束
                RpmmsLog.log("----------------parseDataAndAdd:-------------------" + ret);
                // Checking cancel again turns the -1 that parseDataAndAdd returns on cancel into
                // -2.
                if (isCancel()) {
                    ret = -2;
                }
                break;
        }

        return ret;
    }

    /**
     * 取消任务
     * 
     * @param task
     * @return 任务取消时通知的消息
     */
    public ImMessageInfo getCancelMsgInfo(int task) {
        String errMsg = "";
        int msgid = 0;
        // The push task and unknown ids fall to the default branch and get code 0 with an empty
        // text.
        switch (task) {
            case TSK_CONTACT_SYNC:
                // 同步联系人取消
                errMsg = ImMessageInfo.getMessage(1022);
                msgid = 1022;
                break;
            case TSK_CONTACT_UPLOADALL:
                // 上传联系人取消
                errMsg = ImMessageInfo.getMessage(1001);
                msgid = 1001;
                break;
            case TSK_CONTACT_GETALL:
                // 下载联系人取消
                errMsg = ImMessageInfo.getMessage(1021);
                msgid = 1021;
                break;
            default:
                RpmmsLog.log("[Error]ContactTransaction cancel error");
                break;
        }

        return new ImMessageInfo(msgid, errMsg);
    }

    public Packet getContactUpdatePacket() {
        return null;
    }

    /**
     * 合并联系人列表
     * 
     * @param contacts
     * @param localToServer 为true时按服务器数据完整同步已存在的本地联系人
     */
    public int mergerContacts(Vector<Contact> contacts, boolean localToServer) {
        // Working lists are reset here, so each call builds and applies one independent batch.
        initContactVector();
        StringBuilder addNameSB = new StringBuilder();
        StringBuilder updataNameSB = new StringBuilder();
        StringBuilder delNameSB = new StringBuilder();
        StringBuilder becameImSB = new StringBuilder();
        int result = 0;
        for (int i = 0; i < contacts.size(); i++) {
            Contact tmpContact = contacts.elementAt(i);
            // 寻找同serverId联系人
            Contact conId = RpmmsContactListManager.findContactByServerId(context,
                    tmpContact.getServerId(), getUserId());
            // Found by server id: with localToServer the full synchronizedContact rules apply;
            // otherwise only version and validity are reconciled, and nothing is counted in
            // result.
            if (conId != null) {
                if (localToServer) {
                    if (synchronizedContact(tmpContact, conId, this.addContacts,
                            this.modifyContacts, this.delContacts, addNameSB, updataNameSB,
                            delNameSB, becameImSB)) {
                        result += 1;
                    }
                } else {
                    if (tmpContact.isValid()) {
                        conId.setVersion(tmpContact.getVersion());
                        // 将当前联系人的版本号更新,并添加当前的的联系人到更新通讯录中
                        modifyContacts.add(conId);
                    } else if (conId.isValid()) {
                        // 服务器联系人已无效而本地联系人有效，则将本地联系人serverId设为-1，并且更新其日志
                        conId.setServerId(Contact.SERVERID_NEW_PHONE_CONTACT);
                        conId.setVersion(0);
                        conId.setIsLog(true);
                        modifyContacts.add(conId);
                    } else if (!delContacts.contains(new Long(conId.getId()))) {
                        // 如果两个联系人都是无效的，则将servid对应联系人添加到删除集合中
                        delContacts.add(new Long(conId.getId()));
                    }
                }
                // Contacts handled in the found branch never reach the null-local path below.
                continue;
            }

            // 本地不存在同serverId联系人
            if (synchronizedContact(tmpContact, conId, this.addContacts, this.modifyContacts,
                    this.delContacts, addNameSB, updataNameSB, delNameSB, becameImSB)) {
                result += 1;
            }
        }
        // Notices are built only for push tasks; the trailing comma is removed first, so "A,B,"
        // becomes "A,B".
        if (mTask == TSK_CONTACT_PUSH && addNameSB.length() > 0) {
            addNameSB.deleteCharAt(addNameSB.length() - 1);
            addSysMsg("您在web端增加的联系人" + addNameSB.toString() + "的信息已经自动同步到手机。");
        }
        if (mTask == TSK_CONTACT_PUSH && updataNameSB.length() > 0) {
            updataNameSB.deleteCharAt(updataNameSB.length() - 1);
            addSysMsg("您在web端修改的联系人" + updataNameSB.toString() + "的信息已经自动同步到手机。");
        }
        if (mTask == TSK_CONTACT_PUSH && delNameSB.length() > 0) {
            delNameSB.deleteCharAt(delNameSB.length() - 1);
            addSysMsg("您在web端删除了联系人" + delNameSB.toString() + "的信息已经自动同步到手机。");
        }
        if (mTask == TSK_CONTACT_PUSH && becameImSB.length() > 0) {
            becameImSB.deleteCharAt(becameImSB.length() - 1);
            addSysMsg("您的电话联系人" + becameImSB.toString() + "已经成为网易手机邮的用户");
        }
        // 解决冲突问题
        for (int i = 0; i < modifyContacts.size(); i++) {
            // An id queued both for update and for deletion is kept only as an update, for example
            // when a stranger lookup returns the id of the contact being updated.
            Contact c = modifyContacts.get(i);
            int idx = delContacts.indexOf(new Long(c.getId()));
            if (idx > -1) {
                delContacts.remove(idx);
            }
        }
        // 提交同步结果
        long s = System.currentTimeMillis();
        // Operations and, for push tasks, notices are saved only when the batch succeeds; the
        // working lists are cleared either way.
        boolean isSuccess = ContactDBTransaction.applyBatchContact(context, addContacts,
                modifyContacts, delContacts, getUserId());
        if (isSuccess) {
            // 增加已经修改的联系人ID集合
            appendContactOPIsModify(modifyContacts);
            // 增加已经添加的联系人ID集合
            appendContactOPIsAdd(addContacts);
            // 增加已经删除的联系人集合
            appendContactOPIsDelete(delContacts);
            if (mTask == TSK_CONTACT_PUSH) {
                saveSysMsg();
            }
            RpmmsLog.log("-----------------success------------------------");
        }
        long e = System.currentTimeMillis();
        RpmmsLog.log("time: " + (e - s));
        // 清理向量
        clearCotnactVector();

        // result counts the server contacts that synchronizedContact queued as adds or updates.
        return result;
    }

    @Override
    public void onTransact() {
        // Cancel sends the task's cancel message and ends the transaction through the manager; a
        // connection not in state 2 reports error -301 without running the task.
        if (isCancel()) {
            notifyMessage(this.getCancelMsgInfo(mTask));
            mTransManager.endClientTransaction(this);
        } else if (!isLogin()) {
            notifyCompletionError(new RpmmsErrorInfo(-301,
                    RpmmsErrorInfo.getErrorInfo(-301)));
        } else {
            // Download, upload and sync start their phase 0 here and continue in processResponse;
            // push works on responsePacket, which must already be set through setResponsePacket.
            switch (mTask) {
                case TSK_CONTACT_GETALL:
                    downLoad();
                    break;
                case TSK_CONTACT_UPLOADALL:
                    upload();
                    break;
                case TSK_CONTACT_SYNC: {
                    sync();
                    break;
                }
                case TSK_CONTACT_PUSH: {
                    RpmmsLog.log("------------------begin push contact-----------------------");
                    try {
                        int revCode = revPushContact(responsePacket);
                        if (revCode == 1) {
                            RpmmsLog.log("-------------------push contact finish-----------------");
                            // Finish code 1008 carries the recorded operations; code 1027 with no
                            // text signals that a sync is needed.
                            notifyMessage(
                                    new ImMessageInfo(1008,
                                            ImMessageInfo
                                                    .getMessage(1008),
                                            contactOPList));
                        } else {
                            RpmmsLog.log("-------------------push contact need sync-----------------");
                            notifyMessage(new ImMessageInfo(
                                    1027, null));
                        }
                    } catch (Exception e) {
                        // Any exception, including a NullPointerException when no packet was set,
                        // is reported as PUSH_CONTACT_FAIL.
                        RpmmsLog.log(e.toString());
                        notifyCompletionError(new RpmmsErrorInfo(RpmmsErrorInfo.PUSH_CONTACT_FAIL));
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    public TransactionStatus processResponse(Packet responsePacket) {
        // A cancelled transaction only reports the cancel message and ends.
        if (isCancel()) {
            notifyMessage(this.getCancelMsgInfo(mTask));
            return TransactionStatus.TRANSACTION_COMPLETED;
        }
        switch (mTask) {
            case TSK_CONTACT_GETALL:
                // Each reply is stored, the phase advanced and the task method re-entered;
                // download and upload end after their single reply, while sync continues until
                // sync returns 1.
                this.responsePacket = responsePacket;
                nextphase();
                downLoad();
                return TransactionStatus.TRANSACTION_COMPLETED;
            case TSK_CONTACT_UPLOADALL:
                this.responsePacket = responsePacket;
                nextphase();
                upload();
                return TransactionStatus.TRANSACTION_COMPLETED;
            case TSK_CONTACT_SYNC:
                this.responsePacket = responsePacket;
                nextphase();
                int code = sync();
                if (code == 1) {
                    return TransactionStatus.TRANSACTION_COMPLETED;
                } else {
                    return TransactionStatus.TRANSACTION_CONTINUE;
                }

        }
        // Push and unknown tasks end on any reply.
        return TransactionStatus.TRANSACTION_COMPLETED;
    }

    @Override
    public TransactionStatus processResponseError(RpmmsErrorInfo errorInfo) {
        RpmmsLog.log("-----------syn contact fail---------------");
        if (isCancel()) {
            notifyMessage(this.getCancelMsgInfo(mTask));
            return TransactionStatus.TRANSACTION_COMPLETED;
        }
        switch (mTask) {
            case TSK_CONTACT_GETALL:
                notifyCompletionError(new RpmmsErrorInfo(-1101));
                break;
            case TSK_CONTACT_UPLOADALL:
                notifyCompletionError(new RpmmsErrorInfo(RpmmsErrorInfo.UPLOAD_CONTACT_FAIL));
                break;
            case TSK_CONTACT_SYNC:
                // A RES_EVERSION error turns the sync toward the full list: isError is set, the
                // error packet becomes current, and the phase is reset to 1 so synchronize
                // advances to phase 2 and sends get-all while the transaction continues.
                if (errorInfo.getCode() == IMProtocol.RES_EVERSION) {
                    isError = true;
                    this.responsePacket = errorInfo.getPacket();
                    mSyncPhase = PHASE_REV_GET_GETMODIFY_RESULT;
                    sync();
                    return TransactionStatus.TRANSACTION_CONTINUE;
                } else {
                    // Any other sync error ends the transaction with -1102.
                    notifyCompletionError(new RpmmsErrorInfo(-1102));
                }
                break;
            default:
                break;
        }
        return TransactionStatus.TRANSACTION_COMPLETED;
    }

    public void setIsLocalToServer(boolean b) {
        // Read by sync on every call, so it should be set before onTransact starts a sync.
        this.isLocalToServer = b;
    }

    public void setResponsePacket(Packet responsePacket) {
        this.responsePacket = responsePacket;
    }

    /**
     * 上传联系人到服务
     * 
     * @param responcePacket 返回包
     * @return -1 失败 -2 取消 -3 已发送请求，否则为联系人数量
     * @throws Exception
     */
    public int uploadContacts(Packet responcePacket) throws Exception {
        if (isCancel()) {
            return -2;
        }
        int ret = -1;

        // Phase 0 sends the device contacts and maps a 0 from doSendUploadContactRequest to -3;
        // phase 1 applies the reply through parseDataAndModify and returns count, the number of
        // contacts sent.
        switch (mSyncPhase) {
            case PHASE_SEND_UPLOAD_CONTACT_REQUEST:
                RpmmsLog.log("------------------begin upload contact--------------------");
                RpmmsLog.log("----------------upload contact setp 0-------------------");

                ret = doSendUploadContactRequest();
                if (ret == -1) {
                    ret = -1;
                } else if (ret == -2) {
                    ret = -2;
                } else {
                    ret = -3;
                }

                break;
            case PHASE_REV_UPLOAD_CONTACT_RESULT:
                RpmmsLog.log("----------------upload contact setp 1-------------------");

                parseDataAndModify(responcePacket);
                if (isCancel()) {
                    ret = -2;
                } else {
                    ret = count;
                }
                break;
        }
        return ret;
    }
}
