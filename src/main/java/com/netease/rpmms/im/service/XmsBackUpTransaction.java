package com.netease.rpmms.im.service;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import com.netease.rpmms.im.service.old.AndroidSystemService;

/**
 * Uploads the phone's SMS/MMS for one backup session that the server started with 28/1. One
 * message goes in each 28/2 packet (sequence numbers from 0, the total with sequence 0, the finish
 * flag on the last one); the next packet is sent once the server has answered the previous one.
 * A cancel sends 28/3 unless the server itself cancelled.
 */
public class XmsBackUpTransaction extends AsyncTransaction {

	/**
	 * What to read: type 1 SMS only, 2 MMS only, anything else both. For each box a time range in
	 * ms; a negative value leaves the box out, 0 means no bound.
	 */
	public static class ReadParam {
		public int type;
		public long sms_inbox_start_time;
		public long sms_inbox_end_time;
		public long sms_outbox_start_time;
		public long sms_outbox_end_time;
		public long sms_draft_start_time;
		public long sms_draft_end_time;
		public long mms_inbox_start_time;
		public long mms_inbox_end_time;
		public long mms_outbox_start_time;
		public long mms_outbox_end_time;
		public long mms_draft_start_time;
		public long mms_draft_end_time;
	}

	private static final String TAG = "XmsBackUpTransaction";

	private RpmmsXmsManager mXmsManager;
	private String mSessionId;
	private ReadParam mReadParam;
	/** true: only tell the server that the request is declined */
	private boolean mCancelOnly;

	private SmsMmsBackRead mReader;
	private int mTotal;
	private int mSeq;
	private long mBytes;
	private boolean mFinishSent;
	private boolean mStarted;
	private boolean mEnded;

	private boolean mCancelPending;
	private int mCancelCode;
	private int mCancelType;

	private XmsBackUpTransaction(RpmmsTransactionManager manager,
			RpmmsXmsManager xmsManager, String sessionId, ReadParam param,
			boolean cancelOnly) {
		super(manager);
		mXmsManager = xmsManager;
		mSessionId = sessionId;
		mReadParam = param;
		mCancelOnly = cancelOnly;
	}

	public static XmsBackUpTransaction createXmsBackup(
			RpmmsTransactionManager manager, RpmmsXmsManager xmsManager,
			Packet startPacket) {
		ReadParam param = new ReadParam();
		String sessionId = parseStartPacket(startPacket, param);
		return new XmsBackUpTransaction(manager, xmsManager, sessionId, param,
				false);
	}

	public static XmsBackUpTransaction createXmsBackupCancel(
			RpmmsTransactionManager manager, Packet startPacket) {
		ReadParam param = new ReadParam();
		String sessionId = parseStartPacket(startPacket, param);
		return new XmsBackUpTransaction(manager, null, sessionId, param, true);
	}

	/**
	 * Reads the 28/1 body: one Property with the session id, backup type and time ranges. A
	 * missing time means no bound.
	 */
	private static String parseStartPacket(Packet packet, ReadParam param) {
		String sessionId = null;
		try {
			Property p = packet.getProp();
			sessionId = p.getStringUTF8(IMProtocol.TAG_SESSIONID);
			param.type = p.getInt(IMProtocol.TAG_BACKUP_TYPE);
			param.sms_inbox_start_time = getTime(p, IMProtocol.TAG_SMS_INBOX_START_TIME);
			param.sms_inbox_end_time = getTime(p, IMProtocol.TAG_SMS_INBOX_END_TIME);
			param.sms_outbox_start_time = getTime(p, IMProtocol.TAG_SMS_OUTBOX_START_TIME);
			param.sms_outbox_end_time = getTime(p, IMProtocol.TAG_SMS_OUTBOX_END_TIME);
			param.sms_draft_start_time = getTime(p, IMProtocol.TAG_SMS_DRAFT_START_TIME);
			param.sms_draft_end_time = getTime(p, IMProtocol.TAG_SMS_DRAFT_END_TIME);
			param.mms_inbox_start_time = getTime(p, IMProtocol.TAG_MMS_INBOX_START_TIME);
			param.mms_inbox_end_time = getTime(p, IMProtocol.TAG_MMS_INBOX_END_TIME);
			param.mms_outbox_start_time = getTime(p, IMProtocol.TAG_MMS_OUTBOX_START_TIME);
			param.mms_outbox_end_time = getTime(p, IMProtocol.TAG_MMS_OUTBOX_END_TIME);
			param.mms_draft_start_time = getTime(p, IMProtocol.TAG_MMS_DRAFT_START_TIME);
			param.mms_draft_end_time = getTime(p, IMProtocol.TAG_MMS_DRAFT_END_TIME);
		} catch (Exception e) {
			RpmmsLog.e(TAG, "parse start upload packet error: " + e, 4369);
		}
		RpmmsLog.log("xms backup session: " + sessionId + " type: " + param.type);
		return sessionId;
	}

	private static long getTime(Property p, int tag) throws IOException {
		String s = p.getStringUTF8(tag);
		if (s == null || s.length() == 0) {
			return 0;
		}
		return Long.parseLong(s);
	}

	public String getSessionID() {
		return mSessionId;
	}

	/**
	 * cancelCode 0: cancelled here (the server is told with 28/3 and cancelType), 1: cancelled by
	 * the server. A running upload stops at once; one not begun yet only sends 28/3 when begun.
	 */
	public void cancel(int cancelCode, int cancelType) {
		RpmmsLog.log("xms backup cancel: code " + cancelCode + " type " + cancelType);
		boolean requeue;
		synchronized (this) {
			if (mEnded || mCancelPending) {
				return;
			}
			super.cancel();
			mCancelPending = true;
			mCancelCode = cancelCode;
			mCancelType = cancelType;
			requeue = mStarted;
		}
		if (requeue) {
			// a fresh serial: the answer to the packet in flight no longer matters
			reassignTransaction(getId());
		}
	}

	@Override
	public void onTransact() {
		boolean cancel;
		synchronized (this) {
			if (mEnded) {
				return;
			}
			cancel = mCancelPending;
			mStarted = true;
		}
		if (mCancelOnly) {
			sendPacket(IMProtocol.getInstance().getCancelUploadPacket(mSessionId,
					IMProtocol.XMS_CANCEL_BY_USER));
			finish();
			return;
		}
		if (cancel) {
			doCancel();
			return;
		}
		try {
			if (mReader == null) {
				mReader = new SmsMmsBackRead(AndroidSystemService.getInstance()
						.getContext(), mReadParam, getUserId());
				mTotal = mReader.getSmsCounts() + mReader.getMmsCounts();
				mSeq = 0;
				mBytes = 0;
				RpmmsLog.log("xms backup total: " + mTotal);
			}
			sendNext();
		} catch (Exception e) {
			RpmmsLog.e(TAG, "xms backup read error: " + e, 4369);
			sendPacket(IMProtocol.getInstance().getCancelUploadPacket(mSessionId,
					IMProtocol.XMS_CANCEL_BY_ERROR));
			finish();
			mXmsManager.notifyError(new RpmmsErrorInfo(RpmmsErrorInfo.XMS_BACKUP_ERROR));
		}
	}

	private void sendNext() throws IOException {
		SmsMmsBackRead.SmsContent sms = null;
		SmsMmsBackRead.MmsContent mms = null;
		// all SMS first, then the MMS
		if (mReader.getSmsLeaves() > 0) {
			sms = mReader.readSms();
		}
		if (sms == null && mReader.getMmsLeaves() > 0) {
			mms = mReader.readMms();
		}
		boolean finish = (sms == null && mms == null)
				|| (mReader.getSmsLeaves() + mReader.getMmsLeaves() <= 0);
		Packet packet = IMProtocol.getInstance().getUploadPacket(mSessionId,
				mSeq, finish, mTotal);
		if (sms != null) {
			packet.putProp(IMProtocol.getInstance().getSmsPayLoadPacket(
					sms.mAddress, sms.mName, sms.mDate, sms.mFolder, sms.mBody,
					sms.mRead));
			if (sms.mBody != null) {
				mBytes += sms.mBody.getBytes("utf-8").length;
			}
		} else if (mms != null) {
			packet.putProp(IMProtocol.getInstance().getMMSPayLoadPacket(
					mms.mAddress, mms.mName, mms.mDate, mms.mFolder,
					mms.mFiles.size(), mms.mRead));
			for (SmsMmsBackRead.MmsContent.FileInfo file : mms.mFiles) {
				byte[] data = readAll(file.in);
				String encode = null;
				if (file.mimeType != null && file.mimeType.startsWith("text/")) {
					encode = "utf-8";
				}
				packet.putProp(IMProtocol.getInstance().getMMSFilePacket(
						file.fileName, data.length, file.mimeType, encode));
				packet.putVarbin32(data);
				mBytes += data.length;
			}
		}
		mFinishSent = finish;
		sendPacket(packet);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		if (in == null) {
			return new byte[0];
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private void doCancel() {
		if (mCancelCode == 0) {
			sendPacket(IMProtocol.getInstance().getCancelUploadPacket(mSessionId,
					mCancelType));
		}
		boolean running = mReader != null;
		finish();
		// a request refused before it ran has no one waiting for the result
		if (running && mXmsManager != null) {
			mXmsManager.notifyMessage(2002, null);
		}
	}

	private void finish() {
		synchronized (this) {
			mEnded = true;
		}
		if (mReader != null) {
			mReader.close();
		}
		mTransManager.endClientTransaction(this);
	}

	@Override
	protected void notifySuccessResponse(Packet packet) {
		synchronized (this) {
			if (mEnded || mCancelPending) {
				return;
			}
		}
		++mSeq;
		mXmsManager.notifyMessage(2001, mSeq + "/" + mTotal + "/" + mBytes);
		if (mFinishSent) {
			finish();
			mXmsManager.notifyMessage(2003, null);
		} else {
			reassignTransaction(packet);
		}
	}

	@Override
	protected void notifyErrorResponse(RpmmsErrorInfo errorInfo) {
		synchronized (this) {
			if (mEnded) {
				return;
			}
		}
		RpmmsLog.e(TAG, "xms backup error: " + errorInfo.getCode(), 4369);
		finish();
		if (mXmsManager != null) {
			mXmsManager.notifyError(new RpmmsErrorInfo(RpmmsErrorInfo.XMS_BACKUP_ERROR));
		}
	}

	@Override
	public void onResponseError(RpmmsErrorInfo errorInfo) {
	}

	@Override
	public void onResponseOk(Packet packet) {
	}
}
