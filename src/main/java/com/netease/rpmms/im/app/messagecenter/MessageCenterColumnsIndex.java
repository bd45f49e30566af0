/*
 * Declares one callback that lets implementers update column indexes from a Cursor.
 */
package com.netease.rpmms.im.app.messagecenter;

import android.database.Cursor;

public interface MessageCenterColumnsIndex {
	public void updateColumnsIndex(Cursor cursor);
}
