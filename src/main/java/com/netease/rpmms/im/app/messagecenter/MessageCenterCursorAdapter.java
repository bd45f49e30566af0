/*
 * Binds message-center cursor rows to MessageCenterItemView rows and tracks which rows the user
 * has checked. For each bind, updateMessageItemView refreshes the column indices from the base
 * class, copies the current row into the adapter's m-fields through updateCursorData, then pushes
 * those fields into the view according to the adapter type. The m-fields are scratch state shared
 * by every row, so a column whose index is -1 leaves the previous row's value in place. Selection
 * lives in mSelectArray, keyed by row _id; each change to it, and each content change, calls the
 * registered MessageSelectObserver.
 */
package com.netease.rpmms.im.app.messagecenter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.netease.rpmms.im.service.RpmmsLog;
import com.netease.rpmms16.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import junit.framework.Assert;

public class MessageCenterCursorAdapter extends MessageCenterCustomAdapter {
    private static final String TAG = "MessageCenterCursorAdapter";
    /**
     * Row _id of the row being bound; it is handed to the item view so the click listener can find
     * that row's selection entry.
     */
    private Long mMessageViewID; // 消息id
    private String mMessageTitle; // 消息标题，是一个人的名称
    private String mMessageContent; // 消息的具体内容
    private long mMessageTime; // 消息的发送时间
    /**
     * Peer phone number, filled only when mCountPhoneNumber is set and the type is an item type;
     * otherwise it keeps whatever value an earlier row left.
     */
    private String mMessageNumber;
    private boolean mMessageSelect = false;
    private int mMessageStatus = MessageCenterConstant.MESSAGE_STATUS_READ; // 消息状态（已读、未读）
    private int mMessageType = MessageCenterConstant.MESSAGE_IM; // 消息类别（传输起，短信、彩信、IM）
    private long mMessageCount; // 消息数量（组内消息个数）
    private int mMessageOrient = 0; // 消息方向（我发给别人，别人发给我）

    /**
     * Selected rows: the key is the row _id and value 1 marks it selected. checkSelect treats only
     * value 1 as selected, while selectSize and selectItems count every key, so an entry with
     * another value is counted but reported unselected.
     */
    private HashMap<Long, Integer> mSelectArray = new HashMap<Long, Integer>();

    private LayoutInflater mInflater;

    private MessageSelectObserver mObserver = null;
    /**
     * Title used for incoming rows of an EItemChat adapter in place of the cursor's peername; only
     * the first constructor sets it, so it is null otherwise.
     */
    private String mRealPeerName = null;

    /**
     * Called after every selection change and on content changes, so the host can read selectSize
     * or selectItems again.
     */
    public interface MessageSelectObserver {
        public void selectChanged();
    }

    /**
     * Chat constructor: the type is fixed to EItemChat, more than one phone makes item rows show
     * the peer number, and no observer is set until registerSelectObserver is called.
     */
    public MessageCenterCursorAdapter(
            Context context,
            Cursor cursor,
            int phoneCount,
            String realPeerName) {
        super(context, cursor, TCursorAdapterType.EItemChat);
        if (phoneCount > 1) {
            mCountPhoneNumber = true;
        }

        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mRealPeerName = realPeerName;
    }

    /**
     * General constructor for any type; the observer, if given, is notified once at the end so it
     * can read the initial, empty selection.
     */
    public MessageCenterCursorAdapter(
            Context context,
            Cursor cursor,
            TCursorAdapterType type,
            int phoneCount,
            MessageCenterCursorAdapter.MessageSelectObserver observer) {
        super(context, cursor, type);
        if (phoneCount > 1) {
            mCountPhoneNumber = true;
        }

        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mObserver = observer;

        if (mObserver != null) {
            mObserver.selectChanged();
        }
    }

    /**
     * Marks a row selected and notifies the observer; adding an id that is already present just
     * overwrites its value with 1.
     */
    void addSelect(long viewID) {
        mSelectArray.put(viewID, 1);

        if (mObserver != null) {
            mObserver.selectChanged();
        }

        return;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        updateMessageItemView(view, cursor);
    }

    /**
     * Returns true only for ids stored with value 1; ids that are missing give false.
     */
    boolean checkSelect(long viewID) {
        if (mSelectArray.containsKey(viewID)) {
            return (mSelectArray.get(viewID) == 1);
        } else {
            return false;
        }
    }

    /**
     * Drops every selection and notifies the observer even if nothing was selected.
     */
    void clearSelect() {
        mSelectArray.clear();

        if (mObserver != null) {
            mObserver.selectChanged();
        }

        return;
    }

    /**
     * Session types and the default get the session layout, item types the record layout; both
     * must inflate a MessageCenterItemView because updateMessageItemView casts the bound view to
     * it.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View convertView = null;
        TCursorAdapterType cursorType = cursorType();

        switch (cursorType) {
            case ESessionHistory:
            case ESessionUnread:
            case ESessionRubblish:
            case ESessionSystem:
            case ESessionFavorite:
                convertView = mInflater.inflate(
                        R.layout.message_center_item_session, parent, false);
                break;
            case EItemHistory:
            case EItemAll:
            case EItemChat:
                convertView = mInflater.inflate(
                        R.layout.message_center_item_record, parent, false);
                break;
            default:
                convertView = mInflater.inflate(
                        R.layout.message_center_item_session, parent, false);
                break;
        }

        return convertView;
    }

    /**
     * CursorAdapter calls this when its cursor reports changed content; the selection map is left
     * as it is, but the observer is told to re-read it.
     */
    @Override
    protected void onContentChanged() {
        super.onContentChanged();
        updatSelect();
    }

    /**
     * Replaces any earlier observer; unlike the second constructor, it does not notify right away.
     */
    void registerSelectObserver(MessageCenterCursorAdapter.MessageSelectObserver observer) {
        mObserver = observer;
    }

    /**
     * Removing an id that was never selected still notifies the observer.
     */
    void removeSelect(long viewID) {
        mSelectArray.remove(viewID);

        if (mObserver != null) {

            mObserver.selectChanged();
        }
    }

    void selectAll(Map<Long, Integer> selected) {
        mSelectArray.putAll(selected);

        if (mObserver != null) {
            mObserver.selectChanged();
        }

        return;
    }

    /**
     * Returns the HashMap's live key view, so later addSelect, removeSelect or clearSelect calls
     * change what the caller holds; a caller iterating it must not change the selection at the
     * same time.
     */
    Set<Long> selectItems() {
        return mSelectArray.keySet();
    }

    int selectSize() {
        return (mSelectArray == null ? 0 : mSelectArray.size());
    }

    void updatSelect() {
        if (mObserver != null) {
            mObserver.selectChanged();
        }
    }

    /**
     * Copies the cursor's current row into the m-fields using the indices set by
     * updateColumnsIndex, so it must run after that call and with the cursor already positioned on
     * the row.
     */
    void updateCursorData(Cursor cursor) {
        mMessageViewID = cursor.getLong(mIDColumnsIndex);

        // The selection map is keyed by the same _id, so a recycled view shows the checkbox state
        // of whatever row it now holds.
        Integer selectID = mSelectArray.get(mMessageViewID);

        if (selectID != null) {
            mMessageSelect = (selectID.intValue() == 1);
        } else {
            mMessageSelect = false;
        }

        // 设置消息方向
        if (mOrientionCountColumnsIndex != -1) {
            mMessageOrient = cursor.getInt(mOrientionCountColumnsIndex);
        }

        // 设置消息名称，群聊和单聊一样
        TCursorAdapterType type = cursorType();

        // For these types the title is the other party: username (receiver) for an outgoing row,
        // peername (sender) for an incoming one. An orientation that is neither makes junit Assert
        // throw AssertionFailedError.
        if (type == TCursorAdapterType.EItemAll ||
                type == TCursorAdapterType.EItemHistory ||
                type == TCursorAdapterType.ESessionFavorite) {
            if (mMessageOrient == MessageCenterConstant.MESSAGE_ORIENT_GO) {
                if (mReceiverColumnsIndex != -1) {
                    mMessageTitle = cursor.getString(mReceiverColumnsIndex);
                }

            } else if (mMessageOrient == MessageCenterConstant.MESSAGE_ORIENT_COME) {
                if (mSenderColumnsIndex != -1) {
                    mMessageTitle = cursor.getString(mSenderColumnsIndex);
                }

            } else {
                Assert.assertTrue(false);
            }

        } else if (type == TCursorAdapterType.EItemChat) {
            if (mMessageOrient == MessageCenterConstant.MESSAGE_ORIENT_GO) {
                if (mReceiverColumnsIndex != -1) {
                    mMessageTitle = cursor.getString(mReceiverColumnsIndex);
                }
            } else if (mMessageOrient == MessageCenterConstant.MESSAGE_ORIENT_COME) {
                if (mSenderColumnsIndex != -1) {
                    mMessageTitle = cursor.getString(mSenderColumnsIndex);
                }

                // Incoming chat rows always show the constructor's realPeerName, overwriting the
                // sender read just above.
                mMessageTitle = mRealPeerName;
            } else {
                Assert.assertTrue(false);
            }
        } else {
            // Session types read the title from mTitleColumnsIndex, which points at peername in
            // each session layout.
            mMessageTitle = cursor.getString(mTitleColumnsIndex);
        }

        // 设置session数量
        if (mCountColumnsIndex != -1) {
            mMessageCount = cursor.getLong(mCountColumnsIndex);
        } else {
            mMessageCount = 0;
        }

        // Item, system and favorite rows carry a per-message read flag; unread sessions are unread
        // by definition.
        if (type == MessageCenterCustomAdapter.TCursorAdapterType.EItemChat ||
                type == MessageCenterCustomAdapter.TCursorAdapterType.ESessionSystem ||
                type == MessageCenterCustomAdapter.TCursorAdapterType.ESessionFavorite ||
                type == MessageCenterCustomAdapter.TCursorAdapterType.EItemAll ||
                type == MessageCenterCustomAdapter.TCursorAdapterType.EItemHistory) {
            if (mStatusColumnsIndex != -1) {
                mMessageStatus = cursor
                        .getInt(mStatusColumnsIndex);
            } else {
                mMessageStatus = MessageCenterConstant.MESSAGE_STATUS_READ;
            }
        } else if (type == MessageCenterCustomAdapter.TCursorAdapterType.ESessionUnread) {
            mMessageStatus = MessageCenterConstant.MESSAGE_STATUS_UNREAD;
        } else {
            // History and trash sessions are grouped rows and count as unread when SUM(read)
            // differs from COUNT(*). Example: 5 messages with 3 read gives 3 != 5, so unread; 5 of
            // 5 read gives read.
            if (mReadCountColumnsIndex != -1) {
                if (cursor.getLong(mReadCountColumnsIndex) != mMessageCount) {
                    mMessageStatus = MessageCenterConstant.MESSAGE_STATUS_UNREAD;
                } else {
                    mMessageStatus = MessageCenterConstant.MESSAGE_STATUS_READ;
                }
            } else {
                mMessageStatus = MessageCenterConstant.MESSAGE_STATUS_READ;
            }
        }

        // 条件：联系人数>1，且为群聊历史记录 则显示电话号码
        if (mCountPhoneNumber) {
            if (type == TCursorAdapterType.EItemAll ||
                    type == TCursorAdapterType.EItemHistory ||
                    type == TCursorAdapterType.EItemChat) {
                if (mPeerNumberColumnsIndex != -1) {
                    mMessageNumber = cursor.getString(mPeerNumberColumnsIndex);
                } else {
                    mMessageNumber = null;
                }
            }
        }

        // Time, content and type keep the previous row's values when their column is missing.
        if (mTimeColumnsIndex != -1) {
            mMessageTime = cursor.getLong(mTimeColumnsIndex);
        }

        if (mContentColumnsIndex != -1) {
            mMessageContent = cursor.getString(mContentColumnsIndex);
        }

        if (mTypeColumnsIndex != -1) {
            mMessageType = cursor.getInt(mTypeColumnsIndex);
        }

        return;
    }

    /**
     * Per-row bind path: indices, then row data, then view setup by type; only the session types
     * wire the checkbox listener and selection state.
     */
    void updateMessageItemView(View view, Cursor cursor) {
        MessageCenterItemView messageView = null;

        // 更新每一行列索引
        updateColumnsIndex(cursor);

        // 更新游标行信息
        updateCursorData(cursor);

        // 对子view进行设置
        messageView = (MessageCenterItemView) view;

        messageView.setItemID(mMessageViewID);

        switch (cursorType()) {
            case ESessionHistory:
            case ESessionUnread:
            case ESessionRubblish:
                messageView
                        .setViewType(MessageCenterItemView.TMessageCenterItem1ViewType.ETypeSession);
                // Grouped sessions show the count after the title, e.g. title T with 3 messages
                // becomes "T(3)".
                messageView
                        .setTitle(mMessageTitle + "(" + mMessageCount + ")");
                messageView.setTime(mMessageTime, cursorType());
                messageView.setContent(mMessageContent, mMessageStatus);
                messageView.getSelectView().setOnClickListener(mClickListener);
                messageView.setSelect(mMessageSelect);
                if (MessageCenterConstant.MESSAGE_STATUS_UNREAD == mMessageStatus)
                    messageView.setStatusIcon(mMessageStatus, MessageCenterConstant.TMessageCenterIconType.EIconUnread);
                else
                    messageView.setStatusIcon(mMessageStatus, MessageCenterConstant.TMessageCenterIconType.EIconRead);

                break;

            case ESessionSystem:
                messageView
                        .setViewType(MessageCenterItemView.TMessageCenterItem1ViewType.ETypeSession);
                messageView.setTitle(mMessageTitle);
                messageView.setTime(mMessageTime, cursorType());
                messageView.setContent(mMessageContent, mMessageStatus);
                messageView.getSelectView().setOnClickListener(mClickListener);
                messageView.setSelect(mMessageSelect);
                if (MessageCenterConstant.MESSAGE_STATUS_UNREAD == mMessageStatus)
                    messageView.setStatusIcon(mMessageStatus, MessageCenterConstant.TMessageCenterIconType.EIconUnread);
                else
                    messageView.setStatusIcon(mMessageStatus, MessageCenterConstant.TMessageCenterIconType.EIconSystem);
                break;

            case ESessionFavorite:
                messageView
                        .setViewType(MessageCenterItemView.TMessageCenterItem1ViewType.ETypeSession);
                messageView.setTitle(mMessageTitle);
                messageView.setTime(mMessageTime, cursorType());
                messageView.setContent(mMessageContent, mMessageStatus);
                messageView.getSelectView().setOnClickListener(mClickListener);
                messageView.setSelect(mMessageSelect);
                messageView.setStatusIcon(mMessageStatus, MessageCenterConstant.TMessageCenterIconType.EIconFavorite);
                break;

            case EItemHistory:
            case EItemAll:
            case EItemChat:
                messageView.setViewType(MessageCenterItemView.TMessageCenterItem1ViewType.ETypeItem);
                // With more than one phone, incoming rows show the number as "T<number>:", where T
                // is the title.
                if (mCountPhoneNumber) {
                    if (mMessageOrient == MessageCenterConstant.MESSAGE_ORIENT_COME){
                        messageView
                                .setTitle(mMessageTitle + "<" + mMessageNumber
                                        + ">:");
                    }
                    else{
                        //如果是自己发的话，就显示姓名即可
                        messageView.setTitle(mMessageTitle + ":");
                    }
                } else {
                    messageView.setTitle(mMessageTitle + ":");
                }
                messageView.setType(mMessageType);
                messageView.setTime(mMessageTime, cursorType());
                messageView.setContent(mMessageContent, mMessageStatus);
                // Item rows get no select listener, so mClickListener never toggles them.
                messageView.setViewOriention(mMessageOrient);
                if (MessageCenterConstant.MESSAGE_STATUS_UNREAD == mMessageStatus) {
                    messageView.setStatusIcon(mMessageStatus, MessageCenterConstant.TMessageCenterIconType.EIconUnread);
                }else{
                    messageView.setStatusIcon(mMessageStatus, MessageCenterConstant.TMessageCenterIconType.EIconRead);
                }

                break;

            default:
                RpmmsLog.e(TAG, "no type", 4369);
                break;
        }

        return;
    }

    /**
     * Shared listener for every session row's checkbox; it toggles the row's entry in mSelectArray
     * and the view's checked state together.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.message_select) {

                // The checkbox sits two levels below the item view; if the layout nesting changes,
                // this test fails and the click does nothing.
                if (v.getParent().getParent() instanceof MessageCenterItemView) {
                    MessageCenterItemView itemView = (MessageCenterItemView) v
                            .getParent().getParent();

                    if (checkSelect(itemView.viewID()) == false) {// checkbox无选中
                        addSelect(itemView.viewID());
                        itemView.setSelect(true);
                    } else { // checkbox选中
                        removeSelect(itemView.viewID());
                        itemView.setSelect(false);
                    }

                    itemView.invalidate();
                }
            }
        }
    };

}
