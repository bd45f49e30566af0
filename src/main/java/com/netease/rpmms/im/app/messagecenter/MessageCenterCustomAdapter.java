/*
 * Base adapter that fixes a list type at construction and maps that type to the positions of its
 * cursor columns. For each TCursorAdapterType, one update method fills the m...ColumnsIndex
 * fields, either with fixed positions that match one of the PROJECTION arrays or, for EItemChat,
 * by looking columns up by name. updateColumnsIndex picks the method from mType and runs again on
 * every changeCursor with a non-null cursor. Subclasses read the fields and treat -1 as a column
 * the query lacks.
 */
package com.netease.rpmms.im.app.messagecenter;

import android.content.Context;
import android.database.Cursor;
import android.widget.CursorAdapter;

public abstract class MessageCenterCustomAdapter extends CursorAdapter implements MessageCenterColumnsIndex {
    /**
     * The fixed-position update methods depend on the column order of each PROJECTION array, so
     * editing an array means editing its matching method too.
     */
    public static String[] PROJECTION_SESSION_HISTORY_ALL = new String[]{
            "_id",
            "COUNT(*)",
            "SUM(read)",
            "msg",
            "peername",
            "timestamp",
            "MAX(timestamp)"};
    public static String[] PROJECTION_SESSION_HISTORY_UNREAD = new String[]{
            "_id",
            "COUNT(*)",
            "SUM(read)",
            "msg",
            "peername",
            "timestamp",
            "MAX(timestamp)"};
    public static String[] PROJECTION_HISTORY = new String[]{
            "_id",
            "username",
            "msg",
            "peername",
            "peernumber",
            "timestamp",
            "transport",
            "read",
            "orient",
            "trash"};
    /**
     * Has no SUM(read) column, so updateUnreadSession leaves the read-count index at -1.
     */
    public static String[] PROJECTION_UNREAD = new String[]{
            "_id",
            "COUNT(*)",
            "msg",
            "peername",
            "timestamp",
            "MAX(timestamp)",
            "trash"};
    public static String[] PROJECTION_RUBBLIST = new String[]{
            "_id",
            "COUNT(*)",
            "SUM(read)",
            "msg",
            "peername",
            "timestamp",
            "MAX(timestamp)"};
    public static String[] PROJECTION_SYSTEM = new String[]{
            "_id",
            "read",
            "msg",
            "peername",
            "timestamp",
            "peernumber"};
    public static String[] PROJECTION_ALL = new String[]{
            "_id",
            "username",
            "msg",
            "peername",
            "peernumber",
            "timestamp",
            "transport",
            "read",
            "orient",
            "trash"};
    public static String[] PROJECTION_FAVORITE = new String[]{
            "_id",
            "username",
            "read",
            "msg",
            "peername",
            "peernumber",
            "timestamp",
            "orient",
            "transport",};

    public static enum TCursorAdapterType {
        ESessionHistory,/**<会话历史*/
        ESessionUnread,/**<会话未读*/
        ESessionRubblish,/**<会话废纸篓*/
        ESessionFavorite,/**<会话收藏*/
        ESessionSystem,/**<会话系统*/

        EItemHistory, /**<聊天组历史*/
        EItemAll, /**<聊天组全部*/

        EItemChat, /**<聊天组聊天*/
    }

    /**
     * -1 means the current layout has no such column; a field that the chosen method does not
     * assign stays -1, since mType never changes and updateColumnsIndex always picks the same
     * method.
     */
    public int mIDColumnsIndex = -1;
    public int mContentColumnsIndex = -1;
    public int mSenderColumnsIndex = -1;
    public int mReceiverColumnsIndex = -1;
    public int mTimeColumnsIndex = -1;
    public int mTypeColumnsIndex = -1;
    public int mStatusColumnsIndex = -1;
    public int mTitleColumnsIndex = -1;
    public int mCountColumnsIndex = -1;
    public int mReadCountColumnsIndex = -1;
    public int mOrientionCountColumnsIndex = -1;
    public int mPeerNumberColumnsIndex = -1;
    public int mTrashColumnsIndex = -1;

    /**
     * Set by the subclass when more than one phone number is involved; item rows then read and
     * show the peer number.
     */
    public boolean mCountPhoneNumber = false;

    /**
     * Set once in the constructor and never changed, so the column layout chosen in
     * updateColumnsIndex stays the same for the adapter's whole life.
     */
    private TCursorAdapterType mType;

    public MessageCenterCustomAdapter(Context context, Cursor c,
                                      TCursorAdapterType type) {
        super(context, c);
        mType = type;
    }

    /**
     * CursorAdapter closes the old cursor here; indices are recomputed only for a non-null cursor,
     * so swapping in null keeps the old values.
     */
    @Override
    public void changeCursor(Cursor newCursor) {
        super.changeCursor(newCursor);
        if (newCursor != null) {
            updateColumnsIndex(newCursor);
        }

    }

    public TCursorAdapterType cursorType() {
        return mType;
    }

    // project为：PROJECTION_ALL
    // 需要更新：_id,username,msg,peername,peernumber,timestamp,transport,read,orient,trash
    void updateAll(Cursor cursor) {
        // Positions follow PROJECTION_ALL: username at 1 is read as the receiver, peername at 3 as
        // the sender, transport at 6 as the message type and read at 7 as the status.
        mIDColumnsIndex = 0;
        mReceiverColumnsIndex = 1;
        mContentColumnsIndex = 2;
        mSenderColumnsIndex = 3;
        mPeerNumberColumnsIndex = 4;
        mTimeColumnsIndex = 5;
        mTypeColumnsIndex = 6;
        mStatusColumnsIndex = 7;
        mOrientionCountColumnsIndex = 8;
        mTrashColumnsIndex = 9;
    }

    // 因为cursor内容都已经知道
    @Override
    public void updateColumnsIndex(Cursor cursor) {
        // The fixed-position methods ignore the cursor, so it must have been queried with the
        // matching projection, or every read lands on the wrong column.
        switch (mType) {
            case ESessionHistory:
                updateHistorySession(cursor);
                break;
            case EItemHistory:
                updateHistory(cursor);
                break;
            case EItemChat:
                updateItemChat(cursor);
                break;
            case ESessionUnread:
                updateUnreadSession(cursor);
                break;
            case ESessionRubblish:
                updateRubblishSession(cursor);
                break;
            case ESessionSystem:
                updateSysmtemSession(cursor);
                break;
            case EItemAll:
                updateAll(cursor);
                break;
            case ESessionFavorite:
                updateFavoriteSession(cursor);
                break;
            default:
                break;
        }
    }

    // project为：收藏会话，PROJECTION_FAVORITE
    // 需要更新：ID,username,status,msg,peername,peernumber,timestamp,orient,transport
    void updateFavoriteSession(Cursor cursor) {
        // Matches PROJECTION_FAVORITE position by position, with read at 2 as the status and
        // transport last as the type.
        mIDColumnsIndex = 0;
        mReceiverColumnsIndex = 1;
        mStatusColumnsIndex = 2;
        mContentColumnsIndex = 3;
        mSenderColumnsIndex = 4;
        mPeerNumberColumnsIndex = 5;
        mTimeColumnsIndex = 6;
        mOrientionCountColumnsIndex = 7;
        mTypeColumnsIndex = 8;
    }

    // project为：固定项，PROJECTION_HISTORY
    // 需要更新：_id,username,msg,peername,peernumber,timestamp,transport,read,orient,trash
    void updateHistory(Cursor cursor) {
        mIDColumnsIndex = 0;
        mReceiverColumnsIndex = 1;
        mContentColumnsIndex = 2;
        mSenderColumnsIndex = 3;
        mPeerNumberColumnsIndex = 4;
        mTimeColumnsIndex = 5;
        mTypeColumnsIndex = 6;
        mStatusColumnsIndex = 7;
        mOrientionCountColumnsIndex = 8;
        mTrashColumnsIndex = 9;
    }

    // project为：会话历史，PROJECTION_SESSION_HISTORY_ALL
    // 需要更新：id,PEERNAME,MSG,SENTTIME,"COUNT(*),SUM(READ)
    void updateHistorySession(Cursor cursor) {
        // Index 5 is the plain timestamp column; MAX(timestamp) at 6 is not read. The count and
        // read-count indices feed the subclass's read/unread comparison.
        mIDColumnsIndex = 0;
        mCountColumnsIndex = 1;
        mReadCountColumnsIndex = 2;
        mContentColumnsIndex = 3;
        mTitleColumnsIndex = 4;
        mTimeColumnsIndex = 5;
    }

    // project为：用户自己定义，按列名查找
    // 需要更新：_id,peername,username,timestamp,transport,msg,read,orient,peernumber
    void updateItemChat(Cursor cursor) {
        // getColumnIndex returns -1 for a missing name, so a chat query may leave out any of these
        // columns and the subclass skips that field.
        mIDColumnsIndex = cursor.getColumnIndex("_id");
        mSenderColumnsIndex = cursor.getColumnIndex("peername");
        mReceiverColumnsIndex = cursor.getColumnIndex("username");
        mTimeColumnsIndex = cursor.getColumnIndex("timestamp");
        mTypeColumnsIndex = cursor.getColumnIndex("transport");
        mContentColumnsIndex = cursor.getColumnIndex("msg");
        mStatusColumnsIndex = cursor.getColumnIndex("read");
        mOrientionCountColumnsIndex = cursor.getColumnIndex("orient");
        mPeerNumberColumnsIndex = cursor.getColumnIndex("peernumber");
    }

    // project为：会话废纸篓，PROJECTION_SESSION_HISTORY_ALL
    // 需要更新：id,PEERNAME,MSG,SENTTIME,"COUNT(*),SUM(READ)
    void updateRubblishSession(Cursor cursor) {
        // Same positions as the session history method; PROJECTION_RUBBLIST has the same column
        // order.
        mIDColumnsIndex = 0;
        mCountColumnsIndex = 1;
        mReadCountColumnsIndex = 2;
        mContentColumnsIndex = 3;
        mTitleColumnsIndex = 4;
        mTimeColumnsIndex = 5;
    }

    // project为：会话系统，PROJECTION_SYSTEM
    // 需要更新：ID,READ,MSG,PEERNAME,TIMESTAMP,PEERNUMBER
    void updateSysmtemSession(Cursor cursor) {
        // No count columns here, so system rows take their read state straight from the read
        // column at 1.
        mIDColumnsIndex = 0;
        mStatusColumnsIndex = 1;
        mContentColumnsIndex = 2;
        mTitleColumnsIndex = 3;
        mTimeColumnsIndex = 4;
        mPeerNumberColumnsIndex = 5;
    }

    // project为：会话未读，PROJECTION_UNREAD
    // 需要更新：ID,COUNT(*),MSG,PEERNAME,TIMESTAMP
    void updateUnreadSession(Cursor cursor) {
        // Unread sessions get no status index; the subclass marks them unread regardless.
        mIDColumnsIndex = 0;
        mCountColumnsIndex = 1;
        mContentColumnsIndex = 2;
        mTitleColumnsIndex = 3;
        mTimeColumnsIndex = 4;
    }
}
