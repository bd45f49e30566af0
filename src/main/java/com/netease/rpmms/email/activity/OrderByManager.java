/*
 * Integer codes for sorting messages by subject, sender or time.
 */
package com.netease.rpmms.email.activity;

public class OrderByManager {
	public static final int ORDERBY_SUBJECT_TYPE 		= 1;
	public static final int ORDERBY_SENDER_TYPE 		= 2;
	public static final int ORDERBY_TIME_TYPE 			= 3;
}
