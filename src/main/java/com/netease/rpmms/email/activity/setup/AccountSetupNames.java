/*
 * Android setup screen where the user names a stored email account: a description, a sender name
 * and, when the "ifornotnmmp" extra is true, a signature and its enable flag. actionSetNames
 * starts it with an account id and two flags. onCreate loads the account, fills the fields with
 * defaults and keeps the done button in step with the name field. Pressing done runs onNext, which
 * saves the edited columns and backs up accounts. Unless the EAS flag was set, it then either
 * records login config and creates mailboxes, or hands the account to the message list.
 */
package com.netease.rpmms.email.activity.setup;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.TextKeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.netease.rpmms.email.AccountBackupRestore;
import com.netease.rpmms.email.Controller;
import com.netease.rpmms.email.Utility;
import com.netease.rpmms.email.activity.CustomizeSessionMessagesList;
import com.netease.rpmms.email.provider.EmailContent;
import com.netease.rpmms.framework.ActivityEx;
import com.netease.rpmms.im.service.RpmmsLog;
import com.netease.rpmms.loginex.AccountConfigEx;
import com.netease.rpmms16.R;

public class AccountSetupNames extends ActivityEx implements View.OnClickListener {
    private static final String EXTRA_ACCOUNT_ID = "accountId";
    private EditText mDescription;
    private EditText mName;
    private EditText mSignature;
    private CheckBox enableSignature;
    private Button mDoneButton;
    private EmailContent.Account mAccount;
    private static final String EXTRA_EAS_FLOW = "easFlow";
    private static final String EXTRA_NMMP = "ifornotnmmp";
    /**
     * Read from the intent in onCreate; it decides whether the signature rows are shown and saved,
     * and which path onNext takes after saving.
     */
    private boolean mIfOrNotNmmp = false;
    /**
     * The last argument is stored under EXTRA_NMMP, which onCreate reads back with the same
     * literal key.
     */
    public static void actionSetNames(Activity fromActivity, long accountId, boolean easFlow,boolean easFlowNmmp) {
        Intent i = new Intent(fromActivity, AccountSetupNames.class);
        i.putExtra(EXTRA_ACCOUNT_ID, accountId);
        i.putExtra(EXTRA_EAS_FLOW, easFlow);
        i.putExtra(EXTRA_NMMP, easFlowNmmp);
        fromActivity.startActivity(i);
    }
    /**
     * The account id is passed twice to createMailboxes. The contact copy selection screen is then
     * started for the same account.
     */
    private void createMailboxes(long accountId) {
        RpmmsLog.v("AccountSetupNames", "createMailboxes accountId=" + accountId, 257);
        Controller.getInstance(getApplication()).createMailboxes(accountId, accountId);
        PbFirstCopyFrom.StartActivitySelect(this,accountId,false);
    }
    private void onNext() {
        // A description that fails requiredFieldValid is not applied, so the account's existing
        // display name is what gets written below.
        if (Utility.requiredFieldValid(mDescription)) {
            mAccount.setDisplayName(mDescription.getText().toString());
        }
        String senderName = mName.getText().toString();
        mAccount.setSenderName(senderName);
        ContentValues cv = new ContentValues();
        cv.put("displayName", mAccount.getDisplayName());
        cv.put("senderName", senderName);
      if(mIfOrNotNmmp){//是nmmp帐户
          // A signature-enabled account that is not yet the main account is forced to be main and
          // made to belong to itself, using its own id as belongToAccount.
          if(!mAccount.mIsMainAccount){
            RpmmsLog.e("AccountSetupNames", "onNext acount is not main account,it should be set before",257);
            mAccount.mIsMainAccount = true;
            cv.put("isMainAccount", true);
            cv.put("belongToAccount", mAccount.mId);
          }
          cv.put("signatureContent", mSignature.getText().toString());
          cv.put("signatureEnable",enableSignature.isChecked()?1:0);
      }
      // Only the columns put into cv are written, so other account fields stay as stored.
      mAccount.update(this, cv);
     RpmmsLog.log("AccountSetupNames backupAccounts");
     AccountBackupRestore.backupAccounts(this);
      // With the EAS flag set, the screen only saves and finishes, with no further navigation.
      boolean easFlow = getIntent().getBooleanExtra(EXTRA_EAS_FLOW, false);
      if (!easFlow) {
          if(mIfOrNotNmmp){
              AccountConfigEx.SetAccountSetupFlag(getApplication(), true);
              AccountConfigEx.SetAccountID(getApplication(), mAccount.mId);
              AccountConfigEx.SetAccountLoginStatus(getApplication(), true);
              createMailboxes(mAccount.mId);
          }else{
              CustomizeSessionMessagesList.actionHandleAccountAfterSetup(this, mAccount.mId,1);
          }
      }
      finish();
    }
    /**
     * Shared exit used by the back key and by onCreate when the account cannot be loaded.
     */
    private void processProgressKey(){
    	finish();
    }
    /**
     * Done is enabled only while the sender name passes requiredFieldValid. Its icons are dimmed
     * to alpha 128 when disabled and restored to 255 when enabled.
     */
    private void validateFields() {
        boolean nameValid = Utility.requiredFieldValid(mName);
        mDoneButton.setEnabled(nameValid);
        Utility.setCompoundDrawablesAlpha(mDoneButton, mDoneButton.isEnabled() ? 255 : 128);
    }
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.done:
                onNext();
                break;
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_setup_names);
        mDescription = (EditText) findViewById(R.id.account_description);
        mName = (EditText) findViewById(R.id.account_name);
        mSignature = (EditText) findViewById(R.id.signature);
        enableSignature = (CheckBox) findViewById(R.id.enableSignature);
        mDoneButton = (Button) findViewById(R.id.done);
        // When contacts have not been copied yet, the button is relabelled "next" with a forward
        // arrow.
        if(!PbFirstCopyFrom.GetContactsCopyed(this)){
          mDoneButton.setText(R.string.next_action);
          mDoneButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.button_indicator_next, 0);
        }
        mDoneButton.setOnClickListener(this);
        TextWatcher validationTextWatcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            public void afterTextChanged(Editable editable) {
                validateFields();
            }
        };
        // The watcher is attached before the fields are filled, so the setText calls below already
        // run validateFields.
        mName.addTextChangedListener(validationTextWatcher);
        mName.setKeyListener(TextKeyListener.getInstance(false, TextKeyListener.Capitalize.WORDS));
        // Falls back to -1 when the intent carries no account id.
        long accountId = getIntent().getLongExtra(EXTRA_ACCOUNT_ID, -1); 
          mIfOrNotNmmp = getIntent().getBooleanExtra("ifornotnmmp", false);
        mAccount = EmailContent.Account.restoreAccountWithId(this, accountId);
        if(mAccount==null){
            processProgressKey();
        }else{
            EmailContent.HostAuth recvAuth = EmailContent.HostAuth.restoreHostAuthWithId(this, mAccount.mHostAuthKeyRecv);
            if (recvAuth==null) {
                processProgressKey();
            }
            // Set to true before the checkbox is filled, so in the signature branch the box always
            // starts checked.
            mAccount.mSignatureEnable = true;
            if (mAccount.getDisplayName() != null) {
                mDescription.setText(mAccount.getDisplayName());
            }
            if (mAccount.getSenderName() != null) {
                mName.setText(mAccount.getSenderName());
            } else {//当前邮箱地址为：name@part，则默认填名字为name
                String emailAddress = mAccount.getDisplayName();
                if (emailAddress != null) {
                    String[] parts = emailAddress.split("@");
                    if (parts.length == 2) {
                        String defName = parts[0];
                        mName.setText(defName);
                    }
                }
            }
            // Covers the case where no setText ran, so the watcher never fired and the button
            // would otherwise stay enabled with an empty name.
            if(!Utility.requiredFieldValid(mName)){
                mDoneButton.setEnabled(false);
            }
            if(mIfOrNotNmmp){
                // A null or empty signature defaults to the account's display name, when one
                // exists.
                if(mAccount.mSignatureContent==null||mAccount.mSignatureContent.length()==0){
                    if(mAccount.getDisplayName()!=null){
                        mAccount.mSignatureContent = mAccount.getDisplayName();
                    }
                }
                mSignature.setText(mAccount.mSignatureContent);
                enableSignature.setChecked(mAccount.mSignatureEnable);
            }else{
                // For other accounts both signature rows are hidden, and onNext does not save
                // them.
                findViewById(R.id.signature_layout).setVisibility(View.GONE);
                findViewById(R.id.enablesignature_layout).setVisibility(View.GONE);
            }
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the screen, but the key is still passed on to the superclass.
        if (keyCode==KeyEvent.KEYCODE_BACK){ 
        	this.processProgressKey();
        }
        return super.onKeyDown(keyCode, event);
    }
}
