/*
 * Runs the bind step, which collects an email address and password and forwards them with the
 * LoginInfo to the login activity. The email field suggests addresses as the user types: each
 * change rebuilds a list from the AccountValidCheckEx.mDomain entries and installs a fresh adapter
 * on the AutoCompleteTextView. Changes to either field re-run showBottomBar, which enables Next
 * only when both fields are non-empty. Next rejects the entry only when the domain check reports
 * an invalid domain.
 */
package com.netease.rpmms.loginex;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.netease.rpmms.framework.ActivityEx;
import com.netease.rpmms16.R;

import java.util.ArrayList;

import junit.framework.Assert;

public class LoginStep3BindActivityEx extends ActivityEx implements
                                                             TextWatcher, View.OnClickListener {


    AutoCompleteTextView mEditEmail;
    EditText mEditPassword;
    Button  mButtonBack;
    Button  mButtonNext;
    View    mBottomBar;

    LoginInfo mLoginInfo;

    void onButtonBack(){
        finish();
    }

    /**
     * Replaced on every email change. beforeTextChanged notifies the previous adapter before
     * onTextChanged rebuilds the list it shares.
     */
    private ArrayAdapter<String> mEmaiAdapter = null;
    private ArrayList<String> mEmailDisplayList = new ArrayList<String>();
    /**
     * Empty-field checks come first, then the domain check. Only
     * ECheckAccountEMailTypeInvalidDomain blocks, and every other result proceeds. The email is
     * trimmed before forwarding while the password is sent exactly as typed.
     */
    void onButtonNext() {
        if(mEditEmail.length() <= 0) {
            Toast.makeText(this, R.string.login_note_text_email, Toast.LENGTH_LONG).show();
        } else if (mEditPassword.length() <= 0) {
            Toast.makeText(this, R.string.login_note_text_password, Toast.LENGTH_LONG).show();
        } else {
            // 邮箱域名有效性判断
            String account = mEditEmail.getText().toString();
            switch (AccountValidCheckEx.CheckAccountEMailDomain(account)) {
            case ECheckAccountEMailTypeInvalidDomain:
                Toast.makeText(this, R.string.login_note_text_email_domain, Toast.LENGTH_LONG).show();
                break;
            default:
                Intent intent = new Intent(this, LoginActivityEx.class);
                // This screen is only reached for the bind type, as chosen in step two.
                Assert.assertTrue(mLoginInfo.type() == LoginInfo.TYPE_BIND);
                mLoginInfo.setEmail(mEditEmail.getText().toString().trim());
                mLoginInfo.setPassword(mEditPassword.getText().toString());
                intent.putExtra(LoginInfo.INTENT_FLAG, mLoginInfo);
                startActivity(intent);
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.login_step3_id_back:
            onButtonBack();
            break;
        case R.id.login_step3_id_next:
            onButtonNext();
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_step3_bound);
        mEditEmail = (AutoCompleteTextView) findViewById(R.id.login_step3_id_email);
        mEditEmail.addTextChangedListener(this);
        mEditPassword = (EditText) findViewById(R.id.login_step3_id_password);
        // A separate watcher for the password field, so the suggestion logic in this activity's
        // own callbacks runs only for email edits.
        mEditPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                showBottomBar();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        mButtonBack = (Button) findViewById(R.id.login_step3_id_back);
        mButtonBack.setOnClickListener(this);
        mButtonNext = (Button) findViewById(R.id.login_step3_id_next);
        mButtonNext.setOnClickListener(this);
        mBottomBar = findViewById(R.id.login_step3_id_bottombar);
        mLoginInfo = getIntent().getParcelableExtra(LoginInfo.INTENT_FLAG);
        if(mLoginInfo == null) {
            this.finish();
            return;
        }

        // Prefills only when both values are present, as when the flow began through onNewAccount.
        // Setting the email text also fires the watcher, which builds suggestions.
        if(mLoginInfo.email() != null && mLoginInfo.password() != null) {
            mEditEmail.setText(mLoginInfo.email());
            mEditPassword.setText(mLoginInfo.password());
        }
        showBottomBar();
    }

    /**
     * Shows the bottom bar with its animation the first time only. Next is enabled only when both
     * email and password are non-empty.
     */
    void showBottomBar() {
        if(mBottomBar != null) {
            if (mBottomBar.getVisibility() != View.VISIBLE) {
                mBottomBar.setVisibility(View.VISIBLE);
                mBottomBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.footer_appear));
            }
            if(mEditEmail.length() > 0 &&  mEditPassword.length() > 0) {
                mButtonNext.setEnabled(true);
            } else
                mButtonNext.setEnabled(false);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        showBottomBar();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
        if(mEmaiAdapter != null)
            mEmaiAdapter.notifyDataSetChanged();
    }

    @Override
    public void onTextChanged(CharSequence inputStr, int start, int before, int count) {
        mEmailDisplayList.clear();
        String tempInputStr = inputStr.toString();
        if (tempInputStr.indexOf("@") == -1) {
            for (String email : AccountValidCheckEx.mDomain) {
                mEmailDisplayList.add(tempInputStr + email);
            }
        } else {
            if (tempInputStr.indexOf(tempInputStr.length() - 1) == 64) {
                for (String email : AccountValidCheckEx.mDomain) {
                    mEmailDisplayList.add(tempInputStr + email);
                }
            } else {
                // Splits at the first '@' and keeps only domain entries containing the typed part.
                // For "abc@16", accountName is "abc", tempStr is "16", and each entry containing
                // "16" is suggested after "abc".
                int index = tempInputStr.indexOf("@");
                // 截取'@'后的字符串
                String tempStr = tempInputStr.substring(index + 1);
                
                String accountName  = tempInputStr.substring(0, index);

                for (String mEmail : AccountValidCheckEx.mDomain) {
                    if (mEmail.indexOf(tempStr) != -1) {
                        mEmailDisplayList.add(accountName + mEmail);
                    }
                }
            }
        }

        // A new adapter on every change makes the dropdown show the freshly built list.
        mEmaiAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mEmailDisplayList);
        mEditEmail.setAdapter(mEmaiAdapter);
        mEditEmail.invalidate();
    }
}
