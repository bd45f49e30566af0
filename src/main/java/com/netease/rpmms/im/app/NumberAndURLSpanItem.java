/*
 * A list row that shows one link from a URLSpan as text beside an icon chosen by its scheme.
 */
package com.netease.rpmms.im.app;

import android.content.Context;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.rpmms16.R;

public class NumberAndURLSpanItem extends LinearLayout {
	
	private TextView mUrl;
	private ImageView mIcon;
	private URLSpan mSpan;

	public NumberAndURLSpanItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public URLSpan getURLSpan() {
		return mSpan;
	}
	
	@Override
	protected void onFinishInflate() {
		mUrl = (TextView) findViewById(R.id.url);
		mIcon = (ImageView) findViewById(R.id.icon);
	}

	/**
	 * "tel:" and "mailto:" are stripped: "tel:12345" shows "12345" with the phone icon. "http:"
	 * keeps the full text with the web icon. Other schemes show the full URL and leave the icon
	 * unchanged.
	 */
	public void setURLSpan(URLSpan span) {
		mSpan = span;
		
		String text = span.getURL();
		
		int icon = -1;
    	if (text.startsWith("tel:")) {
    		text = text.substring(4);
    		icon = R.drawable.phone_number;
    	} else if (text.startsWith("mailto:")) {
    		text = text.substring(7);
    		icon = R.drawable.email_address;
    	} else if (text.startsWith("http:")) {
    		icon = R.drawable.web_link;
    	}
    	
    	mUrl.setText(text);
    	if (icon != -1)
    		mIcon.setImageResource(icon);
	}
}
