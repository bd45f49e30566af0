package com.netease.rpmms.email.activity;

import android.content.ContentResolver;
import android.database.Cursor;

import com.netease.rpmms.email.Utility;
import com.netease.rpmms.email.provider.EmailContent;
import com.netease.rpmms.im.app.messagecenter.MessageCenterConstant;
import com.netease.rpmms16.R;

import java.util.HashSet;

/**
 * Helpers shared by the mail lists.
 */
public class MessageListCommons {
	/**
	 * Account colour chips, picked by accountId % length.
	 */
	public static int[] mColorChipResIds = new int[] {
		R.drawable.appointment_indicator_leftside_1,
		R.drawable.appointment_indicator_leftside_2,
		R.drawable.appointment_indicator_leftside_3,
		R.drawable.appointment_indicator_leftside_4,
		R.drawable.appointment_indicator_leftside_5,
		R.drawable.appointment_indicator_leftside_6,
		R.drawable.appointment_indicator_leftside_7,
		R.drawable.appointment_indicator_leftside_8,
		R.drawable.appointment_indicator_leftside_9,
		R.drawable.appointment_indicator_leftside_10,
		R.drawable.appointment_indicator_leftside_11,
		R.drawable.appointment_indicator_leftside_12,
		R.drawable.appointment_indicator_leftside_13,
		R.drawable.appointment_indicator_leftside_14,
		R.drawable.appointment_indicator_leftside_15,
		R.drawable.appointment_indicator_leftside_16,
		R.drawable.appointment_indicator_leftside_17,
		R.drawable.appointment_indicator_leftside_18,
		R.drawable.appointment_indicator_leftside_19,
		R.drawable.appointment_indicator_leftside_20,
		R.drawable.appointment_indicator_leftside_21
	};

	/** Delete the messages older than one week. */
	private static final int DELETE_ONE_WEEK = 203;
	/** Delete the messages older than one month. */
	private static final int DELETE_ONE_MONTH = 204;
	/** Delete all messages. */
	private static final int DELETE_ALL = 205;

	/**
	 * Ids of the messages of a (real or combined) mailbox that a delete-by-age code covers:
	 * 203 older than one week, 204 older than one month, 205 all of them. Returns null for an
	 * unknown code or a mailbox without a selection, an empty set when nothing matches.
	 */
	public static HashSet<Long> getDelMessages(ContentResolver resolver, long mailboxId,
			long mainAccountKey, int code) {
		long days;
		switch (code) {
		case DELETE_ONE_WEEK:
			days = 7;
			break;
		case DELETE_ONE_MONTH:
			days = 30;
			break;
		case DELETE_ALL:
			days = 0;
			break;
		default:
			return null;
		}
		String mailboxSelection = Utility.buildMailboxIdSelection(resolver, mailboxId, mainAccountKey);
		if (mailboxSelection == null) {
			return null;
		}
		StringBuilder selection = new StringBuilder(mailboxSelection);
		String[] selectionArgs = null;
		if (days > 0) {
			long before = System.currentTimeMillis() - days * MessageCenterConstant.MILSECONDOFPERDAY;
			selection.append(" AND timeStamp<?");
			selectionArgs = new String[] { Long.toString(before) };
		}
		HashSet<Long> ids = new HashSet<Long>();
		Cursor c = resolver.query(EmailContent.Message.CONTENT_URI, EmailContent.ID_PROJECTION,
				selection.toString(), selectionArgs, null);
		if (c == null) {
			return null;
		}
		try {
			while (c.moveToNext()) {
				ids.add(c.getLong(0));
			}
		} finally {
			c.close();
		}
		return ids;
	}
}
