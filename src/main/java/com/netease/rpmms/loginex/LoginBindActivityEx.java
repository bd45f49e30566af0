/*
 * Shows the login screen for an account already bound on the device, fills it from the stored
 * settings or from a "rebind" intent, and on login hands a LoginInfo to LoginActivityEx. onCreate
 * wires the fields and checkboxes, then posts MSG_PROCOTOL so the protocol dialog runs after
 * creation; accepting it posts MSG_SHORTCUT, which leads to the first-run shortcut prompt. Every
 * edit to the account or password field goes through showBottomBar, which enables the login button
 * and offers the offline checkbox only when the typed pair equals the stored one. Back and the
 * Exit menu item both ask before closing the application.
 */
package com.netease.rpmms.loginex;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.rpmms.app.RpmmsApp;
import com.netease.rpmms.framework.ActivityEx;
import com.netease.rpmms.im.service.RpmmsLog;
import com.netease.rpmms.login.AndroidUtil;
import com.netease.rpmms.util.Helpers;
import com.netease.rpmms16.R;

import java.io.IOException;

/**
 * Serves as its own click listener for the login button and as the text watcher for both input
 * fields, so afterTextChanged covers edits to either one.
 */
public class LoginBindActivityEx extends ActivityEx implements View.OnClickListener, TextWatcher {
    private static final String TAG = "AccountBindActivity";
    /**
     * Menu item ids are consecutive from Menu.FIRST; onOptionsItemSelected dispatches on them and
     * onPrepareOptionsMenu looks up MENU_LOGIN by id.
     */
    public static final int MENU_LOGIN = Menu.FIRST + 0;
    public static final int MENU_BACKPW = Menu.FIRST + 1;
    public static final int MENU_HELP = Menu.FIRST + 2;
    public static final int MENU_EXIt = Menu.FIRST + 3;
    
    /**
     * Message codes handled by mHandler; each triggers one step of the startup dialog chain.
     */
    private static final int MSG_SHORTCUT = 1;
    private static final int MSG_PROCOTOL = 2;
    
    EditText mEditAccount;
    EditText mEditPassword;
    TextView mTextActiveEMail;
    TextView mTextPassword;
    CheckBox mCheckAutoLogin;
    CheckBox mCheckOffline;
    CheckBox mCheckRememberPW;
    Button   mButtonLogin;
    View mBottomBar;
    
    /**
     * Built with the no-argument constructor, so it runs messages on the looper of the thread that
     * created the activity; posting through it delays a dialog until the current callback such as
     * onCreate has returned.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHORTCUT:
                    onInstallShortCut();
                    break;
                case MSG_PROCOTOL:
                    showProtocolDialog();
                    break;
            }
        }
    };
    
    /**
     * Starts or brings back this screen in a new task, clearing activities above it; onCreate only
     * checks for "rebind", so with the "logout" action the fields are filled from the stored
     * config.
     */
    public static void onBindedAccountLogout(Context context){
        Intent it = new Intent("logout");
        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        it.setClass(context, LoginBindActivityEx.class);
        context.startActivity(it);
    }
    
    /**
     * The account and password travel as intent extras, and onCreate uses them instead of the
     * stored config when the action is "rebind".
     */
    public static void onRebindAccount(Context context, String account, String password){
        Intent it = new Intent("rebind");
        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        it.setClass(context, LoginBindActivityEx.class);
        it.putExtra("login_account", account);
        it.putExtra("login_password", password);
        context.startActivity(it);
    }
    
    @Override
    public void afterTextChanged(Editable arg0) {
        showBottomBar();
        
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        
    }

    /**
     * Offline login is not offered, so the box is both unchecked and locked.
     */
    void disableCheckOffline(){
        mCheckOffline.setChecked(false);
        mCheckOffline.setEnabled(false);
    }
    
    /**
     * bset carries the stored offline choice back into the box once it is offered again.
     */
    void enableCheckOffline(boolean bset){
        mCheckOffline.setEnabled(true);
        mCheckOffline.setChecked(bset);
    }
    
    /**
     * Target of the clickable link built in onCreate.
     */
    void onActiveEmail(){
        Intent it = new Intent(this, LoginStep1TypeActivityEx.class);
        startActivity(it);
    }
    
    @Override
    public void onClick(View v) {
        // Only the login button registers this listener; other ids fall through.
        switch (v.getId()) {
            case R.id.login_input_id_login:
                onMenuItemLogin();
                break;
            default:
                break;
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.login_input);
        
        
        // The text watchers are attached here, before the setText calls at the end of onCreate, so
        // those calls already run showBottomBar and can uncheck and disable the offline box that
        // is set further down.
        mEditPassword = (EditText) findViewById(R.id.login_input_id_password);
        mEditPassword.addTextChangedListener(this);
        mEditAccount = (EditText) findViewById(R.id.login_input_id_phonenumber);
        mEditAccount.addTextChangedListener(this);
        mCheckAutoLogin = (CheckBox) findViewById(R.id.login_input_id_auto_login);
        mCheckOffline = (CheckBox) findViewById(R.id.login_input_id_offline);
        mCheckRememberPW = (CheckBox) findViewById(R.id.login_input_id_rememberpwd);
        // Each toggle is written to the config at once, including the setChecked calls made later
        // in this method, since setChecked fires this listener when the state changes.
        mCheckAutoLogin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AccountConfigEx.SetAccountAutoLogin(LoginBindActivityEx.this, isChecked);
            }
        });
        mCheckRememberPW.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AccountConfigEx.SetAccountRememberPW(LoginBindActivityEx.this, isChecked);
            }
        });
        mButtonLogin = (Button) findViewById(R.id.login_input_id_login);
        mButtonLogin.setOnClickListener(this);
        mTextActiveEMail = (TextView) findViewById(R.id.login_input_id_activeemail);
        mTextPassword = (TextView) findViewById(R.id.login_input_id_password_text);
        // With a rebind intent only the account and password are filled; other values keep the
        // LoginInfo defaults (auto login yes, remember password yes, online) and the email stays
        // null, so the no-email label is shown.
        LoginInfo loginfo = new LoginInfo(LoginInfo.TYPE_BOUND);
        if(this.getIntent() != null && "rebind".equals(this.getIntent().getAction())){
            loginfo.setLoginAccount(this.getIntent().getStringExtra("login_account"));
            loginfo.setPassword(this.getIntent().getStringExtra("login_password"));
        }else{
            loginfo.readFromConfigFile(this);
        }
        if (loginfo.email() != null) {
            mTextPassword.setText(getString(R.string.login_input_text_password, loginfo.email()));
        }else{
            mTextPassword.setText(R.string.login_input_text_password_noemail);
        }
        
        mBottomBar = findViewById(R.id.login_input_id_bottombar);
        showBottomBar();
        
        String sFirst = getString(R.string.login_input_textview_activeemail_first);
        String sSecond = getString(R.string.login_input_textview_activeemail_second);
        // Concatenating with "" turns the result into a plain String; the clickable span then
        // covers sFirst.length() to sFirst.length()+sSecond.length(), for example characters 10 to
        // 14 for a 10-character first part and a 4-character second part.
        String sthird = Html.fromHtml("<u>" +sSecond+ "</u>") + "";
        SpannableString spannable = new SpannableString(sFirst + sthird);
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                onActiveEmail();
            }
        }, sFirst.length(), sFirst.length()+sSecond.length(),
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mTextActiveEMail.setText(spannable);
        // LinkMovementMethod is what makes the ClickableSpan respond to touches.
        mTextActiveEMail.setMovementMethod(LinkMovementMethod.getInstance());
        
        
        // Without a stored or passed password, offline login cannot be offered.
        if(loginfo.password() == null){
            mCheckOffline.setEnabled(false);
        }
        if (loginfo.getAutoLogin() == LoginInfo.ACCOUNT_AUTO_LOGIN_YES) {
            mCheckAutoLogin.setChecked(true);
        }else{
            mCheckAutoLogin.setChecked(false);
        }
        if(loginfo.netType() == LoginInfo.NET_OFFLINE){
            mCheckOffline.setChecked(true);
        }else{
            mCheckOffline.setChecked(false);
        }
        
        if (loginfo.getRememberPW() == LoginInfo.ACCOUNT_REMEMBER_PW_YES) {
            mCheckRememberPW.setChecked(true);
        }else{
            mCheckRememberPW.setChecked(false);
        }
            
        mEditAccount.setText(loginfo.getLoginAccount());
        
        // The password field is filled only when remembering the password is on; otherwise the
        // user must type it.
        if(mCheckRememberPW.isChecked()){
            mEditPassword.setText(loginfo.password());
        }
        
        // Posted rather than called directly, so the protocol dialog opens after onCreate has
        // finished.
        sendCustomMessage(MSG_PROCOTOL);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // All four items are always added; onPrepareOptionsMenu hides the login item while either
        // field is empty.
        menu.add(Menu.NONE, MENU_LOGIN, 0, R.string.login_input_textview_login)
        .setIcon(R.drawable.menu_login);
        menu.add(Menu.NONE, MENU_BACKPW, 0, R.string.login_input_menu_backpw)
        .setIcon(R.drawable.ic_menu_backpw);
        menu.add(Menu.NONE, MENU_HELP, 0, R.string.login_input_menu_help)
        .setIcon(R.drawable.ic_menu_help);
        menu.add(Menu.NONE, MENU_EXIt, 0, R.string.login_input_menu_exit)
        .setIcon(R.drawable.menu_logout);
        return super.onCreateOptionsMenu(menu);
    }
    
    /**
     * The broken-shortcut cleanup runs on every call; the prompt and the install report happen
     * only while the first-run flag is set.
     */
    void onInstallShortCut() {
        RpmmsApp.getApplication(this).deleteErrorShortCut();

        if (AccountConfigEx.getFirstRunFlag(this)) {
        	// If the window is not attached yet, show() throws BadTokenException; it is caught and
        	// the flag is still cleared below.
        	try {
                new AlertDialog.Builder(this)
                .setTitle(getString(R.string.account_activitystring_short))
                .setPositiveButton(getText(R.string.details_ok_btn_text), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        RpmmsApp.getApplication(LoginBindActivityEx.this).installShortCut();
                    }
                })
                .setNegativeButton(getText(R.string.no), null)
                .setIcon(android.R.drawable.ic_dialog_info).show();
	        } catch (WindowManager.BadTokenException e) {
	            e.printStackTrace();
	        }

            // Cleared before the user answers, so the prompt appears at most once whichever button
            // is chosen.
            AccountConfigEx.SetFirstRunFlag(this, false);
            
            // The install report runs on its own thread so it does not block the UI thread; its
            // result is only logged.
            Thread t = new Thread(new Runnable() {
                
                @Override
                public void run() {
                    if(Helpers.reportInstallOrUninstall(0, null, LoginBindActivityEx.this)){
                        RpmmsLog.i(TAG, "report rpmms install succeed!", 256);
                    }else{
                        RpmmsLog.i(TAG, "report rpmms install failed!", 256);
                    }
                    
                }
            });
            t.start();
        }
        
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back never finishes the activity directly: it opens the exit confirmation and returns
        // true to consume the key.
        boolean bExit = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                onMenuItemExit();
                bExit = true;
                break;

            default:
                bExit = super.onKeyDown(keyCode, event);
                break;
        }
        return bExit;
    }
    
    
    void onMenuItemBackPW(){
        Intent it = new Intent(this, LoginBackPWActivityEx.class);
        startActivity(it);
    }
    
    /**
     * On confirmation the login status is stored as false before the application is closed.
     */
    void onMenuItemExit() {
        new AlertDialog.Builder(this)
        .setTitle(getString(R.string.account_activity_alertdialog_title))
        .setMessage(getText(R.string.login_input_menu_exit))
        .setPositiveButton(getText(R.string.details_ok_btn_text), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                AccountConfigEx.SetAccountLoginStatus(LoginBindActivityEx.this, false);
                RpmmsApp.getApplication(LoginBindActivityEx.this).closeApplication();
               
            }
        })
        .setNegativeButton(getText(R.string.cancel_action), null)
        .setIcon(android.R.drawable.ic_dialog_info).show();
    }
    
    void onMenuItemHelp(){
        Intent it = new Intent(this, HelpActivity.class);
        startActivity(it);
    }
    
    void onMenuItemLogin(){
        // The password is checked first, so with both fields empty only the password toast
        // appears.
        if (mEditPassword.length() <= 0) {
            Toast.makeText(this, R.string.login_note_text_password, Toast.LENGTH_LONG).show();
            return;
        }else if(mEditAccount.length() <=0){
            Toast.makeText(this, R.string.login_note_text_account, Toast.LENGTH_LONG).show();
            return;
        }
        AccountConfigEx.SetAccountAutoLogin(this, mCheckAutoLogin.isChecked());
        // Starts from the stored config so values not on this screen, such as email and phone
        // number, are carried along, then overwrites them with the screen input.
        LoginInfo loginfo = new LoginInfo(LoginInfo.TYPE_BOUND);
        loginfo.readFromConfigFile(this);
        loginfo.setAuthCode(null);

        if (mCheckAutoLogin.isChecked()) {
            loginfo.setAutoLogin(LoginInfo.ACCOUNT_AUTO_LOGIN_YES);
        }else{
            loginfo.setAutoLogin(LoginInfo.ACCOUNT_AUTO_LOGIN_NO);
        }
        
        String password = mEditPassword.getText().toString();
        String account = mEditAccount.getText().toString().trim();
        loginfo.setLoginAccount(account);
        loginfo.setPassword(password);
        if (mCheckRememberPW.isChecked()) {
            loginfo.setRememberPW(LoginInfo.ACCOUNT_REMEMBER_PW_YES);
        }else{
            loginfo.setRememberPW(LoginInfo.ACCOUNT_REMEMBER_PW_NO);
        }
        if(!mCheckOffline.isChecked()){
            if(password.equals(AccountConfigEx.getAccountPassword(this)) && account.equalsIgnoreCase(AccountConfigEx.getLoginSection(this))){
                loginfo.setNetType(LoginInfo.NET_QUICK);
            }else{
                loginfo.setNetType(LoginInfo.NET_ONLINE);
            }
        }else{
            loginfo.setNetType(LoginInfo.NET_OFFLINE);
        }
        // LoginInfo is Parcelable, so it travels under INTENT_FLAG; finish() removes this screen
        // from the back stack.
        Intent it = new Intent();
        it.setClass(this, LoginActivityEx.class);
        it.putExtra(LoginInfo.INTENT_FLAG, loginfo);
        startActivity(it);
        finish();
    }
   

    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_LOGIN:
                onMenuItemLogin();
                break;
            case MENU_BACKPW:
                onMenuItemBackPW();
                break;
            case MENU_HELP:
                onMenuItemHelp();
                break;
            case MENU_EXIt:
                onMenuItemExit();
                break;
            default:
                break;
        }
        // The item has already been handled above; the superclass result is returned.
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Called each time the menu opens, so the login item follows the current contents of the
        // fields.
        if (mEditPassword.length() > 0 && mEditAccount.length() > 0) {
            menu.findItem(MENU_LOGIN).setVisible(true);
        }else{
            menu.findItem(MENU_LOGIN).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        
    }
    
    /**
     * Queues the code on mHandler so it runs later on that handler's thread.
     */
    void sendCustomMessage(int msg){
        mHandler.sendEmptyMessage(msg);
    }
    
    /**
     * The bar fades in only the first time it becomes visible; later calls just update the login
     * button and offline box.
     */
    void showBottomBar() {
        if (mBottomBar != null) {
            if (mBottomBar.getVisibility() != View.VISIBLE) {
                mBottomBar.setVisibility(View.VISIBLE);
                Animation alphaAni = AnimationUtils.loadAnimation(this,
                        R.anim.footer_appear);
                mBottomBar.startAnimation(alphaAni);
            }
            if (mEditPassword.length() > 0 && mEditAccount.length() > 0) {
                mButtonLogin.setEnabled(true);
                // Offline is offered only when the stored account and password exist and exactly
                // equal the typed ones; the box then shows whether the stored net type is offline,
                // for example checked when NET_OFFLINE was stored.
                if(AccountConfigEx.getLoginSection(this) != null
                        && AccountConfigEx.getAccountPassword(this) != null){
                    if(AccountConfigEx.getLoginSection(this).equals(mEditAccount.getText().toString())
                            && AccountConfigEx.getAccountPassword(this).equals(mEditPassword.getText().toString())){
                        if(AccountConfigEx.getNetType(this) == LoginInfo.NET_OFFLINE){
                            enableCheckOffline(true);
                        }else{
                            enableCheckOffline(false);
                        }
                    }else{
                        disableCheckOffline();
                    }
                }else{
                    disableCheckOffline();
                }
                
            }else{
                mButtonLogin.setEnabled(false);
                disableCheckOffline();
            }
        }
    }
    
    /**
     * Reached through MSG_PROCOTOL after onCreate; once the protocol has been accepted, it goes
     * straight on to the shortcut step.
     */
    void showProtocolDialog(){
        // The dialog cannot be cancelled. Accept stores the flag and moves on to the shortcut
        // prompt. Decline closes the application.
        if(!AccountConfigEx.getAcceptProtcolFlag(this)){
            View content = getLayoutInflater().inflate(R.layout.welcome_dialog, null);
            TextView textview = (TextView) content.findViewById(R.id.welcome_dialog_text);
            // If the raw text cannot be read, the error is only printed and the dialog still opens
            // with an empty text view.
            try {
                textview.setText(AndroidUtil.inputStream2String(getResources().openRawResource(R.raw.protocol)));
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            new AlertDialog.Builder(this)
            .setView(content)
            .setPositiveButton(R.string.login_note_protocol_accept, 
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    AccountConfigEx.SetAcceptProtcolFlag(LoginBindActivityEx.this, true);
                    sendCustomMessage(MSG_SHORTCUT);
                }
                
            }).setNegativeButton(R.string.login_input_menu_exit, 
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityManager am = 
                                (android.app.ActivityManager)getSystemService
                                (android.content.Context.ACTIVITY_SERVICE); 
                            // Asks the system to restart the package, then closes the application.
                            am.restartPackage(getPackageName());
                            RpmmsApp.getApplication(LoginBindActivityEx.this).closeApplication();
                        }
                        
                    }).setCancelable(false).setTitle(R.string.login_note_protocol_title).show();
        }else{
            sendCustomMessage(MSG_SHORTCUT);
        }
    }
}
