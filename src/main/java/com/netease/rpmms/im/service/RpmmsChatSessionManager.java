/*
 * Runs the chat traffic of one connection. The constructor registers this object for
 * session-service packets, which arrive at notifyServerTransaction and are dispatched by command
 * id; setupSmsListenerService adds phone SMS, which arrive at onIncomingSms. Outgoing text goes
 * from ChatSession.sendMessageAsync to sendMessageAsync here, which fills in sender and type,
 * stores the message through ImDB, and begins a MsgTransaction by IM or by SMS. Incoming IM and
 * phone SMS both pass through receiveMessage, which stores them and hands them to the peer's chat
 * session, opening one through the base class when needed.
 */
package com.netease.rpmms.im.service;

import android.content.Context;

import com.netease.rpmms.im.engine.Address;
import com.netease.rpmms.im.engine.BlackList;
import com.netease.rpmms.im.engine.ChatSession;
import com.netease.rpmms.im.engine.ChatSessionManager;
import com.netease.rpmms.im.engine.Contact;
import com.netease.rpmms.im.engine.Message;
import com.netease.rpmms.im.engine.SmsService;
import com.netease.rpmms.im.provider.ContactDB;
import com.netease.rpmms.im.provider.ImDB;
import com.netease.rpmms.im.service.old.AndroidSystemService;
import com.netease.rpmms.loginex.AccountConfigEx;
import com.netease.rpmms.tools.SettingActivity;
import com.netease.rpmms16.R;

import java.util.Date;
import java.util.List;

/**
 * Chat traffic of one connection (service 23). Outgoing messages are stored and then sent as
 * IM (23/16, acknowledged later by 23/8) when logged in and the peer number is an IM user, else
 * as a phone SMS. Incoming IM (23/7) and phone SMS are stored and handed to the peer's chat
 * session; 23/14 asks the phone to send an SMS for the user's web client.
 */
public class RpmmsChatSessionManager extends ChatSessionManager implements
		ServerTransactionListener, SmsService.SmsListener {
	private static final String TAG = "RpmmsChatSessionManager";

	RpmmsConnection mConnection;
	RpmmsTransactionManager mTransManager;
	/**
	 * Set only by the two synchronized methods below, so the SMS listener is added at most once
	 * and removed only when it was added.
	 */
	private boolean mSmsListening;

	public RpmmsChatSessionManager(RpmmsConnection connection) {
		mConnection = connection;
		mTransManager = connection.getTransactionManager();
		// From here on, server transactions of the session service are delivered to
		// notifyServerTransaction.
		mTransManager.setTransactionListener(IMProtocol.SVID_SESSION, this);
	}

	private Context getContext() {
		return AndroidSystemService.getInstance().getContext();
	}

	/**
	 * Uses the connection's login id while a session exists, else the account id stored by
	 * AccountConfigEx, so contact and black list lookups still have an account when there is no
	 * session.
	 */
	private long getAccountId() {
		if (mConnection.getSession() != null) {
			return mConnection.getLoginID();
		}
		return AccountConfigEx.getAccountID(getContext());
	}

	public synchronized void setupSmsListenerService() {
		if (!mSmsListening) {
			AndroidSystemService.getInstance().getSmsService().addSmsListener(this);
			mSmsListening = true;
		}
	}

	public synchronized void stopSmsListenerService() {
		if (mSmsListening) {
			AndroidSystemService.getInstance().getSmsService().removeSmsListener(this);
			mSmsListening = false;
		}
	}

	@Override
	public void sendMessageAsync(ChatSession session, Message msg) {
		Context context = getContext();
		String to = msg.getTo().getFullName();
		msg.setFrom(new RpmmsIMAddress(AccountConfigEx.getAccountNumber(context), (byte) 0));
		msg.setFromName(context.getResources().getString(R.string.me));
		msg.setOrient(Message.MSG_ORIENT_SENT);
		msg.setIsRead(true);
		msg.setContentType(Message.MSG_TYPE_TEXT);
		// Keeps a time the caller already set, such as the one ChatSession.sendMessageAsync
		// stamps, and only fills in a missing one.
		if (msg.getDateTime() == null) {
			msg.setDateTime(System.currentTimeMillis());
		}
		// A message to a blocked number is still stored and sent, but with the trash type.
		msg.setType(isBlocked(context, to) ? Message.MSG_TYPE_TRASH : Message.MSG_TYPE_NORMAL);
		// IM needs state 2 (logged in) and an IM number; in any other state, for example 5
		// (suspended), the message goes as SMS.
		boolean byIm = mConnection.getState() == 2 && isImNumber(context, msg.getTo());
		msg.setTransport(byIm ? Message.MSG_BY_TCP : Message.MSG_BY_SMS);

		// The message is stored before sending so that it has its database id; if storing fails,
		// the session's listeners get error -2001 and nothing is sent.
		int id = ImDB.insertMessage(context, msg);
		if (id == ImDB.DB_ERROR) {
			RpmmsLog.e(TAG, "sendMessageAsync insert message failed", 257);
			session.onSendMessageError(msg, new RpmmsErrorInfo(-2001));
			return;
		}
		msg.setID(id);

		MsgTransaction trans;
		if (byIm) {
			// with "send by SMS" off the server keeps the message for an offline peer
			boolean keep = !SettingActivity.getMsgSendBySms(context);
			// The login id is narrowed to int for the transaction.
			trans = MsgTransaction.createSendMsgTransaction(mTransManager, session, msg,
					(int) mConnection.getLoginID(), keep);
		} else {
			trans = MsgTransaction.createSendSmsTransaction(mTransManager, msg);
		}
		mTransManager.beginClientTransaction(trans);
	}

	/**
	 * True when the number is marked as an IM user, on the address itself or on the contact
	 * that holds it.
	 */
	private boolean isImNumber(Context context, Address to) {
		// An address built from a bare number may carry no state, so the contact's own copy of the
		// same number is checked next.
		if (to instanceof RpmmsIMAddress && ((RpmmsIMAddress) to).getState() > 0) {
			return true;
		}
		String number = to.getFullName();
		Contact contact = RpmmsContactListManager.getFirstContactsByMobile(context, number,
				getAccountId());
		if (contact != null && contact.getMobileAddress() != null) {
			List<Address> mobiles = contact.getMobileAddress();
			for (Address a : mobiles) {
				if (a.getFullName().equals(number) && a instanceof RpmmsIMAddress
						&& ((RpmmsIMAddress) a).getState() > 0) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean isBlocked(Context context, String number) {
		BlackList blackList = RpmmsContactListManager.getBlackListByNumber(context, number,
				getAccountId());
		// An entry counts while it is synced (NO_OPERATE) or waiting to be added; an entry waiting
		// for deletion no longer blocks.
		return blackList != null
				&& (blackList.getOperate() == BlackList.NO_OPERATE || blackList.getOperate() == IMProtocol.BLACKLIST_ADD);
	}

	@Override
	public void notifyServerTransaction(ServerTransaction trans) {
		Packet packet = trans.getPacket();
		LinkFrame linkFrame = packet.getLinkFrame();
		RpmmsLog.log("session notify: " + linkFrame.toString());
		// Any exception from parsing or storing is logged here and goes no further, so one bad
		// packet does not reach the transaction manager.
		try {
			switch (linkFrame.m_commandId) {
			case IMProtocol.SESSION_CID_SAY_ACK:
				onSayAck(packet);
				break;
			case IMProtocol.SESSION_CID_SAY:
				onSay(packet);
				break;
			case IMProtocol.SESSION_CID_SAY_BY_MOBILESMS:
				onSayByMobileSms(packet);
				break;
			default:
				RpmmsLog.log("Unhandled session command: " + linkFrame.m_commandId);
				break;
			}
		} catch (Exception e) {
			RpmmsLog.e(TAG, "session packet error: " + e, 257);
		}
	}

	/**
	 * 23/8: the peer got our message; its wait for the ack ends.
	 */
	private void onSayAck(Packet packet) throws Exception {
		int msgId = IMProtocol.getInstance().parseSessionAckMsgid(packet);
		RpmmsLog.log("session ack msgid: " + msgId);
		// Null when no transaction waits for that id, such as a second ack for the same message;
		// the ack is then ignored.
		MsgTransaction trans = MsgTransaction.getWaitAckTransaction(msgId);
		if (trans != null) {
			trans.endTransaction();
		}
	}

	/**
	 * 23/7: Property{1: sender mobile, 2: sender login id, 3: sender user id} + message Property
	 * (+ ints). It is stored, delivered, and acknowledged with 23/8.
	 */
	private void onSay(Packet packet) throws Exception {
		// The two getProp calls read successive Property blocks: the first holds the sender
		// fields, the second the message, so their order must match the packet.
		Property info = packet.getProp();
		Property prop = packet.getProp();
		String mobile = info.getStringUTF8(IMProtocol.TAG_MOBILE);
		// Missing or non-numeric ids become 0 through parseLong.
		long loginId = parseLong(info.getStringUTF8(IMProtocol.TAG_LOGINID));
		long userId = parseLong(info.getStringUTF8(IMProtocol.TAG_USERID));
		int msgId = prop.getInt(IMProtocol.TAG_MSGID);

		Message msg = new Message();
		IMProtocol.getInstance().changePropertyToIM(prop, msg);
		// Uses the same number formatting as onIncomingSms, so IM and phone SMS from one sender
		// reach the same contact and chat.
		receiveMessage(msg, FormatUtil.formatNumber_Filter86(mobile));

		// The ack is sent only when the message asks for one, and it carries the sender number as
		// received, not the formatted one.
		if (prop.getInt(IMProtocol.TAG_SESSION_ACK) != 0) {
			Packet ack = IMProtocol.getInstance().getSessionAck(mobile, msgId, loginId, userId);
			mTransManager.beginClientTransaction(TransactionFactory.createSendTransaction(ack,
					mTransManager, mConnection));
		}
	}

	/**
	 * 23/14: UTFs receivers + message Property. The text goes out as a phone SMS to each
	 * receiver; the server gets 23/20.
	 */
	private void onSayByMobileSms(Packet packet) throws Exception {
		String[] to = packet.getUTFs();
		Property prop = packet.getProp();
		Message content = new Message();
		IMProtocol.getInstance().changePropertyToIM(prop, content);
		String msgId = prop.getStringUTF8(IMProtocol.TAG_MSGID);
		String fromLoginId = prop.getStringUTF8(IMProtocol.TAG_FROM_LOGINID);
		// Without a sender login id in the packet, our own login id is used while a session
		// exists; otherwise it stays null.
		if (fromLoginId == null && mConnection.getSession() != null) {
			fromLoginId = String.valueOf(mConnection.getLoginID());
		}

		Context context = getContext();
		if (to != null) {
			for (String number : to) {
				// Empty receiver entries are skipped; each remaining number gets its own stored
				// message and SMS transaction.
				if (number == null || number.length() == 0) {
					continue;
				}
				number = FormatUtil.formatNumber_Filter86(number);
				Message msg = new Message(content.getBody() == null ? "" : content.getBody());
				msg.setTo(new RpmmsIMAddress(number, (byte) 0));
				Contact contact = RpmmsContactListManager.getFirstContactsByMobile(context,
						number, getAccountId());
				msg.setToName(contact != null ? contact.getName() : number);
				msg.setFrom(new RpmmsIMAddress(AccountConfigEx.getAccountNumber(context),
						(byte) 0));
				msg.setFromName(context.getResources().getString(R.string.me));
				msg.setOrient(Message.MSG_ORIENT_SENT);
				msg.setIsRead(true);
				msg.setContentType(Message.MSG_TYPE_TEXT);
				msg.setTransport(Message.MSG_BY_SMS);
				msg.setType(isBlocked(context, number) ? Message.MSG_TYPE_TRASH
						: Message.MSG_TYPE_NORMAL);
				msg.setDateTime(new Date());
				// A failed insert does not stop the SMS; the message is then sent without a
				// database id.
				int id = ImDB.insertMessage(context, msg);
				if (id != ImDB.DB_ERROR) {
					msg.setID(id);
				}
				mTransManager.beginClientTransaction(MsgTransaction.createSendSmsTransaction(
						mTransManager, msg));
			}
		}

		// Sent once after the loop with status 200, even when the receiver list is null and no SMS
		// was begun.
		Packet ack = IMProtocol.getInstance().getSMSSessionAck(to, fromLoginId, msgId,
				(short) 200);
		mTransManager.beginClientTransaction(TransactionFactory.createSendTransaction(ack,
				mTransManager, mConnection));
	}

	/**
	 * A phone SMS arrived; with the message function and SMS capture on it joins the chats.
	 */
	public void onIncomingSms(String from, String body) {
		Context context = getContext();
		// Both the message function and SMS capture must be on; otherwise the SMS is left alone
		// here.
		if (!SettingActivity.getEnbaleMsgSetting(context)
				|| !SettingActivity.getSmsCaptureEnableSetting(context)) {
			return;
		}
		Message msg = new Message(body);
		msg.setOrient(Message.MSG_ORIENT_RECEIVE);
		msg.setTransport(Message.MSG_BY_SMS);
		msg.setContentType(Message.MSG_TYPE_TEXT);
		msg.setIsRead(false);
		// The message gets the time it reached this method, since only sender and body are passed
		// in.
		msg.setDateTime(System.currentTimeMillis());
		receiveMessage(msg, FormatUtil.formatNumber_Filter86(from));
	}

	/**
	 * Stores an incoming message from the given number and gives it to the chat with that
	 * contact, opening one when there is none. Messages from a blocked number only go to the
	 * rubbish box.
	 */
	private void receiveMessage(Message msg, String from) {
		Context context = getContext();
		long accountId = getAccountId();
		// May return null; the message is then stored with the number as its sender name but goes
		// to no chat.
		Contact contact = RpmmsContactListManager.getAndCreateContactByTelNumber(context, from,
				accountId);
		msg.setFrom(new RpmmsIMAddress(from, (byte) 0));
		msg.setFromName(contact != null ? contact.getName() : from);
		msg.setTo(new RpmmsIMAddress(AccountConfigEx.getAccountNumber(context), (byte) 0));
		msg.setToName(context.getResources().getString(R.string.me));
		boolean blocked = isBlocked(context, from);
		msg.setType(blocked ? Message.MSG_TYPE_TRASH : Message.MSG_TYPE_NORMAL);

		// The message is stored even when blocked, as trash, so it shows up only in the rubbish
		// box.
		int id = ImDB.insertMessage(context, msg);
		if (id == ImDB.DB_ERROR) {
			RpmmsLog.e(TAG, "receiveMessage insert message failed", 257);
		} else {
			msg.setID(id);
		}
		if (blocked || contact == null) {
			return;
		}

		// Looks up an open session by address first, then by contact name.
		ChatSession session = getChatSessioin(contact.getName(), from);
		if (session == null) {
			// Marks the contact as chatting with this number before the session is opened;
			// createChatSession then tells every ChatSessionListener.
			ContactDB.setContactChattingStatus(context, contact.getId(), from, true);
			session = createChatSession(contact, from);
		}
		session.onReceiveMessage(msg);
	}

	/**
	 * Returns 0 for null, empty or non-numeric text: "42" gives 42, "12a" gives 0.
	 */
	private static long parseLong(String s) {
		if (s == null || s.length() == 0) {
			return 0;
		}
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
