/*
 * Shows password-recovery instructions in which the recovery web address is a tappable link.
 * Tapping it opens the address with ACTION_VIEW in whatever app handles it.
 */
package com.netease.rpmms.loginex;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.netease.rpmms.framework.ActivityEx;
import com.netease.rpmms16.R;

public class LoginBackPWActivityEx extends ActivityEx {
    final String backPWUrl = "http://reg.163.com/RecoverPasswd1.shtml";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_backpw);

        TextView intro = (TextView) findViewById(R.id.login_backpw_id_tv);
        String contentString = getString(R.string.login_backpw_textview, backPWUrl);
        SpannableString sp = new SpannableString(contentString);

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Uri uri = Uri.parse(backPWUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        };

        // The span range is found by searching the formatted text for the URL, so the string
        // resource must insert it verbatim. The span runs from the URL's first occurrence to its
        // end.
        int start = contentString.indexOf(backPWUrl);
        int end = start + backPWUrl.length();
        sp.setSpan(clickableSpan, start, end, 33);

        intro.setText(sp);
        // LinkMovementMethod routes taps on the TextView to the ClickableSpan. Without it, the
        // link text would not react.
        intro.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
