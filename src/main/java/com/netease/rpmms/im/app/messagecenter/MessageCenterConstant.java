/*
 * Holds the message center's shared codes: message kinds, read status, direction, category flags,
 * day counts, intent action strings and extra keys. It also defines enums for text size, activity
 * type and icon type.
 */
package com.netease.rpmms.im.app.messagecenter;

public class MessageCenterConstant {
	/**
	 * These kind codes are distinct plain values, not bit flags.
	 */
	public static int MESSAGE_SMS = 1;
	public static int MESSAGE_IM = 0;
	public static int MESSAGE_FAILED = 2;	
	public static int MESSAGE_OFF_LINE = 3;

	public static int MESSAGE_STATUS_UNREAD = 0;
	public static int MESSAGE_STATUS_READ = 1;

	public static int MESSAGE_ORIENT_COME = 0;
	public static int MESSAGE_ORIENT_GO = 1;

	/**
	 * The category values 1, 2, 4 and 8 are distinct powers of two, so they can be combined with
	 * OR and tested with AND; for example 1 | 8 = 9, and 9 & 8 is non-zero.
	 */
	public static int MESSAGE_RUBBLISH = 1;
	public static int MESSAGE_NORMAL = 2;
	public static int MESSAGE_SYSTEM = 4;
	public static int MESSAGE_FAVORITE = 8;

	/**
	 * A month and a year are counted as a fixed 30 and 365 days.
	 */
	public static int NUMBER_DAYS_WEEK = 7;
	public static int NUMBER_DAYS_MONTH = 30;
	public static int NUMBER_DAYS_YEAR = 365;
	
	/**
	 * Dividing a span in milliseconds by this gives whole days, for example 172800000 / 86400000 =
	 * 2.
	 */
	public static long MILSECONDOFPERDAY = 86400000;//1000*60*60*24
	
	public static String ACTION_FROM_SESION_HISTORY = "fromhistorysession";
	public static String ACTION_FROM_SESION_UNREAD = "fromunreadsession";
	public static String ACTION_FROM_SESION_RUBBLISH = "fromrubblishsession";
	public static String ACTION_FROM_SESION_SYSTEM = "fromsystemsession";
	public static String ACTION_FROM_SESION_FAVORITE = "fromfavoritesession";
	
	public static String ACTION_FROM_LIST_HISTORY = "fromhistorylist";
	public static String ACTION_FROM_LIST_RECORDALL = "fromrecordlist";
	
	public static String EXTRA_PEERNAME = "peername";
	public static String EXTRA_TIMESTAMP = "timestamp";
	public static String EXTRA_CONTENT = "content";
	public static String EXTRA_ID = "id";
	public static String EXTRA_PEERNUMBER = "peernumber";	
	public static String EXTRA_ACTIVITY_FROM = "activityfrom";
	
	public static enum TMessageCenterTextSize {
		/**
		 * Each size carries an int that value() returns; for example, ETextSizeMiddle.value() is
		 * 20.
		 */
		ETextSizeSmall(14), ETextSizeMiddle(20), ETextSizeBig(24);
		private final int value;

		private TMessageCenterTextSize(int v) {
			this.value = v;
		}

		public int value() {
			return value;
		}
	}
	
	public enum  TMessageCenterActivityType{
		ESessionHistory,
		ESessionUnread,
		ESessionRubblish,
		ESessionFavorite,
		ESessionSystem,
		EListHistory,
		EListAllRecord
	}
	
	/**
	 * This enum has no access modifier, so it is visible only inside the messagecenter package.
	 */
	enum TMessageCenterIconType {
		EIconRead,
		EIconUnread,
		EIconSystem,
		EIconFavorite
	}
	
}
