/*
 * Shows the help page. It reads an HTML raw resource into a string and loads it into a WebView
 * with horizontal scrolling turned off and the smallest text size.
 */
package com.netease.rpmms.loginex;

import android.content.res.Resources;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.netease.rpmms.framework.ActivityEx;
import com.netease.rpmms.login.AndroidUtil;
import com.netease.rpmms16.R;

import java.io.IOException;

public class HelpActivity extends ActivityEx {

    WebView mTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);

        mTextView = (WebView) findViewById(R.id.help_text);
        mTextView.setHorizontalScrollBarEnabled(false);
        mTextView.getSettings().setTextSize(WebSettings.TextSize.SMALLEST);

        String textString = null;

        // A missing resource or a read error leaves textString null, and a short error page is
        // shown instead.
        try {
            textString = AndroidUtil.inputStream2String(getResources().openRawResource(R.raw.help_andriod));

        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
            textString = null;
        } catch (IOException e) {
            e.printStackTrace();
            textString = null;
        }

        // The base URL is empty, and the same error HTML is passed as the history URL argument.
        mTextView.loadDataWithBaseURL("", (textString == null) ? "<html><body>Programe Error! Try Again! <body> </html>"
                : textString, "text/html", "UTF-8", "<html><body>Programe Error! Try Again! <body> </html>");
    }
}
