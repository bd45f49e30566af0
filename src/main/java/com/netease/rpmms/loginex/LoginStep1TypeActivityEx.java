/*
 * Runs the first step of a phone-based sign-in flow, where the user picks bind, auto-register or
 * create. Both radio-group changes and taps on the accept checkbox feed into showBottomBar. That
 * method decides whether the agreement panel is shown and whether Next is enabled. Next wraps the
 * chosen type in a new LoginInfo and starts the step-two activity. The two agreement captions are
 * underlined, tappable spans that open their pages in a browser.
 */
package com.netease.rpmms.loginex;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.netease.rpmms.framework.ActivityEx;
import com.netease.rpmms16.R;

import junit.framework.Assert;

public class LoginStep1TypeActivityEx extends ActivityEx implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {

    RadioGroup    mRadioType;
    CheckBox      mCheckBox;
    TextView      mTextViewService;
    TextView      mTextViewPrivate;
    View          mProtocol;
    Button        mButtonBack;
    Button        mButtonNext;
    View          mBottomBar;

    /**
     * Pages opened through an ACTION_VIEW intent when the service or privacy caption is tapped.
     */
    static final String SERVICE_PRO = "http://register.example/agreement.shtml";
    static final String    PRIVATE_PRO = "http://register.example/agreement_game.shtml";

    /**
     * Maps the checked radio button to a LoginInfo type constant. Step two receives that type and
     * later uses it to choose the third screen.
     */
    void onButtonNext() {
        int type = 0;
        switch (mRadioType.getCheckedRadioButtonId()) {
        case R.id.login_step1_id_bound:
            type = LoginInfo.TYPE_BIND;
            break;
        case R.id.login_step1_id_auto:
            type = LoginInfo.TYPE_AUTO_REGISTER;
            break;
        case R.id.login_step1_id_create:
            type = LoginInfo.TYPE_CREATE;
            break;
        // Next is only enabled while some button is checked, so reaching here means an id outside
        // the three known ones.
        default:
            Assert.assertTrue(false);
        }
        // The LoginInfo goes across as a parcelable extra under INTENT_FLAG. Step two reads it
        // back and finishes if it is absent.
        LoginInfo info = new LoginInfo(type);
        Intent intent = new Intent(this, LoginStep2CheckActivityEx.class);
        intent.putExtra(LoginInfo.INTENT_FLAG, info);
        startActivity(intent);
    }

    /**
     * Closing this screen returns to whatever activity launched it.
     */
    void onButtonBack(){
        finish();
    }

    /**
     * Any change of selection can show or hide the agreement panel, so the whole bottom-bar state
     * is recomputed.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        showBottomBar();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.login_step1_id_back:
            onButtonBack();
            break;
        case R.id.login_step1_id_next:
            onButtonNext();
            break;
        // The accept checkbox only gates Next, so toggling it simply re-runs the enable rule.
        case R.id.login_step1_id_accept:
            showBottomBar();
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_step1);

        // custom view
        mBottomBar = this.findViewById(R.id.login_step1_id_bottombar);
        mButtonBack = (Button) findViewById(R.id.login_step1_id_back);
        mButtonBack.setOnClickListener(this);
        mButtonNext = (Button) findViewById(R.id.login_step1_id_next);
        mButtonNext.setOnClickListener(this);
        mRadioType = (RadioGroup) findViewById(R.id.login_step1_id_typegroup);
        mRadioType.setOnCheckedChangeListener(this);
        mProtocol = findViewById(R.id.login_step1_id_serviceprotocol);
        mCheckBox = (CheckBox) findViewById(R.id.login_step1_id_accept);
        mCheckBox.setOnClickListener(this);
        mTextViewService = (TextView) findViewById(R.id.login_step1_id_textview_service);
        // Wraps the caption in <u> tags and parses it with Html.fromHtml to get underlined text.
        // The tags are consumed by the parse, so the span below is sized by the caption's own
        // length.
        String str = this.getString(R.string.login_step_text_serviceprotocol);
        if (str != null) {
            StringBuilder s = new StringBuilder();
            s.append("<u>");
            s.append(str);
            s.append("</u>");
            SpannableString ss = new SpannableString(Html.fromHtml(s.toString()));
            // Covers the whole caption, so a tap anywhere on it opens the service agreement page.
            ss.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Uri uri = Uri.parse(SERVICE_PRO);
                    Intent browser = new Intent (Intent.ACTION_VIEW, uri);
                    startActivity(browser);
                }
            }, 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mTextViewService.setText(ss);
        }
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan, and
        // the link would be inert.
        mTextViewService.setMovementMethod(LinkMovementMethod.getInstance());

        mTextViewPrivate = (TextView) findViewById(R.id.login_step1_id_textview_private);
        // Built the same way as the service caption, but its span opens the privacy agreement
        // page.
        str = this.getString(R.string.login_step_text_privateprotocol);
        if (str != null) {
            StringBuilder s = new StringBuilder();
            s.append("<u>");
            s.append(str);
            s.append("</u>");
            SpannableString ss = new SpannableString(Html.fromHtml(s.toString()));
            ss.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Uri uri = Uri.parse(PRIVATE_PRO);
                    Intent browser = new Intent (Intent.ACTION_VIEW, uri);
                    startActivity(browser);
                }
            }, 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mTextViewPrivate.setText(ss);
        }
        mTextViewPrivate.setMovementMethod(LinkMovementMethod.getInstance());
        // Sets the initial state. With nothing checked yet, the checked id is -1, so the protocol
        // panel is hidden and Next is disabled.
        showBottomBar();
    }

    /**
     * Shows the bottom bar with its appear animation the first time only, then applies the panel
     * and Next rules from the current selection.
     */
    void showBottomBar() {
        if(mBottomBar != null) {
            if (mBottomBar.getVisibility() != View.VISIBLE) {
                mBottomBar.setVisibility(View.VISIBLE);
                mBottomBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.footer_appear));
            }
            // The agreement panel is shown only for auto-register and create. It stays gone for
            // bind and when nothing is checked (id -1).
            if (mRadioType.getCheckedRadioButtonId() != R.id.login_step1_id_bound && mRadioType.getCheckedRadioButtonId() >= 0) {
                if (mProtocol.getVisibility() != View.VISIBLE)
                    mProtocol.setVisibility(View.VISIBLE);
            } else {
                if(mProtocol.getVisibility() != View.GONE)
                    mProtocol.setVisibility(View.GONE);
            }

            // Next is enabled when a type is checked, and also the checkbox is ticked if the
            // agreement panel is showing. For example, create with the box unticked gives
            // disabled, while bind with the box unticked gives enabled.
            if (mRadioType.getCheckedRadioButtonId() >= 0) {
                if(mProtocol.getVisibility() == View.VISIBLE) {
                    if(mCheckBox.isChecked())
                        mButtonNext.setEnabled(true);
                    else
                        mButtonNext.setEnabled(false);
                } else {
                    mButtonNext.setEnabled(true);
                }
            } else
                mButtonNext.setEnabled(false);
        }
    }
}
