/*
 * Connects the engine's chat session manager to remote clients through the IChatSessionManager
 * binder interface, wrapping each engine ChatSession in a ChatSessionAdapter kept in
 * mActiveSessions. Engine session events arrive through the inner ChatSessionListenerAdapter and
 * are broadcast to the registered IChatSessionListener callbacks. Contact-list changes arrive
 * through onMessage or processContactChanged and are applied one contact id at a time to the
 * matching session, then broadcast. mActiveSessions is the shared state, and every access to it
 * synchronizes on the list itself.
 */
package com.netease.rpmms.im.service.old;

import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.netease.rpmms.im.engine.Address;
import com.netease.rpmms.im.engine.ChatSession;
import com.netease.rpmms.im.engine.ChatSessionListener;
import com.netease.rpmms.im.engine.ChatSessionManager;
import com.netease.rpmms.im.engine.Contact;
import com.netease.rpmms.im.engine.ContactOP;
import com.netease.rpmms.im.engine.ImConnection;
import com.netease.rpmms.im.engine.ImEntity;
import com.netease.rpmms.im.engine.ImErrorInfo;
import com.netease.rpmms.im.engine.ImMessageInfo;
import com.netease.rpmms.im.provider.ContactDB;
import com.netease.rpmms.im.service.FormatUtil;
import com.netease.rpmms.im.service.RpmmsContactListListener;
import com.netease.rpmms.im.service.RpmmsContactListManager;
import com.netease.rpmms.im.service.RpmmsIMAddress;
import com.netease.rpmms.im.service.RpmmsLog;
import com.netease.rpmms.im.service.aidl.IChatSession;
import com.netease.rpmms.im.service.aidl.IChatSessionListener;
import com.netease.rpmms.im.service.aidl.IChatSessionManager;

import java.util.ArrayList;
import java.util.List;

public class ChatSessionManagerAdapter extends IChatSessionManager.Stub
		implements RpmmsContactListListener {
	/**
	 * Holds client callbacks across processes; each broadcast must be bracketed by beginBroadcast
	 * and finishBroadcast.
	 */
	final RemoteCallbackList<IChatSessionListener> mRemoteListeners = new RemoteCallbackList<IChatSessionListener>();
	static final String TAG = "RpmmsImService";
	ChatSessionListenerAdapter mSessionListenerAdapter;
	ImConnectionAdapter mConnection;
	ChatSessionManager mSessionManager;
	/**
	 * Wrappers already handed out to clients, looked up by session id, target address, participant
	 * name or engine session.
	 */
	ArrayList<ChatSessionAdapter> mActiveSessions;

	public ChatSessionManagerAdapter(ImConnectionAdapter conn) {
		super();
		mConnection = conn;
		ImConnection aconn = conn.getAdaptee();
		mSessionManager = aconn.getChatSessionManager();
		mActiveSessions = new ArrayList<ChatSessionAdapter>();

		mSessionListenerAdapter = new ChatSessionListenerAdapter();
		// Engine session events are forwarded only when the connection supplies a session manager.
		if (mSessionManager != null) {
			mSessionManager.addChatSessionListener(mSessionListenerAdapter);
		}
		// Registers this adapter so contact changes reach onMessage.
		aconn.getRpmmsContactListManager().addContactListListener(this);
	}

	/**
	 * Callers pass a contact id, so this matches the session whose id equals that contact id; it
	 * returns null when there is none and, unlike the ChatSession overload, never creates a
	 * wrapper.
	 */
	private ChatSessionAdapter getChatSessionAdapter(long uid) {
		synchronized (mActiveSessions) {
			for (ChatSessionAdapter session : mActiveSessions) {

				if (session.getId() == uid) {
					return session;
				}

			}
		}
		return null;
	}

	private void notifyChatSessionChanged(IChatSession session, int type, long uid){
		final int N = mRemoteListeners.beginBroadcast();
		for (int i = 0; i < N; i++) {
			IChatSessionListener li = mRemoteListeners.getBroadcastItem(i);
			// A failing listener is logged and skipped so the remaining listeners are still
			// notified.
			try {
				li.onChatSessionChanged(session,type, uid);
			} catch (RemoteException e) {
				RpmmsLog.e("ChatSessionManagerAdapter", "notifyChatSessionChanged notify message error happened!!!", 257);
			}
		}
		mRemoteListeners.finishBroadcast();
	}

	/**
	 * MODIFIED rebinds the session to the edited contact, DELETED closes the session and clears
	 * the contact's chatting flag, and any other type leaves the session alone but is still
	 * broadcast.
	 */
	private void processOneContactChanged(int changeType ,long id){
		ChatSessionAdapter adapter = getChatSessionAdapter(id);
		if(adapter != null){
			String iMNumber = adapter.getAddress();
			if(changeType == CONTACT_CHANGE_TYPE_MODIFIED){
				try {
					adapter.setParticipant(id);//modify the contact related with the chat session
					//判断修改后的联系人是否将当前的聊天对象断开
					if(adapter.getPariticipants().isBelongContact(iMNumber)){
						adapter.setTargetAddress(0, iMNumber);
					}
				} catch (RemoteException e) {
					RpmmsLog.e("ChatSessionManagerAdapter", "processContactChanged can't reset contact for session!!!", 257);
				}
			}
			else if(changeType == CONTACT_CHANGE_TYPE_DELETED){//if the related contact has been removed, the chat session should be closed
				try {
					// The session is closed first, and only then is the contact marked as not
					// chatting in the database.
					closeChatSession(adapter);
					ContactDB.setContactChattingStatus(mConnection.getContext(), id, iMNumber, false);
				} catch (RemoteException e) {
					RpmmsLog.e("ChatSessionManagerAdapter", "processContactChanged can't close the chat session!!!", 257);
				}
			}

			notifyChatSessionChanged(adapter,changeType,id);
		}
		// Runs even when no session matches, so a newly added contact still refreshes the status
		// bar.
		updateNotificationOnContact();
	}

	private void updateNotificationOnContact(){
		RemoteImService service = mConnection.getContext();
		if(service != null){
			 StatusBarNotifier notifier =  service.getStatusBarNotifier();
			 if(notifier != null){
				 notifier.upDateChatStat();
			 }
		}
	}
	
	@Override
	public void closeAllChatSessions() {
		synchronized (mActiveSessions) {
			// Iterates over a copy, so any change to mActiveSessions during leave() cannot break
			// the loop.
			for (ChatSessionAdapter l : new ArrayList<ChatSessionAdapter>(
					mActiveSessions)) {
				l.leave();
			}
		}
	}



	@Override
	public void closeChatSession(IChatSession session) throws RemoteException {
		synchronized (mActiveSessions) {
			// The session must be a ChatSessionAdapter; any other IChatSession implementation
			// throws ClassCastException here.
			ChatSessionAdapter s = (ChatSessionAdapter) session;
			ChatSession adaptee = s.getAdaptee();
			mSessionManager.closeChatSession(adaptee);
			mActiveSessions.remove(s);
		}
	}

	@Override
	public IChatSession createChatSession(String userName, String inPeer) {
		// Lookup order: an existing wrapper, then a session the engine already has, then a new
		// session for the contact named userName. It returns null when that contact is unknown, or
		// when inPeer is not one of its numbers and it has no address.
		IChatSession result = getChatSession(userName, inPeer);
		if (result == null) {
			ChatSession session = mSessionManager.getChatSessioin(userName, inPeer);
			if (session == null) {
				Contact contact = RpmmsContactListManager.getContactByName(mConnection.getContext(), userName, mConnection.getAccountId());
				if(contact == null){
					RpmmsLog.e(
							"[ERROR]ChatSessionManagerAdapter.createChatSession()  this username not exist",  userName, 257);
					return null;
				}
				if(contact.isBelongContact(inPeer)){
					session = mSessionManager.createChatSession(contact, inPeer);
				}else{
					if( contact.getAddress() == null)
						return null;
					// When inPeer is not one of the contact's numbers, the chat falls back to the
					// contact's own address.
					session = mSessionManager.createChatSession(contact, contact.getAddress().getFullName());
				}

			}
			// Finds or creates the wrapper and records it in mActiveSessions.
			result = getChatSessionAdapter(session);
		}

		return result;
	}
	
	@Override
	public IChatSession createMultiChatSession(long[] uids, String[] numbers){
		// uids and numbers are parallel arrays; mismatched lengths yield null.
		if(uids == null || numbers== null || uids.length != numbers.length)
			return null;
		Contact[] participants = new Contact[uids.length];
		Address[] arrTargetAddress = new Address[uids.length];
		for(int i = 0; i < numbers.length; i++){
			// A non-negative uid selects an existing contact; a negative one looks up the number
			// and may create a contact for it.
			if(uids[i] >= 0){
				participants[i] = RpmmsContactListManager.getContactByUID(mConnection.getContext(), uids[i]);
			}else{
				participants[i] = RpmmsContactListManager.getAndCreateContactByTelNumber(mConnection.getContext(), numbers[i], mConnection.getAccountId());
			}
			// Entries whose contact could not be found keep null in both arrays, which are still
			// passed to the engine.
			if(participants[i] != null){
				arrTargetAddress[i] = new RpmmsIMAddress(numbers[i]);
			}
		}
		ChatSession session = mSessionManager.createMultiChatSession(participants, arrTargetAddress);
		// Unlike createChatSession, this wrapper is not added to mActiveSessions.
		return new ChatSessionAdapter(session, mConnection);
		
	}

	public List<ChatSessionAdapter> getActiveChatSessions() {
		synchronized (mActiveSessions) {
			// Returns a snapshot copy, so callers can iterate without holding the lock.
			return new ArrayList<ChatSessionAdapter>(mActiveSessions);
		}
	}

	/**
	 * Address matches win over name matches. With session A targeting X and session B with
	 * participant named N, the call (N, X) returns A.
	 */
	public IChatSession getChatSession(String userName, String peerAddress) {
		synchronized (mActiveSessions) {
			for (ChatSessionAdapter s : mActiveSessions) {
				ChatSession adaptee = s.getAdaptee();
				Address pAddress = adaptee.getTargetAddress();
				if (pAddress != null && pAddress.getFullName().equals( peerAddress )) {
					return s;
				}
			}
			for (ChatSessionAdapter s : mActiveSessions) {
				ChatSession adaptee = s.getAdaptee();
				ImEntity pParticipator = adaptee.getParticipant();
				if( pParticipator instanceof Contact){
					String pName = ((Contact)pParticipator).getName();
					if ( pName != null && pName.equals(userName) ){
						return s;
					}
				}
			}
		}
		// Logs only the name's length and a masked number.
		RpmmsLog.d("getChatSession", "address nor name not found!!! name: " + userName.length() + " address: " + FormatUtil.markNumber(peerAddress), 257);
		return null;
	}

	/**
	 * Find-or-create runs under one lock, so two callers cannot register two wrappers for the same
	 * engine session.
	 */
	ChatSessionAdapter getChatSessionAdapter(ChatSession session) {
		synchronized (mActiveSessions) {
			for (ChatSessionAdapter l : mActiveSessions) {
				ChatSession adaptee = l.getAdaptee();
				if (adaptee.equals(session)) {
					return l;
				}
			}
			ChatSessionAdapter l = new ChatSessionAdapter(session, mConnection);
			mActiveSessions.add(l);
			return l;
		}
	}

	public int getChatSessionCount() {
		synchronized (mActiveSessions) {
			return mActiveSessions.size();
		}
	}

	/**
	 * These values are also the type argument passed to onChatSessionChanged.
	 */
	public static final int CONTACT_CHANGE_TYPE_MODIFIED = 1;
	public static final int CONTACT_CHANGE_TYPE_DELETED = 2;
	public static final int CONTACT_CHANGE_TYPE_NEWADDED = 3;
	
	//respond to the contacts' change
	@Override
	public void onMessage(int msgType, ImMessageInfo info) {
		// Only the listed message types are treated as contact-list changes; all others are
		// ignored.
		if(		msgType == 1012
			||msgType == 1023
			||msgType == 1013
			||msgType == 1024
			||msgType == 1014
			||msgType == 1025
			||msgType == 1015
			||msgType == 1016
			||msgType == 1020
			||msgType == 1028
			||msgType == 1029
			||msgType == 1032
			||msgType == 1030
			||msgType == 1031
			||msgType == 1008){
			List<ContactOP> modifiedInfoList = info.getMessageInfo();
			if(	modifiedInfoList == null || modifiedInfoList.size() == 0)
				return;
			// All change types are mapped before any is processed. An operation other than MODIFY,
			// DELETE or ADD keeps type 0, which is broadcast unchanged.
			int[] changeTypes = new int[modifiedInfoList.size()];
			long[] ids = new long[modifiedInfoList.size()]; 
			for(int i = 0; i < modifiedInfoList.size(); i++){
				
				ContactOP tmp = modifiedInfoList.get(i);
				ids[i] = tmp.getId();
				// map the contact operation code to the chat session change type
				if(tmp.getOperate() == ContactOP.MODIFY){
					changeTypes[i] = ChatSessionManagerAdapter.CONTACT_CHANGE_TYPE_MODIFIED;
				}
				else if(tmp.getOperate() == ContactOP.DELETE){
					changeTypes[i] = ChatSessionManagerAdapter.CONTACT_CHANGE_TYPE_DELETED;
				}
				else if(tmp.getOperate() == ContactOP.ADD){
					changeTypes[i] = ChatSessionManagerAdapter.CONTACT_CHANGE_TYPE_NEWADDED;
				}
			}
			for(int i = 0; i < modifiedInfoList.size(); i++){
				processOneContactChanged(changeTypes[i], ids[i]);
			}
		}
	}




	//forwards the chat session manager's events to the registered remote listeners
	class ChatSessionListenerAdapter implements ChatSessionListener {
		@Override
		public void onChatSessionCreated(ChatSession session) {
			// The wrapper is registered before broadcasting, so clients receive the same object
			// that later lookups return.
			ChatSessionAdapter chatSessionAdapter = getChatSessionAdapter(session);
			final int N = mRemoteListeners.beginBroadcast();
			for (int i = 0; i < N; i++) {
				IChatSessionListener li = mRemoteListeners.getBroadcastItem(i);
				try {
					li.onChatSessionCreated(chatSessionAdapter);
				} catch (RemoteException e) {
				}
			}
			mRemoteListeners.finishBroadcast();
		}
		
		public void notifyChatSessionCreateFailed(String nameOrNumber, ImErrorInfo error) {
			//as the session creat failed, this function will be called
			//what the function should do is to notify the mRemoteListeners who registered on the connection
			//the reason of the creation's failure
			final int N = mRemoteListeners.beginBroadcast();
			for (int i = 0; i < N; i++) {
				IChatSessionListener li = mRemoteListeners.getBroadcastItem(i);
				try {
					li.onChatSessionCreateError(nameOrNumber,error);
				} catch (RemoteException e) {
				}
			}
			mRemoteListeners.finishBroadcast();
		}
	}

	@Override
	public void onError(ImErrorInfo info) {
		
	}




	@Override
	public void registerChatSessionListener(IChatSessionListener listener) {
		// A null listener is ignored rather than registered.
		if(listener != null)
			mRemoteListeners.register(listener);
	}



	@Override
	public void unregisterChatSessionListener(IChatSessionListener listener) {
		// A null listener is ignored here too.
		if(listener != null)
			mRemoteListeners.unregister(listener);
	}

	@Override
	public void processContactChanged(int type, long[] ids) {
		// Every id gets the same change type and is processed in order, each with its own status
		// bar refresh.
		for(long id : ids){
			processOneContactChanged(type, id);
		}
	}




	
}
