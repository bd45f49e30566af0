/*
 * Serves as the app's home screen: a grid of service tiles that open mail, chat, contacts, tools
 * and settings, plus an options menu for going online or offline, checking for updates, sending
 * logs, signing out, recommending the app and exiting. onCreate takes one of three paths: it
 * closes the application when started with the exit extra, relaunches itself when started with an
 * intent that carries an action, and otherwise builds the grid and runs one-time first-login and
 * auto-register work. onResume creates a fresh ItemsAdapter and fills it through init, and onPause
 * drops it, so mAdapter is only non-null between those two calls. Taps and the context menu both
 * go through launchService(int), which may restore accounts instead of opening the tile. The
 * options menu's online item follows checkConnectionState, which maps the application's numeric
 * connection status to a LoginState.
 */
package com.netease.rpmms.email.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.rpmms.app.RpmmsApp;
import com.netease.rpmms.email.AccountBackupRestore;
import com.netease.rpmms.email.provider.EmailContent;
import com.netease.rpmms.framework.ActivityEx;
import com.netease.rpmms.framework.FrameworkActivityManager;
import com.netease.rpmms.im.app.MessageMgrActivity;
import com.netease.rpmms.im.app.PbContactMgrActivity;
import com.netease.rpmms.im.app.SendMessageActivity;
import com.netease.rpmms.im.app.messagecenter.MessageCenterItemActivity;
import com.netease.rpmms.im.provider.rpmms;
import com.netease.rpmms.im.service.RpmmsLog;
import com.netease.rpmms.im.service.aidl.IImConnection;
import com.netease.rpmms.login.AndroidUtil;
import com.netease.rpmms.loginex.AccountConfigEx;
import com.netease.rpmms.loginex.HelpActivity;
import com.netease.rpmms.loginex.LoginBindActivityEx;
import com.netease.rpmms.loginex.LoginStep2CheckActivityEx;
import com.netease.rpmms.tools.SettingActivity;
import com.netease.rpmms.tools.SettingTabHost;
import com.netease.rpmms.tools.ToolListActivity;
import com.netease.rpmms.util.Helpers;
import com.netease.rpmms16.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class MainInterface extends ActivityEx
{
    /**
     * Key of a boolean extra read in onCreate; true makes the activity close the whole application
     * instead of showing the grid.
     */
    private static final String MAININTERFACE_IFORNOT_EXIT_EXTRA = "ifOrNotExit";
    private static final String TAG = "MainInterface";
	private ItemsAdapter mAdapter;
	private GridView mGridView;
	/**
	 * Set only by FindMailboxTask.onPostExecute; while it stays -1, onRefresh does nothing because
	 * it needs a non-negative id.
	 */
	private long mMailboxId = -1;
	private Dialog mWaitDialog = null;

    /**
     * States that drive the online/offline menu item; EChanging is also the result for any status
     * code that checkConnectionState does not list.
     */
    enum LoginState
    {
        EOffline, EOnline, EChanging
    }

	/**
	 * Shows the app name and logo with the version string from Helpers formatted into a resource
	 * template; the OK listener is empty, so the button only closes the dialog.
	 */
	private void OnAboutDialog()
	{
		String ver = Helpers.getSwVersion(this);
		
        new AlertDialog.Builder(this)
		.setTitle(getString(R.string.app_name))
        .setIcon(R.drawable.logo)
        .setMessage(String.format(getString(R.string.netease_version_fmt).toString(), ver))
        .setPositiveButton(getString(R.string.about_dialog_button_ok), 
        new DialogInterface.OnClickListener(){ 
        	public void onClick(DialogInterface dialog, int i)
        	{
        		
        	}
        }
        ).show();
		
	}

	private void SharePackage()
    {
    	String fileName = getPackageCodePath();
    	java.io.File apkFile = new java.io.File(fileName);
    	boolean isFileExist = apkFile.exists();

    	if(isFileExist == false)
    	{
    		fileName = getPackageResourcePath();
    		apkFile = new java.io.File(fileName);
        	isFileExist = apkFile.exists();
        	if(isFileExist == false)
        	{
        		Toast.makeText(this, R.string.can_not_find_package, Toast.LENGTH_SHORT).show();
            	return;
        	}
    	}
    	
    	Intent intent = new Intent();
		intent.setAction(android.content.Intent.ACTION_SEND);
		intent.setType("*/*");
		Uri uri = Uri.parse("file://" + fileName);
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		try
		{
			startActivity(Intent.createChooser(intent, getResources().getString(R.string.menu_recommend_send_apk)));
		} catch (ActivityNotFoundException ex) 
		{
			Toast.makeText(this, R.string.no_way_to_share_apk, Toast.LENGTH_SHORT).show();
		}
    }

    /**
     * Starts this screen with a plain intent, so onCreate takes the grid path.
     */
    public static void actionHandleMainInterface(Context context)
    {
        final Intent intent = new Intent(context, MainInterface.class);
        context.startActivity(intent);
    }
    
    /**
     * CLEAR_TOP brings an existing instance forward and finishes the activities above it; the
     * extra decides in onCreate whether the app then closes. Open chats and the connection
     * notification are cleared for either value of exit.
     */
    public static void actionHandleMainInterfaceExit(Context context, boolean exit)
    {
        final Intent intent = new Intent(context, MainInterface.class);
        
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(MAININTERFACE_IFORNOT_EXIT_EXTRA, exit);
        
        Log.v(TAG, "actionHandleMainInterfaceExit exit=" + exit);
        
        context.startActivity(intent);
        RpmmsApp.getApplication(context).closeAllChattingContacts();
        RpmmsApp.getApplication(context).dismissConnectionSatusNotification();
    }
    
    /**
     * Adds tiles in display order and must run after onResume has created mAdapter. The write-mail
     * tile is added only when the message setting is off and the chat tile only when it is on, so
     * exactly one of them appears and the grid always holds five tiles; for example, with the
     * setting on the order is Email, IM, Contacts, Tools, Settings. The final updateDisplay makes
     * the grid redraw from the filled list.
     */
    private void init()
    {
        //write mail
    	if(SettingActivity.getEnbaleMsgSetting(this) == false)
    	{
    		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.newmail);
            Item item = new Item(Item.WRITEMAIL_SERVICE, bitmap,getString(R.string.view_maininterface_writemail));
            mAdapter.addItem(item);
    	}

    		
        //Email
        Bitmap bitmap =  BitmapFactory.decodeResource(getResources(), R.drawable.mail_big);
        Item item = new Item(Item.EMAIL_SERVICE, bitmap, getString(R.string.view_maininterface_email));
        mAdapter.addItem(item);
    	
    	//IM
    	if(SettingActivity.getEnbaleMsgSetting(this) == true)
    	{
    	    bitmap =  BitmapFactory.decodeResource(getResources(), R.drawable.hi_big);
            item = new Item(Item.CHAT_SERVICE, bitmap, getString(R.string.view_maininterface_im));
            mAdapter.addItem(item);
    	}

    	//contact
    	bitmap =  BitmapFactory.decodeResource(getResources(), R.drawable.phone_book);
        item = new Item(Item.CONTACTS_SERVICE, bitmap, getString(R.string.view_maininterface_contact));
        mAdapter.addItem(item);
    	
    	//tool
    	bitmap =  BitmapFactory.decodeResource(getResources(), R.drawable.tool);
        item = new Item(Item.TOOLS_SERVICE, bitmap, getString(R.string.view_maininterface_tool));
        mAdapter.addItem(item);

    	//setting
    	bitmap =  BitmapFactory.decodeResource(getResources(), R.drawable.setting);
        item = new Item(Item.SETTING_SERVICE, bitmap, getString(R.string.view_maininterface_setting));
        mAdapter.addItem(item);
        
        mAdapter.updateDisplay();
    }    

    /**
     * One grid tile: mType selects the action in launchService, while mThumbBitmap and mName are
     * read by ItemsAdapter.getView. The type constants only need to be distinct for the switch;
     * their values are not contiguous.
     */
    public class Item
    {
        public static final int  CHAT_SERVICE = 0x01;
        public static final int  EMAIL_SERVICE = 0x02;
        public static final int  CONTACTS_SERVICE = 0x04;
        public static final int  TOOLS_SERVICE = 0x05;
        public static final int 	 SETTING_SERVICE = 0x06;
        public static final int	 WRITEMAIL_SERVICE = 0x07;
        
        public int mType;
        public Bitmap mThumbBitmap;
        public String mName;
        public int mCount;
        
        Item(int type, Bitmap thumbBitmap, String name)
        {
            this.mType = type;
            this.mName = name;
            this.mThumbBitmap = thumbBitmap;
        }
        
        public int getOverlay()
        {
            int displayImage = -1;
            switch (mType)
            {
                case SETTING_SERVICE:
                    break;
            }

            return displayImage;
        }
        
        public String getServiceName()
        {
            return mName;
        }
        
        /**
         * Dispatches on mType; a type matching no case does nothing. Email goes through gotoNext,
         * which picks between account setup and the account list.
         */
        public void launchService()
        {
            switch (mType)
            {
                case CHAT_SERVICE:
                {
				    MessageMgrActivity.StartMessageMgrActivity(MainInterface.this, 1L);
                    break;
                }
                
                case EMAIL_SERVICE:
                {
                	MainInterface.this.gotoNext();
                    break;
                }
                case CONTACTS_SERVICE:
                {
				    PbContactMgrActivity.StartPbContactMgrActivity(MainInterface.this);
                    break;
                }
                
                case TOOLS_SERVICE:
                {
                    ToolListActivity.actionHandleToolListActivity(MainInterface.this);
                    break;
                }
                case SETTING_SERVICE:
                {
                	SettingTabHost.actionHandleSettingTabHost(MainInterface.this, "tab_sys");
                	break;
                }
                
                case WRITEMAIL_SERVICE:
                {
        		    // Compose opens only when a default account id other than -1 exists; otherwise
        		    // the tap has no visible effect.
        		    long acctId = EmailContent.Account.getDefaultAccountId(MainInterface.this);
        		    if(acctId != -1)
        		    	MessageCompose.actionCompose(MainInterface.this, acctId);
                	break;
                }

            }
        }
    }

    /**
     * Account restore comes first: when restoreAccountsIfNeeded reports a restore, the tap is used
     * for the app's post-restore step and the tile's service is not launched, so the user has to
     * tap again. Only when no restore happened does the position index into the adapter.
     */
    private void launchService(int position)
    {
    	if(AccountBackupRestore.restoreAccountsIfNeeded(this)){
    		RpmmsLog.log("MainInterface launchService  restored Accounts");
    		RpmmsApp app = (RpmmsApp) RpmmsApp.getApplication(this);
    		app.afterRestoreAccount();
    	}else{
    	    Item item = (Item) mAdapter.getItem(position);
    	    item.launchService();
    	}
    }
    
    /**
     * Grid adapter over a list kept in insertion order; item ids equal positions, so a tile's id
     * changes if init adds tiles in another order.
     */
    private class ItemsAdapter extends BaseAdapter
    {
        ArrayList<Item> mItems;
        LayoutInflater mInflater;
        
        ItemsAdapter(LayoutInflater inflater)
        {
            super();
            
            mItems = new ArrayList<Item>();
            mInflater = inflater;
                        
        }

        public boolean addItem(Item item)
        {
            return mItems.add(item);
        }
        
        public int getCount()
        {
            return mItems.size();
        }
        
        public Object getItem(int position)
        {
            return mItems.get(position);
        }
        
        public long getItemId(int position)
        {
            return position;
        }
        
        /**
         * Reuses the recycled view when the grid supplies one and inflates the tile layout
         * otherwise. Both branches set the name; the transparent image for a missing bitmap keeps
         * a recycled view from showing the previous tile's picture.
         */
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = convertView;
            if (view == null)
            {
                view = mInflater.inflate(R.layout.main_interface_item, null);
            }
            
            TextView nameView = (TextView) view.findViewById(R.id.title);
            ImageView tmbView = (ImageView) view.findViewById(R.id.thumbnail);
            Item item = mItems.get(position);
            
            
            if (item.mThumbBitmap != null)
            {
                tmbView.setImageBitmap(item.mThumbBitmap);
                nameView.setText(item.mName);
            }
            else
            {
                tmbView.setImageResource(android.R.color.transparent);
                nameView.setText(item.mName);
            }
                
            return view;
        }
        
        /**
         * Wraps notifyDataSetChanged so init can ask the grid to re-read getCount and getView
         * after adding tiles.
         */
        public void updateDisplay()
        {
            notifyDataSetChanged();
        }
    }

    /**
     * Decides among closing the app, relaunching itself, or building the grid; the grid path also
     * runs one-time setup driven by flags in AccountConfigEx.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();

        // The extra defaults to false, so ordinary launches never take the close path.
        boolean ifOrNotExit = intent.getBooleanExtra(MAININTERFACE_IFORNOT_EXIT_EXTRA, false);
        if(ifOrNotExit)
        {
            RpmmsApp.getApplication(this).closeApplication();
        }
        else
        {
// check new version when auto checkbox is checked.
        	
        	if (SettingActivity.getUpdateSetting(this) == SettingActivity.EUpdateType.UPDATE_AUTO)
        	{
        		// With automatic updates enabled, a background check starts on every create; false
        		// means no message is shown when the app is already current.
        		onCheckNewVersion(false);
        	}
        	
        	intent = getIntent();
        	// An intent that carries any action sets the e-mail-created flag and starts a fresh
        	// instance with an action-less intent, then finishes this one; the new instance
        	// arrives here with a null action and builds the grid.
        	if(intent != null && intent.getAction() != null)
        	{
        		//ok to created eMail
        		AccountConfigEx.SetEMailCreateFlag(this, true);
			    Intent mainintent  = new Intent(this, MainInterface.class);
			    startActivity(mainintent);
			    finish();
        	}
        	else
        	{
		        setContentView(R.layout.main_interface);
		        
		        // Both a tap and the context menu's single entry call launchService(position), so
		        // they behave the same, restore check included.
		        mGridView = (GridView) findViewById(R.id.items);
		        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		        {
	
		            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
		            {
		                launchService(position);
		            }
		        });
		        mGridView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		        {
	
		            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
		            {
		                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		                // position is captured as final so the menu listener acts on the tile that
		                // was long-pressed, not on whatever is selected later.
		                final int position = info.position;
		                
		                menu.setHeaderTitle(((Item) mAdapter.getItem(position)).getServiceName());
		                menu.add(0, 111, 0, R.string.menu_view_text).setOnMenuItemClickListener(
		                        new MenuItem.OnMenuItemClickListener()
		                        {
	
		                            public boolean onMenuItemClick(MenuItem item)
		                            {
		                                launchService(position);
		                                return true;
		                            }
		                        });
		            }
		        });
		        
		        // The flag is cleared before the work starts, so this block runs at most once even
		        // if a later step fails.
		        if(AccountConfigEx.getFirstLoginFlag(this))
		        {
		            AccountConfigEx.SetFirstLoginFlag(this, false);
		            
		            //install old version always prompt user to uninstall old version
		            if( "com.netease.rpmms16".equals(getPackageName()) || "com.netease.rpmms15".equals(getPackageName()))
		            {
		                PackageInfo packageInfo = null;
		                PackageManager packageManager = getPackageManager();
		                try {
		                    packageInfo = packageManager.getPackageInfo("com.netease.rpmms", 0);
		                } catch (PackageManager.NameNotFoundException e) {}

		                if(packageInfo != null){
		                    new AlertDialog.Builder(this)
		                        .setTitle( getString(R.string.account_activity_alertdialog_title))
		                        .setMessage(getText(R.string.uninstall_sugestion))

		                        .setPositiveButton(getText(R.string.details_ok_btn_text),
		                            new DialogInterface.OnClickListener(){
		                                public void onClick(DialogInterface dialog,int which) {
		                                  try{
		                                    Uri packageURI = Uri.fromParts("package", "com.netease.rpmms",null);
		                                    // ACTION_DELETE with a package: URI asks the system to
		                                    // uninstall that package.
		                                    Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
		                                    startActivity(uninstallIntent);
		                                  }catch(NullPointerException ex){
		                                      //ignore
		                                    }
		                                }
		                            })
		                        .setNegativeButton(getText(R.string.cancel_action),null)
		                        .setIcon(android.R.drawable.ic_dialog_info).show();
		                }
		            }

		            String bodyStr = null;
		            try {
		                // The welcome body comes from a raw resource; if reading fails the stack
		                // trace is printed and bodyStr stays null but is still passed on to
		                // Helpers.setupMessage.
		                bodyStr      = AndroidUtil.inputStream2String(getResources().openRawResource(R.raw.welcome));
		            } catch (Resources.NotFoundException e) {
		                e.printStackTrace();
		            } catch (IOException e) {
		                e.printStackTrace();
		            }

		            String mFromName   = getString(R.string.welcome_mail_from);
		            String account_address    = SettingActivity.getDefaultSendMailAccount(this);
		            String subjectStr = getString(R.string.welcome_mail_subject);

		            // The default account id is used both for the account arguments of
		            // setupMessage and for the mailbox lookup, so the welcome message goes to a
		            // mailbox of that account.
		            Long acctId = EmailContent.Account.getDefaultAccountId(this);
		            Long mboxId = EmailContent.Mailbox.findMailboxOfType(this, acctId, 1);
		            Helpers.setupMessage(subjectStr, acctId, acctId, mboxId, mFromName,account_address,bodyStr,true,this);

		        }
		        
		        // Builds a system message whose text is the welcome string formatted with the
		        // account e-mail and password, inserts it into the IM provider, then opens it in
		        // the message center. The auto-register flag is cleared only after a successful
		        // insert, so a failed insert leaves it set and the attempt repeats on the next
		        // create.
		        if(AccountConfigEx.getAutoRegisterFlag(this)){
		        	ContentValues values = new ContentValues();
		            
		        	String userID = AccountConfigEx.getAccountEMail(this);
		        	String password = AccountConfigEx.getAccountPassword(this);
		            values.put("msg",
		                       getResources().getString(R.string.welcome_system_message,
		                                                userID,
		                                                password));

		            final int messageState    = 4;
		            values.put("trash", Integer.valueOf(messageState));
		            values.put("peername", getResources().getString(R.string.view_message_center_system));
		            values.put("peernumber", "1492");
		            int read = 1;
		            values.put("read", Integer.valueOf(read));
		            values.put("timestamp",System.currentTimeMillis());
		            values.put("sessionid", AccountConfigEx.getAccountNumber(this));

		            // insert returns null on failure; that case is only logged, which leaves the
		            // flag set.
		            Uri newuri              = getContentResolver().insert(rpmms.Im.CONTENT_URI, values);
		            if(newuri == null){
		                RpmmsLog.i(TAG,"send system message  to welcome error ", 4369);
		            }else{
		                // The row is read back so the provider-assigned _id and the stored values
		                // are what MessageCenterItemActivity receives; a null cursor skips opening
		                // it but still clears the flag.
		                Cursor cursor = getContentResolver().query(newuri,null,null,null,null);
		                if(cursor != null){
		                    cursor.moveToFirst();
		                    String name = cursor.getString(cursor.getColumnIndex("peername"));
		                    long systemTime = cursor.getLong(cursor.getColumnIndex("timestamp"));
		                    String msg = cursor.getString(cursor.getColumnIndex("msg"));
		                    long id = cursor.getLong(cursor.getColumnIndex("_id"));
		                    String number = cursor.getString(cursor.getColumnIndex("peernumber"));
		                    MessageCenterItemActivity.actionFromSystemSession(this, name,
		                                                                      msg,systemTime,id,number);
		                    cursor.close();
		                }

		                SettingActivity.setAutoRegisterDefaultMail(this);
		                
		                AccountConfigEx.SetAutoRegisterFlag(this, false);
		            }
		        }
        	}
        }
    }
    
    /**
     * Counts accounts whose isDefault column is 1. Zero starts the new-account flow with null
     * arguments; one or more opens the account list. The catch block rethrows what it caught
     * unchanged, so query failures still reach the caller.
     */
    public void gotoNext()
    {
        try{
        	//query "isDefault"==true account number
			Cursor cursor = getContentResolver().query(
					EmailContent.Account.CONTENT_URI,
					EmailContent.Account.ID_PROJECTION, 
					"isDefault= 1",
					null,
					null);
			
			// Only the count is needed, so the cursor is closed before branching.
			final int count = cursor.getCount();
			cursor.close();

			switch(count)
			{
			case 0:
				//that should not happen, default account should be always exist
		        Log.i(TAG, "no Account after login ok");
		        LoginStep2CheckActivityEx.onNewAccount(this, null, null);
		        break;

			default:
				AccountFolderList.actionShowAccounts(this);
				break;
			}
        }
		catch(Throwable throwable)
		{
			throw throwable;
		}
    }
    
    /**
     * Each call starts a new thread so Helpers.checkUpdate runs off the UI thread;
     * showUpToDateInfo is true for the manual menu item and false for the automatic check in
     * onCreate.
     */
    void onCheckNewVersion(final boolean showUpToDateInfo)
    {
    	Log.i(TAG, "onCheckNewVersion() called.");
		new Thread(new Runnable()
		{
			public void run()
			{
				Log.i(TAG, "check new version start.");
				Helpers.checkUpdate(MainInterface.this, showUpToDateInfo);
			}
			
		}).start();
    }
    
    /**
     * Asks for confirmation; OK stores a logged-out status before closing the application, and
     * Cancel only dismisses the dialog.
     */
    void onMenuItemExitSelected()
    {
        new AlertDialog.Builder(this)
        .setTitle(getString(R.string.account_activity_alertdialog_title))
        .setMessage(getText(R.string.login_input_menu_exit))
        .setPositiveButton(getText(R.string.details_ok_btn_text),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int which) {                	
                	AccountConfigEx.SetAccountLoginStatus(MainInterface.this, false);
					RpmmsApp.getApplication(MainInterface.this).closeApplication();
                }
            })
        .setNegativeButton(getText(R.string.cancel_action),null)
        .setIcon(android.R.drawable.ic_dialog_info).show();
    }
    
    /**
     * Runs each time the menu is shown, so the online item always reflects the current status.
     * EChanging disables it and keeps its previous title and icon; offline shows the go-online
     * label and online shows the go-offline label.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        final LoginState state = checkConnectionState();
		switch (state) {
		case EChanging:
			menu.findItem(R.id.menu_online_mode).setEnabled(false);
			break;
		case EOffline: {
			menu.findItem(R.id.menu_online_mode).setEnabled(true);
			menu.findItem(R.id.menu_online_mode).setTitle(
					R.string.menu_maininterface_login_mode_online);
			menu.findItem(R.id.menu_online_mode).setIcon(
					R.drawable.ic_menu_online);
			break;
		}
		case EOnline: {
			menu.findItem(R.id.menu_online_mode).setEnabled(true);
			menu.findItem(R.id.menu_online_mode).setTitle(
					R.string.menu_maininterface_login_mode_offline);
			menu.findItem(R.id.menu_online_mode).setIcon(
					R.drawable.ic_menu_offline);
			break;
		}
		}

    	// An intent on the help item makes the menu start HelpActivity itself, because
    	// onOptionsItemSelected has no case for that id and returns the superclass result.
    	Intent helpIntent = new Intent(this, HelpActivity.class);
		MenuItem menuItemHelp = menu.findItem(R.id.menu_help);
		menuItemHelp.setIntent(helpIntent);
    	
    	return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Shows a non-cancelable progress dialog, but only when mMailboxId is set and the mailbox
     * still exists, since the user may have deleted it.
     */
    private void onRefresh()
    {
    	if(mMailboxId >= 0)
    	{
    		//is user remove all the message inbox, the inbox is gone from tho list
    		EmailContent.Mailbox mailbox = EmailContent.Mailbox.restoreMailboxWithId(this, mMailboxId);
    		if(mailbox != null)
    			mWaitDialog = ProgressDialog.show(this, null,getString(R.string.progress_wait_text), true, false);
    	}
    }
    
    /**
     * Looks up a mailbox of the given type for an account on a worker thread and hands the id to
     * the UI thread; -1 from findMailboxOfType means none was found.
     */
    private class FindMailboxTask extends AsyncTask<Void, Void, Long>
    {
        private long mAccountId;
        private int mMailboxType;
        private boolean mOkToRecurse;
        
        public FindMailboxTask(long accountId, int type, boolean okToRecurse)
        {
        	mAccountId = accountId;
        	mMailboxType = type;
        	mOkToRecurse = okToRecurse;
        }
    	
        @Override
        protected Long doInBackground(Void... params)
        {
        	long inboxId = EmailContent.Mailbox.findMailboxOfType(MainInterface.this, mAccountId, mMailboxType);
        	
        	if (inboxId == -1 && mOkToRecurse)
        	{
        	}
        	return inboxId;
        }

        @Override
        protected void onPostExecute(Long inboxId)
        {
        	// Only a real id, neither null nor -1, updates mMailboxId and triggers onRefresh.
        	if (inboxId != null && inboxId != -1)
        	{
            	mMailboxId = inboxId;
            	onRefresh();
            }
        }
        
    }
    
    /**
     * Each handled case breaks out and the superclass result is returned, so the help item's
     * intent can still be started by the menu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
        case R.id.menu_online_mode:
            {
                boolean isOnLine = false;
                IImConnection mConnection = RpmmsApp.getApplication(this).getConnection();
                // With no IM connection the toggle does nothing.
                if (mConnection == null)
                {
                    break;
                }
                
                // The state is read before each branch; EChanging matches neither, so selecting
                // the item while the status is changing sends nothing. A RemoteException from the
                // service is printed and the state stays as it was.
                if (checkConnectionState() == LoginState.EOffline)
                {
                    try
                    {
                        RpmmsLog.i(TAG, "checkConnectionState() == LgoinState.EOffline currentStatus is:"+RpmmsApp.getApplication(this).getConnectionStatus(), 4369);
                        isOnLine = true;
                        mConnection.setOnLine(isOnLine);
                    }
                    catch (RemoteException ex)
                    {
                        ex.printStackTrace();
                    }
                }
                else if (checkConnectionState() == LoginState.EOnline)
                {
                    try
                    {
                        RpmmsLog.i(TAG, "checkConnectionState() == LgoinState.EOnline currentStatus is:"+RpmmsApp.getApplication(this).getConnectionStatus(), 4369);
                        isOnLine = false;
                        mConnection.setOnLine(isOnLine);
                    }
                    catch (RemoteException ex)
                    {
                        ex.printStackTrace();
                    }
                }             
                break;
            }
        
        case R.id.menu_manual_update:
            {
        		// The starting toast appears before the network check. With a network the manual
        		// check passes true so the user is told when no update exists; without one, a
        		// combined disconnected message is shown instead.
        		Toast.makeText(this, 
        				R.string.start_udpate, Toast.LENGTH_SHORT).show();
        		if(Helpers.isNetworkAvailable(this))
        		{
        			onCheckNewVersion(true);
        		}
        		else
        		{
        		    String message = getResources().getText(R.string.qtn_login_connection_status_error_disconnected) + ", " +
                            getResources().getText(R.string.account_activitystring_sim_note);

        		    Toast.makeText(this,message,Toast.LENGTH_LONG).show();
        		}
            	break;
            }      
        case R.id.menu_about:
            {
            	this.OnAboutDialog();
        		break;
            }
        case R.id.menu_backtracking:
        {
            // run() is called directly, so zipping the log happens synchronously on the UI thread.
            // On success the zip file is attached to a compose screen as a file URI; on failure
            // only a log line is written.
            new Runnable(){

                public void run() {
                    RpmmsLog.i(TAG,"to back track",  4369);
                    if( AndroidUtil.tryZipLogFile("rpmmslog.zip")){
                        RpmmsLog.i(TAG,"to back track ok ",  4369);
                        File tooShortLog = RpmmsLog.openAbsoluteFile("rpmmslog.zip");
                        Uri rpmms = Uri.fromFile(tooShortLog);
                        MessageCompose.actionForBackTrack(MainInterface.this, rpmms);
                    }else{
                        RpmmsLog.i(TAG,"to back track error",  4369);
                    }
                }}.run();
        	
            break;
        }
        // Status update and logout share a try block so an exception there still lets the
        // notifications be cleared, the bound account be logged out and the activity finish.
        case R.id.menu_switchoff:
        {
        	// Update account login status.
        	try
        	{
        		AccountConfigEx.SetAccountLoginStatus(this, false);
        		RpmmsApp.getApplication(this).logout();
        	}
        	catch(Exception e)
        	{
        		e.printStackTrace();
        	}
            AndroidUtil.cancelEmailNotification(this);
            AndroidUtil.cancelIMNotification(this);
            LoginBindActivityEx.onBindedAccountLogout(this);
        	this.finish();
        	break;
        }

        case R.id.menu_recommend_to_friends:
        	showRecommendToFriendsDialog();
		    break;
        case R.id.menu_exit:
        {
            onMenuItemExitSelected();
            break;
        }
        }
        
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Lists three ways to recommend the app. The chosen label is compared against the same
     * resource strings, so the branch depends on the label text rather than on its index.
     */
    private void showRecommendToFriendsDialog()
    {
    	String 				  strTitle          = getResources().getString(R.string.menu_recommend_to_friends);
    	final String[]        mDlgRecommendToFriendsMenus = {	getResources().getString(R.string.menu_recommend_by_message),
																getResources().getString(R.string.menu_recommend_by_email),
																getResources().getString(R.string.menu_recommend_send_apk)};

    	ArrayList<String> menuList = new ArrayList<String>();
    	for (String m : mDlgRecommendToFriendsMenus)
    	{
    		menuList.add(m);
    	}

    	ArrayAdapter<String> menuAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, menuList);
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle        (strTitle);
    	builder.setAdapter        (menuAdapter, new DialogInterface.OnClickListener()
    	{
        	String myMsg ;
			public void onClick(DialogInterface dialog, int whichButton)
			{
		        // whichButton indexes the array in the same order as menuList, because the list is
		        // copied from the array in order.
		        String  sel 	= mDlgRecommendToFriendsMenus[whichButton];

		        if (sel.equals(getResources().getString(R.string.menu_recommend_by_message)))
		        {
		        	// With the message setting on, the in-app message text is used; otherwise the
		        	// SMS text is used, and both go through SendMessageActivity.
		        	if(SettingActivity.getEnbaleMsgSetting(MainInterface.this) == true)
		        		myMsg = getString(R.string.recommend_by_msg);
		        	else
		        		myMsg = getString(R.string.recommend_by_sms);
		        	SendMessageActivity.actionHandleSendMessageActivity(MainInterface.this, null, myMsg);
		        }
		        else if (sel.equals(getResources().getString(R.string.menu_recommend_by_email)))
		        {
		        	MessageCompose.actionRecommendationByMail(MainInterface.this);
		        }
		        else if (sel.equals(getResources().getString(R.string.menu_recommend_send_apk)))
		        {
		        	SharePackage();
		        }

			}
    	});
    	AlertDialog dialog = builder.create();
    	dialog.show();
    }
    
    /**
     * Maps the application's connection status to a LoginState: the six listed codes count as
     * online, one code counts as offline, and every other value, unknown ones included, is treated
     * as changing.
     */
    LoginState checkConnectionState() 
    {
	    LoginState state = LoginState.EChanging;
	    int currentStatus = RpmmsApp.getApplication(this).getConnectionStatus();
        switch (currentStatus)
        {
        case 200:
        case 202:
        case 204:
        case 205:
        case 207:
        case 208:
            {
                state = LoginState.EOnline;
                break;
            } 
        case 206: 
            {
                state = LoginState.EOffline;
                break;
            }
        default:
        	break;
        }
        return state;
	}
    
    /**
     * The menu is inflated once; per-display changes such as the online item's label are made in
     * onPrepareOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.main_interface_menu, menu);
        
        return true;
    }
    
    
    @Override
    protected void onStart()
    {
        super.onStart();
        
        getIntent();
    }
    
    /**
     * Back finishes every activity held by FrameworkActivityManager and consumes the key instead
     * of only closing this screen; other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
	    boolean bret = false ; 
	    if (KeyEvent.KEYCODE_BACK == keyCode) 
	    {
	        FrameworkActivityManager.getInstance().popAndFinishAllActivity();
	        bret = true ;
	    } 
	    else 
	    {
	        bret = super.onKeyDown(keyCode, event) ; 
	    }
	    return bret ; 
	}

    /**
     * A new adapter and tile list are built on every resume so changes made elsewhere, such as the
     * message setting, are visible on return. setSelection(-1) leaves no tile preselected, and
     * logging is started once the grid is ready.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        
        mAdapter = new ItemsAdapter(getLayoutInflater());
        mGridView.setAdapter(mAdapter);
        mGridView.setSelection(-1);
        mGridView.setFocusable(true);
        init();
        
        RpmmsLog.start();
    }
    
    /**
     * Pairs with onResume: the adapter is dropped and detached from the grid, and init rebuilds it
     * on the next resume.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        
        mAdapter = null;
        mGridView.setAdapter(null);
        System.gc();
        
    }
    
    /**
     * Runs on every stop, both when the app is left and when another of its screens covers this
     * one.
     */
    @Override
    protected void onStop() {
        
        super.onStop();
        
        RpmmsApp.saveFlow();
    }
}
