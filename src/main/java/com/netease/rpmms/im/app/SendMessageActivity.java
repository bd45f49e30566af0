/*
 * Hosts a SendMessageView for writing a text to one or more numbers. The static launcher adds the
 * recipients and message extras only when they are non-empty. onCreate fills the view from those
 * extras on a first start, or from the saved field text after the activity is recreated.
 * onActivityResult replaces the recipient field with the numbers returned by the picker that the
 * view starts.
 */
package com.netease.rpmms.im.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.netease.rpmms.app.RpmmsApp;
import com.netease.rpmms.framework.ActivityEx;
import com.netease.rpmms16.R;

import java.util.ArrayList;

public class SendMessageActivity extends ActivityEx {

	private final static String EXTRA_INTENT_MOBILE_LIST = "mobiles";

	private final static String EXTRA_INTENT_MESSAGE_CONTENT = "message";

	SendMessageView mSendMessageView = null;

	RpmmsApp mApp = null;

	public static void actionHandleSendMessageActivity(Activity activity,
			String[] mobiles, String message) {
		Intent intent = new Intent();
		intent.setClass(activity, SendMessageActivity.class);
		if (mobiles != null && mobiles.length > 0) {
			intent.putExtra(EXTRA_INTENT_MOBILE_LIST, mobiles);
		}
		if (message != null && message.length() > 0) {
			intent.putExtra(EXTRA_INTENT_MESSAGE_CONTENT, message);
		}
		activity.startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		// Only the view's number-picker request is handled; a result other than RESULT_OK leaves
		// the recipient field unchanged.
		switch (requestCode) {
		case SendMessageView.REQUEST_CODE_FOR_SELECT_PHONE_NUMBER:
			if (resultCode == Activity.RESULT_OK) {
				Bundle bundle = data.getExtras();
				ArrayList<String> phoneNumbers = bundle.getStringArrayList(PbNumOrMailSelectActivity.sSelRes);
				mSendMessageView.setSendTarget(phoneNumbers);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mApp = RpmmsApp.getApplication(this);
		setContentView(R.layout.send_message_view);
		mSendMessageView = (SendMessageView) findViewById(R.id.sendMessageView);
		// Saved state holds the raw field text, so it is restored with setText rather than
		// setSendTarget, which would add another separator after each entry.
		if (savedInstanceState != null) {
			String mobiles = savedInstanceState
					.getString(EXTRA_INTENT_MOBILE_LIST);
			String message = savedInstanceState
					.getString(EXTRA_INTENT_MESSAGE_CONTENT);
			if (mobiles != null) {
				mSendMessageView.mEdtContactInput.setText(mobiles);
			}
			if (message != null) {
				mSendMessageView.mEdtMessageInput.setText(message);
			}
		} else {
			Intent intent = getIntent();
			if (intent != null) {
				// mobiles
				String[] mobiles = intent
						.getStringArrayExtra(EXTRA_INTENT_MOBILE_LIST);
				// Both setters ignore null, so extras the launcher left out leave the fields
				// empty.
				mSendMessageView.setSendTarget(mobiles);
				// message content
				String message = intent
						.getStringExtra(EXTRA_INTENT_MESSAGE_CONTENT);
				mSendMessageView.setSendMessage(message);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Recipients are saved as one string under the same key the intent uses for an array; the
		// restore path in onCreate reads it back as a string.
		outState.putString(EXTRA_INTENT_MOBILE_LIST,
				mSendMessageView.mEdtContactInput.getText().toString());
		outState.putString(EXTRA_INTENT_MESSAGE_CONTENT,
				mSendMessageView.mEdtMessageInput.getText().toString());
	}

}
