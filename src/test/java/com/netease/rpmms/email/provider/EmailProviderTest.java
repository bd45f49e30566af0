/*
 * Tests the email content provider through the Robolectric content resolver. Messages and
 * mailboxes are saved with the EmailContent helpers, then changed or deleted through resolver
 * URIs. They are read back through the updated, deleted, subject-group and mailbox tables. Each
 * test starts from an inbox made in the @Before method, and the message helper files every new
 * message there under account 1, so each query filters on that account or that inbox. The checks
 * need the provider to keep its side tables and counters in step with writes made through the
 * plain content URI, while a write through the synced URI leaves no record.
 */
package com.netease.rpmms.email.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.netease.rpmms.email.activity.CustomizeSessionMessagesList;
import com.netease.rpmms.email.provider.EmailContent.Attachment;
import com.netease.rpmms.email.provider.EmailContent.Body;
import com.netease.rpmms.email.provider.EmailContent.Mailbox;
import com.netease.rpmms.email.provider.EmailContent.Message;

/**
 * Provider rules the mail jobs rest on: the records the pending-sync passes read, the grouped
 * conversation list and the mailbox counters.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailProviderTest {
	private Context mContext;
	private ContentResolver mResolver;
	private Mailbox mInbox;

	@Before
	public void inbox() {
		mContext = RuntimeEnvironment.getApplication();
		mResolver = mContext.getContentResolver();
		mInbox = mailbox(1);
	}

	/**
	 * Saves a new mailbox row for account 1 whose display name ends in its type. The id exists
	 * only after save, and message keys and later lookups use it.
	 */
	private Mailbox mailbox(int type) {
		Mailbox box = new Mailbox();
		box.mDisplayName = "box" + type;
		box.mAccountKey = 1;
		box.mType = type;
		box.save(mContext);
		return box;
	}

	/**
	 * Every message goes into the inbox under account 1, and its server id comes from the time
	 * stamp: a time stamp of 1 gives uid-1, which the updated-record check later matches.
	 */
	private Message message(String subject, long timeStamp, boolean read) {
		Message m = new Message();
		m.mSubject = subject;
		m.mDisplayName = "Bob";
		m.mTimeStamp = timeStamp;
		m.mFlagRead = read;
		m.mMailboxKey = mInbox.mId;
		m.mAccountKey = 1;
		m.mServerId = "uid-" + timeStamp;
		m.save(mContext);
		return m;
	}

	/**
	 * Reads the mailbox row again from the provider, because the Mailbox object that was saved is
	 * not refreshed when the provider changes its unread count.
	 */
	private int unread(Mailbox box) {
		return Mailbox.restoreMailboxWithId(mContext, box.mId).mUnreadCount;
	}

	/**
	 * The value must be a Boolean or a Long. Anything else reaches the Long cast. The update
	 * targets the base URI plus the id, with no selection.
	 */
	private void set(Uri base, long id, String column, Object value) {
		ContentValues cv = new ContentValues();
		if (value instanceof Boolean) {
			cv.put(column, (Boolean) value);
		} else {
			cv.put(column, (Long) value);
		}
		mResolver.update(ContentUris.withAppendedId(base, id), cv, null, null);
	}

	@Test
	public void updatesAreRecordedOnceWithTheValuesBeforeTheFirst() {
		// Two messages, so the updated table can be shown to hold a row for the first and none for
		// the second.
		Message a = message("hello", 1, false);
		Message b = message("other", 2, false);
		set(Message.CONTENT_URI, a.mId, "flagRead", true);
		set(Message.CONTENT_URI, a.mId, "flagFavorite", true);
		set(Message.SYNCED_CONTENT_URI, b.mId, "flagRead", true);

		// One row is expected. The two updates to the first message through CONTENT_URI leave a
		// single record holding the values from before the first update, so both flags are still
		// false. The second message changed through SYNCED_CONTENT_URI, which leaves no record.
		Cursor c = mResolver.query(Message.UPDATED_CONTENT_URI, Message.CONTENT_PROJECTION,
				"accountKey=?", new String[] { "1" }, null);
		try {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			Message old = EmailContent.getContent(c, Message.class);
			assertEquals(a.mId, old.mId);
			assertEquals(false, old.mFlagRead);
			assertEquals(false, old.mFlagFavorite);
			assertEquals("uid-1", old.mServerId);
		} finally {
			c.close();
		}
		// The live rows carry every change, so the record holds the old values alongside the new
		// ones.
		Message now = Message.restoreMessageWithId(mContext, a.mId);
		assertEquals(true, now.mFlagRead);
		assertEquals(true, now.mFlagFavorite);
		assertEquals(true, Message.restoreMessageWithId(mContext, b.mId).mFlagRead);
	}

	@Test
	public void deleteIsRecordedAndTakesBodyAndAttachments() {
		// Setting mText makes save store a Body row as well. The assert before the delete proves
		// it exists, so the later null check means something.
		Message m = new Message();
		m.mSubject = "with parts";
		m.mMailboxKey = mInbox.mId;
		m.mAccountKey = 1;
		m.mServerId = "uid-9";
		m.mText = "body text";
		m.save(mContext);
		Attachment att = new Attachment();
		att.mFileName = "a.pdf";
		att.mMessageKey = m.mId;
		att.save(mContext);
		assertEquals("body text", Body.restoreBodyTextWithMessageId(mContext, m.mId));

		// A single delete by id must remove the message, its body and its attachments, and leave
		// one row in the deleted table.
		mResolver.delete(ContentUris.withAppendedId(Message.CONTENT_URI, m.mId), null, null);

		assertNull(Message.restoreMessageWithId(mContext, m.mId));
		assertNull(Body.restoreBodyWithMessageId(mContext, m.mId));
		assertEquals(0, EmailContent.count(mContext,
				ContentUris.withAppendedId(Attachment.MESSAGE_ID_URI, m.mId), null, null));
		// The deleted record keeps the mailbox key and the server id the message had.
		Cursor c = mResolver.query(Message.DELETED_CONTENT_URI, Message.CONTENT_PROJECTION,
				"accountKey=?", new String[] { "1" }, "mailboxKey");
		try {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			Message gone = EmailContent.getContent(c, Message.class);
			assertEquals(m.mId, gone.mId);
			assertEquals(mInbox.mId, gone.mMailboxKey);
			assertEquals("uid-9", gone.mServerId);
		} finally {
			c.close();
		}
	}

	@Test
	public void subjectGroupsCountAConversationOnce() {
		// The helper puts hello (read, time 1), other (unread, time 2) and Re: hello (unread, time
		// 3) in the inbox. The reply folds into the hello group, so two rows come back.
		message("hello", 1, true);
		message("other", 2, false);
		Message reply = message("Re: hello", 3, false);

		// Sorted by GROUPTIMESTAMP DESC, the hello group comes first because its newest member has
		// time 3, against 2 for other. Its row carries the reply's id in column 0 and the reply's
		// subject, TCOUNT is 2, and ALLREAD reads 1.
		Cursor c = mResolver.query(Message.SUBJECTGROUP_URI,
				CustomizeSessionMessagesList.SessionsListAdapter.PROJECTION, "mailboxKey=?",
				new String[] { Long.toString(mInbox.mId) }, "GROUPTIMESTAMP DESC");
		try {
			assertEquals(2, c.getCount());
			c.moveToFirst();
			assertEquals("hello", c.getString(c.getColumnIndex("sessionSubject")));
			assertEquals(2, c.getInt(c.getColumnIndex("TCOUNT")));
			assertEquals(1, c.getInt(c.getColumnIndex("ALLREAD")));
			assertEquals(reply.mId, c.getLong(0));
			assertEquals("Re: hello", c.getString(c.getColumnIndex("subject")));
			c.moveToNext();
			assertEquals("other", c.getString(c.getColumnIndex("sessionSubject")));
			assertEquals(1, c.getInt(c.getColumnIndex("TCOUNT")));
		} finally {
			c.close();
		}
	}

	@Test
	public void mailboxCountersFollowTheMessages() {
		// A second mailbox, of type 7, receives the moved message. Three of the four inbox
		// messages start unread, so the count begins at 3.
		Mailbox trash = mailbox(7);
		Message a = message("a", 1, false);
		Message b = message("b", 2, false);
		message("c", 3, false);
		message("d", 4, true);
		assertEquals(3, unread(mInbox));
		set(Message.CONTENT_URI, a.mId, "flagRead", true);
		assertEquals(2, unread(mInbox));
		set(Message.CONTENT_URI, b.mId, "mailboxKey", trash.mId);
		assertEquals(1, unread(mInbox));
		assertEquals(1, unread(trash));
		mResolver.delete(ContentUris.withAppendedId(Message.CONTENT_URI, b.mId), null, null);
		assertEquals(0, unread(trash));

		// ADD_TO_FIELD_URI adds the given amount to the named column instead of setting it, so two
		// updates of 25 reach 50.
		ContentValues cv = new ContentValues();
		cv.put("field", "visibleLimit");
		cv.put("add", 25);
		Uri add = ContentUris.withAppendedId(Mailbox.ADD_TO_FIELD_URI, mInbox.mId);
		mResolver.update(add, cv, null, null);
		mResolver.update(add, cv, null, null);
		assertEquals(50, Mailbox.restoreMailboxWithId(mContext, mInbox.mId).mVisibleLimit);
	}
}
