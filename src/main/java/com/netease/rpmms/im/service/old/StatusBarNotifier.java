/*
 * Manages two status bar entries. The unread-chat entry is driven by a ContentObserver on the IM
 * message table: IniUnReadMsgCursor registers it and takes a baseline count, each change
 * re-queries the unread incoming messages in upDateChatStat, and UnIniUnReadMsgCursor unregisters
 * it and clears the entry. The connection entry is set by updateConnectionStatus from the state
 * reported by the connection adapter. Every public method locks this object, so observer callbacks
 * on the main looper and calls from other threads do not interleave. mLastUnreadCount is the
 * shared state that decides whether an update rings.
 */
package com.netease.rpmms.im.service.old;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.netease.rpmms.email.activity.MainInterface;
import com.netease.rpmms.im.app.NewChatActivity;
import com.netease.rpmms.im.provider.ContactDB;
import com.netease.rpmms.im.provider.rpmms;
import com.netease.rpmms.im.service.RpmmsLog;
import com.netease.rpmms.loginex.AccountConfigEx;
import com.netease.rpmms.tools.SettingActivity;
import com.netease.rpmms16.R;

/**
 * The service's status bar entries: one notification for unread incoming chat messages, kept up
 * to date while the unread monitor runs, and one for the state of the IM connection.
 */
public class StatusBarNotifier {
	private static final String TAG = "StatusBarNotifier";

	/**
	 * Column order matters: upDateChatStat reads indexes 0, 1 and 2 as peer name, number and body.
	 */
	private static final String[] UNREAD_PROJECTION = new String[] { "peername",
			"peernumber", "msg" };
	// unread, incoming, not in the rubbish box
	private static final String UNREAD_SELECTION = "read=? AND orient=? AND trash=?";
	/**
	 * Values bind to the three placeholders of UNREAD_SELECTION in order; queryUnreadCount repeats
	 * them when it adds a fourth.
	 */
	private static final String[] UNREAD_ARGS = new String[] { "0", "0", "2" };

	private Context mContext;
	private NotificationManager mNotificationManager;
	/**
	 * Also serves as the "monitor running" flag: upDateChatStat does nothing while it is null.
	 */
	private ContentObserver mUnreadObserver;
	/**
	 * Unread count seen at the last update; the next update rings only if the count is above it,
	 * e.g. 3 then 5 rings, 5 then 4 refreshes silently.
	 */
	private int mLastUnreadCount;

	public StatusBarNotifier(Context context) {
		mContext = context;
		mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Starts watching the chat messages; the notification follows the unread incoming ones.
	 */
	public synchronized void IniUnReadMsgCursor() {
		if (mUnreadObserver == null) {
			// The handler puts onChange on the main thread; the lock on upDateChatStat keeps it
			// serial with calls from other threads.
			mUnreadObserver = new ContentObserver(new Handler(mContext.getMainLooper())) {
				@Override
				public void onChange(boolean selfChange) {
					upDateChatStat();
				}
			};
			// true also reports changes to URIs below the content URI, so changes to single
			// message rows trigger a refresh.
			mContext.getContentResolver().registerContentObserver(rpmms.Im.CONTENT_URI,
					true, mUnreadObserver);
			// messages that were already unread do not ring
			mLastUnreadCount = queryUnreadCount(null);
		}
		// Runs even when the monitor was already on; the count matches the fresh baseline, so this
		// refresh does not ring.
		upDateChatStat();
	}

	public synchronized void UnIniUnReadMsgCursor() {
		if (mUnreadObserver != null) {
			mContext.getContentResolver().unregisterContentObserver(mUnreadObserver);
			mUnreadObserver = null;
		}
		// The chat entry is cancelled even if the monitor was not running.
		cancelChatNotification();
	}

	/**
	 * Shows, refreshes or removes the chat notification from the unread incoming messages. It
	 * rings only when their number grew.
	 */
	public synchronized void upDateChatStat() {
		// An onChange already queued when the monitor stopped ends here and changes nothing.
		if (mUnreadObserver == null) {
			return;
		}
		Cursor c = null;
		try {
			c = mContext.getContentResolver().query(rpmms.Im.CONTENT_URI,
					UNREAD_PROJECTION, UNREAD_SELECTION, UNREAD_ARGS,
					rpmms.Im.DEFAULT_SORT_ORDER);
		} catch (Exception e) {
			RpmmsLog.e(TAG, "upDateChatStat query error: " + e, 4369);
		}
		// A failed query leaves the current notification as it is.
		if (c == null) {
			return;
		}
		int count;
		String peerName = null;
		String peerNumber = null;
		String body = null;
		boolean onePeer = true;
		try {
			count = c.getCount();
			if (c.moveToFirst()) {
				peerName = c.getString(0);
				peerNumber = c.getString(1);
				body = c.getString(2);
				while (c.moveToNext()) {
					String name = c.getString(0);
					// Null-safe comparison: two rows with null names count as the same peer.
					if (name == null ? peerName != null : !name.equals(peerName)) {
						onePeer = false;
						// One differing name is enough; the total was already taken from getCount,
						// so the rest of the rows need not be read.
						break;
					}
				}
			}
		} finally {
			c.close();
		}

		if (count <= 0) {
			// Resetting the baseline to 0 makes the next unread message ring.
			mLastUnreadCount = 0;
			cancelChatNotification();
			return;
		}

		// Example: baseline 2, three unread now, so it rings and the baseline becomes 3; after one
		// is read the count is 2, which is silent and sets the baseline to 2.
		boolean alert = count > mLastUnreadCount;
		mLastUnreadCount = count;

		String title = mContext.getString(R.string.num_unread_chats, count);
		String text = onePeer ? mContext.getString(R.string.chat_with, peerName)
				: title;
		Intent intent;
		long contactId = -1;
		// The contact lookup runs only for a single peer with a number. With several peers, or
		// when the lookup gives no id of 0 or more, a tap opens MainInterface instead.
		if (onePeer && peerNumber != null) {
			contactId = ContactDB.GetUidByMobile(mContext, peerNumber,
					AccountConfigEx.getAccountID(mContext));
		}
		if (contactId >= 0) {
			intent = new Intent(mContext, NewChatActivity.class);
			intent.setData(ContentUris.withAppendedId(rpmms.Contact.CONTENT_URI, contactId));
			intent.putExtra(NewChatActivity.EXTRA_INTENT_FROM_ADDRESS, peerNumber);
		} else {
			intent = new Intent(mContext, MainInterface.class);
		}
		// NEW_TASK is needed because the activity is started from a service context rather than
		// from an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// With request code 0 and FLAG_UPDATE_CURRENT, the pending intent for the same target is
		// reused and its data and extras are replaced on each update.
		PendingIntent pi = PendingIntent.getActivity(mContext, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notification = new Notification(R.drawable.stat_notify_im_generic, null,
				System.currentTimeMillis());
		notification.number = count;
		// A tap removes the entry but leaves mLastUnreadCount as it is, so it comes back with a
		// ring only when the count grows.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		if (alert) {
			// Ticker, sound and vibration are set only when the count grew. The ticker shows the
			// first row in the sort order, even when there are several peers.
			notification.tickerText = peerName + ": " + (body == null ? "" : body);
			String ringtone = SettingActivity.getRingtoneSetting(mContext);
			if (ringtone != null && ringtone.length() > 0) {
				notification.sound = Uri.parse(ringtone);
			}
			if (SettingActivity.getVibrateSetting(mContext)) {
				notification.defaults |= Notification.DEFAULT_VIBRATE;
			}
		}
		notification.setLatestEventInfo(mContext, title, text, pi);
		// The same id is used every time, so each update replaces the previous entry instead of
		// adding one.
		mNotificationManager.notify(AccountConfigEx.getIMNotificationId(mContext),
				notification);
	}

	/**
	 * Drops all notifications of this service.
	 */
	public synchronized void dismissNotifications(long providerId) {
		cancelChatNotification();
		dismissConnectionSatusNotification();
	}

	/**
	 * The user opened the chat with username: the chat notification goes when all unread
	 * messages are from that peer.
	 */
	public synchronized void dismissChatNotification(long providerId, String username) {
		// Counts unread messages from peers other than username; zero means every unread message
		// is from that peer. Rows with a null peer name never match the <> test in SQL, so they
		// are not counted.
		if (queryUnreadCount(username) <= 0) {
			cancelChatNotification();
		}
	}

	public synchronized void dismissConnectionSatusNotification() {
		mNotificationManager.cancel(AccountConfigEx
				.getRpmmsConnectionSatusNotificationId(mContext));
	}

	/**
	 * Shows the IM connection state: logged in, logging in or suspended, offline. A connection
	 * that is disconnected, logging out or kicked out has no entry.
	 */
	public synchronized void updateConnectionStatus(int state) {
		int icon;
		int textId;
		switch (state) {
		case 2:
			icon = R.drawable.connstatus_login;
			textId = R.string.presence_available;
			break;
		case 1:
		case 8:
			icon = R.drawable.connstatus_suspend;
			textId = R.string.signing_in_wait;
			break;
		case 5:
			icon = R.drawable.connstatus_suspend;
			textId = R.string.disconnected;
			break;
		case -1:
		case -2:
			icon = R.drawable.connstatus_loggedout;
			textId = R.string.presence_offline;
			break;
		// Any state not listed removes the entry, so no stale status is left showing.
		default:
			dismissConnectionSatusNotification();
			return;
		}
		Intent intent = new Intent(mContext, MainInterface.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pi = PendingIntent.getActivity(mContext, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification(icon, null, System.currentTimeMillis());
		// An ongoing entry cannot be cleared by the user; only this method or
		// dismissConnectionSatusNotification removes it.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.setLatestEventInfo(mContext, mContext.getString(R.string.app_name),
				mContext.getString(textId), pi);
		// The id differs from the chat entry's id, so both entries can show at once.
		mNotificationManager.notify(AccountConfigEx
				.getRpmmsConnectionSatusNotificationId(mContext), notification);
	}

	private void cancelChatNotification() {
		mNotificationManager.cancel(AccountConfigEx.getIMNotificationId(mContext));
	}

	/**
	 * Unread incoming messages, all or those not from exceptName.
	 */
	private int queryUnreadCount(String exceptName) {
		String selection = UNREAD_SELECTION;
		String[] args = UNREAD_ARGS;
		if (exceptName != null) {
			// Adds a fourth condition, which is why args is rebuilt with a fourth value.
			selection = UNREAD_SELECTION + " AND peername<>?";
			args = new String[] { "0", "0", "2", exceptName };
		}
		Cursor c = null;
		try {
			c = mContext.getContentResolver().query(rpmms.Im.CONTENT_URI,
					new String[] { "_id" }, selection, args, null);
		} catch (Exception e) {
			RpmmsLog.e(TAG, "queryUnreadCount error: " + e, 4369);
		}
		if (c == null) {
			// A failed query counts as 0. dismissChatNotification then cancels the entry, and the
			// baseline in IniUnReadMsgCursor becomes 0.
			return 0;
		}
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}
}
