/*
 * Synchronises the account's contacts with the server through a streamed request/response
 * exchange, run as a multi-phase transaction for one of three tasks: download only, upload all, or
 * merge. For upload-all and merge it uploads first and then downloads; download-only skips the
 * upload. onTransact builds and sends the packet for the current phase. processResponse parses the
 * reply, moves the shared phase counter forward and returns TRANSACTION_CONTINUE while more
 * exchanges remain. Downloaded pages are matched against local contacts by lower-cased name and
 * collected into add, modify and delete lists, which are written in one database batch once the
 * server returns an empty next position. Cancellation is polled throughout and reported internally
 * as the return value -2.
 */
package com.netease.rpmms.im.service;

import android.content.Context;

import com.netease.rpmms.im.engine.Contact;
import com.netease.rpmms.im.engine.ContactOP;
import com.netease.rpmms.im.engine.ImErrorInfo;
import com.netease.rpmms.im.engine.ImMessageInfo;
import com.netease.rpmms.im.provider.ContactDBTransaction;
import com.netease.rpmms.im.service.old.AndroidSystemService;
import com.netease.rpmms.utils.pinyin.PinYin1;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

public class ContactStreamTransaction1 extends MultiPhaseTransaction{

	/**
	 * Task codes passed to the constructor and stored in mTask; every request, parse and error
	 * path switches on them.
	 */
	public static final int TSK_CONTACT_DOWNLOAD = 0;
	public static final int TSK_CONTACT_UPLOADALL = 1;
	public static final int TSK_CONTACT_MERGE = 2;

	/**
	 * Phase values used by the upload-all and merge tasks: upload start, upload batches up to the
	 * end packet, download start, then download pages.
	 */
	private static final int PHASE_START_UPLOAD_CONTACT = 0;
	private static final int PHASE_UPLOAD_OR_END_UPLOAD_CONTACT = 1;
	private static final int PHASE_START_DOWNLOAD_CONTACT = 2;
	private static final int PHASE_DOWNLOAD_CONTACT = 3;
	
	/**
	 * Phase values used by the download-only task; they reuse the same phase field, so 0 and 1
	 * mean different things depending on mTask.
	 */
	private static final int PHASE_DOWNLOAD_START_DOWNLOAD_CONTACT = 0;
	private static final int PHASE_DOWNLOAD_DOWNLOAD_CONTACT = 1;
	
	private int mTask;
	private Context context;
	/**
	 * Maximum number of contacts put into one upload packet, and the page size requested on
	 * download.
	 */
	public static final int COUNT_UPLOAD_CONTACT_LIMIT = 250;
	public static final int COUNT_DOWNLOAD_CONTACT_LIMIT = 250;

	/**
	 * Local contacts to upload, loaded once on the first uploadRequest and then sliced into
	 * batches by uploadContactIndex.
	 */
	Vector<Contact> contacts;   //存放通讯录所有的联系人
	/**
	 * Index in contacts of the next contact to send; it equals how many contacts have been packed
	 * so far and is what the upload progress message shows.
	 */
	int uploadContactIndex = 0; //联系人个数
	/**
	 * Upload session returned by the upload-start reply; later upload, end and cancel packets
	 * carry it.
	 */
	String sessionId = null;    //会话Id
	/**
	 * Paging cursor from the last download reply; an empty string means the last page has arrived
	 * and the batch write runs.
	 */
	String nextposition = null; //下一个位置
	/**
	 * Contact version from the download-start reply, saved locally only after the batch write
	 * succeeds.
	 */
	long version = 0; 	 //版本
	/**
	 * Total count from the first download reply; only the download-only path parses this third
	 * field.
	 */
	int downLoadTotalCount = 0;

	
	// 相同邮箱的联系人
	List<String> emails;
	// 相同电话号码的联系人
	List<String> mobiles;
	
	/**
	 * Local ids to delete: every already-synced local contact at first, minus those matched by
	 * name, plus local contacts whose addresses now appear on the server.
	 */
	List<Long> delContacts;
	List<Contact> modifyContacts;
	List<Contact> addContacts;

	/**
	 * Lower-cased local name to local id; a later local contact with the same lower-cased name
	 * replaces an earlier one.
	 */
	Hashtable<String, Long> nameMatchTable;
	/**
	 * Filled only from local contacts whose server id is one of the Contact "new" markers, keyed
	 * by their mobile or email strings, with local ids as values.
	 */
	Hashtable<String, Long> strangeMatchTable;
	/**
	 * Local hotspot values keyed by lower-cased name, copied onto matching downloaded contacts so
	 * the download does not overwrite them.
	 */
	Hashtable<String, Long> emailHotspotTable;
	Hashtable<String, Long> mobileHotspotTable;
	
	/**
	 * Current step of the exchange; starts at 0 and is only ever incremented, by nextphase.
	 */
	private int phase;
	/**
	 * Running total of downloaded contacts across all pages, shown in the download progress
	 * message.
	 */
	private int downloadContactCount = 0;

	/**
	 * 构造函数
	 * @param task  事务：下载、合并或者全都上传
	 * @param manager
	 */
	public ContactStreamTransaction1(int task, RpmmsTransactionManager manager, 
			AsyncCompletion completion) {
		super(manager, completion);
		mTask = task;
		context = AndroidSystemService.getInstance().getContext();
		// Phase 0 is the first step in both phase numberings.
		phase = 0 ; 
	}
	
	/**
	 * 清除联系人信息
	 */
	private void clearCotnactVector(){
		// 清除Vector中所有的联系人信息
		emails.clear();
		// The collections are emptied but kept allocated, so they stay non-null after the batch
		// write.
		mobiles.clear();
		delContacts.clear();
		modifyContacts.clear();
		addContacts.clear();
		nameMatchTable.clear();
		strangeMatchTable.clear();
		emailHotspotTable.clear();
		mobileHotspotTable.clear();
	}
	
	/**
	 * 清除联系人事务
	 */
	private void clearUpContactData(){  
		
		RpmmsLog.log("---------------clear up contact data---------------");
		
		// 清除邮箱与服务端不匹配的联系人
		List<Long> clearServerId = new ArrayList<Long>(); //清除服务端
		// emails and mobiles hold addresses gathered from downloaded contacts; a local "new"
		// contact carrying the same address is scheduled for deletion. Example: local new contact
		// id 7 has address A, a downloaded contact also has A, so 7 goes into clearServerId.
		for( int i = 0; i < emails.size();i++ ){
			String email = emails.get(i);
			Long property = strangeMatchTable.get(email);
			if( property != null ){
				// The same local id can be reached through several addresses; the contains check
				// keeps it listed once.
				if( !clearServerId.contains(property) ){
					clearServerId.add(property);
				}
			}
		}
		
		// 清除电话号码与服务端不匹配的联系人
		for( int i = 0; i < mobiles.size();i++ ){
			String mobile = mobiles.get(i);
			Long property = strangeMatchTable.get(mobile);
			if( property != null ){
				if( !clearServerId.contains(property) ){
					clearServerId.add(property);
				}
			}
		}
		
		// 需要修改的联系人Id不能被清除
		for( int i = 0; i < modifyContacts.size();i++ ){
			Contact contact = modifyContacts.get(i);
			// Boxing to Long selects List.remove(Object); passing a primitive long would not
			// compile against remove(int), and an int would remove by position.
			clearServerId.remove(new Long(contact.getId()));
		}
		
		// Appended to the unmatched synced ids already collected by trimContactData.
		delContacts.addAll(clearServerId);
		
		long startTime = System.currentTimeMillis(); // 记录操作的开始时间
		
				
		// Adds, modifications and deletions are written together. Only a successful write records
		// the ContactOP entries and the new version; on failure the version stays as it was, yet
		// the lists are still cleared below.
		boolean apply = ContactDBTransaction.applyBatchContact(context, addContacts, modifyContacts, delContacts,getUserId());
		if( apply ){
			appendContactOPIsModify(modifyContacts);
			appendContactOPIsAdd(addContacts);
			appendContactOPIsDelete(delContacts);
			RpmmsContactListManager.setContactVersion(context, version,getUserId());
			RpmmsLog.log("-----------------success------------------------");
		}
		
		long now = System.currentTimeMillis();  // 记录操作的结束时间
		RpmmsLog.log("time: " + (now - startTime));
		clearCotnactVector();   //释放资源
		// Pinyin data is only needed while converting names in trimContactData, so it is released
		// once the batch is done.
		PinYin1.getInstance().release(); // 释放资源
	}

	/**
	 * 解析下载包
	 * @param packet 服务器回应的包
	 */
	private int downloadParse(Packet packet) throws java.io.IOException {
		// Returns 0 while more pages are expected, 1 after the final page has been written, and -2
		// on cancellation.
		int ret = 0;
		// 检测是否取消
		if (isCancel()){
			return -2;
		}
		
		// 判断状态
		switch (phase) {
		// 解析开始下载联系人
		case PHASE_DOWNLOAD_START_DOWNLOAD_CONTACT:
			RpmmsLog.log("--------------------parse start download contact----------------");
			// 分析回应包
			Vector<Contact> _responseLDVector = new Vector<Contact>();
			String[] _responseLD = IMProtocol.getInstance().parseResponsesOfStreamContactDownloadStart(packet,_responseLDVector);
			
			// The reply array holds version, next position and total count in that order; a
			// non-numeric version or count throws NumberFormatException, which processResponse
			// does not catch for this task.
			version = Long.parseLong(_responseLD[0]);
			nextposition = _responseLD[1];
			downLoadTotalCount = Integer.parseInt(_responseLD[2]);
			// 清除服务器端无效的地址
			int startTrimResult = trimContactData(_responseLDVector);
			
			// Progress is reported before the cancel result is checked, so the count includes the
			// page just parsed.
			notifyDownloadContactProcessMessage(_responseLDVector.size());
			
			if( startTrimResult == -2 ){
				return -2;
			}
			// Moving from the start phase to the page phase happens once; later pages stay in
			// PHASE_DOWNLOAD_DOWNLOAD_CONTACT until the cursor comes back empty.
			if( nextposition.length() != 0 ){
				nextphase();
				reassignTransaction(packet);
			} else {
				// 进行数据库的相关操作
				clearUpContactData();
				// 检测是否取消
				if (isCancel()){
					return -2;
				}
				ret = 1;
			}
			
			break;
		// 解析下载联系人
		case PHASE_DOWNLOAD_DOWNLOAD_CONTACT:
			RpmmsLog.log("--------------------parse download contact----------------");
			// 分析回应请求
			Vector<Contact> _responseDDVector = new Vector<Contact>();
			nextposition = IMProtocol.getInstance().parseResponsesOfStreamContactDownload(packet,_responseDDVector);
			// 清除服务器端无效的地址
			int trimResult = trimContactData(_responseDDVector);
			notifyDownloadContactProcessMessage(_responseDDVector.size());
			
			if( trimResult == -2 ){
				return -2;
			}
			
			// No nextphase here: each further page reuses this phase with the updated cursor.
			if( nextposition.length() != 0 ){
				reassignTransaction(packet);
			} else {
				// 进行数据库的相关操作
				clearUpContactData();
				// 检测是否取消
				if (isCancel()){
					return -2;
				}
				ret = 1;
			}
			break;
			
		default:
			break;
		}
		return ret;	
	}
	
	/**
	 * 下载联系人请求
	 */
	private int downloadRequest(){
		
		// Returns 0 after sending, or -2 when cancelled; any other phase value sends nothing.
		int ret = 0;
		// 检测是否取消
		if (isCancel()){
			return -2;
		}
		
		switch (phase) {
		// 开始下载联系人
		case PHASE_DOWNLOAD_START_DOWNLOAD_CONTACT:{
			RpmmsLog.log("--------------------begin start download contact----------------");
			Packet downPac = IMProtocol.getInstance().getStreamContactDownloadStart(COUNT_DOWNLOAD_CONTACT_LIMIT);
			sendPacket(downPac);
			break;
		}
		// 下载联系人
		case PHASE_DOWNLOAD_DOWNLOAD_CONTACT:{
			RpmmsLog.log("--------------------begin download contact----------------");
			Packet downPac = IMProtocol.getInstance().getStreamContactDownload(COUNT_DOWNLOAD_CONTACT_LIMIT, nextposition);
			sendPacket(downPac);
			break;
		}
		default:
			break;
		}
		return ret;
 	}

	/**
	 * 初始化联系人信息
	 */
	private void initContactVector(){
		// Each collection is created on first use and emptied on reuse, so callers can rely on all
		// of them being non-null afterwards.
		if( emails == null){
			emails = new ArrayList<String>();
		} else {
			emails.clear();
		}
		if( mobiles == null){
			mobiles = new ArrayList<String>();
		} else {
			mobiles.clear();
		}
		if( delContacts == null ){
			delContacts = new ArrayList<Long>();
		} else {
			delContacts.clear();
		}
		if ( modifyContacts == null ){
			modifyContacts = new ArrayList<Contact>(); 
		} else {
			modifyContacts.clear();
		}
		if ( addContacts == null ){
			addContacts = new ArrayList<Contact>(); 
		} else {
			addContacts.clear();
		}
		if( nameMatchTable == null ){
			nameMatchTable = new Hashtable<String, Long>();
		} else { 
			nameMatchTable.clear();
		}
		if( strangeMatchTable == null){
			strangeMatchTable = new Hashtable<String, Long>();
		} else {
			strangeMatchTable.clear();
		}
		
		if( emailHotspotTable == null ){
			emailHotspotTable = new Hashtable<String, Long>();
		} else {
			emailHotspotTable.clear();
		}
		
		if( mobileHotspotTable == null ){
			mobileHotspotTable = new Hashtable<String, Long>();
		} else {
			mobileHotspotTable.clear();
		}
	}
	
	/**
	 * 是否登陆
	 * @return true:登陆  false：未登陆
	 */
	private boolean isLogin(){
		// Only connection state 2 counts as logged in here.
		return mTransManager.getRpmmsConnection().getState() == 2;
	}
	
	// 下一个事务
	private void nextphase(){
		phase++;
	}
	/**
	 * 通知错误
	 */
	private void notifyCompletionError(ImErrorInfo error) {
		if (mCompletionCallback != null) {
			mCompletionCallback.onError(error);
		}
	}
	
	/**
	 * 通知UI，下载进度
	 */
	private void notifyDownloadContactProcessMessage(int count){
		// 更新数据字段
		downloadContactCount = downloadContactCount + count;
		// Message 1051 is a template whose %d is replaced by the running total.
		String infomation = ImMessageInfo.getMessage(1051).replace("%d", String.valueOf(downloadContactCount));
		
		int what = 1051;
		ImMessageInfo message = new ImMessageInfo(what, infomation, null);
		notifyMessage(message);
	}
	
	/**
	 * 通知界面消息
	 * @param message 消息
	 */
	private void notifyMessage(ImMessageInfo message) {
		if (mCompletionCallback != null) {
			mCompletionCallback.onMessage(message);
		}
	}
	
	/**
	 * 通知UI，上传或合并进度
	 */
	private void notifyUploadOrMergeContactProcessMessage(){
		// Upload-all uses message 1050; merge, the only other caller through uploadParse, uses
		// 1052.
		int what = 0;
		
		if( mTask == TSK_CONTACT_UPLOADALL ){
			what = 1050;
		} else {
			what = 1052;
		}
		
		String infomation = ImMessageInfo.getMessage(what).replace("%d", String.valueOf(uploadContactIndex));
		ImMessageInfo message = new ImMessageInfo(what, infomation, null);
		notifyMessage(message);
	}
	
	/**
	 * 清除服务器端无效地址
	 * @param contatcts
	 */
	private int trimContactData(Vector<Contact> contatcts){
		// Returns -2 when cancelled part way through a page, leaving contacts matched so far in
		// the lists; otherwise returns 0.
		if( contatcts == null ){
			return 0;
		}
		
		// addContacts being null marks the first page; only then is the local contact table loaded
		// and the match tables built.
		if( addContacts == null ){
			initContactVector();
			PinYin1.getInstance().setContext(context);
			Contact[] clientContacts = RpmmsContactListManager.getAllContacts(context, getUserId());
			for( int i = 0; i < clientContacts.length;i++ ){
				// Every already-synced local contact starts out marked for deletion and is taken
				// off the list when a downloaded contact matches its name. Example: local "Alice"
				// id 5 is listed; downloaded "ALICE" matches, takes id 5, and 5 is removed from
				// delContacts.
				if( clientContacts[i].getServerId() > 0 ){
					delContacts.add(new Long(clientContacts[i].getId()));
				}
				nameMatchTable.put(clientContacts[i].getName().toLowerCase(),new Long(clientContacts[i].getId()));
				emailHotspotTable.put(clientContacts[i].getName().toLowerCase(),new Long(clientContacts[i].getEmailHotspot()));
				mobileHotspotTable.put(clientContacts[i].getName().toLowerCase(),new Long(clientContacts[i].getMobileHotspot()));
				if( clientContacts[i].getServerId() == Contact.SERVERID_NEW_EMAIL_AND_MSG_CONTACT || 
						clientContacts[i].getServerId() == Contact.SERVERID_NEW_EMAIL_CONTACT ||
						clientContacts[i].getServerId() == Contact.SERVERID_NEW_MSG_CONTACT ){
					RpmmsContactListManager.addMobileOrEmailToTable(clientContacts[i],strangeMatchTable);
				}
			}
		}
			
		for( int i = 0; i < contatcts.size(); i++ ){
			if (isCancel()){
				return -2;
			}
				
			Contact contact = contatcts.elementAt(i);
			// Matching ignores case by using lower-cased names on both sides.
			Long property = nameMatchTable.get(contact.getName().toLowerCase());
			// 更新特定uid的联系人信息
			if( property != null ){
				// The downloaded contact takes over the local id, so the batch write updates the
				// existing row instead of inserting.
				contact.setId(property.longValue());
				
				String[] pinyin = PinYin1.getInstance().getPinYin(contact.getName());
				// A contact whose pinyin cannot be built is left out of both the modify and the
				// add lists.
				if (pinyin != null) {
					contact.setPinyin(pinyin[0]);// 更新联系人拼音
					contact.setFirstLetter(pinyin[1]);
					contact.setIsLog(false);
					contact.setValid(true);
					
					// 新联系人并不需要更新邮件及通讯热点
					Long customerProEmail = emailHotspotTable.get(contact.getName().toLowerCase());
					if( customerProEmail != null ){
						contact.setEmailHotspot(customerProEmail.longValue());
					}
					
					Long customerProMobile = mobileHotspotTable.get(contact.getName().toLowerCase());
					if( customerProMobile != null ){
						contact.setMobileHotspot(customerProMobile.longValue());
					}
					
					contact.setAccountId(getUserId());
					// Boxed so that List.remove(Object) removes the value rather than an element
					// by position.
					delContacts.remove(new Long(property.longValue()));
					// 更新相关的邮箱及电话地址
					RpmmsContactListManager.addNewMobilesOrNewEmails(mobiles, emails, contact);
					// 更新列表
					modifyContacts.add(contact);
				}
			} else {
				// No local name matched, so the contact is inserted as new.
				String[] pinyin = PinYin1.getInstance().getPinYin(contact.getName());
				if (pinyin != null) {
					contact.setPinyin(pinyin[0]);
					contact.setFirstLetter(pinyin[1]);
					contact.setValid(true);
					contact.setIsLog(false);
					contact.setAccountId(getUserId());
					RpmmsContactListManager.addNewMobilesOrNewEmails(mobiles, emails, contact);
					addContacts.add(contact);
				}
			}
		}
		return 0;
	}
	
	/**
	 * 上传或合并解析
	 * @param packet 获得的包
	 */
	private int uploadParse(Packet packet) throws Exception{
		// Same return convention as downloadParse: 0 continue, 1 finished, -2 cancelled.
		int ret = 0;
		
		switch( phase ){
		case PHASE_START_UPLOAD_CONTACT:	
			RpmmsLog.log("--------------------parse start upload contact----------------");
			notifyUploadOrMergeContactProcessMessage();
			// The session id is taken only from the first upload-start reply and kept for the rest
			// of the exchange.
			if( sessionId == null ){
				sessionId = IMProtocol.getInstance().parseResponsesOfStreamContactUploadStart(packet);
			}
			nextphase();
			reassignTransaction(packet);
			break;
		case PHASE_UPLOAD_OR_END_UPLOAD_CONTACT:
			RpmmsLog.log("--------------------parse upload contact or end upload----------------");
			notifyUploadOrMergeContactProcessMessage();
			// 上传被取消
			if(packet.getLinkFrame().m_commandId == IMProtocol.CONTACT_CID_CACHED_UPLOAD_CANCEL){
				return -2;
			} 
			// 上传结束
			if( packet.getLinkFrame().m_commandId == IMProtocol.CONTACT_CID_CACHED_UPLOAD_END ){
				nextphase();
			}
			reassignTransaction(packet);
			break;
		case PHASE_START_DOWNLOAD_CONTACT:
			if (isCancel()){
				return -2;

			}
			RpmmsLog.log("--------------------parse start download contact----------------");
			// 分析回应包
			Vector<Contact> _responseLDVector = new Vector<Contact>();
			String[] _responseLD = IMProtocol.getInstance().parseResponsesOfStreamContactDownloadStart(packet,_responseLDVector);
			// Unlike the download-only path, the total count in the third field is not read here.
			version = Long.parseLong(_responseLD[0]);
			nextposition = _responseLD[1];
			// 清除服务器端无效的地址
			int startTrimResult = trimContactData(_responseLDVector);
			
			notifyDownloadContactProcessMessage(_responseLDVector.size());
			
			if( startTrimResult == -2 ){
				return -2;
			}
			if( nextposition.length() != 0 ){
				nextphase();
				reassignTransaction(packet);
			} else {
				// 如果是merge任务，进行数据库的相关操作
				clearUpContactData();
				// 检测是否取消
				if (isCancel()){
					return -2;
				}
				ret = 1;
			}
			break;
		case PHASE_DOWNLOAD_CONTACT:	
			if (isCancel()){
				return -2;
			}
			RpmmsLog.log("--------------------parse download contact----------------");
			// 分析回应包
			Vector<Contact> _responseDDVector = new Vector<Contact>();
			nextposition = IMProtocol.getInstance().parseResponsesOfStreamContactDownload(packet,_responseDDVector);
			// 清除服务器端无效的地址
			int trimResult = trimContactData(_responseDDVector);
			
			notifyDownloadContactProcessMessage(_responseDDVector.size());
			
			if( trimResult == -2 ){
				return -2;
			}
			
			if( nextposition.length() != 0 ){
				reassignTransaction(packet);
			} else {
				// 如果是merge任务，进行数据库的相关操作
				clearUpContactData();
				// 检测是否取消
				if (isCancel()){
					return -2;
				}
				ret = 1;
			}
			break;
		default:
			// A phase past the last download step ends the exchange.
			ret = 1;
		}
		return ret;
	}

	/**
	 * 上传或合并请求
	 */
	private int uploadRequest() throws java.io.IOException{

		RpmmsLog.log("upload request");
		int ret = 0;
		// Loaded once per transaction, from group 0; later calls reuse the same vector and index.
		if (contacts == null) {
			contacts = new Vector<Contact>();
			RpmmsLog.log("get contact by group begin");
			RpmmsContactListManager.getContactByGroup(context, 0,contacts, getUserId());
			RpmmsLog.log("get contact by group finish1");

			// 检测是否取消
			if (isCancel()){
				return -2;
			}
		}
		RpmmsLog.log("get contact by group finish2");
		
		// 判断状态
		switch( phase ){
		case PHASE_START_UPLOAD_CONTACT:
			// 检测是否取消
			if (isCancel()){
				return -2;
			}
			RpmmsLog.log("--------------------begin upload contact start----------------");
			Vector<Contact> _sendPCVector = new Vector<Contact>(); //要传输的联系人
			int _count = 0;
			// 获得要发送的联系人的地址簿
			while( uploadContactIndex < contacts.size() && _count < COUNT_UPLOAD_CONTACT_LIMIT ){
				_sendPCVector.addElement(contacts.elementAt(uploadContactIndex));
				_count++;
				uploadContactIndex++;
			}
			// 获取需要上传的联系人
			Contact cs[] = new Contact[_sendPCVector.size()];
			_sendPCVector.copyInto(cs);
			Packet firstUpPac = IMProtocol.getInstance().getStreamContactUploadStart(cs,RpmmsContactListManager.getContactVersion(context, getUserId()));
			sendPacket(firstUpPac);
			break;
		case PHASE_UPLOAD_OR_END_UPLOAD_CONTACT:
			// 检测是否取消
			if (isCancel()){
				// Returns 0 instead of -2 so the transaction waits for the server to acknowledge
				// the cancel, which uploadParse turns into -2.
				sendPacket(IMProtocol.getInstance().getStreamContactUploadCancel(sessionId));
				return 0;
			}
			RpmmsLog.log("--------------------begin upload contact or end upload----------------");
			Vector<Contact> _sendUOrEcVector = new Vector<Contact>();
			int _countC = 0;// 一批发送联系人个数
			// 一次批量发送更新后的联系人信息
			while( uploadContactIndex < contacts.size() && _countC < COUNT_UPLOAD_CONTACT_LIMIT ){
				_sendUOrEcVector.addElement(contacts.elementAt(uploadContactIndex));
				_countC++;
				uploadContactIndex++;
			}
			Contact uOrEc_cs[] = new Contact[_sendUOrEcVector.size()];
			_sendUOrEcVector.copyInto(uOrEc_cs);
			// 有未发送联系人
			Packet uOrEcPac ;
			// With 250 or fewer contacts the start packet already took them all, so this branch
			// sends an end packet with an empty batch.
			if( (contacts.size() - uploadContactIndex) > 0 ){
				uOrEcPac = IMProtocol.getInstance().getStreamContactUpload(uOrEc_cs,RpmmsContactListManager.getContactVersion(context, getUserId()),sessionId);
			} else {// 所有联系人信息都发送完毕，发送结束或合并
				// The end packet's action flag is 0 for upload-all and 1 for merge.
				int act = mTask == TSK_CONTACT_UPLOADALL ? 0 : 1;
				uOrEcPac = IMProtocol.getInstance().getStreamContactUploadEnd(uOrEc_cs,RpmmsContactListManager.getContactVersion(context, getUserId()),sessionId,act);
			}
			sendPacket(uOrEcPac);
			break;
		case PHASE_START_DOWNLOAD_CONTACT:
			// 检测是否取消
			if (isCancel()){
				return -2;
			}
			RpmmsLog.log("--------------------begin start download contact----------------");
			Packet downPac = IMProtocol.getInstance().getStreamContactDownloadStart(COUNT_DOWNLOAD_CONTACT_LIMIT);
			sendPacket(downPac);
			break;
		case PHASE_DOWNLOAD_CONTACT:
			// 检测是否取消
			if (isCancel()){
				return -2;
			}
			RpmmsLog.log("--------------------begin download contact----------------");
			Packet downContactPac = IMProtocol.getInstance().getStreamContactDownload(COUNT_DOWNLOAD_CONTACT_LIMIT, nextposition);
			sendPacket(downContactPac);
			break;
		default:
			// Returning 1 makes onTransact report the task as finished.
			ret = 1;
		}
		return ret;
	}

	@Override
	public void onTransact() {
		RpmmsLog.log("begin contact stream transaction operate");
		// Only the cancel result is reported for a download request; its success is reported later
		// from processResponse.
		if( isLogin() ){
			switch( mTask ){
			// 下载
			case TSK_CONTACT_DOWNLOAD:
				int result = downloadRequest();
				if( result == -2 ){
					RpmmsLog.log("----------------cancel download stream contact finish---------------");
					notifyMessage(new ImMessageInfo(1024, ImMessageInfo.getMessage(1024),contactOPList));
				}
				break;
			case TSK_CONTACT_UPLOADALL:
				// 上传
				try{
					int _result = uploadRequest();
					// 0 means a packet was sent and a reply is awaited; -2 reports cancellation;
					// any other value reports completion.
					if( _result != 0) {
						if( _result == -2 ){
							RpmmsLog.log("----------------cancel upload stream contact finish---------------");
							notifyMessage(new ImMessageInfo(1023, ImMessageInfo.getMessage(1023),contactOPList));
						} else {
							RpmmsLog.log("----------------upload stream contact finish---------------");
							notifyMessage(new ImMessageInfo(1013, ImMessageInfo.getMessage(1013),contactOPList));
						}
					}
				}catch( IOException e ){
					e.printStackTrace();
					RpmmsLog.log(e.toString());
					RpmmsErrorInfo error = new RpmmsErrorInfo(-1106);
					notifyCompletionError(error);
				}
				
				break;
			// 合并
			case TSK_CONTACT_MERGE:
				try{
					int _mergeResult = uploadRequest();
					if( _mergeResult != 0 ){
						if( _mergeResult == -2 ){
							RpmmsLog.log("----------------cancel merge stream contact finish---------------");
							notifyMessage(new ImMessageInfo(1025, ImMessageInfo.getMessage(1025),contactOPList));
						} else {
							RpmmsLog.log("----------------download stream contact finish---------------");
							notifyMessage(new ImMessageInfo(1015, ImMessageInfo.getMessage(1015),contactOPList));
						}	
					}
				}catch( IOException e ){
					e.printStackTrace();
					RpmmsLog.log(e.toString());
					RpmmsErrorInfo error = new RpmmsErrorInfo(-1107);
					notifyCompletionError(error);
				}
				
				break;
			}
			
		} else {
			RpmmsLog.log("is not login");
			// Not being logged in is reported as error -301 and no packet is sent.
			RpmmsErrorInfo error = new RpmmsErrorInfo(-301, RpmmsErrorInfo.getErrorInfo(-301));
			notifyCompletionError(error);
		}
		
	}

	@Override
	public com.netease.rpmms.im.service.MultiPhaseTransaction.TransactionStatus processResponse(
			Packet pac) {
		switch( mTask ){
		case TSK_CONTACT_DOWNLOAD:{
				try {
					int result = downloadParse(pac);
					// 0 keeps the transaction going; -2 and 1 both complete it after posting the
					// matching message with the recorded contact operations.
					if( result == 0 ){// 下载流联系人请求
						return TransactionStatus.TRANSACTION_CONTINUE;
					} else if( result == -2 ){
						RpmmsLog.log("----------------cancel download stream contact finish---------------");
						notifyMessage(new ImMessageInfo(1024, ImMessageInfo.getMessage(1024),contactOPList));
						return TransactionStatus.TRANSACTION_COMPLETED;
					} else {
						RpmmsLog.log("----------------download stream contact finish---------------");
						notifyMessage(new ImMessageInfo(1014, ImMessageInfo.getMessage(1014),contactOPList));
						return TransactionStatus.TRANSACTION_COMPLETED;
					}
				} catch (IOException e) {
					e.printStackTrace();
					RpmmsLog.log(e.toString());
					RpmmsErrorInfo error = new RpmmsErrorInfo(-1108);
					notifyCompletionError(error);
				}
			}
			break;
		case TSK_CONTACT_UPLOADALL:{
				try {
					int result = uploadParse(pac);
					if( result == 0 ){// 上传流联系人请求
						return TransactionStatus.TRANSACTION_CONTINUE;
					} else if( result == -2 ){
						RpmmsLog.log("----------------cancel upload stream contact finish---------------");
						notifyMessage(new ImMessageInfo(1023, ImMessageInfo.getMessage(1023),contactOPList));
						return TransactionStatus.TRANSACTION_COMPLETED;
					} else {
						RpmmsLog.log("----------------upload stream contact finish---------------");
						notifyMessage(new ImMessageInfo(1013, ImMessageInfo.getMessage(1013),contactOPList));
						return TransactionStatus.TRANSACTION_COMPLETED;
					}
				} catch (Exception e) {
					e.printStackTrace();
					RpmmsLog.log(e.toString());
					RpmmsErrorInfo error = new RpmmsErrorInfo(-1106);
					notifyCompletionError(error);
				}
			}
			break;
		case TSK_CONTACT_MERGE:{
				try {
					int result = uploadParse(pac);
					if( result == 0 ){// 合并流联系人请求
						return TransactionStatus.TRANSACTION_CONTINUE;
					} else if( result == -2 ){
						RpmmsLog.log("----------------cancel merge stream contact finish---------------");
						notifyMessage(new ImMessageInfo(1025, ImMessageInfo.getMessage(1025),contactOPList));
						return TransactionStatus.TRANSACTION_COMPLETED;
					} else {
						RpmmsLog.log("----------------merge stream contact finish---------------");
						notifyMessage(new ImMessageInfo(1015, ImMessageInfo.getMessage(1015),contactOPList));
						return TransactionStatus.TRANSACTION_COMPLETED;
					}
				} catch (Exception e) {
					e.printStackTrace();
					RpmmsLog.log(e.toString());
					RpmmsErrorInfo error = new RpmmsErrorInfo(-1107);
					notifyCompletionError(error);
				}
			}
			break;
		}
				
		// Reached after a caught exception or an unknown task, so the transaction always ends in
		// those cases.
		return TransactionStatus.TRANSACTION_COMPLETED;
	}
	
	/**
	 * Operations recorded after a successful batch write and passed along with every completion
	 * message.
	 */
	private List<ContactOP> contactOPList = new LinkedList<ContactOP>();
	private Vector<Long> addContactIds = new Vector<Long>();
	private Vector<Long> moidfContactIds = new Vector<Long>();
	private Vector<Long> deleteContactIds = new Vector<Long>();
	// 此对象指示哪些contact做了add
	public void appendContactOPIsAdd(List<Contact> addList) {
		if (addList == null) {
			return;
		} else {
			for (int i = 0; i < addList.size();i++){
				Contact contact = addList.get(i);
				if (!addContactIds.contains(new Long(contact.getId()))) {
					ContactOP contactOP = new ContactOP(contact.getId(), ContactOP.ADD);
					contactOPList.add(contactOP);
					addContactIds.add(new Long(contact.getId()));
				}
			}
		}
	}
	// 此对象指示哪些contact做了add
	public void appendContactOPIsAdd(long[] addList) {
		if (addList == null) {
			return;
		} else {
			for (int i = 0; i < addList.length; i++) {
				if (!addContactIds.contains(new Long(addList[i]))) {
					ContactOP contactOP = new ContactOP(addList[i], ContactOP.ADD);
					contactOPList.add(contactOP);
					addContactIds.add(new Long(addList[i]));
				}
			}
		}
	}
	// 此对象指示哪些contact做了delete
	public void appendContactOPIsDelete(List<Long> deleteList) {
		if (deleteList == null) {
			return;
		} else {
			for (int i = 0; i < deleteList.size();i++){
				Long data = deleteList.get(i);
				if (!deleteContactIds.contains(data)) {
					ContactOP contactOP = new ContactOP(data.longValue(), ContactOP.DELETE);
					contactOPList.add(contactOP);
					deleteContactIds.add(data);
				}
			}
		}
	}

	// 此对象指示哪些contact做了modify
	public void appendContactOPIsModify(List<Contact> modfiyList) {
		if (modfiyList == null) {
			return;
		} else {
			for (int i = 0; i < modfiyList.size();i++){
				Contact contact = modfiyList.get(i);
				if (!moidfContactIds.contains(new Long(contact.getId()))) {
					ContactOP contactOP = new ContactOP(contact.getId(), ContactOP.MODIFY);
					contactOPList.add(contactOP);
					moidfContactIds.add(new Long(contact.getId()));
				}
			}
		}

	}

	@Override
	public TransactionStatus processResponseError(RpmmsErrorInfo pac) {
		RpmmsLog.log("-----------------stream contact operate fail--------------------");
		switch (mTask) {
		case TSK_CONTACT_DOWNLOAD:
			RpmmsErrorInfo error_download = new RpmmsErrorInfo(-1108);
			notifyCompletionError(error_download);
			break;
		case TSK_CONTACT_MERGE:
			RpmmsErrorInfo error_merge = new RpmmsErrorInfo(-1107);
			notifyCompletionError(error_merge);
			break;
		case TSK_CONTACT_UPLOADALL:
			RpmmsErrorInfo error_upload = new RpmmsErrorInfo(-1106);
			notifyCompletionError(error_upload);
			break;
		}
		
		return TransactionStatus.TRANSACTION_COMPLETED;
	}

}
