/*
 * Runs a tabbed chat screen with one tab for each contact the user is chatting with. onCreate
 * takes the first contact id and mobile number from saved state or from the intent's data URI and
 * "from" extra, marks that contact as chatting, and opens a blacklist cursor. initializeTabs then
 * loads up to 20 chatting contacts, creates one ChatMgrItem per contact and adds their tabs.
 * mContactList, mChatMgrItems and the tab tags all use the same key, the contact id as a decimal
 * string. Remote session and chat callbacks do not touch views; they post to mMessageHandler with
 * the 64-bit contact id split across arg1 and arg2. onResume registers the listeners and the
 * blacklist observer, and onPause unregisters them and keeps the draft text.
 */
package com.netease.rpmms.im.app;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.netease.rpmms.app.RpmmsApp;
import com.netease.rpmms.email.activity.MainInterface;
import com.netease.rpmms.email.activity.MessageCompose;
import com.netease.rpmms.framework.ActivityEx;
import com.netease.rpmms.framework.FrameworkActivityManager;
import com.netease.rpmms.im.app.adapter.ChatListenerAdapter;
import com.netease.rpmms.im.app.adapter.ChatSessionListenerAdapter;
import com.netease.rpmms.im.app.messagecenter.MessageCenterCursorAdapter;
import com.netease.rpmms.im.app.messagecenter.MessageCenterListAllRecordActivityEx;
import com.netease.rpmms.im.engine.Address;
import com.netease.rpmms.im.engine.BlackList;
import com.netease.rpmms.im.engine.Contact;
import com.netease.rpmms.im.engine.ImErrorInfo;
import com.netease.rpmms.im.provider.BlacklistDB;
import com.netease.rpmms.im.provider.ContactDB;
import com.netease.rpmms.im.provider.ImDB;
import com.netease.rpmms.im.provider.rpmms;
import com.netease.rpmms.im.service.FormatUtil;
import com.netease.rpmms.im.service.IMProtocol;
import com.netease.rpmms.im.service.RpmmsContactListManager;
import com.netease.rpmms.im.service.RpmmsIMAddress;
import com.netease.rpmms.im.service.aidl.IChatListener;
import com.netease.rpmms.im.service.aidl.IChatSession;
import com.netease.rpmms.im.service.aidl.IChatSessionManager;
import com.netease.rpmms.im.service.aidl.IImConnection;
import com.netease.rpmms.im.service.aidl.IRpmmsContactListManager;
import com.netease.rpmms16.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Class: NewChatActivity
 * Description: 新聊天窗口类
 */
public class NewChatActivity extends ActivityEx {
    /**
     * Menu ids for the save-contact submenu, which is built in code rather than inflated;
     * onOptionsItemSelected matches them alongside resource ids, so they must not collide with the
     * menu resource ids.
     */
    static final int MENU_SAVE = 7;
    static final int MENU_SAVE_SUBNEW = 8;
    static final int MENU_SAVE_SUBUPDATE = 9;

    private static final boolean DEBUG_LOG = false;
    private static final String TAG = "NewChatActivity";
    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate; EXTRA_INTENT_FROM_ADDRESS
     * is also the intent extra in which actionHandleNewChatActivity passes the mobile number.
     */
    private static final String EXTRA_INTENT_CONTACT_ID = "contactId";
    public static final String EXTRA_INTENT_FROM_ADDRESS = "from";
    
    private static final String EXTRA_INTENT_EDT_CONTENT = "edtContent";
    private static final String EXTRA_INTENT_EDT_CursorPos = "edtCursorPos";
    /**
     * Upper bound on the chatting contacts loaded into tabs; loadAllChattingContact clears the
     * chatting state of any rows past this count after a delay.
     */
    private static final int MAX_CHATTING_NUMBER = 20;
    /**
     * These "what" codes are dispatched by mMessageHandler; each message carries a contact id
     * split over arg1 and arg2, built by customMessage or startQuery.
     */
    private static final int MSG_QUERY_MESSAGE_COMPLETED        = 494;
    private static final int MSG_CHATSESSION_CHANGED            = 484;
    private static final int MSG_CHATSESSION_REMOVED            = 485;
    private static final int MSG_MESSAGE_ARRIVED                = 444;
    private static final int MSG_CONTENT_OBSERVER               = 495;
    /**
     * Delays in milliseconds: the tab title refresh after a session change, the re-flash interval
     * of an unread tab, and the delivery of a finished message query.
     */
    private static final int DURATION_CHATSESSION_CHANGED       = 500;
    private static final int DURATION_MESSAGE_ARRIVED           = 500;
    private static final int DURATION_QUERY_MESSAGE_COMPLETED   = 100;
    /**
     * Intent extra that marks a launch from the notification bar; only the value 1 changes the
     * Back key handling in onKeyDown.
     */
    private static final String EXTRA_INTENT_FROM_NOTIFICATION = "comefromnofity";
    private static final int EXTRA_INTENT_FROM_NOTIFICATION_TYPE = 1;

    /**
     * Application object; it supplies the IM service connection and the current account id.
     */
    RpmmsApp mApp;

    /**
     * RPMMSTabHost
     */
    RPMMSTabHost mTabHost;

    /**
     * IChatSessionManager
     */
    IChatSessionManager mChatSessionMgr;

    /**
     * 聊天Tab列表
     */
    public ArrayList<Contact> mContactList = new ArrayList<Contact>();

    /**
     * 聊天Tab管理公用类列表
     */
    private Hashtable<String, ChatMgrItem> mChatMgrItems = new Hashtable<String, ChatMgrItem>();

    /**
     * 黑名单列表
     */
    static String[] BLACK_LIST_PROJECT = new String[]{
        "_id",
        "mobile",
        "op"
    };
    /**
     * Blacklist cursor opened in onCreate and managed by the activity; mBlacklist is the parsed
     * snapshot, rebuilt when the observer fires and on first use in getBlackListIdByMobile.
     */
    private Cursor                                  mCusrorBlackList = null;
    private List<BlackList>                         mBlacklist;
    
    /**
     * 是否已初始化完毕
     */
    private boolean mIsTabInitialized = false;

    /**
     * 初始化的联系人Id
     */
    private long mInitContactId = -1;

    /**
     * 初始化的手机号
     */
    private String mInitMobile = null;

    /**
     * 初始化的编辑框文字
     */
    private String mInitEditText = null;
    /**
     * 初始化编辑框光标
     */
    private int mInitEditTextCursorPos = -1;
    
    /**
     * 通知栏点击进入推送信号
     */
    private int mCalledbyNotitication = -1;

    /**
     * 消息队列
     */
    private Handler mMessageHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Rebuilds the id that customMessage split: arg1 holds the high 32 bits and arg2 the
            // low 32 bits. For example, contact id 5 arrives as arg1 0 and arg2 5, giving 5 again.
            // MSG_CONTENT_OBSERVER carries -1, and its handler ignores the id.
            long contactId = ((long)msg.arg1<<32) | msg.arg2;

            switch (msg.what) {
            case MSG_MESSAGE_ARRIVED:
                onMessageArrived(contactId);
                break;
            case MSG_CHATSESSION_CHANGED:
                onMessageChatSessionChangedForUI(contactId);
                break;
            case MSG_CHATSESSION_REMOVED:
                onMessageChatSessionRemovedForUI(contactId);
                break;
            case MSG_CONTENT_OBSERVER:
                onMessageContentObserver();
                break;
            case MSG_QUERY_MESSAGE_COMPLETED:
                onMessageQueryCompleted(msg);
                break;
            default:
                break;
            }
        }
    };

    /**
     * 聊天会话监听者
     */
    ChatSessionListenerAdapter mChatSessionListener =
            new ChatSessionListenerAdapter() {
                // Status 1 is handled only for contacts that already have a manager item. It
                // reloads that item from the database with the session's new far address and
                // replaces the list's Contact with one whose only mobile address is that address.
                // The tab title refresh is then posted after 500 ms. Status 2 posts the tab
                // removal at once.
                @Override
                public void onChatSessionChanged(IChatSession session,
                        int status, long contactid) throws RemoteException {
                    // 1: session changed, 2: session closed
                    if (status == 1) {
                        if (mChatMgrItems.containsKey("" + contactid)) {
                            ChatMgrItem mgr = mChatMgrItems.get("" + contactid);
                            String farAddress = session.getTargetAddress();
                            mgr.validateContactInfo(contactid, farAddress);

                            // A new Contact replaces the old one instead of being edited in place.
                            // It keeps the same id, so the tab tag and the map key stay valid, and
                            // it takes the name that validateContactInfo just reloaded.
                            Contact contact = getContact(mContactList, String.valueOf(contactid));
                            if (contact != null) {
                                RpmmsIMAddress newAddress = new RpmmsIMAddress(farAddress);
                                Contact contactTemp = new Contact(newAddress,mgr._name);
                                contactTemp.setId(contactid);
                                ArrayList<Address> mobileAddresses = new ArrayList<Address>();
                                mobileAddresses.add(newAddress);
                                contactTemp.setMMobileAddress(mobileAddresses);
                                // contact was taken from this list by getContact, so indexOf finds
                                // a valid position to overwrite.
                                mContactList.set(mContactList.indexOf(contact), contactTemp);
                            }

                            customMessage(MSG_CHATSESSION_CHANGED, contactid, true,
                                    DURATION_CHATSESSION_CHANGED);
                        }
                    } else if (status == 2) {
                        customMessage(MSG_CHATSESSION_REMOVED, contactid, false, -1);
                    }
                }
            };

    /**
     * Observer on the blacklist cursor, which runs on mMessageHandler. Each change is forwarded as
     * MSG_CONTENT_OBSERVER, which parses the blacklist again and repaints every tab icon. onResume
     * registers it and onPause unregisters it.
     */
    ContentObserver mBlackObserver = new ContentObserver(mMessageHandler) {
        @Override
        public void onChange(boolean selfChange) {
            customMessage(MSG_CONTENT_OBSERVER, -1L, false, 0);
        }
    };

    /**
     * Static entry point. It looks up the chat session for this name and mobile, creates one if
     * none exists, or points an existing one at the mobile. It then starts this activity with the
     * session id appended to the contact URI and the mobile as the "from" extra.
     */
    public static void actionHandleNewChatActivity(Activity activity, long contactId, long dbId, String name,String mobile) {
        RpmmsApp app = RpmmsApp.getApplication(activity);
        IImConnection conn = app.getConnection();
        // Without a service connection, no session is looked up and the dbId passed in goes into
        // the URI unchanged.
        if (conn == null) {
            FormatUtil.markNumber(mobile);
        } else {
            try {
                IChatSessionManager csMan = conn.getChatSessionManager();
                IChatSession session = csMan.getChatSession(name, mobile);

                if (session == null) {
                    session = csMan.createChatSession(name,mobile);
                } else {
                    session.setTargetAddress(0, mobile);
                }

                if (session != null) {
                    // The session id replaces the caller's dbId; onCreate reads it back with
                    // ContentUris.parseId as the initial contact id.
                    dbId = session.getId();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        Intent intent = new Intent();
        intent.setClass(activity, NewChatActivity.class);
        intent.putExtra(NewChatActivity.EXTRA_INTENT_FROM_ADDRESS, mobile);
        intent.setData(ContentUris.withAppendedId(
                rpmms.Contact.CONTENT_URI, dbId));
        activity.startActivity(intent);
    }

    /**
     * Runs on every tab selection change. It binds the tab's ChatView to the manager item stored
     * under the same tag and marks that session read. The tag is expected to have both a view and
     * a manager item.
     */
    private void adaptChatView(String contactid) {
        ChatView chatView = (ChatView)
                mTabHost.getTabContentByTag(contactid);
        ChatMgrItem chatMgr = mChatMgrItems.get(contactid);
        chatView.bindChat(chatMgr);
        chatMgr.markAsRead();
    }

    /**
     * Adds a contact, its manager item and its tab only when no tab with that id exists yet, so
     * repeated calls for one contact do nothing. Registration status 0 selects the registered
     * icon; unlike composeTabPages, this method does not check the blacklist.
     */
    private void addChatContact(Contact contact) {
        String tabId = "" + contact.getId();
        if (!mTabHost.containsTab(tabId)) {
            // Add new contact to list.
            mContactList.add(contact);

            // Add chatmgr to chat mgr list.
            ChatMgrItem chatMgr = new ChatMgrItem(contact);
            mChatMgrItems.put(tabId, chatMgr);
            chatMgr.init();

            int tabIcon = 0;
            if (contact.getRpmmsRegisterStatus() == 0) {
                tabIcon = R.drawable.rpmms_registered;
            } else {
                tabIcon = R.drawable.rpmms_not_registered;
            }

            RPMMSTabHost.TabSpec tabSpec = mTabHost.newTabSpec(tabId);
            tabSpec.setIndicator(contact.getName(),getResources().getDrawable(tabIcon));
            tabSpec.setContent(R.layout.chat_view);
            mTabHost.addTab(tabSpec);
        }
    }

    /**
     * Ends one conversation: it leaves the remote session, drops the manager item, clears the
     * contact's chatting flag in the database and removes the contact from mContactList. It does
     * not remove the tab; removeChatContact does that first. The activity finishes when the last
     * contact has been removed.
     */
    private void closeChatSession(String contactid) {
        if (mChatMgrItems.containsKey(contactid)) {
            mChatMgrItems.get(contactid).closeChatSession();
            mChatMgrItems.remove(contactid);
        }

        Contact contact = getContact(mContactList, contactid);
        if(contact != null) {
            String mobile = contact.getAddress().getFullName();
            // The chatting flag is cleared for the contact's primary address.
            ContactDB.setContactChattingStatus(this, Long.parseLong(contactid), mobile, false);
            removeContact(mContactList, contact);
        }
        // Runs even when the id matched no contact, so calling this with an unknown id on an empty
        // list still finishes the screen.
        if (mContactList.isEmpty()) {
            finish();
        }
    }

    /**
     * Builds one tab spec for each listed contact that has no tab yet and adds them all in one
     * call. The icon order is: blacklisted, then registered (status 0), then not registered. With
     * no blacklist cursor nothing is added, so tabs depend on the cursor opened in onCreate;
     * mBlacklist is refreshed as a side effect.
     */
    private void composeTabPages() {
        ArrayList<RPMMSTabHost.TabSpec> specs = new ArrayList<RPMMSTabHost.TabSpec>();
        if (mContactList != null && !mContactList.isEmpty()) {
            if(mCusrorBlackList != null) {
                mBlacklist = getBlacklist(mCusrorBlackList);
                for (Contact contact : mContactList) {
                    String tag = String.valueOf(contact.getId());
                    if (!mTabHost.containsTab(tag)) {
                        int offlinePic = R.drawable.rpmms_not_registered;
                        if (0 == contact.getRpmmsRegisterStatus()) {
                            offlinePic = R.drawable.rpmms_registered;
                        }
                        if(isNumberInBlackList(contact.getAddress().getFullName(), mBlacklist)) {
                            offlinePic = R.drawable.rpmms_black;
                        }
                        RPMMSTabHost.TabSpec tab = mTabHost.newTabSpec(""
                                + contact.getId());
                        tab.setIndicator(contact.getName(), getResources()
                                .getDrawable(offlinePic));
                        tab.setContent(R.layout.chat_view);

                        specs.add(tab);
                    }
                }
                mTabHost.addTab(specs);
            }
        }
    }

    /**
     * Splits the 64-bit id across the two int arguments: the high half goes to arg1 and the low
     * half, by truncating cast, to arg2. For example, id 4294967301 (2^32 + 5) becomes arg1 1 and
     * arg2 5. When delay is false, delayMillis is ignored.
     */
    private void customMessage(int what, long contactId,boolean delay, int delayMillis) {
        Message msg = Message.obtain(mMessageHandler, what,(int) (contactId >> 32), (int) contactId);

        if (delay) {
            mMessageHandler.sendMessageDelayed(msg, delayMillis);
        } else {
            mMessageHandler.sendMessage(msg);
        }
    }

    /**
     * Clears the chatting state of the overflow contacts 3 seconds later on the UI handler, so
     * loading the tabs is not held up by the database write. It is skipped for a negative account
     * id or a null array; account id 0 still passes.
     */
    private void deleteChattingContact(final long accountId,
            final String[] contactIds) {
        if (accountId >= 0 && contactIds != null) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    ContactDB.clearChattingContactByContactIds(NewChatActivity.this,contactIds);
                }
            };
            mMessageHandler.postDelayed(r, 3000);
        }
    }

    /**
     * Get the blacklist from the cursor
     * @param cursor
     * @return List of blacklist
     */
    private List<BlackList> getBlacklist(Cursor cursor) {
        List<BlackList> blacklist = null;

        if (cursor != null && cursor.requery()) {
            blacklist = new ArrayList<BlackList>();
            while (cursor.moveToNext()) {
                BlackList bl = new BlackList();
                bl.setId(cursor.getLong(cursor
                        .getColumnIndexOrThrow("_id")));
                bl.setNumber(cursor
                        .getString(cursor
                        .getColumnIndexOrThrow("mobile")));
                bl.setOperate(cursor
                        .getInt(cursor
                        .getColumnIndexOrThrow("op")));
                blacklist.add(bl);
            }
        }

        return blacklist;
    }

    /**
     * Fetches the session manager lazily and caches it. The first fetch also registers
     * mChatSessionListener, and because later calls return the cached manager it is registered
     * only once; onDestroy removes it. With no connection it returns null and tries again on the
     * next call.
     */
    private IChatSessionManager getChatSessionManager() {
        if (mChatSessionMgr == null) {
            IImConnection conn = mApp.getConnection();

            if (conn != null) {
                try {
                    mChatSessionMgr = conn.getChatSessionManager();
                    mChatSessionMgr.registerChatSessionListener(mChatSessionListener);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        return mChatSessionMgr;
    }

    /**
     * Linear search by the decimal string of each contact's id; returns null for a null list or an
     * empty id.
     */
    private Contact getContact(ArrayList<Contact> contacts, String sID) {
        if (contacts == null || TextUtils.isEmpty(sID)) {
            return null;
        }
        for (Contact c : contacts) {
            if (String.valueOf(c.getId()).equals(sID)) {
                return c;
            }
        }
        return null;
    }

    /**
     * Steps in order: load the contacts and manager items, build the tabs, set the tab listener,
     * then select the initial tab. Without an initial contact id and mobile, the screen cannot
     * start and a RuntimeException is thrown instead.
     */
    private void initializeTabs() {
        if (!mIsTabInitialized) {
            // 先查出所有正在聊天的联系人
            loadAllChattingContact(mContactList, mChatMgrItems);
            composeTabPages();
            registerListenerForTabhost();

            // onCreate sets this contact's chatting status before initializeTabs runs, so the
            // chatting-contact query can include it and its tag can be selected.
            if (mInitContactId != -1 && !TextUtils.isEmpty(mInitMobile)) {
                mTabHost.setCurrentTabByTag(mInitContactId + "", true);
            } else {
                throw new RuntimeException(
                        "mInitContactId is invalid or mInitMobile is empty.");
            }
            mIsTabInitialized = true;
        }
    }

    /**
     * To judge number is in the blacklist
     * @param number
     * @return
     */
    private boolean isNumberInBlackList(String number,List<BlackList> bList) {
        if (!TextUtils.isEmpty(number)) {
            if (bList != null && bList.size() > 0) {
                for (int i = 0; i < bList.size(); i++) {
                    BlackList blackItem = bList.get(i);
                    // 68: cancelled entry
                    if (blackItem.getNumber().trim().equals(number.trim()) &&
                            blackItem.getOperate() != IMProtocol.BlACKLIST_DELETE) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Clears both collections and then refills them. It queries contacts that have a non-empty
     * chattingmobile and valid='1', limited to the current account when the id is above 0. The
     * first 20 rows become contacts and the ids of any later rows are cleared afterwards. It then
     * merges each contact's numbers and states and creates one manager item per contact.
     */
    private void loadAllChattingContact(ArrayList<Contact> contacts,
            Hashtable<String, ChatMgrItem> chatmarts) {
        if (contacts == null || chatmarts == null) {
            return;
        }

        contacts.clear();
        chatmarts.clear();

        ContentResolver resolver = getContentResolver();
        String project[] = new String[] { "name", "_id","chattingmobile"};

        RpmmsApp app = RpmmsApp.getApplication(this);
        String selection = "chattingmobile!='' and valid='1'";
        long accountId = app.getAccountId();
        if (accountId > 0) {
            selection = "belongtoaccount = " + accountId + " AND "+ selection;
        }

        /*
         * 手机热点排前
         */
        Cursor p = resolver.query(rpmms.Contact.CONTENT_URI,project, selection, null, "mobilehotspot DESC");
        if (p != null) {
            int counts = p.getCount();
            if (counts > 0) {
                int i = 0;
                String[] removeIds = null;
                int iName = p.getColumnIndexOrThrow("name");
                int iMobile = p.getColumnIndexOrThrow("chattingmobile");
                int iContactId = p.getColumnIndexOrThrow("_id");
                // Moves before the first row so that the first moveToNext lands on row 0.
                p.moveToPosition(-1);
                while (p.moveToNext()) {
                    String name = p.getString(iName);
                    String mobile = p.getString(iMobile);
                    long contactId = p.getLong(iContactId);
                    RpmmsIMAddress ia = new RpmmsIMAddress(mobile);
                    Contact contact = new Contact(ia, name);
                    contact.setId(contactId);

                    contacts.add(contact);
                    i++;
                    if (i >= MAX_CHATTING_NUMBER) {
                        break;
                    }
                }
                // The break leaves the cursor on the 20th row, so the second loop resumes from the
                // next row and collects exactly counts − 20 ids. For example, 23 rows: the break
                // happens at position 19, and positions 20, 21 and 22 give 3 ids for removeIds.
                if (counts > i) {
                    removeIds = new String[counts - i];
                    i = 0;
                    while (p.moveToNext()) {
                        long contactId = p.getLong(iContactId);
                        removeIds[i] = contactId + "";
                        i++;
                    }
                }
                // The cursor is closed before the delayed clear and the second lookup, which use
                // only the copied ids.
                p.close();
                if (removeIds != null) {
                    deleteChattingContact(accountId, removeIds);
                }

                String[] contactIds = new String[contacts.size()];
                int index = 0;
                for (Contact contact : contacts) {
                    contactIds[index++] = contact.getId() + "";
                }

                // Gets, for each contact id string, its numbers mapped to a state byte; each key
                // is matched back to the loaded Contact through getContact.
                Hashtable<String, Hashtable<String, Byte>> info =
                        ContactDB.getMobileAndStateByAccountIds(this, contactIds);

                if (info != null) {
                    for (String key : info.keySet()) {
                        Contact tempContact = getContact(contacts, key);
                        Hashtable<String, Byte> item = info.get(key);
                        for (String number : item.keySet()) {
                            tempContact.addMobileAddress(number, item.get(number));
                        }
                    }
                    // Manager items are created only in this branch, after the extra numbers are
                    // merged, because the ChatMgrItem constructor reads the contact's
                    // mobile-address count and primary address.
                    for(Contact contact:contacts) {
                        chatmarts.put(contact.getId()+"",new ChatMgrItem(contact));
                    }
                }
            } else {
                p.close();
            }
        }
    }

    private void loadChatMgrItems() {
        Enumeration<String> keys = mChatMgrItems.keys();
        while (keys.hasMoreElements()) {
            String key = keys.nextElement();
            ChatMgrItem item = mChatMgrItems.get(key);
            item.init();
        }
    }

    /**
     * Ends every conversation that has a manager item, one key at a time, through
     * closeChatSession; the tabs stay in place because that method does not remove them.
     */
    private void onMenuEndAllConversations() {
        Enumeration<String> keys = mChatMgrItems.keys();
        while (keys.hasMoreElements()) {
            String tag = keys.nextElement();
            closeChatSession(tag);
        }
    }

    private void onMenuEndCurrentConversation() {
        String currentTab = mTabHost.getCurrentTabTag();
        removeChatContact(currentTab);
    }

    /**
     * Updates the tab title with the name that onChatSessionChanged reloaded into the manager item
     * about 500 ms earlier.
     */
    private void onMessageChatSessionChangedForUI(long contactId) {
        if (mTabHost.containsTab("" + contactId)) {
            ChatMgrItem mgr = mChatMgrItems.get("" + contactId);
            TabIndicator ti = (TabIndicator) mTabHost
                    .getTabIndicator("" + contactId);
            ti.setTitle(mgr._name);
        }
    }

    /**
     * Removes the tab only if it still exists, since the session may close after the user has
     * already ended the conversation.
     */
    private void onMessageChatSessionRemovedForUI(long contactId) {
        if (mTabHost.containsTab("" + contactId)) {
            removeChatContact(contactId + "");
        }
    }

    /**
     * Registers each item's chat listener; getChatSession creates a session on the service when
     * none exists yet.
     */
    private void registerChatSessionListeners() {
        if (mChatMgrItems != null) {
            for (ChatMgrItem item : mChatMgrItems.values()) {
                item.registerChatListener();
            }
        }
    }

    /**
     * Wires the tab strip's context menu, close button and selection callbacks; every callback
     * resolves a contact by the tab tag.
     */
    private void registerListenerForTabhost() {
        if (mTabHost != null) {
            mTabHost.setOnTabChangedListener(new RPMMSTabWidget.OnTabEventListener() {

                @Override
                public int getTabContextMenuResId() {
                    return R.menu.chat_screen_tabhost_context_menu;
                }

                @Override
                public boolean onTabContextMenuItemClick(MenuItem menuItem,
                        View view) {
                    TabIndicator tabIndicator = (TabIndicator) view;
                    return doTabContextMenuItemClickEvent(menuItem, tabIndicator);
                }

                @Override
                public void onCloseTabClicked(View view) {
                    TabIndicator tabIndicator = (TabIndicator) view;

                    String contactId = tabIndicator.getTag();
                    closeChatSession(contactId);
                }

                @Override
                public void onTabSelectionChanged(int tabIndex, boolean clicked) {
                    String tabId = mTabHost.getTabTag(tabIndex);
                    adaptChatView(tabId);
                }
            });
        }
    }

    /**
     * The tab is removed only while more than one contact remains. For the last contact the tab is
     * left in place, and closeChatSession finishes the activity.
     */
    private void removeChatContact(String contactId) {
        if (mContactList.size() > 1) {
            mTabHost.removeTabByTag(contactId);
        }

        closeChatSession(contactId);
    }

    /**
     * Removes entries whose id equals the contact's id rather than relying on object identity.
     */
    private void removeContact(ArrayList<Contact> contactList, Contact contact) {
        if(contactList != null && contact != null) {
            for(int i=0;i<contactList.size();i++) {
                if(contactList.get(i).getId() == contact.getId()) {
                    contactList.remove(i);
                }
            }
        }
    }

    /**
     * Moves the address equal to mobile to the front of the contact's address list, making it the
     * primary address. For example, [A, B, C] with mobile C becomes [C, A, B]. Nothing changes if
     * no address matches.
     */
    private void repositionAddress(Contact contact, String mobile) {
        if (contact == null || TextUtils.isEmpty(mobile)) {
            return;
        }
        List<Address> allAddress = contact.getAllAddress();
        Address rearange = null;
        int i = 0;
        for (; i < allAddress.size(); i++) {
            if (allAddress.get(i).getFullName().equals(mobile)) {
                rearange = allAddress.get(i);
                break;
            }
        }
        if (i < allAddress.size()) {
            allAddress.remove(i);
            allAddress.add(0, rearange);
        }
    }

    /**
     * Pushes each manager item's mobile into its ChatView. It does nothing unless the tab count
     * equals the number of items, so every key can be expected to have a tab.
     */
    private void setChattingNumber(Hashtable<String, ChatMgrItem> mgrs) {
        if (mTabHost != null && mgrs != null) {
            if (mTabHost.getTabCount() != mgrs.size()) {
                return;
            }
            Enumeration<String> keys = mgrs.keys();
            while (keys.hasMoreElements()) {
                String key = keys.nextElement();
                ChatMgrItem item = mgrs.get(key);
                ChatView chatView = (ChatView)mTabHost.getTabContentByTag(key);
                chatView.setFromAddress(item._mobile);
            }
        }
    }

    /**
     * Counterpart of registerChatSessionListeners, called from onPause.
     */
    private void unregisterChatSessionListeners() {
        if (mChatMgrItems != null) {
            for (ChatMgrItem item : mChatMgrItems.values()) {
                item.unregisterChatListener();
            }
        }
    }

    /**
     * 会话TAB页弹出的右键菜单的点击事件
     * @param menuItem
     * @param tabIndicator
     * @return boolean
     */
    public boolean doTabContextMenuItemClickEvent(MenuItem menuItem,TabIndicator tabIndicator) {
        if (tabIndicator == null) {
            return false;
        }

        String contactId = tabIndicator.getTag();
        if (TextUtils.isEmpty(contactId)) {
            return false;
        }

        if (mChatMgrItems == null) {
            return false;
        }
        ChatMgrItem chatMgrItem = mChatMgrItems.get(contactId);
        String mobileNumber = chatMgrItem._mobile;

        switch (menuItem.getItemId()) {
        case R.id.menu_end_conversation:
            removeChatContact(contactId);
            break;
        case R.id.menu_send_email:
            ArrayList<String> refAddresses = new ArrayList<String>();
            refAddresses.add(mobileNumber + "@163.com");
            long origAccountId = mApp.getAccountId();
            MessageCompose.actionPrivateCompose(this, refAddresses, null, origAccountId);
            break;
        case R.id.menu_dial:
            // ACTION_VIEW on a tel: URI opens the dialer with the number filled in;
            // onMenuTelContact uses ACTION_CALL, which places the call directly.
            Uri uri = Uri.parse("tel:" + mobileNumber);
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            it.putExtra("com.android.browser.application_id", getPackageName());
            startActivity(it);
            break;
        default:
            break;
        }
        return true;
    }

    /**
     * Blacklist rows for the current account; the result is what onCreate keeps in
     * mCusrorBlackList.
     */
    Cursor getBlackListData(){
        return BlacklistDB.getBlackListByAccountId(this,RpmmsApp.getApplication(this).getAccountId());
    }
    /**
     *
     * @param number
     * @return long
     */
    long getBlackListIdByMobile(String number) {
        // Uses the cached mBlacklist and parses the cursor only on first use. Returns -1 for an
        // empty number, an unavailable list, or no live matching entry. The ChatMgrItem
        // constructor relies on this cached path.
        long id = -1;
        if(!TextUtils.isEmpty(number)) {
            if(mBlacklist == null) {
              mBlacklist = getBlacklist(mCusrorBlackList);
            }
            if (mBlacklist == null) {
                return id;
            }
            for(BlackList blackList : mBlacklist) {
              if(blackList.getNumber().trim().equals(number.trim())
              && blackList.getOperate() != IMProtocol.BlACKLIST_DELETE) {
                id = blackList.getId();
                break;
              }
            }
        }
        return id;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Saved state takes precedence over the intent. mCalledbyNotitication is read only from
        // the intent, so after a recreation it stays -1.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mApp = RpmmsApp.getApplication(NewChatActivity.this);

        setContentView(R.layout.tabhost_template);
        mTabHost = (RPMMSTabHost) findViewById(R.id.tabhost);
        mTabHost.setup(1,0);

        if (savedInstanceState != null) {
            /*
             * 此状态是在Activity因内存不足被回收或意外被销毁(eg : 更换设备语言)而保存的
             */
            mInitContactId = savedInstanceState
                    .getLong(EXTRA_INTENT_CONTACT_ID);
            mInitMobile = savedInstanceState
                    .getString(EXTRA_INTENT_FROM_ADDRESS);
            mInitEditText = savedInstanceState.getString(EXTRA_INTENT_EDT_CONTENT);
            mInitEditTextCursorPos = savedInstanceState.getInt(EXTRA_INTENT_EDT_CursorPos);
        } else {
            // 从Intent中读取初始会话
            Intent intent = getIntent();
            Uri uri = intent.getData();
            mInitEditText = null;
            mInitContactId = -1;
            if (uri != null) {
                mInitContactId = ContentUris.parseId(uri);
            }
            mInitMobile = intent.getStringExtra(EXTRA_INTENT_FROM_ADDRESS);
            mCalledbyNotitication =  intent.getIntExtra(
            		EXTRA_INTENT_FROM_NOTIFICATION, -1);
        }
        // The current time is stored as the contact's chatting status before the tabs are loaded.
        if (mInitContactId != -1 && !TextUtils.isEmpty(mInitMobile)) {
            ContactDB.setContactChattingStatus(this, mInitContactId,
                    mInitMobile, System.currentTimeMillis());
        }
        // Must exist before initializeTabs, since composeTabPages adds no tabs without the
        // blacklist cursor; managing it ties the cursor to the activity lifecycle.
        mCusrorBlackList = getBlackListData();
        if (mCusrorBlackList != null) {
        	startManagingCursor(mCusrorBlackList);
        }
        initializeTabs();
    }
    
    /**
     * The save submenu is added under MENU_SAVE so that onPrepareOptionsMenu can show or hide it
     * by that id.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.chat_screen_menu, menu);
        SubMenu sub = menu.addSubMenu(0, MENU_SAVE, 0,
                R.string.menu_save_contact).setIcon(R.drawable.ic_menu_save_contact);

        sub.add(0,MENU_SAVE_SUBNEW, 0,R.string.menu_sub_new);
        sub.add(0,MENU_SAVE_SUBUPDATE, 0,R.string.menu_sub_modify);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When the screen was opened from a notification and is the only tracked activity, Back
        // finishes it and opens the main interface instead of leaving the app.
        if(KeyEvent.KEYCODE_BACK == keyCode
                && mCalledbyNotitication ==  EXTRA_INTENT_FROM_NOTIFICATION_TYPE
                && FrameworkActivityManager.getInstance().sizeOfActivity() <= 1){
            finish();
            MainInterface.actionHandleMainInterface(this);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Adds the current tab's mobile to the local blacklist as an append entry and asks the service
     * to sync it. It then reloads the entry's id and refreshes the ChatView. The id is reloaded
     * even when no number was written.
     */
    void onMenuAdd2BlackList(){
        String tabTag = mTabHost.getCurrentTabTag();
        ChatMgrItem item = mChatMgrItems.get(tabTag);
        if(item != null) {
            String mobile = item._mobile;
            if(mobile != null && mobile.length() > 0 ) {

                BlackList blackList = new BlackList();
                blackList.setNumber(mobile);
                // 82: append entry
                blackList.setOperate(IMProtocol.BLACKLIST_ADD);

                long accountId = RpmmsApp.getApplication(this).getAccountId();
                RpmmsContactListManager.appendBlackList(this, blackList, accountId);

                try {
                    IImConnection conn = mApp.getConnection();
                    if (conn != null) {
                        IRpmmsContactListManager contactListmgr = conn.getRpmmsContactListManager();
                        if (contactListmgr != null) {
                            contactListmgr.doSyncBlackList();
                        }
                    }
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }
            }
            // idInBlackList decides whether onPrepareOptionsMenu offers block or unblock for this
            // tab.
            item.idInBlackList = queryBlackListByMobile(item._mobile);
            item._chatView.onResume();
        }
    }

    void onMenuCancelBlackList(){
        String tabTag = mTabHost.getCurrentTabTag();
        ChatMgrItem item = mChatMgrItems.get(tabTag);
        if(item != null) {
          // Deletes by the stored blacklist id and then syncs; the id is reloaded afterwards, so
          // it becomes -1 once no valid entry remains.
          RpmmsContactListManager.delBlackList(this,
              new long[] {item.idInBlackList});
          try {
              IImConnection conn = mApp.getConnection();
              if (conn != null) {
                  IRpmmsContactListManager contactListmgr = conn
                      .getRpmmsContactListManager();
                  if (contactListmgr != null) {
                      contactListmgr.doSyncBlackList();
                  }
              }
          } catch (RemoteException ex) {
              ex.printStackTrace();
          }
            item.idInBlackList = queryBlackListByMobile(item._mobile);
            item._chatView.onResume();
        }
    }

    void onMenuContactDetail(){
        String tabTag = mTabHost.getCurrentTabTag();
        if(tabTag != null) {
            // The tab tag is parsed as the contact id; tags are created from contact ids, so they
            // are numeric.
            MsgContactDetailActivity.StartContactDetailActivity(this, Long.parseLong(tabTag), false);
        }
    }

    void onMenuContactSave_New(){
        String tabTag = mTabHost.getCurrentTabTag();
        if(tabTag != null) {
            MsgContactEditActivity.StartEditActivityForResult(this,
                    Long.parseLong(tabTag), null, null, null,-1);
        }
    }

    void onMenuContactSave_Update() {
        // Reads the contact fresh from the database and opens the selection screen with all its
        // mobile and email address strings, using MENU_SAVE_SUBUPDATE as the request code.
        Contact contact = queryChattingContactById(mTabHost.getCurrentTabTag());
        if(contact != null) {
            List<Address> mobileAddress = contact.getMobileAddress();
            List<Address> emailAddress = contact.getEmailAddress();
            ArrayList<String> mlist = new ArrayList<String>();
            ArrayList<String> elist = new ArrayList<String>();
            for(int i=0;i<mobileAddress.size();i++) {
                mlist.add(mobileAddress.get(i).getFullName());
            }
            for(int i=0;i<emailAddress.size();i++) {
                elist.add(emailAddress.get(i).getFullName());
            }
            MsgContactSelect.StartSelectActivityForResult(this,
                    MENU_SAVE_SUBUPDATE, mlist, elist);
        }

    }

    void onMenuHistoryView(){
        String contactId = mTabHost.getCurrentTabTag();
        ChatView chatView = (ChatView) mTabHost.
                getTabContentByTag(contactId);
        if (chatView != null) {
            // The record list is looked up by the chat manager's name.
            MessageCenterListAllRecordActivityEx.actionGetAllRecord(
                    this,chatView.mChatMgr._name);
        }
    }

    void onMenuTelContact() {
        String currentTab = mTabHost.getCurrentTabTag();
        ChatMgrItem chatMgr = mChatMgrItems.get(currentTab);
        if(chatMgr != null) {
            // ACTION_CALL dials the manager's current mobile at once, which may differ from the
            // contact's stored first number after notifyNewChatNumber.
            Uri uri = Uri.parse("tel:" + chatMgr._mobile);
            Intent intent = new Intent(Intent.ACTION_CALL, uri);
            startActivity(intent);
        }
    }

    /**
     * When the contact's tab is not selected, the icon flashes and the method posts itself again
     * every 500 ms. Flashing continues until the user selects that tab, which marks the session
     * read and stops the loop. The loop also ends if the tab is removed.
     */
    void onMessageArrived(long contactId) {
        if (mTabHost.containsTab("" + contactId)) {
            String selected = mTabHost.getCurrentTabTag();
            TabIndicator tabIndicator = (TabIndicator) mTabHost
                    .getTabIndicator(contactId + "");
            if (!selected.equals(contactId + "")) {
                tabIndicator.flashIcon();
                customMessage(MSG_MESSAGE_ARRIVED, contactId, true, DURATION_MESSAGE_ARRIVED);
            } else {
                ChatMgrItem mgr = mChatMgrItems.get(selected);
                mgr.markAsRead();
                tabIndicator.stopFlashIcon();
            }
        }
    }
    void onMessageContentObserver() {
        // Parses the blacklist again, then repaints every tab icon from the new list.
        mBlacklist = getBlacklist(mCusrorBlackList);
        refreshTabSpecIcon(mBlacklist);
    }
    
    void onMessageQueryCompleted(Message msg) {
        // process the cursor here
        long contactId = ((long) msg.arg1 << 32) | msg.arg2;
        // A finished query is handed to its manager item only if that item still exists. Otherwise
        // the cursor is closed, which covers a tab closed during the 100 ms delivery delay.
        if (msg.obj != null && msg.obj instanceof Cursor) {
            if (mChatMgrItems.containsKey(""+ contactId)) {
                mChatMgrItems.get("" + contactId)
                        .onQueryComplete((Cursor) msg.obj);
            } else {
                ((Cursor) msg.obj).close();
            }
        }
    }

    /**
     * Called when a menu item is selected.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        // super is called after each case, so the framework also sees every item.
        switch (item.getItemId()) {
        case R.id.menu_detail:
            onMenuContactDetail();
            break;
        case R.id.menu_end_conversation:
            onMenuEndCurrentConversation();
            break;
        case R.id.menu_end_all_conversation:
            onMenuEndAllConversations();
            break;
        case R.id.menu_message_history:
            onMenuHistoryView();
            break;
        case R.id.menu_tel_contact:
            onMenuTelContact();
            break;
        case R.id.menu_block_contact:
            onMenuAdd2BlackList();
            break;
        case R.id.menu_cancelblock_contact:
            onMenuCancelBlackList();
            break;
        case MENU_SAVE_SUBNEW:
            onMenuContactSave_New();
            break;
        case MENU_SAVE_SUBUPDATE:
            onMenuContactSave_Update();
            break;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Unregister blacklist observer
        if (mCusrorBlackList != null) {
            mCusrorBlackList.unregisterContentObserver(mBlackObserver);
        }
        unregisterChatSessionListeners();

        String currentTab = mTabHost.getCurrentTabTag();
        if(currentTab != null) {
            ChatView chatView = (ChatView) mTabHost.getTabContentByTag(currentTab);
            if(chatView != null) {
                chatView.onPause();
                mInitEditText = chatView.getEdtInputText();
                mInitEditTextCursorPos = chatView.getEdtInputTextCursorPos();
            }
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The session listener that getChatSessionManager registered goes with the screen.
        if (mChatSessionMgr != null) {
            try {
                mChatSessionMgr.unregisterChatSessionListener(mChatSessionListener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The contact is read fresh from the database each time the menu opens. Phone contacts get
        // Details, message strangers get Save, and other types get neither. Block and unblock are
        // toggled by idInBlackList, where -1 means not blocked.
        String contactId = mTabHost.getCurrentTabTag();

        Contact contact = queryChattingContactById(contactId);
        if (contact != null) {
            if (contact.getType() == Contact.CONTACT_TYPE_PHONE) {
                menu.findItem(MENU_SAVE).setVisible(false);
                menu.findItem(R.id.menu_detail).setVisible(true);            
            } else if (contact.getType() == Contact.CONTACT_TYPE_MSG_STRANGER ||
                    contact.getType() == Contact.CONTACT_TYPE_EMAIL_AND_MSG_STRANGER) {
                menu.findItem(R.id.menu_detail).setVisible(false);
                menu.findItem(MENU_SAVE).setVisible(true);
            } else {
                menu.findItem(MENU_SAVE).setVisible(false);
                menu.findItem(R.id.menu_detail).setVisible(false);
            }
        } else {
            menu.findItem(MENU_SAVE).setVisible(false);
            menu.findItem(R.id.menu_detail).setVisible(false);
        }

        ChatMgrItem mgrItem = mChatMgrItems.get(contactId);
        if(mgrItem != null) {
            if(mgrItem.idInBlackList > 0) {
                menu.findItem(R.id.menu_block_contact).setVisible(false);
                menu.findItem(R.id.menu_cancelblock_contact).setVisible(true);
            } else {
                menu.findItem(R.id.menu_block_contact).setVisible(true);
                menu.findItem(R.id.menu_cancelblock_contact).setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        // The listeners are registered first. The draft is restored only if the current tab's
        // contact is still in mContactList.
        registerChatSessionListeners();
        // 进入Resume时当前tab对应的contact可能已被用户删除，此时无需再去更新页面
        String contactId = mTabHost.getCurrentTabTag();
        if (contactId != null) {
            Contact contact = getContact(mContactList, contactId);
            if (contact != null) {
                ChatView chatView = (ChatView) mTabHost.getTabContentByTag(contactId);
                if (chatView != null) {
                    chatView.onResume();
                    chatView.setEdtInputText(mInitEditText, mInitEditTextCursorPos);
                }
            }
        }
        // Register blacklist observer
        if (mCusrorBlackList != null) {
            mCusrorBlackList.registerContentObserver(mBlackObserver);
        }
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the current tab's contact id, mobile and draft under the keys that onCreate
        // reads; nothing is stored when the current tab has no manager item.
        super.onSaveInstanceState(outState);
        // Save currently chat selection
        String currentTab = mTabHost.getCurrentTabTag();

        if (currentTab != null
                && mChatMgrItems.containsKey(currentTab)) {
            ChatMgrItem chatMgr = mChatMgrItems.get(currentTab);
            if (chatMgr != null) {
                outState.putLong(EXTRA_INTENT_CONTACT_ID, chatMgr._contactId);
                outState.putString(EXTRA_INTENT_FROM_ADDRESS, chatMgr._mobile);

                ChatView chatView = chatMgr._chatView;
                String edtInputText = chatView.getEdtInputText();
                int edtCursorPos = chatView.getEdtInputTextCursorPos();
                outState.putString(EXTRA_INTENT_EDT_CONTENT, edtInputText);
                outState.putInt(EXTRA_INTENT_EDT_CursorPos, edtCursorPos);
            }
        }
    }

    /**
     *
     * @param number
     * @return long
     */
    long queryBlackListByMobile(String number) {
        // Asks the contact list manager for a valid entry for this number and account, bypassing
        // the cached mBlacklist; returns -1 when there is none or the number is empty.
        long id = -1;
        if(number != null && number.length() > 0) {
            BlackList  blackList = RpmmsContactListManager.getValidBlackListByNumber(this, number,
            		RpmmsApp.getApplication(this).getAccountId());
            id = blackList == null ? -1 : blackList.getId();
        }
        return id;
    }
    
    public Contact queryChattingContactById(String contactId) {
        if(contactId == null) {
            return null;
        }
        // A null tag gives null; other tags are parsed as long ids before the lookup.
        return RpmmsContactListManager.getContactByUID(this,Long.parseLong(contactId));
    }

    /**
     * 更新Tab标题条的icon
     * @param blackList
     */
    void refreshTabSpecIcon(List<BlackList> blackList) {
        // Does nothing when the list is null. The loop stops at the first contact that
        // has no tab, leaving later contacts' icons unchanged.
        if (blackList != null) {
            if (mContactList != null && !mContactList.isEmpty()) {
                for (Contact contact : mContactList) {
                    String tabtag = String.valueOf(contact.getId());
                    if (!mTabHost.containsTab(tabtag)) {
                        return;
                    }
                    // The blacklist check uses only the contact's primary address.
                    String number = contact.getAddress().getFullName();
                    int offlinePic = R.drawable.rpmms_not_registered;
                    View tabIndicator = mTabHost.getTabIndicator(tabtag);
                    ImageView iconView = (ImageView) tabIndicator
                                .findViewById(R.id.icon);
                    if (isNumberInBlackList(number, blackList)) {
                        iconView.setImageDrawable(getResources().
                                getDrawable(R.drawable.rpmms_black));
                    } else {
                        if (0 == contact.getRpmmsRegisterStatus()) {
                            offlinePic = R.drawable.rpmms_registered;
                        }
                        iconView.setImageDrawable(getResources().getDrawable(
                                offlinePic));
                    }
                }
            }
        }
    }

    /**
     * Update the tab title icon by contact id;
     * @param contactId
     */
    void updateIconByContactId(String contactId){
        // Checks the blacklist through the database rather than the cache. A positive id gives the
        // blacklisted icon; otherwise registration status 0 gives the registered icon and any
        // other status the not-registered icon. The manager item is looked up before the contact
        // check, so the id needs an item.
        if(contactId != null && contactId.length() > 0) {
            if(mContactList != null && mContactList.size() > 0) {
                ChatMgrItem item = mChatMgrItems.get(contactId);
                int offlinePic = R.drawable.rpmms_not_registered;
                boolean isBlackContact = queryBlackListByMobile(item._mobile) > 0 ? true : false;
                Contact contact = getContact(mContactList, contactId);
                if (contact != null) {
                    boolean isRegister = contact.getRpmmsRegisterStatus() ==
                            0 ? true : false;
                    if (isBlackContact) {
                        offlinePic = isRegister ? R.drawable.rpmms_black: R.drawable.rpmms_black;
                    } else {
                        offlinePic = isRegister ? R.drawable.rpmms_registered
                                : R.drawable.rpmms_not_registered;
                    }
                    ImageView imageView = (ImageView) mTabHost.getTabIndicator(contactId)
                            .findViewById(R.id.icon);
                    imageView.setImageDrawable(getResources().getDrawable(offlinePic));
                }
            }
        }
    }

    /**
     * Update the TabSpec icon
     */
    void updateTabSpecIcon() {
        // Repaints the icon of every tab that has a manager item, one key at a time.
        if(mChatMgrItems != null && !mChatMgrItems.isEmpty()) {
            Collection<String> collection = mChatMgrItems.keySet();
            for(String key: collection) {
                updateIconByContactId(key);
            }
        }
    }

    /**
     * Per-contact chat state. It finds or creates the remote session by name and mobile, listens
     * for its events, and keeps the message cursor adapter current by posting requeries to the
     * ChatView's handler. _chatView is not set in this class; the methods that post to it check it
     * for null first.
     */
    class ChatMgrItem {
        /**
         * The single requery task posted by scheduleRequery and removed by cancelRequery.
         */
        class RequeryCallback implements Runnable {
            @Override
            public void run() {
                requeryCursor();
            }
        }

        ChatView _chatView;
        long _contactId;
        String _mobile;
        String _name;
        long _messageTimeStamp;

        int _numberCount;
        int _presenceStatus;
        int _type;
        //Record  the black list id of the mobile;
        long idInBlackList;

        MessageCenterCursorAdapter _messageAdapter;
        RequeryCallback _requeryCallback = null;

        /**
         * Every session event schedules an immediate requery of the message list. An incoming
         * message also posts MSG_MESSAGE_ARRIVED to start the tab flashing, and switches _mobile
         * to the sender's address.
         */
        IChatListener _chatListener = new ChatListenerAdapter() {
            @Override
            public void onContactJoined(IChatSession ses,Contact contact)
            {
                scheduleRequery(0);
            }

            @Override
            public void onContactLeft(IChatSession ses, Contact contact)
            {
                scheduleRequery(0);
            }

            @Override
            public void onIncomingMessage(IChatSession ses, com.netease.rpmms.im.engine.Message msg)
            {
                scheduleRequery(0);
                customMessage(MSG_MESSAGE_ARRIVED, _contactId, false, 0);
                // 来信号码变化时更新当前聊天号码
                String fromName = msg.getFrom().getFullName();
                notifyNewChatNumber(fromName);
            }

            @Override
            public void onSendMessageError(IChatSession ses,com.netease.rpmms.im.engine.Message msg, ImErrorInfo error)
            {
                scheduleRequery(0);
            }
        };

        public ChatMgrItem(Contact contact) {
            // Fills the fields from the in-memory contact and the cached blacklist.
            validateContactInfo(contact);
        }

        /**
         * Removes a pending requery and drops the task, so the next scheduleRequery creates a
         * fresh one.
         */
        void cancelRequery() {
            if (_requeryCallback != null) {
                if(_chatView != null) {
                    _chatView.mHandler.removeCallbacks(_requeryCallback);
                }
                _requeryCallback = null;
            }
        }

        void closeChatSession() {
            // Leaves only an existing session; unlike getChatSession, it never creates one.
            IChatSessionManager chatSesMgr = getChatSessionManager();
            if (chatSesMgr != null) {
                try {
                    IChatSession ses = chatSesMgr.getChatSession(_name,_mobile);
                    if (ses != null) {
                        ses.leave();
                    }
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }
            }
        }

        public IChatSession getChatSession() {
            // Gets the session for this name and mobile or creates it. A RemoteException shows the
            // service error alert and gives null, as does a missing manager.
            IChatSessionManager chatSesMgr = getChatSessionManager();
            if (chatSesMgr != null) {
                try {
                    IChatSession ses = chatSesMgr.getChatSession(_name,_mobile);
                    if (ses == null) {
                        ses = chatSesMgr.createChatSession(_name,_mobile);
                    }

                    return ses;
                } catch (RemoteException ex) {
                    if(_chatView != null) {
                        _chatView.mHandler.showServiceErrorAlert();
                    }
                    return null;
                }
            }

            return null;
        }

        Cursor getMessageCursor() {
            // Null until updateChatView has created the adapter.
            return _messageAdapter == null
                    ? null
                    : (Cursor) _messageAdapter.getCursor();
        }

        void init() {
        }

        void markAsRead() {
            IChatSession ses = getChatSession();
            if (ses != null) {
                try {
                    ses.markAsRead();
                } catch (RemoteException e) {
                    if(_chatView != null) {
                        _chatView.mHandler.showServiceErrorAlert();
                    }
                }
            }
        }

        /**
         * When a message comes from a different one of the contact's numbers, _mobile switches to
         * it. The ChatView is told through handler code 401 with the address as obj, and the
         * contact's addresses are reordered so that number comes first.
         */
        void notifyNewChatNumber(String address) {
            if (!_mobile.equals(address)) {
                _mobile = address;

                // 通知UI线程更新聊天号码
                if(_chatView != null
                && _chatView.mHandler != null) {
                    Message msg       = _chatView.mHandler.obtainMessage(
                            401, address);
                    _chatView.mHandler.sendMessage(msg);
                }

                Contact contact = getContact(mContactList, String.valueOf(_contactId));
                repositionAddress(contact, address);
            }
        }

        public void onQueryComplete(Cursor cursor) {
            // changeCursor closes the adapter's previous cursor; the new one is also managed by
            // the ChatView's activity, and the list scrolls to the newest message.
            _messageAdapter.changeCursor(cursor);
            if (cursor != null) {
                _chatView.mScreen.startManagingCursor(cursor);
                _chatView.moveToLastItem();
            }
        }

        void registerChatListener() {
            // Registering also dismisses the chat notification for this name, so returning to the
            // screen clears it.
            try {
                IChatSession ses = getChatSession();
                if(ses != null) {
                    ses.registerChatListener(_chatListener);
                }
                mApp.dismissChatNotification(_name);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }

        void requeryCursor() {
            // Re-reads the current cursor in place and scrolls to the last item even when there is
            // no cursor yet.
            Cursor cursor = getMessageCursor();
            if (cursor != null) {
                cursor.requery();
                _messageAdapter.notifyDataSetChanged();
            }
            if(_chatView != null) {
                _chatView.moveToLastItem();
            }
        }

        void scheduleRequery(long delay) {
            // One task per item is reused, and a pending post is removed before reposting, so a
            // burst of events gives one requery. Without a ChatView nothing is posted, but the
            // task is kept.
            if (_requeryCallback == null) {
                _requeryCallback = new RequeryCallback();
            } else if (_chatView != null) {
                _chatView.mHandler.removeCallbacks(_requeryCallback);
            }

            if (_chatView != null) {
                _chatView.mHandler.postDelayed(_requeryCallback, delay);
            }
            
        }

        void sendMessage(String text) {
            // Text that is blank after trimming is ignored. The list is requeried after every send
            // attempt, including one that failed.
            if (!TextUtils.isEmpty(text.trim())) {
                IChatSession ses = getChatSession();
                if (ses != null) {
                    try {
                        ses.sendMessage(text);
                    } catch (RemoteException e) {
                        if(_chatView != null) {
                            _chatView.mHandler.showServiceErrorAlert();
                        }
                    }
                }

                scheduleRequery(0);
            }
        }

        public void startQuery() {
            // Queries messages newer than _messageTimeStamp and posts the cursor to the activity
            // handler after 100 ms, with the contact id split like customMessage, so
            // onMessageQueryCompleted can route it or close it.
            Cursor c = ImDB.queryChatMessageByTimeStamp(
                    _chatView.mScreen, _contactId, _messageTimeStamp);
            Message msg = Message.obtain(mMessageHandler, MSG_QUERY_MESSAGE_COMPLETED,
                    (int) (_contactId >> 32), (int) _contactId, c);
            mMessageHandler.sendMessageDelayed(msg, DURATION_QUERY_MESSAGE_COMPLETED);
        }

        void unregisterChatListener() {
            // A RemoteException is swallowed here, so onPause goes on regardless.
            try {
                IChatSession ses = getChatSession();
                if(ses != null) {
                    ses.unregisterChatListener(_chatListener);
                }
            } catch (RemoteException e) {
            }
        }
        public void updateChatView() {
            // The adapter is created once with no cursor and attached to the history list. The
            // query timestamp is read again on each call before a new query starts.
            if (_messageAdapter == null) {
                _messageAdapter = new MessageCenterCursorAdapter(
                        _chatView.mScreen,null,_numberCount,_name);
                _chatView.getHistoryView().setAdapter(_messageAdapter);
            }

            _messageTimeStamp = ImDB.getChatMessageQueryTimeStamp(_chatView.mScreen, _contactId);

            startQuery();
        }
        void validateContactInfo(long dbId, String mobile) {
            // Reloads the id and name from the database but takes the mobile from the caller. The
            // number count comes from all addresses, or is 1 when the list is null. The blacklist
            // id comes from a database query, not the cache.
            Contact c = ContactDB.queryContactByUID(
                    mApp.getApplicationContext(),dbId);

            _contactId = c.getId();
            _name = c.getName();
            _mobile = mobile;
            if(c.getAllAddress() != null) {
                _numberCount = c.getAllAddress().size();
            } else {
                _numberCount = 1;// as the address is at least 1
            }
            idInBlackList = queryBlackListByMobile(_mobile);
        }
        void validateContactInfo(Contact contact) {
            // Takes every field from the in-memory contact; the number count here is the size of
            // the mobile-address list, not of all addresses.
            _contactId = contact.getId();
            _name = contact.getName();
            _mobile = contact.getAddress().getFullName();
            idInBlackList = getBlackListIdByMobile(_mobile);
            _numberCount = contact.getMobileAddress().size();
        }
    }
}
