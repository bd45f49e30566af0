/*
 * Screen for adding or editing a secondary mail account that is reached through a POP proxy. Three
 * static launchers put mode extras into an intent, and onCreate reads them to pick new, edit or
 * start mode; for an existing account it hides the local identity fields and fills the network
 * fields from the stored host auth. One shared text watcher re-runs validateFields on every
 * change, which enables Done. onDone splits the address, takes server and port from the advanced
 * fields, a provider template or defaults, builds an "nmmp+proxypop" URI, rejects duplicates for
 * new accounts and hands the account to AccountProxyNetChecking with a mode flag.
 */
package com.netease.rpmms.email.activity.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.rpmms.email.Utility;
import com.netease.rpmms.email.activity.setup.AccountSettingsUtils.Provider;
import com.netease.rpmms.email.mail.Address;
import com.netease.rpmms.email.provider.EmailContent.Account;
import com.netease.rpmms.email.provider.EmailContent.HostAuth;
import com.netease.rpmms.framework.ActivityEx;
import com.netease.rpmms.im.service.RpmmsLog;
import com.netease.rpmms.loginex.AccountConfigEx;
import com.netease.rpmms16.R;

import java.net.URI;
import java.net.URISyntaxException;

public class AccountProxyActivity extends ActivityEx implements OnClickListener, OnFocusChangeListener {
    
    /**
     * Cleared in onCreate for edit and start mode; onDone reads it to decide whether to build a
     * fresh Account and run the duplicate check.
     */
    private boolean mBIsNew = true;                             // 是否添加一个新的邮箱地址
    private boolean mBIsEdit = false;                           // 是否是修该录入的信息
    /**
     * Set from EXTRA_IS_START; in onDone it selects validation mode 0 with the extra flag set to
     * true.
     */
    private boolean mBIsStart = false;
    private EditText mUsermailView;                             // 邮件地址
    private EditText mPasswordView;                             // 密码
    private EditText mUsernameView;                             // 用户名称
    private EditText mMailnameView;                             // 邮箱名称
    private LinearLayout mAdvancedView;
    private EditText mServerView;                               // 服务器地址
    private EditText mPortView;                                 // 服务器端口号
    private EditText mSignature;
    private Button mSettingButton;
    private Button mDoneButton;
    private CheckBox menableSignature;

    private LinearLayout msignatureview;
    private LinearLayout menablesignatureview;

    /**
     * Defaults to -1 when the extra is missing; for a new account it is copied into
     * mBelongtoAccount.
     */
    private long mMainAccountId = -1;                           // 主账户ID
    /**
     * Stays null in new mode until onDone creates it; in edit and start mode it is restored from
     * the database in onCreate.
     */
    private Account mAccount = null;                            // 操作的Account
    private Provider mProvider = null;                          // 与域名相关联的服务商

    /**
     * While true the advanced panel is hidden, onDone ignores the server and port fields, and
     * validateFields requires only the address and password.
     */
    private boolean mBIsAutoSetting = true;                     // 是否应用自动设置,还是应用高级设置
    
    private static final String EXTRA_IS_EDIT = "isEdit";        // 区别邮件账户添加和修改的提示字符

    private static final String EXTRA_ACCOUNT_ID = "accountid";  // 邮件账户的ID值,用来标识在ACCOUNT数据库中的ID值
    private static final String EXTRA_IS_START = "isStart";      // 新邮箱向导界面启动账户设置界面
    /**
     * Used by actionStartAccountProxy; onActivityResult does not check it and reacts only to the
     * result code.
     */
    public static final int REQUEST_CODE_START_ACCOUNT = 2;      // 启动账户设置界面的请求
    
    /**
     *  编辑账户信息
     */
    public static void actionEditAccountProxy(Activity fromAccount, Long accountId) {
        // Edit mode uses startActivity, so no result comes back to the caller.
        Intent i = new Intent(fromAccount, AccountProxyActivity.class);
        i.putExtra(EXTRA_ACCOUNT_ID, accountId);
        i.putExtra(EXTRA_IS_EDIT, true);
        fromAccount.startActivity(i);
    }
    
    /**
     * 创建账户信息
     */
    public static void actionNewAccountProxy(Activity fromAccount, long accountId) {
        // In new mode the id names the main account that the new account will belong to, not an
        // account to load.
        Intent i = new Intent(fromAccount, AccountProxyActivity.class);
        i.putExtra(EXTRA_IS_EDIT, false);
        i.putExtra(EXTRA_ACCOUNT_ID, accountId);
        fromAccount.startActivity(i);
    }
    
    /**
     * 启动已有账户的设置界面并等待结果
     */
    public static void actionStartAccountProxy( Activity fromAccount, Long accountId) {
        // Start mode is launched for a result, so onActivityResult in the caller receives the
        // outcome under REQUEST_CODE_START_ACCOUNT.
        Intent i = new Intent(fromAccount, AccountProxyActivity.class);
        i.putExtra(EXTRA_ACCOUNT_ID, accountId);
        i.putExtra(EXTRA_IS_START, true);
        fromAccount.startActivityForResult(i, REQUEST_CODE_START_ACCOUNT);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_proxy);
        mUsermailView = (EditText)findViewById(R.id.account_proxy_email);
        mPasswordView = (EditText)findViewById(R.id.account_proxy_password);
        mUsernameView = (EditText)findViewById(R.id.account_proxy_username);
        mMailnameView = (EditText)findViewById(R.id.account_proxy_accountname);
        mAdvancedView = (LinearLayout)findViewById(R.id.advanced_setting);
        mServerView = (EditText)findViewById(R.id.account_proxy_server);
        mPortView = (EditText)findViewById(R.id.account_proxy_port);
        mSignature = (EditText)findViewById(R.id.signature);
        menableSignature=(CheckBox)findViewById(R.id.enableSignature);
        mDoneButton = (Button)findViewById(R.id.done);
        mSettingButton = (Button)findViewById(R.id.btnSetting);
        mDoneButton.setOnClickListener(this);
        mSettingButton.setOnClickListener(this);
        mSettingButton.setText(R.string.account_proxy_advanced_setting);
        // The signature is enabled by default; the checkbox is hidden for existing accounts, so
        // only new accounts use it.
        menableSignature.setChecked(true);
        TextView mSepLocal = (TextView)findViewById(R.id.account_sep_local);
        TextView mSepNetwork = (TextView)findViewById(R.id.account_sep_ntework);
       
        TextView mUsernameLabel = (TextView)findViewById(R.id.account_username_label);
        TextView mMailnameLabel = (TextView)findViewById(R.id.account_accountname_label);
        // One watcher serves all four fields, so any edit to the address, password, server or port
        // re-evaluates the Done button.
        TextWatcher validationTextWatcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                validateFields();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };
        mUsermailView.addTextChangedListener(validationTextWatcher);
        mPasswordView.addTextChangedListener(validationTextWatcher);
        mServerView.addTextChangedListener(validationTextWatcher);
        mPortView.addTextChangedListener(validationTextWatcher);
        mUsermailView.setOnFocusChangeListener(this);
        // The port field accepts decimal digits only, so Integer.parseInt in onDone sees only
        // digits; an empty port is blocked by validateFields in advanced mode.
        mPortView.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        // 初始化数据
        Intent intent = this.getIntent();
        mMainAccountId = intent.getLongExtra(EXTRA_ACCOUNT_ID, -1);
        RpmmsLog.log("AccountProxyActivity,mMainAccountId=" + mMainAccountId);
        mBIsEdit = intent.getBooleanExtra(EXTRA_IS_EDIT, false);
        mBIsStart = intent.getBooleanExtra(EXTRA_IS_START, false);
        // Edit and start mode both need a stored account; a missing id or a row that can't be
        // restored finishes the activity and returns before any field is filled or validated.
        if (mBIsEdit || mBIsStart) {
            mBIsNew = false;
            Long accountId = intent.getLongExtra(EXTRA_ACCOUNT_ID, -1);
            if (-1 != accountId) {
                mAccount = Account.restoreAccountWithId(this, accountId);
                if (null == mAccount) {
                    finish();
                    return;
                } else {
                    if (mBIsEdit) {
                        setTitle(getString(R.string.account_proxy_title) + "-" + getString(R.string.account_proxy_net_setting));
                    } else if (mBIsStart) {
                        setTitle(getString(R.string.account_proxy_title) + "-" + getString(R.string.account_proxy_start));
                    }
                    // Existing accounts hide sender name, display name and signature, so only the
                    // address, password and network settings are shown.
                    mSepLocal.setVisibility(View.GONE);
                    mSepNetwork.setVisibility(View.GONE);
                    mUsernameLabel.setVisibility(View.GONE);
                    mMailnameLabel.setVisibility(View.GONE);
                    mUsernameView.setVisibility(View.GONE);
                    mMailnameView.setVisibility(View.GONE);
                    msignatureview = (LinearLayout)this.findViewById(R.id.signature_layout);
                    menablesignatureview = (LinearLayout)this.findViewById(R.id.enablesignature_layout);
                    msignatureview.setVisibility(View.GONE);
                    menablesignatureview.setVisibility(View.GONE);
                    initFromIntent(mAccount);
                }
            } else {//accountId=-1;
                    finish();
                    return;
            }
        } else {// 新建账户
                setTitle(getString(R.string.account_proxy_title) + "-" + getString(R.string.menu_new));
        }
        // The panel starts hidden in every mode, matching mBIsAutoSetting = true; the
        // validateFields call sets the initial Done state.
        mAdvancedView.setVisibility(View.GONE);
        validateFields();
     }
    
    @Override
    public void onFocusChange(View view, boolean hasFocus) {

    }
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Switching to advanced prefills server and port only when both are empty; switching
            // back hides the panel but keeps the typed values, which onDone then ignores.
            // validateFields runs again because the set of required fields changes.
            case R.id.btnSetting: {
                if (mBIsAutoSetting) {
                    mBIsAutoSetting = false;
                    fillServerAndPort();
                    mAdvancedView.setVisibility(View.VISIBLE);
                    mSettingButton.setText(R.string.account_proxy_basic_setting);
                    validateFields();
                } else {
                    mBIsAutoSetting = true;
                    mAdvancedView.setVisibility(View.GONE);
                    mSettingButton.setText(R.string.account_proxy_advanced_setting);
                    validateFields();
                }
                break;
            }

            case R.id.done:
                onDone();
                break;
            default:
                break;
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any RESULT_OK closes this screen, whatever the request code.
        if (resultCode == Activity.RESULT_OK) {// 结果为RESULT_OK时退出
            finish();
        }
    }
    
    /**
     * Done is enabled only after Address.isValidAddress accepts the text, and emailParts[1] relies
     * on the address containing '@'.
     */
    private void onDone() {
        // 取得email,server,port,domain,username(email前缀)
        String email = mUsermailView.getText().toString().trim();
        String[] emailParts = email.split("@");
        String domain = emailParts[1].trim();
        String username = emailParts[0].trim();
        String password = mPasswordView.getText().toString();
        // -1 and null mean "not given" and are replaced below by provider or default values; in
        // advanced mode validateFields has already required both fields.
        int port = -1;
        String serverName = null;
        if (!mBIsAutoSetting) {// 高级设置
            serverName = mServerView.getText().toString().trim();
            port = Integer.parseInt(mPortView.getText().toString().trim());
        }
        mProvider = AccountSettingsUtils.findProviderForDomain(this, domain);
        URI uri = null;
        try {
            String incomingUsername;
            if (mProvider != null) {
                incomingUsername = mProvider.incomingUsernameTemplate.replaceAll("\\$email", email)
                        .replaceAll("\\$user", username).replaceAll("\\$domain", domain);
                if (incomingUsername == null) {
                    incomingUsername = username;
                }
                URI incomingUri = mProvider.incomingUriTemplate;
                // Only a template scheme of exactly "pop3+ssl+" gets port 995; any other scheme
                // gets 110.
                if (-1 == port) {
                    if (incomingUri.getScheme().equals("pop3+ssl+")) {
                        port = 995;
                    } else {
                        port = 110;
                    }
                }
                if (null == serverName) {
                    serverName = incomingUri.getHost();
                }
                uri = new URI("nmmp+proxypop", incomingUsername + ":" + password, serverName, port, incomingUri.getPath(),
                        null, null);
            } else {
                if (-1 == port) {
                    port = 110;
                }
                if (null == serverName) {
                    // Without a provider the host defaults to "pop3." plus the domain, for example
                    // "pop3.example.com", on plain port 110.
                    serverName = "pop3." + domain;
                }
                uri = new URI("nmmp+proxypop", username + ":" + password, serverName, port, null, null, null);
                incomingUsername = username;
            }
            // Only new accounts are checked: a match on host plus login name, or an address equal
            // to the main login email, shows a dialog and returns, so nothing is saved and the
            // user stays on the screen.
            if (mBIsNew) {
                String uname = Utility.findDuplicateAccount(this, -1, uri.getHost(), incomingUsername);
                String mainMailAddr = AccountConfigEx.getAccountEMail(this);
                if(uname!=null||email.equals(mainMailAddr))
                {
                    // When the clash is with the main address, the dialog names the default
                    // account's display name, or the raw email if that account can't be restored.
                    if(null==uname)
                    {
                        uname=email;
                        Account mainacc =  Account.restoreAccountWithId(this, Account.getOnlyDefaultAccountId(this));
                        if(null!=mainacc)
                        {
                            uname=mainacc.mDisplayName;
                        }
                    }
                    new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.account_duplicate_dlg_title)
                    .setMessage(getString(R.string.account_duplicate_dlg_message_fmt, uname))
                    .setPositiveButton(R.string.okay_action, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .create().show();
                    return;
                }
            }
        } catch (URISyntaxException e) {
            // A malformed URI only prints the stack trace and returns, so the user sees no
            // message.
            e.printStackTrace();
            return;
        }
        // 构造Account
        if (mBIsNew) {
            mAccount = new Account();
            mAccount.setEmailAddress(email);
            String accountName = mMailnameView.getText().toString().trim();
            if (null != accountName && accountName.length() > 0) {
                mAccount.setDisplayName(mMailnameView.getText().toString().trim());
            } else {
                mAccount.setDisplayName(email);
            }
            String userName = mUsernameView.getText().toString().trim();
            if (null != userName && userName.length() > 0) {
                mAccount.setSenderName(userName);
            } else {
                mAccount.setSenderName(username);
            }
            String signature = mSignature.getText().toString();
            if (null != signature && signature.length() > 0) {
                mAccount.mSignatureContent = signature;
            } else {
                mAccount.mSignatureContent = email;
            }
            mAccount.mSignatureEnable = menableSignature.isChecked();
            mAccount.mBelongtoAccount = mMainAccountId;
            mAccount.mIsMainAccount = false;
        }
        // 设置account的Uri(收件箱和发件箱)
        mAccount.setStoreUri(this, uri.toString());
        mAccount.setSenderUri(this, uri.toString());
        mAccount.mIsEnable = true;
        // 开始验证账户设置: 0 为新建, 1 为修改
        if (mBIsNew) {
            AccountProxyNetChecking.actionValidateSettings(this, mAccount, 0, false);
        } else if (mBIsStart) {
            // Start mode passes 0 like a new account but sets the last flag to true.
            AccountProxyNetChecking.actionValidateSettings(this, mAccount, 0, true);
        } else {
            AccountProxyNetChecking.actionValidateSettings(this, mAccount, 1, false);
        }
       }
    
    /**
     * 利用之前选定的账户对象，填充界面的信息
     * @param myaccount
     */
    private void initFromIntent(Account myaccount) {
        mUsermailView.setText(myaccount.getEmailAddress());
        // Reads from the mAccount field rather than the parameter; onCreate passes mAccount
        // itself, so both refer to the same object.
        mAccount.mHostAuthRecv = HostAuth.restoreHostAuthWithId(this, mAccount.mHostAuthKeyRecv);
        if (mAccount.mHostAuthRecv != null) {
            String hostAdress = mAccount.mHostAuthRecv.getHostAdress();
            // The host "proxy.nmmp" is treated as a placeholder: both fields are cleared so
            // fillServerAndPort will derive them; otherwise the stored host is shown, and the port
            // is shown unless it is -1.
            if (hostAdress.equals("proxy.nmmp")) {
                mServerView.setText("");
                mPortView.setText("");
                fillServerAndPort();
            } else {
                mServerView.setText(hostAdress);
                int port = mAccount.mHostAuthRecv.getPort();
                if (-1 != port) {
                    mPortView.setText(String.valueOf(port));
                }
            }
            mPasswordView.setText(mAccount.mHostAuthRecv.getPassword());
            // The address is locked and focus goes to the password, but only when host auth was
            // found.
            mUsermailView.setEnabled(false);
            mPasswordView.requestFocus();
        }
    }
    /**
     * 用户名域名，mServer,mPort没填充，则需要填充其值
     */
    private void fillServerAndPort() {
        String svr = mServerView.getText().toString().trim();
        String ps = mPortView.getText().toString().trim();
        // If either field already holds text, nothing is overwritten, so stored or typed values
        // survive a switch to advanced mode.
        if ((null != svr && svr.length() > 0) || (null != ps && ps.length() > 0)) {
            return;
        }
        String email = mUsermailView.getText().toString().trim();
        if (Address.isValidAddress(email)) {
            String[] emailParts = email.split("@");
            String domain = emailParts[1].trim();
            String username = emailParts[0].trim();
            if (domain != null && domain.length() > 0 && username != null && username.length() > 0) {
                mProvider = AccountSettingsUtils.findProviderForDomain(this, domain);
                // Uses the same defaults as onDone (template host, 995 for "pop3+ssl+", otherwise
                // 110, or "pop3." plus the domain), so the prefilled values match what onDone
                // would use without them.
                if (mProvider != null) {
                    URI srcuri = mProvider.incomingUriTemplate;
                    String serName = srcuri.getHost();
                    mServerView.setText(serName);
                    int defPort = 110;
                    if (srcuri.getScheme().equals("pop3+ssl+")) {
                        defPort = 995;
                    }
                    mPortView.setText(String.valueOf(defPort));
                } else {
                    String serName = "pop3." + domain;
                    mServerView.setText(serName);
                    int defPort = 110;
                    mPortView.setText(String.valueOf(defPort));
                }
            }
        }
    }
    /**
     * 根据用户的输入情况，设置操作按钮的alpha属性
     */
    private void validateFields() {
        boolean bValid = false; // 是否可用
        // In basic mode only the address and password are required; advanced mode also needs
        // non-empty server and port.
        if (true == mBIsAutoSetting) {
            bValid = Address.isValidAddress(mUsermailView.getText().toString().trim())
                    && Utility.requiredFieldValid(mPasswordView);
        } else {
            bValid = Address.isValidAddress(mUsermailView.getText().toString().trim())
                    && Utility.requiredFieldValid(mPasswordView) && Utility.requiredFieldValid(mServerView)
                    && Utility.requiredFieldValid(mPortView);
        }
        mDoneButton.setEnabled(bValid);
        // Besides being disabled, an invalid form dims the button's drawables to half alpha, 128
        // of 255.
        Utility.setCompoundDrawablesAlpha(mDoneButton, bValid ? 255 : 128);
    }
    
    /**
     * 如果本地信息没有填写，将填充本地信息
     * 针对新增邮箱地址,填充用户名称,邮箱名称,账户签名等
     */
    private void fillLocalSetting() {
        // Acts only for new accounts with a valid address; existing accounts have these fields
        // hidden.
        if (mBIsNew) {
            String email = mUsermailView.getText().toString().trim();
            String username;
            if (Address.isValidAddress(email)) {
                String[] emailParts = email.split("@");
                username = emailParts[0].trim();

                String accountName = mMailnameView.getText().toString().trim();
                // An empty display name becomes the full address.
                if (null == accountName || 0 == accountName.length()) {
                    accountName = email;// 使用全邮箱地址
                    mMailnameView.setText(accountName);
                    mMailnameView.invalidate();
                }
                // 增加一个设置sender时候的逻辑:如果用户没指定，则Auth用户名做为发件人显示
                // 使用用户名称mUsernameView
                String senderName = mUsernameView.getText().toString().trim();
                if (null == senderName || 0 == senderName.length()) {
                    mUsernameView.setText(username);// 如果用户名称为空，则填充Auth的用户名
                }

                // The display name is filled first, so when both are empty the signature ends up
                // as the full address.
                String sign = mSignature.getText().toString();
                if (null == sign || 0 == sign.length()) {
                    mSignature.setText(mMailnameView.getText().toString());// 如果用户未填写签名，则填充邮箱名称
                }
            }
        }
    }
}
