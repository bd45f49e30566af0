/*
 * A chat pane bound to one NewChatActivity.ChatMgrItem. It shows the peer number, a message
 * history list and an input box, and it forwards sends, cursor work and close requests to that
 * manager. onFinishInflate wires the child views, and bindChat must then run before onPause or
 * onResume, because both dereference the manager. onResume starts or requeries the message cursor
 * and registers the handler for connection events from RpmmsApp; onPause deactivates the cursor,
 * cancels pending requeries and unregisters. Row clicks and context menu items share one listener
 * that acts on the tapped MessageCenterItemView.
 */
package com.netease.rpmms.im.app;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Message;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.netease.rpmms.app.RpmmsApp;
import com.netease.rpmms.email.activity.MessageCompose;
import com.netease.rpmms.im.app.messagecenter.MessageCenterItemView;
import com.netease.rpmms.im.app.messagecenter.MessageCenterUtil;
import com.netease.rpmms.im.provider.rpmms;
import com.netease.rpmms.im.service.RpmmsLog;
import com.netease.rpmms16.R;

/***************************************************************
 * The Chat UI in the ChatScreen.
 */
public class ChatView extends LinearLayout implements View.OnCreateContextMenuListener
{
    static final String   TAG          = "ChatView";
    final static StyleSpan STYLE_BOLD = new StyleSpan(android.graphics.Typeface.BOLD);
    /**
     * One instance serves both list clicks and every context menu item; it is attached in
     * onFinishInflate and onCreateContextMenu.
     */
    private OnMessageItemClickListenr mOnItemClickListener  = new OnMessageItemClickListenr();   
    private class OnMessageItemClickListenr 
    		implements AdapterView.OnItemClickListener, 
    		MenuItem.OnMenuItemClickListener
    {
    	@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    	{
    		// Rows that are not a MessageCenterItemView are ignored.
    		if (view instanceof MessageCenterItemView)
    		{
    			MessageCenterItemView messageView = (MessageCenterItemView)view;
    			RetrieveNumberAndUrlActivity.actionHandleRetrieveNumberAndUrlActivity(mScreen,
    					messageView.getUrlSpan());
    		}
    	}
    	@Override
		public boolean onMenuItemClick(MenuItem item)
    	{
    		 ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();  
    	     // The target row comes from the AdapterContextMenuInfo that the list attaches, so
    	     // this listener only works for menus built for mHistory.
    	     MessageCenterItemView messageView = (MessageCenterItemView) ((AdapterView.AdapterContextMenuInfo) menuInfo).targetView;
    	     switch (item.getItemId())
    	     {
    	     case R.id.menu_message_forward:
    	          SendMessageActivity.actionHandleSendMessageActivity(mScreen, null, messageView.getContent());
    	             break;
    	     case R.id.menu_email_forward:
    	    	 MessageCompose.actionPrivateCompose(mScreen, null, messageView.getContent(),mApp.getAccountId());
    	         break;
    	     case R.id.menu_delete:
    	         deleteMessageItem(messageView);
    	         break;
    	     case R.id.menu_copy_paste:
    	         copyMessageContentToClipBoard(messageView);
    	         break;
    	     case R.id.menu_favorite:
    	     	 addFavoriteMessage(messageView);
    	     	 break;
    	     }
    	     // The method returns true even for unmatched ids, which consumes the click.
    	     return true;
    	}
    }
    
    void addFavoriteMessage(MessageCenterItemView messageView)
    {
    	if (messageView != null)
    	{
	        ContentValues values = new ContentValues();  
	        // Marks the row by writing 8 to its trash column through the content resolver,
	        // addressed by the row id appended to the Im content URI.
	        values.put("trash", 8);
	        mScreen.getContentResolver().update(  
	                ContentUris.withAppendedId(rpmms.Im.CONTENT_URI, messageView.viewID()), 
	                values, null, null);
    	}
    }
    
    void copyMessageContentToClipBoard(MessageCenterItemView messageView)
    {
        MessageCenterUtil.Copy2Clipboard(mScreen, messageView.getContent());
    }
    void deleteMessageItem(MessageCenterItemView messageView)
    {
        // Deletes the single row whose id the view reports, with no selection clause.
        mScreen.getContentResolver().delete(
        		ContentUris.withAppendedId(rpmms.Im.CONTENT_URI, messageView.viewID()),
                 null, null);
    }

    Activity               mScreen;
    RpmmsApp             mApp;
    
    SimpleAlertHandler     mHandler;
    
    private ListView    mHistory;
    private EditText    mEdtInput;
    private Button      mSendButton;
    private ImageView   mCloseChat;
    private TextView    mNumber;
    
    int        mType;
    long       mInvitationId;
    NewChatActivity.ChatMgrItem mChatMgr;
    
    /****************************
     * Public API
     ****************************/
    public ChatView(Context context, AttributeSet attrs) 
    {     
        super(context, attrs);
        // The context must be an Activity, because it is used for the content resolver, menu
        // inflation and starting other screens.
        mScreen = (Activity) context;
        mApp = RpmmsApp.getApplication(mScreen);
        
        // The handler is created here but only receives connection events between onResume and
        // onPause.
        mHandler = new ChatViewHandler();
    }
    
    public void moveToLastItem()
    {
		// Does nothing on an empty list; otherwise it selects index count-1, so 12 rows select
		// index 11.
		if(mHistory!=null && mHistory.getCount()>0){
			mHistory.setSelection(mHistory.getCount()-1);
		} 
    }
    
    public void bindChat(NewChatActivity.ChatMgrItem item)
    {
    	this.mChatMgr = item;
        // Sets the manager's back-reference to this view before asking the manager to update the
        // display.
        this.mChatMgr._chatView = this;
                
        setFromAddress(item._mobile);
        
        mChatMgr.updateChatView();
    }
    
    public void onPause()
    {
        Cursor cursor = mChatMgr.getMessageCursor();
        if (cursor != null)
        {
            // The cursor is deactivated rather than closed, so onResume can requery the same
            // cursor.
            cursor.deactivate();
        }
        mChatMgr.cancelRequery();
        
        unregisterForConnEvents();
    }
    
    public void onResume()
    {
        RpmmsLog.i("NewChatActivity", "ChatView onResume called", 4369);
        // The first resume after binding has no cursor yet, so a query is started; later resumes
        // requery the deactivated one.
        if (mChatMgr.getMessageCursor() == null)
        {
        	mChatMgr.startQuery();
        } else {
        	RpmmsLog.i("NewChatActivity", "in ChatView onResume, cursor != null", 4369);
        	mChatMgr.requeryCursor();
        }
        registerForConnEvents();
    }

    public String getEdtInputText()
    {
        return mEdtInput.getText().toString();
    }
    
    public int getEdtInputTextCursorPos()
    {
    	int secPos = mEdtInput.getSelectionEnd();
    	int fstPos = mEdtInput.getSelectionStart();
    	// Returns the caret position only when the selection is empty; a selected range such as 3
    	// to 7 yields -1.
    	return (secPos == fstPos)? secPos : -1;
    }
    
    public void setEdtInputText(String text, int cursorPos)
    {
    	if (text == null)
    		text = "";
        mEdtInput.setText(text);
        // A value of -1, or any position outside 0..length, puts the caret at the end; for "hello"
        // and 9 the caret goes to 5.
        if (cursorPos == -1)
        {
        	mEdtInput.setSelection(text.length());
        }
        else
        {
        	if (cursorPos >= 0 && cursorPos <= text.length())
	        {
	        	mEdtInput.setSelection(cursorPos);
	        }
        	else 
        	{
        		mEdtInput.setSelection(text.length());
        	}
        }
    }
    
    public ListView getHistoryView()
    {
        return mHistory;
    }
    
    /****************************
     * Private help methods
     ****************************/
    void setFromAddress(String address)
    {
        // Also called from the handler when message 401 carries a new number.
        mNumber.setText(getResources().getText(R.string.chat_prefix) +
                    address + getResources().getText(R.string.chat_suffix));
    }
    
    void sendMessage()
    {
        String text = mEdtInput.getText().toString();
        
        RpmmsLog.i(TAG, "sendMesssage", 4369);
        // Whitespace-only input or a missing chat session sends nothing and leaves the text
        // untouched.
        if (TextUtils.isEmpty(text.trim()) || mChatMgr.getChatSession() == null)
        {
            return;
        }
        
        mChatMgr.sendMessage(text);
        
        RpmmsLog.i(TAG, "sendMesssage  clear text ", 4369);
        
        // The input is cleared only after the text is handed to the manager. The history is then
        // requeried so the sent message can appear.
        mEdtInput.setText("");
        mEdtInput.requestFocus();
        
        mChatMgr.requeryCursor();
    }
    
    void registerForConnEvents()
    {
        mApp.registerForConnEvents(mHandler);
    }
    
    void unregisterForConnEvents()
    {
        mApp.unregisterForConnEvents(mHandler);
    }

    /****************************
     * Overriden methods
     ****************************/
    @Override
    protected void onFinishInflate()
    {
        mHistory = (ListView) findViewById(R.id.history);
        
        mEdtInput = (EditText) findViewById(R.id.edtInput);
        
        mSendButton = (Button) findViewById(R.id.btnSend);
        mCloseChat = (ImageView) findViewById(R.id.chat_close);
        mNumber = (TextView) findViewById(R.id.chat_number);
        
        mEdtInput.setOnKeyListener(new View.OnKeyListener() 
        {
            public boolean onKey(View v, int keyCode, KeyEvent event) 
            {
                // Only key-down is handled, so each press acts once rather than again on key-up.
                if (event.getAction() != KeyEvent.ACTION_DOWN)
                    return false;
                
                switch (keyCode) 
                {
                	// D-pad center sends the message and consumes the key.
                	case KeyEvent.KEYCODE_DPAD_CENTER:
                		sendMessage();
                		return true;
                    case KeyEvent.KEYCODE_ENTER:
	                    // Alt+Enter inserts a line break instead of sending
	                    if(event.isAltPressed()) {
	                    	RpmmsLog.i(TAG,"onFinishInflate",4369);
	                    	mEdtInput.append("\n");
	                    	return true;
	                    }
	                    // Plain Enter returns false, so the widget's own key handling continues.
	                    break;
            	}
                return false;
            }
        });
        mEdtInput.setOnEditorActionListener(new TextView.OnEditorActionListener() 
        {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
            {   
                // Alt-modified actions are left unhandled. Any other editor action sends,
                // including one with a null event.
                if (event != null && event.isAltPressed()) 
                {
                    return false;
                } 
                sendMessage();
                return true;
            }
        });
        mEdtInput.addTextChangedListener(new TextWatcher() 
        {
            public void afterTextChanged(Editable s) {}

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {}

            public void onTextChanged(CharSequence s, int start, 
                                      int before, int count) {}
        });
        
        mSendButton.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
                sendMessage();
            }
        });
        
        mCloseChat.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v)
            {      
                // This needs a bound manager. The cast requires the host to be a NewChatActivity,
                // whose session listener is told of the change with code 2 and the contact id.
                if (mScreen == null || mChatMgr == null) return;
                try
                {
                    ((NewChatActivity) mScreen).mChatSessionListener.onChatSessionChanged(null, 
                            2, mChatMgr._contactId);
                }
                catch (RemoteException e)
                {
                    // A RemoteException is logged with the contact id and otherwise ignored.
                    RpmmsLog.e(TAG, "failed to close chat with: " + mChatMgr._contactId,
                               256);
                } 
            }
        });
        
        mHistory.setOnCreateContextMenuListener(this);
        mHistory.setOnItemClickListener(mOnItemClickListener);
    }
    @Override
    public void onCreateContextMenu(
								              ContextMenu menu
		                              , View v
		                              , ContextMenu.ContextMenuInfo menuInfo)
    {
        // Inflates the menu on each request and attaches the shared listener to every item.
        mScreen.getMenuInflater().inflate(R.menu.chat_screen_context_menu, menu);
        for (int i = 0; i < menu.size(); i++)
        {
            MenuItem item = menu.getItem(i);
            item.setOnMenuItemClickListener(mOnItemClickListener);
        }
    }
    
    class ChatViewHandler extends SimpleAlertHandler
    {
        public ChatViewHandler()
        {
            super(mScreen);
        }
        
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 401:
                    Object obj = msg.obj;
                    // For message 401, msg.obj must be a String, or the cast throws.
                    String number = (String)obj;
                    setFromAddress(number);
                    break;
                    
                // Codes 202 and 205 only log; nothing in the view changes.
                case 202:
                    RpmmsLog.d("rpmmsapp", "<ChatView> Connection resumed", 257);
                    break;
                    
                case 205:
                    RpmmsLog.d("rpmmsapp", "<ChatView> Connection resumed", 257);
                    break;
                    
                default:
                    // Unlisted codes go to SimpleAlertHandler's own handling.
                    super.handleMessage(msg);
            }
        }
    }

}
