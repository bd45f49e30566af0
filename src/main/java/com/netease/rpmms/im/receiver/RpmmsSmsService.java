/*
 * Bridges the app's messaging engine to the Android SMS system. Outgoing text is sent through
 * SmsManager and recorded as a row in the system sent box, and broadcast results for that row
 * update its status and fire a failure callback stored under the row's id. Incoming SMS broadcasts
 * are joined into one body and handed to every registered listener. A ContentObserver on the SMS
 * provider can mark new inbox rows read, and copies sent-box rows the app did not create into the
 * app's own message table. The first listener added registers both receivers and starts the
 * observer, and removing the last one calls stop(), which undoes all of that.
 */
package com.netease.rpmms.im.receiver;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Handler;
import android.provider.BaseColumns;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import com.netease.rpmms.im.engine.BlackList;
import com.netease.rpmms.im.engine.Contact;
import com.netease.rpmms.im.engine.Message;
import com.netease.rpmms.im.engine.SmsService;
import com.netease.rpmms.im.provider.ImDB;
import com.netease.rpmms.im.provider.rpmms;
import com.netease.rpmms.im.service.FormatUtil;
import com.netease.rpmms.im.service.IMProtocol;
import com.netease.rpmms.im.service.RpmmsContactListManager;
import com.netease.rpmms.im.service.RpmmsIMAddress;
import com.netease.rpmms.im.service.RpmmsLog;
import com.netease.rpmms.loginex.AccountConfigEx;
import com.netease.rpmms.tools.SettingActivity;
import com.netease.rpmms.util.Helpers;
import com.netease.rpmms16.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements SmsService on top of the platform SMS provider; the receivers and observer are built
 * once in the constructor and registered or unregistered as listeners come and go.
 */
public class RpmmsSmsService implements SmsService {
    public static final String TAG = "RpmmsSmsService";
    /**
     * Only used by isSmsProviderUri in the shown code; inserts go to the sent box URI instead.
     */
    public static final Uri SMS_OUTBOX_CONTENT_URI = Uri.parse("content://sms/outbox");
    public static final Uri SMS_SENT_CONTENT_URI = Uri.parse("content://sms/sent");
    public static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";
    /**
     * Private actions carried by the sent and delivery PendingIntents built in sendSms;
     * SmsSentStatusReceiver's filter lists both.
     */
    private static final String SMSTEXT_STATUS_RECEIVED_ACTION = "com.android.im.SmsService.SMSTEXT_STATUS_RECEIVED";
    private static final String SMSTEXT_SENT_ACTION = "com.android.im.SmsService.SMSTEXT_SENT_ACTION";
    public static final String ADDRESS = "address";
    public static final String PERSON = "person";
    public static final String BODY = "body";
    public static final String READ = "read";
    public static final String PERSON_ID = "person";
    public static final String DATE = "date";

    public static final String SUBJECT = "subject";
    public static final String THREAD_ID = "thread_id";
    public static final String SMSSTATUS = "status";
    /**
     * Values written to the provider's status column: a new outgoing row starts as STATUS_PENDING
     * and the sent receiver turns it into STATUS_COMPLETE or STATUS_FAILED.
     */
    public static final int STATUS_COMPLETE = 0;
    public static final int STATUS_FAILED = 0x80;
    public static final int STATUS_NONE = -1;
    public static final int STATUS_PENDING = 0x40;
    
    /**
     * Values written to the provider's type column by moveMessageToFolder, which rejects any code
     * not listed here.
     */
    public static final int MESSAGE_TYPE_DRAFT = 3;
    public static final int MESSAGE_TYPE_ALL = 0;
    public static final int MESSAGE_TYPE_FAILED = 5;
    public static final int MESSAGE_TYPE_INBOX = 1;
    public static final int MESSAGE_TYPE_OUTBOX = 4;
    public static final int MESSAGE_TYPE_QUEUED = 6;
    public static final int MESSAGE_TYPE_SENT = 2;
    /**
     * Read by the receivers and changed by addSmsListener, removeSmsListener and stop; an empty
     * list means the receivers and observer are not registered.
     */
    ArrayList<SmsListener> mListeners;
    private SmsSentStatusReceiver mSmsSentStatusReceiver;
    private IntentFilter mIntentFilterSmsSentStatus;
    private static final String[] ID_PROJECTION = {BaseColumns._ID};
    private final static Uri STATUS_URI = Uri.parse("content://sms/status");
    /**
     * Callbacks stored under the numeric id parsed from the sent-box row URI; an entry is removed
     * once a sent result for that id is handled, or by stop.
     */
    HashMap<Long, SmsSendFailureCallback> mFailureCallbacks;
    private Context mContext;
    /**
     * Set under the object lock when the first listener registers, and checked by stop so it
     * unregisters only what was registered.
     */
    private boolean mStarted = false;
    private SmsReceiver mSmsReceiver;
    private IntentFilter mIntentFilterSmsRecv;
    /**
     * Reported by getMaxSmsLength; sendSms itself does not use it and splits long text with
     * SmsManager.divideMessage.
     */
    private static final int sMaxSmsLength = 133;
    private static long sNextMsgId = 0;
    
    //add for androidIM sms
    private SmsObserver mSmsObserver;
    /**
     * Inserts a message into the sent box.
     *
     * @param resolver
     * @param address
     * @param body
     * @param subject
     * @param date
     * @param deliveryReport
     * @return the URL for the inserted item
     * @throws SQLiteException
     */
    private static Uri addMessageToSmsOutbox(ContentResolver resolver,
                                             String address, String body, String subject,
                                             Long date, boolean deliveryReport, long threadId, boolean read_status)
            throws SQLiteException {
        // Despite the name, the row goes to the sent box URI and is always marked read;
        // read_status picks the status, so sendSMS (true) stores STATUS_COMPLETE while sendSms
        // (false) stores STATUS_PENDING for the sent receiver to settle later.
        return addMessageToUri(resolver, SMS_SENT_CONTENT_URI,
                address, body, subject, date, true /* read */,
                deliveryReport, threadId, read_status);
    }
    
    
    private static Uri addMessageToUri(ContentResolver resolver,
                                       Uri uri, String address, String body, String subject,
                                       Long date, boolean read, boolean deliveryReport, long threadId, boolean read_status)
            throws SQLiteException {
        // The capacity is only a sizing hint; at most seven columns are put: address, date, read,
        // subject, body, status and thread_id.
        ContentValues values = new ContentValues(7);
        
        values.put(ADDRESS, address);
        
        // A null date leaves the column out of the insert instead of writing a null.
        if (date != null) {
            values.put(DATE, date);
        }
        
        values.put(READ, read ? 1 : 0);
        
        values.put(SUBJECT, subject);
        values.put(BODY, body);
        if(read_status) {
            values.put(SMSSTATUS, STATUS_COMPLETE);
            
        } else {
            values.put(SMSSTATUS, STATUS_PENDING);
        }
        
        
        // -1 means no thread is given and the column is left out; every caller in this class
        // passes -1.
        if (threadId != -1L) {
            values.put(THREAD_ID, threadId);
        }
        
        // Returns the new row's URI, or null when the insert fails; callers parse its trailing id
        // to key callbacks and link the app's own row.
        return resolver.insert(uri, values);
    }
    
    /**
     * Turns the "pdus" extra of an SMS_RECEIVED broadcast into one SmsMessage per PDU, kept in PDU
     * order so multipart pieces stay in sequence; any exception or OutOfMemoryError while parsing
     * yields null rather than a partial array.
     */
    public static final SmsMessage[] getMessagesFromIntent(Intent intent) {
        Object[] objArray = (Object[])intent.getSerializableExtra("pdus");
        byte[][] pduObjs = new byte[objArray.length][];
        for (int i = 0; i < objArray.length; i++) {
            pduObjs[i] = (byte[]) objArray[i];
        }
        byte[][] pdus = new byte[pduObjs.length][];
        final int pduCount = pdus.length;
        
        SmsMessage[] msgs = null;
        try {
            msgs = new SmsMessage[pduCount];
            for (int i = 0; i < pduCount; i++) {
                pdus[i] = pduObjs[i];
                msgs[i] = SmsMessage.createFromPdu(pdus[i]);
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            RpmmsLog.e(TAG, "getMessagesFromIntent OutOfMemoryError"+e.getMessage(),4369);
            msgs = null;
        } catch (Exception e) {
            e.printStackTrace();
            RpmmsLog.e(TAG, "getMessagesFromIntent Exception"+e.getMessage(),4369);
            msgs = null;
        } 
        return msgs;
    }
    /**
     * Only builds the receivers, filters and observer; nothing is registered until the first
     * addSmsListener call.
     */
    public RpmmsSmsService(Context context) {
        mContext = context;
        
        mSmsReceiver = new SmsReceiver();
        mIntentFilterSmsRecv = new IntentFilter();
        mIntentFilterSmsRecv.addAction(SMS_RECEIVED_ACTION);
        
        // add for senting sms
        mSmsSentStatusReceiver = new SmsSentStatusReceiver();
        mIntentFilterSmsSentStatus = new IntentFilter();
        mIntentFilterSmsSentStatus.addAction(SMSTEXT_SENT_ACTION);
        mIntentFilterSmsSentStatus.addAction(SMSTEXT_STATUS_RECEIVED_ACTION);
        try {
            // With a data type added, the filter matches only broadcasts whose resolved MIME type
            // is an SMS item; the PendingIntents carry the sent-box row URI as their data.
            mIntentFilterSmsSentStatus.addDataType("vnd.android.cursor.item/sms");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            e.printStackTrace();
        }
        RpmmsLog.v(TAG, "RpmmsSmsService new SmsObserver",4369);
        // The handler on the main looper makes onChange run on the main thread; the current time
        // becomes the first cutoff for inbox updates.
        mSmsObserver = new SmsObserver(new Handler(mContext.getMainLooper()), mContext, System.currentTimeMillis());
        mListeners = new ArrayList<SmsListener>();

        mFailureCallbacks = new HashMap<Long,SmsSendFailureCallback>();
    }
    
    /**
     * Synchronized so concurrent callers get distinct ids; returns the value before the increment,
     * so the first call yields 0.
     */
    private static synchronized long genMsgId() {
        return sNextMsgId++;
    }
    
    private static void log(String msg) {
        RpmmsLog.d(TAG, "[SmsService]"+FormatUtil.markMessage(msg),4369);
    }
    
    /* check whether the message is moved successfully */
    private boolean moveMessageToFolder(Context context, Uri uri, int folder) {
        // Returns true only when exactly one row was updated. Inbox and draft change only the
        // type; outbox and sent also set read to 1; failed and queued set read to 0; any other
        // code returns false without touching the provider. For example, a radio-off result moves
        // the row to MESSAGE_TYPE_QUEUED with read 0.
        if (uri == null) {
            return false;
        }
        
        boolean markAsUnread = false;
        boolean markAsRead = false;
        switch(folder) {
        case MESSAGE_TYPE_INBOX:
        case MESSAGE_TYPE_DRAFT:
            break;
        case MESSAGE_TYPE_OUTBOX:
        case MESSAGE_TYPE_SENT:
            markAsRead = true;
            break;
        case MESSAGE_TYPE_FAILED:
        case MESSAGE_TYPE_QUEUED:
            markAsUnread = true;
            break;
        default:
            return false;
        }
        
        ContentValues values = new ContentValues(2);
        
        values.put("type", Integer.valueOf(folder));
        if (markAsUnread) {
            values.put(READ, Integer.valueOf(0));
        } else if (markAsRead) {
            values.put(READ, Integer.valueOf(1));
        }
        
        int rows = context.getContentResolver().update(uri, values, null, null);
        return rows == 1;
    }
    private void notifySms(String from, String body) {
        RpmmsLog.v(TAG, "notifySms from="+FormatUtil.markNumber(from)+",body="+FormatUtil.markMessage(body),4369);
        // A missing or empty sender or a null body is dropped; an empty body still reaches
        // listeners.
        if(from==null || from.length()<=0 || body == null) {
            RpmmsLog.e(TAG, "notifySms error,from or body =null,from="+FormatUtil.markNumber(from)+",body="+FormatUtil.markMessage(body),4369);
            return;
        }
        
        for(SmsListener l : mListeners) {
            l.onIncomingSms(from, body);
        }
    }
    // sends a text message and records it in the sent box
    public static void sendSMS(String strDestinationAddress,
                String strMessage,Context context) {
        // Fire-and-forget: no sent or delivery intents are passed, so no status broadcast or
        // callback follows, and the sent-box row is written only after sendTextMessage returns,
        // already marked complete.
        SmsManager manage = SmsManager.getDefault();
        manage.sendTextMessage(strDestinationAddress, null, strMessage, null, null);
        addMessageToSmsOutbox(context.getContentResolver(), strDestinationAddress, strMessage,
                null, System.currentTimeMillis(), true, -1, true);
    }
    
    @Override
    public void addSmsListener(SmsListener listener) {
        // A listener already in the list is ignored, so registration happens once. Only the
        // transition from no listeners to one registers both receivers and starts the observer.
        RpmmsLog.v(TAG, "addSmsListener Enter into",4369);
        if (mListeners.contains(listener)) {
            return;
        }
        
        if (mListeners.isEmpty()) {
            mContext.registerReceiver(mSmsReceiver, mIntentFilterSmsRecv);
            mContext.registerReceiver(mSmsSentStatusReceiver, mIntentFilterSmsSentStatus);
            // Resets the inbox cutoff so only SMS from now on are marked read; startListening
            // resets it again if it actually starts.
            mSmsObserver.setRecvCheckTime(System.currentTimeMillis());
            mSmsObserver.startListening();
            RpmmsLog.log("registerReceiver");
        }
        
        // mStarted is set under the same lock stop() holds, so stop sees that registration
        // happened.
        synchronized(this) {
            mStarted = true;
        }
        
        mListeners.add(listener);
    }
    
    @Override
    public void addSmsListener(String number, int timeout, SmsListener listener) {
        
    }
    @Override
    public int getMaxSmsLength() {
        return sMaxSmsLength;
    }
    
    @Override
    public void removeSmsListener(SmsListener listener) {
        // Removing an unknown listener does nothing; removing the last one calls stop(), which
        // also clears callbacks.
        if (mListeners.contains(listener) == false) {
            return;
        }
        
        mListeners.remove(listener);
        if (mListeners.isEmpty()) {
            stop();
        }
    }
    
    @Override
    public void sendSms(String dest, int timeout, byte[] data) {
        // Delegates to the four-argument overload with no failure callback.
        sendSms(dest, timeout, data, null);
    }
    
    @Override
    public void sendSms(String dest, int timeout, byte[] data, SmsSendFailureCallback cb) {

    }
    
    /** sending sms
     * 1、splits the content into several parts if it is too long
     * 2、monitor whether these strings are sent successfully
     */
    @Override
    public void sendSms(String address, String content, SmsSendFailureCallback cb,
                        int msgDbId) {
        // Steps: insert a pending row in the sent box, link its id to the app's message row, split
        // the text, attach per-part result intents, send, then store the callback under the row
        // id. The order matters because the row URI is the data of every result intent.
        RpmmsLog.v(TAG, "RpmmsSmsService sendSms,dest="+FormatUtil.markNumber(address)+",data="+FormatUtil.markMessage(content),4369);
        SmsManager manage = SmsManager.getDefault();
        Uri token = null;
        try {
            token = addMessageToSmsOutbox(mContext.getContentResolver(),
                    address, content, null, System.currentTimeMillis(), true, -1, false);
        } catch (SQLiteException e) {
            RpmmsLog.e(TAG, "RpmmsSmsService sendSms SQLiteException:"+e.toString(),4369);
        }
        // A failed insert does not stop the send, but the result intents then carry no data, so
        // SmsSentStatusReceiver rejects them and no callback is stored.
        if(token==null) {
            RpmmsLog.e(TAG, "RpmmsSmsService sendSms insert uri = null",4369);
        } else {
            // Links only when the caller passed a positive app message id; the system row id is
            // narrowed to int for the smsid column.
            if (msgDbId > 0) {
                int sysSmsId = (int) ContentUris.parseId(token);
                updateSysSmsIdAndTransport(mContext, msgDbId, sysSmsId);
            }
        }
        // Splits the text into pieces that each fit one SMS; strCount is the number of parts that
        // sendMultipartTextMessage sends.
        ArrayList<String> divideContents = manage.divideMessage(content);
        int strCount = divideContents.size();
        RpmmsLog.i(TAG, "RpmmsSmsService sendSms messageCount="+strCount, 4369);
        ArrayList<PendingIntent> markSentIntents = new ArrayList<PendingIntent>(strCount);
        ArrayList<PendingIntent> markDeliveredIntents = new ArrayList<PendingIntent>(strCount);
        PendingIntent markSentIntent = null;
        PendingIntent markDeliveredIntent = null;
        // Every part gets intents with the same action, data URI and request code, so getBroadcast
        // returns matching PendingIntents and each part's result arrives as a broadcast for the
        // same row URI. The first SENT result handled removes the callback, so later parts'
        // results find none.
        for (int i = 0; i < strCount; i++) {
            markDeliveredIntent = PendingIntent.getBroadcast(mContext, 0,
                    new Intent(SMSTEXT_STATUS_RECEIVED_ACTION, token), 0);
            markSentIntent = PendingIntent.getBroadcast(mContext, 0,
                    new Intent(SMSTEXT_SENT_ACTION, token), 0);
            markDeliveredIntents.add(markDeliveredIntent);
            markSentIntents.add(markSentIntent);
        }
        manage.sendMultipartTextMessage(address, null, divideContents, markSentIntents, markDeliveredIntents);

        // The callback is stored after the send call; it is keyed by the row id that the sent
        // receiver parses back from the intent data.
        if (cb != null && token != null) {
            mFailureCallbacks.put(ContentUris.parseId(token), cb);
        }
    }
    /**
     * Single-part variant: it stops before sending if the row insert fails, always links the app
     * row whatever msgDbId is, and stores the callback before sending.
     */
    public void sendSms_bak(String address, String content, SmsSendFailureCallback cb,
                        int msgDbId) {
        RpmmsLog.v(TAG, "RpmmsSmsService sendSms,dest=" + FormatUtil.markNumber(address) +
                ",data=" + FormatUtil.markMessage(content), 4369);
        SmsManager manage = SmsManager.getDefault();
        Uri token = null;
        try {
            token = addMessageToSmsOutbox(mContext.getContentResolver(), address, content,
                    null, System.currentTimeMillis(), true, -1, false);
        } catch (SQLiteException e) {
            RpmmsLog.e(TAG, "RpmmsSmsService sendSms SQLiteException:" + e.toString(), 4369);
        }
        if (token == null) {
            RpmmsLog.e(TAG, "RpmmsSmsService sendSms insert uri = null", 4369);
            return;
        }
        
        int sysSmsId = (int) ContentUris.parseId(token);
        updateSysSmsIdAndTransport(mContext, msgDbId, sysSmsId);

        PendingIntent mSentIntent = PendingIntent.getBroadcast(mContext, 0,
                new Intent(SMSTEXT_SENT_ACTION, token), 0);
        PendingIntent mDeliveryIntent = PendingIntent.getBroadcast(mContext, 0,
                new Intent(SMSTEXT_STATUS_RECEIVED_ACTION, token), 0);
        if (cb != null) {
            mFailureCallbacks.put(ContentUris.parseId(token), cb);
        }
        manage.sendTextMessage(address, null, content, mSentIntent, mDeliveryIntent);
    }

    /**
     * Accepts only non-null URIs whose scheme and authority match the sent box URI, such as a row
     * URI with an id appended; path and id are not checked.
     */
    private static boolean isSmsProviderUri(Uri uri) {
        return uri != null
                && SMS_SENT_CONTENT_URI.getScheme().equals(uri.getScheme())
                && SMS_SENT_CONTENT_URI.getAuthority().equals(uri.getAuthority());
    }

    /**
     * Writes the system SMS row id and transport value into the app's Im row whose _id equals
     * rpmmsMsgId; returns the number of rows updated, which is 0 if no such row exists.
     */
    private int updateSysSmsIdAndTransport(Context context, int rpmmsMsgId, int sysSmsId) {
        ContentValues values = new ContentValues(2);
        values.put("smsid", sysSmsId);
        values.put("transport", (byte) 1);

        String strs[] = {Integer.toString(rpmmsMsgId)};
        return context.getContentResolver().update(
            rpmms.Im.CONTENT_URI, values, "_id=?", strs);
    }

    /**
    * receiver monitor listener whether the broadcasts are sent successfully out
    * or not.
    */
	private final class SmsSentStatusReceiver extends BroadcastReceiver 
	{
	    /**
	     * Sets only the status column: STATUS_FAILED when failed is true, otherwise
	     * STATUS_COMPLETE.
	     */
	    private void UpdateSMSStatus(Context context, Uri uri, boolean failed)
	    {
	        ContentValues values = new ContentValues(1);
	        values.put(SMSSTATUS, failed ?
	                STATUS_FAILED : STATUS_COMPLETE);
	        context.getContentResolver().update(uri, values, null, null);
	    }
        /**
         * 6 counts as success, and onReceive passes it for Activity.RESULT_OK; any other code goes
         * to onFailure unchanged. Nothing happens when no callback was stored for the row.
         */
        private void processResult(Context context,
                SmsSendFailureCallback cb, int err, Uri messageUri) {
            if (6 == err) {
                if (cb != null) {
                    mFailureCallbacks.remove(ContentUris.parseId(messageUri));
                    cb.onSuccess();
                }
            } else {
                if (cb != null) {
                    cb.onFailure(err);
                    mFailureCallbacks.remove(ContentUris.parseId(messageUri));
                }
            }
        }
		@Override
		public void onReceive(Context context, Intent intent) {
            RpmmsLog.log("============SmsSentStatusReceiver onReceive"+intent.getAction());
            // Drops broadcasts whose data is not an SMS provider URI, including those from a send
            // whose row insert failed.
            if (!isSmsProviderUri(intent.getData())) {
                RpmmsLog.e(TAG, "SmsSentStatusReceiver onReceive unexpected data uri", 4369);
                return;
            }
	        int resultCode;
	        long token = -1;
            if (SMSTEXT_SENT_ACTION.equals(intent.getAction())) {
	            Uri messageUri = intent.getData();
                token = ContentUris.parseId(intent.getData());
	            // The result code that SmsManager set on the sent PendingIntent for this part.
	            resultCode = getResultCode();
                SmsSendFailureCallback cb = mFailureCallbacks
                        .get(token);
                
	            // Generic failure moves the row to the failed folder; radio off and no service
	            // queue it; a null PDU only marks the status failed; success marks it complete.
	            if (resultCode == SmsManager.RESULT_ERROR_GENERIC_FAILURE) {
                    processResult(context, cb, SmsManager.RESULT_ERROR_GENERIC_FAILURE,
                            messageUri);
	                RpmmsLog.log("Send SMS Result:RESULT_ERROR_GENERIC_FAILURE");
	                moveMessageToFolder(context,  messageUri, MESSAGE_TYPE_FAILED);
	            } else if (resultCode == SmsManager.RESULT_ERROR_RADIO_OFF) {
                    processResult(context, cb, SmsManager.RESULT_ERROR_RADIO_OFF,
                            messageUri);
	                RpmmsLog.log("Send SMS Result:RESULT_ERROR_RADIO_OFF");
	                moveMessageToFolder(context,  messageUri, MESSAGE_TYPE_QUEUED);
	            } else if (resultCode == SmsManager.RESULT_ERROR_NULL_PDU) {
                    processResult(context, cb, SmsManager.RESULT_ERROR_NULL_PDU,
                            messageUri);
	                RpmmsLog.log("Send SMS Result:RESULT_ERROR_NULL_PDU");
	                UpdateSMSStatus(context, messageUri, true);
	            } else if (resultCode == SmsManager.RESULT_ERROR_NO_SERVICE) {
                    processResult(context, cb, SmsManager.RESULT_ERROR_NO_SERVICE,
                            messageUri);
                    RpmmsLog.log("Send SMS Result:RESULT_ERROR_NO_SERVICE");
                    moveMessageToFolder(context, messageUri, MESSAGE_TYPE_QUEUED);
	            } else if (resultCode == Activity.RESULT_OK) {
                    processResult(context, cb, 6,
                            messageUri);
                    RpmmsLog.log("Send SMS Result:SUCCESS");
                    UpdateSMSStatus(context, messageUri, false);
	            } else {
                    // An unrecognized code reports failure 5 and leaves the row unchanged.
                    if (cb != null) {
                        cb.onFailure(5);
                    }
	                RpmmsLog.log("Send SMS Result:Unknown Result code="+resultCode);
	            }
                // Also covers the unknown-code branch, where processResult does not run; in the
                // other branches the entry is already gone.
                if (cb != null) {
                    mFailureCallbacks.remove(token);
                }
            } else if (SMSTEXT_STATUS_RECEIVED_ACTION.equals(intent.getAction())) {
	            Uri messageUri = intent.getData();
	            // The delivery report arrives as the "pdu" extra; a missing or empty one is
	            // ignored and the row keeps its status.
	            byte[] pdu = intent.getByteArrayExtra("pdu");
	            if ( pdu == null || pdu.length <= 0 ) {
	                RpmmsLog.log("SmsSentStatusReceiver SMSTEXT_STATUS_RECEIVED_ACTION pdu=null");
	                return;
	            }
                updateMessageStatus(context, messageUri, pdu);
	        }
	    }
	}

    /**
     * Turns SMS_RECEIVED broadcasts into one notifySms call per broadcast.
     */
    private final class SmsReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            RpmmsLog.log("============ SmsReceiver onReceive" + intent.getAction());
            if (SMS_RECEIVED_ACTION.equals(intent.getAction())) {
                // Skips parsing when nobody is listening, for example in the short gap before
                // stop() unregisters.
                if (mListeners.isEmpty()) {
                    RpmmsLog.d(TAG, "sms received mListeners is empty", 4369);
                    return;
                }
                SmsMessage[] messages = getMessagesFromIntent(intent);
                // Make sure the data is valid
                if (messages == null || messages.length < 1) {
                    return;
                }
                try {
                    StringBuilder body = new StringBuilder();
                    String from = null;
                    // The sender comes from the first PDU and bodies are joined in PDU order, so
                    // parts "Hel" and "lo" reach listeners as one "Hello"; parts with a null body
                    // are skipped.
                    from = messages[0].getDisplayOriginatingAddress();
                    for (SmsMessage msg : messages) {
                        String temp = msg.getDisplayMessageBody();
                        if (temp != null) {
                            body.append(temp);
                        }
                    }
                    notifySms(from, body.toString());
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    RpmmsLog.e(TAG, "SmsReceiver onReceive NullPointerException: " + e.getMessage(),
                            4369);
                } catch (Exception e) {
                    e.printStackTrace();
                    RpmmsLog.e(TAG, "SmsReceiver onReceive NullPointerException: " + e.getMessage(),
                            4369);
                }
            }
        }
    }
    
    /**
     * Does nothing unless addSmsListener started things; otherwise it unregisters both receivers,
     * stops the observer and empties listeners and callbacks, so the next addSmsListener registers
     * everything again.
     */
    synchronized public void stop() {
        if (!mStarted) {
            return;
        }
        mContext.unregisterReceiver(mSmsReceiver);
        // add for senting sms
        mContext.unregisterReceiver(mSmsSentStatusReceiver);
        mSmsObserver.stopListening();
        mListeners.clear();
        mFailureCallbacks.clear();
        mStarted = false;
    }
    /**
     * Watches the whole SMS provider. Inbox changes are marked read while capture is on, and new
     * sent-box rows from outside the app are imported into the app's database.
     */
    public class SmsObserver extends ContentObserver {
        private Context mContext;
        private ContentResolver mContentResolver;
        private boolean mStartListening = false;
        /**
         * Epoch milliseconds; inbox rows dated at or after this are marked read, and each pass
         * moves it to the current time.
         */
        private long mRecvTimeUpdate = -1;
        private final Uri SMS_SENDURI = Uri.parse( "content://sms/sent" );
        /**
         * Highest sent-box _id already handled; 0 means not yet loaded, and only rows with a
         * larger id are imported.
         */
        private long mLatestSmsId = 0;
        public SmsObserver(Handler handler,Context context,long recvTimeUpdate) {
            super(handler);
            mContext = context;
            mContentResolver = mContext.getContentResolver();
            mLatestSmsId = 0;
            setRecvCheckTime(recvTimeUpdate);
        }

        /**
         * Loads the current maximum sent-box _id lazily when the watermark is unset, so a first
         * pass does not import the whole history.
         */
        public long getLastSysSmsId() {
            if (mLatestSmsId <= 0) {
                mLatestSmsId = ImDB.getMaxValueofOneColumn(mContext, SMS_SENDURI, "_id");
            }
            return mLatestSmsId;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            RpmmsLog.v(TAG, "SmsObserver onChange ",4369);
            // Both import and inbox marking need the first two settings; inbox marking also
            // requires SMS notification to be off.
            boolean isEnbaleMsgSetting = SettingActivity.getEnbaleMsgSetting(mContext);
            boolean isSmsCaptureEnable = SettingActivity.getSmsCaptureEnableSetting(mContext);
            boolean isEnbaleSmsNotification = SettingActivity.getSMSNotificationSetting(mContext);
            
            /*****
             * if user enabled sms system notification, then do not disable it.
             *****/
            if (isEnbaleMsgSetting && isSmsCaptureEnable && !isEnbaleSmsNotification) {
                RpmmsLog.i(TAG, "will disable sms system notification. isImEnabled = "
                        + isEnbaleMsgSetting + ", isSmsNotificationEnabled = "
                        + isEnbaleSmsNotification, 1);
                // Builds an update that sets read to 1 for unread inbox rows dated at or after the
                // cutoff.
                ContentValues contentValues = new ContentValues();
                String whereStatement = null;
                contentValues.put(READ, "1");
                // if sdk version is >= Froyo, we can set "SEEN"
                if (Helpers.checkSDKGreatedThanFroyo()) {
                    contentValues.put("seen", "1");
                    whereStatement = "( " + DATE + " >= ? ) AND (" + READ
                            + " = 0 OR " + "seen" + " = 0 )";
                    RpmmsLog.v(TAG,
                            "SmsObserver onChange,sdk version>=Froyo,update seen=1",
                            4369);
                } else {
                    whereStatement = "( " + DATE + " >= ? ) AND ( " + READ + " = 0 )";
                }

                Uri rcvedSMSInpboxUri = Uri.parse( "content://sms/inbox" );
                RpmmsLog.v(TAG, "SmsObserver onChange,update sms inbox, mRecvTimeUpdate="+Helpers.getDate(mRecvTimeUpdate),4369);
                // For example, with the cutoff at 1000 and unread rows dated 900 and 1200, only
                // the 1200 row is updated; then the cutoff advances, so the next pass covers only
                // newer rows.
                int updateCount = mContentResolver.update(rcvedSMSInpboxUri, contentValues,
                        whereStatement, new String[] {
                            String.valueOf(mRecvTimeUpdate)
                        });
                RpmmsLog.v(TAG, "SmsObserver onChange inbox update new sms count: "+updateCount, 4369);
                mRecvTimeUpdate = System.currentTimeMillis();
            }

            //query new sms from sentbox
            if (isEnbaleMsgSetting && isSmsCaptureEnable) {
                RpmmsLog.v(TAG, "SmsObserver onChange query mLatestSmsId="+mLatestSmsId,4369);
                //load the latest smsid which may some sms(this sms is already existed) do not processed since last time
                final long latestSmsId = getLastSysSmsId();
                long checkSmsDateTime = SettingActivity.getSetCaptureSmsDate(mContext);
                // Selects sent-box rows newer than the watermark and the capture start date whose
                // status is 0 or -1, which skips pending and failed rows, newest first.
                Cursor csr = mContentResolver.query(SMS_SENDURI, new String[] {
                        BaseColumns._ID, DATE, ADDRESS, BODY, "status", "type"
                    }, "_id > ? AND date > ? AND (status = 0 OR status = -1)", new String[] {
                        String.valueOf(latestSmsId), String.valueOf(checkSmsDateTime)
                    }, "_id desc");
                if( csr != null) {
                    RpmmsLog.v(TAG, "SmsObserver onChange sentbox new sms count: "+csr.getCount(),4369);
                    // Rewinds to before the first row so the moveToNext loop visits each row once.
                    csr.moveToPosition(-1);
                    while (csr.moveToNext()) {
                        long id = csr.getLong(csr.getColumnIndexOrThrow(BaseColumns._ID));
                        long date = csr.getLong(csr.getColumnIndexOrThrow(DATE));
                        String sender = csr.getString(csr.getColumnIndexOrThrow(ADDRESS));
                        String body = csr.getString(csr.getColumnIndexOrThrow(BODY));
                        // Rows already linked to an app message, such as those sendSms recorded
                        // through smsid, are skipped without moving the watermark.
                        boolean isExisted = ImDB.checkAndroidSysSmsExistorNot(mContext, id);
                        if (isExisted) {
                            RpmmsLog.v(TAG, "SmsObserver onChange sentbox new sms count system id= "+id+",has already existed",4369);
                            continue;
                        }
                        // Since rows come in descending id order, the first new row raises the
                        // watermark to the highest id seen, and updateLastSysSmsId never lowers
                        // it.
                        if (id > latestSmsId) {
                            updateLastSysSmsId(id);
                        }
                        RpmmsLog.v(TAG, "SmsObserver onChange sentbox new sms count system id= "+id+",a new sms,insert it into DB",4369);

                        // Rows with no address are passed over with no message inserted; the
                        // number is normalized first, then a contact is looked up and created if
                        // none exists.
                        if (sender != null && sender.length() > 0) {
                            sender = FormatUtil.formatNumber_Filter86(sender);
                            long accountId = AccountConfigEx.getAccountID(mContext);
                            Contact recipientContact = RpmmsContactListManager.getFirstContactsByMobile(mContext, sender, accountId);
                            if (recipientContact == null) {
                                recipientContact = RpmmsContactListManager.getAndCreateContactByTelNumber(mContext, sender, accountId);
                            }
                            if (recipientContact != null) {
                                /*****
                                 * FIXME(): how to detect error from FormatUtil.formatNumber_Filter86().
                                 *****/
                                RpmmsIMAddress toIMAddress = new RpmmsIMAddress(sender, (byte) 0);
                                String mAccountStrNumber = AccountConfigEx.getAccountNumber(mContext);
                                RpmmsIMAddress fromIMAddress = new RpmmsIMAddress(mAccountStrNumber, (byte) 0);
                                Message message = new Message();
                                message.setFrom(fromIMAddress);
                                message.setFromName(mContext.getResources().getString(R.string.me));
                                message.setTransport((byte) 1);
                                message.setTo(toIMAddress);
                                message.setToName(recipientContact.getName());
                                /**
                                 * TODO(): this will consume usertime,move it to message-table trigger may be better.
                                 */
                                BlackList blacklist = RpmmsContactListManager.getBlackListByNumber(mContext, message.getTo().getFullName(), accountId);
                                // Type 1 when the recipient has a blacklist entry with NO_OPERATE
                                // or BLACKLIST_ADD, otherwise type 2.
                                if (blacklist !=null && 
                                        (blacklist.getOperate() == BlackList.NO_OPERATE || 
                                        blacklist.getOperate() == IMProtocol.BLACKLIST_ADD)) {
                                    message.setType((byte) 1);
                                } else {
                                    message.setType((byte) 2);
                                }
                                message.setContentType((byte) 1);
                                message.setBody(body);
                                message.setIsRead(true);
                                message.setDateTime(date);
                                message.setOrient((byte) 1);
                                message.setSmsID((int)id);
                                // A failed insert returns -1 and is only logged; the watermark has
                                // already moved past this row, so later passes will not retry it.
                                long messageID = ImDB.insertMessage(mContext, message);
                                if(messageID == -1) {
                                    RpmmsLog.e(TAG, "SmsObserver onChange sentbox sms insertMessageInDb fail:",4369);
                                }
                            }
                        }
                    }
                    csr.close();
                } else {
                    RpmmsLog.e(TAG, "SmsObserver onChange sentbox query cursor =null",4369);
                    // With no cursor the pass ends; the inbox update above has already run.
                    return;
                }
            }
        }

        /**
         * Sets the epoch-millisecond cutoff used by the next inbox update in onChange.
         */
        public void setRecvCheckTime( long recvTimeUpdate) {
            mRecvTimeUpdate = recvTimeUpdate;
        }

        /**
         * Starting twice is ignored. The watermark is seeded from the current maximum sent-box id
         * so existing rows are never imported, and descendant notifications are enabled so inbox
         * and sent-box changes both trigger onChange.
         */
        public void startListening() {
            RpmmsLog.v(TAG +" SmsObserver", "startListening Listening Enter into",4369);
            if (mStartListening) {
                RpmmsLog.v(TAG +" SmsObserver", "startListening Listening has been started ",4369);
                return;
            }
            updateLastSysSmsId(ImDB.getMaxValueofOneColumn(mContext, SMS_SENDURI, "_id"));
            RpmmsLog.v(TAG +" SmsObserver", "startListening another mLatestSmsId="+mLatestSmsId,4369);
            mStartListening = true;
            setRecvCheckTime(System.currentTimeMillis());
            RpmmsLog.v(TAG, "SmsObserver startListening ",4369);
            mContentResolver.registerContentObserver(Uri.parse("content://sms"), true, this);
        }
        
        /**
         * Stopping when not started is ignored, so stop() can call this safely.
         */
        public void stopListening() {
            if(!mStartListening) {
                RpmmsLog.v(TAG, "SmsObserver stopListening Listening has not been started ",4369);
                return;
            } 
            mStartListening = false;
            RpmmsLog.v(TAG, "SmsObserver stopListening ",4369);
            mContentResolver.unregisterContentObserver(this);
        }

        /**
         * Keeps the watermark monotonic: values that are not positive or not larger than the
         * current one are ignored.
         */
        public void updateLastSysSmsId(long newId) {
            if ((newId > 0) && (newId > mLatestSmsId)) {
                mLatestSmsId = newId;
            }
        }
    }

    private void updateMessageStatus(Context context, Uri messageUrl, byte[] pdu) {
        RpmmsLog.log("=======SmsSentStatusReceiver onReceive updateMessageStatus messageUri="
                + messageUrl.toString());
        Cursor cursor = context.getContentResolver().query(messageUrl, ID_PROJECTION, null, null,
                null);
        try {
            if (cursor.moveToFirst()) {
                int messageId = cursor.getInt(0);
                Uri updateUri = ContentUris.withAppendedId(STATUS_URI, messageId);
                SmsMessage message = SmsMessage.createFromPdu(pdu);
                int status = message.getStatus();

                ContentValues values = new ContentValues(1);
                RpmmsLog.log("=======SmsSentStatusReceiver onReceive updateMessageStatus messageUri="
                        + messageUrl.toString()
                        + ", status="
                        + status);
                values.put(SMSSTATUS, Integer.valueOf(status));
                context.getContentResolver().update(updateUri, values, null, null);
            } else {
                RpmmsLog.e(TAG, "updateMessageStatus error, msgUrl=" + messageUrl, 4369);
            }
        } finally {
            cursor.close();
        }

    }
}
