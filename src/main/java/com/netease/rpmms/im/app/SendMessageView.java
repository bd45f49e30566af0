/*
 * Combines a recipient field, a message field, a choose-contact button and a send button.
 * Recipients are text separated by ";", and each entry is either a bare number or "Name<number>".
 * parseMobileAddressList splits the text, and parseMobileFromAddress pulls out each number.
 * Sending checks every number against Regex.PHONE_PATTERN, opens a multi-chat session through the
 * app's IImConnection and sends the text, then finishes the host activity on success. Choosing a
 * contact opens the number picker, and the host activity writes the picked numbers back through
 * setSendTarget.
 */
package com.netease.rpmms.im.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.netease.rpmms.app.RpmmsApp;
import com.netease.rpmms.framework.SplitTextEdit;
import com.netease.rpmms.im.provider.ContactDB;
import com.netease.rpmms.im.service.aidl.IChatSession;
import com.netease.rpmms.im.service.aidl.IImConnection;
import com.netease.rpmms.utils.pinyin.Regex;
import com.netease.rpmms16.R;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.regex.Matcher;

public class SendMessageView extends LinearLayout {

	SplitTextEdit mEdtContactInput;

	EditText mEdtMessageInput;

	Button mBtnChooseContact;

	Button mBtnSend;

	Activity mActivity = null;

	RpmmsApp mApp = null;

	String mHintAddressError = null;

	int mProvidrId = 3;

	/**
	 * Request code the host activity matches in onActivityResult to take the picked numbers.
	 */
	public static final int REQUEST_CODE_FOR_SELECT_PHONE_NUMBER = 100;

	/**
	 * The context is cast to Activity, so the view must be inflated inside an Activity; the
	 * activity is later used for dialogs, toasts, the picker and finish.
	 */
	public SendMessageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mActivity = (Activity) context;
		mApp = RpmmsApp.getApplication(mActivity);
		mHintAddressError = mActivity.getResources().getString(
				R.string.error_invalidate_number);
	}

	/**
	 * Leaves mActivity, mApp and the error hint unset; only the attribute constructor, used for
	 * layout inflation, prepares them.
	 */
	public SendMessageView(Context context) {
		super(context);
	}

	@Override
	protected void onFinishInflate() {
		// Children exist only after inflation completes, so lookups and listener wiring happen
		// here rather than in the constructor.
		mEdtContactInput = (SplitTextEdit) findViewById(R.id.edtContactInput);
		mEdtMessageInput = (EditText) findViewById(R.id.edtMessageInput);
		mBtnChooseContact = (Button) findViewById(R.id.btnChooseContact);
		mBtnSend = (Button) findViewById(R.id.btnSend);
		mEdtContactInput.setOnKeyListener(mEditTextKeyListener);
		mEdtMessageInput.setOnKeyListener(mEditTextKeyListener);
		mBtnChooseContact.setOnClickListener(mButtonClickListener);
		mBtnSend.setOnClickListener(mButtonClickListener);
	}

	private void sendMessage() {
		String contacts = mEdtContactInput.getText().toString();
		String message = mEdtMessageInput.getText().toString();
		// An invalid recipient shows the error on the field and stops; an empty recipient list or
		// empty message stops without any message.
		if (validateMobileAddresses(contacts) == false) {
			mEdtContactInput.setError(mHintAddressError);
			return;
		}
		ArrayList<String> addressList = parseMobileAddressList(contacts, true);
		if (addressList.size() == 0 || (message == null || message.length() == 0)) {
			return;
		}
		// Each recipient is paired with id -1 at the same index; for example "Ann<111>;222" gives
		// ids [-1, -1] and mobiles ["111", "222"].
		long[] ids = new long[addressList.size()];
		String[] mobiles = new String[addressList.size()];
		for (int i = 0; i < addressList.size(); i++) {
			ids[i] = -1;
			mobiles[i] = addressList.get(i);
		}
		IImConnection con = mApp.getConnection();
		// With no connection, an error dialog is shown and the screen stays open so the input is
		// kept.
		if (con == null) {
			new AlertDialog.Builder(mActivity)
					.setTitle(R.string.error)
					.setMessage(R.string.service_error)
					.setPositiveButton(R.string.ok, null).show();
		} else {
			try {
				IChatSession session = con.getChatSessionManager()
						.createMultiChatSession(ids, mobiles);
				if (session == null) {
					new AlertDialog.Builder(mActivity)
							.setTitle(R.string.error)
							.setMessage(R.string.service_error)
							.setPositiveButton(R.string.ok, null).show();
					return;
				}
				session.sendMessage(message);
			} catch (RemoteException e) {
				e.printStackTrace();
				new AlertDialog.Builder(mActivity)
						.setTitle(R.string.error)
						.setMessage(R.string.service_error)
						.setPositiveButton(R.string.ok, null).show();
				return;
			}
			// The toast and finish run only when the session was created and sendMessage returned
			// without a RemoteException.
			Toast.makeText(mActivity, R.string.message_send_successfully,
					Toast.LENGTH_SHORT).show();
			mActivity.finish();
		}
	}

	private void chooseContact() {
		String currentText = mEdtContactInput.getText().toString();
		// Passes the current deduplicated numbers to the picker, together with this view's request
		// code.
		ArrayList<String> addressList = parseMobileAddressList(currentText,
				true);
		PbNumOrMailSelectActivity.StartSelectForResult(mActivity, addressList,
				REQUEST_CODE_FOR_SELECT_PHONE_NUMBER, 0);
	}

	/**
	 * A null value is invalid and an empty field is valid. Every entry must match PHONE_PATTERN as
	 * a whole: find has to succeed and the matched text has to equal the entry, so an entry with
	 * extra characters around a number fails.
	 */
	private boolean validateMobileAddresses(String addresses) {
		if (addresses == null) {
			return false;
		}
		if (addresses.equals("")) {
			// an empty string counts as valid
			return true;
		}
		if (addresses.endsWith(";") == false) {
			addresses += ";";
		}
		ArrayList<String> split = parseMobileAddressList(addresses, true);
		for (String phoneNum : split) {
			Matcher matcher = Regex.PHONE_PATTERN.matcher(phoneNum);
			if (!matcher.find() || phoneNum.equals(matcher.group()) == false) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Normalizes the recipient text: adds a trailing ";", collapses repeated separators and
	 * rewrites each entry as a stored name with its number. For example "1;;2" becomes "1;2;"
	 * before the lookup. setText is called only when the text changed, which stops the rewrite
	 * from retriggering itself indefinitely.
	 */
	private final TextWatcher mTextWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			String oldText = mEdtContactInput.getText().toString();
			String newText = oldText;
			if (!oldText.equals("") && !oldText.endsWith(";")) {
				newText = oldText + ";";
			}
			// remove empty contact entry
			while (newText.indexOf(";;") != -1) {
				newText = newText.replace(";;", ";");
			}
			newText = getUpdateContactAddresses(newText);
			if (newText.equals(oldText) == false) {
				mEdtContactInput.setText(newText);
			}
			// Validation runs on the text as it was before normalization.
			if (validateMobileAddresses(oldText) == false) {
				mEdtContactInput.setError(mHintAddressError);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {

		}

	};

	/**
	 * Looks up all numbers in one ContactDB call. An entry whose id is -1 stays a bare number, and
	 * any other entry becomes "Name<number>"; each is followed by ";". Duplicates are kept because
	 * the list is parsed with unique set to false.
	 */
	private String getUpdateContactAddresses(String addresslist) {
		ArrayList<String> addressList = parseMobileAddressList(addresslist,
				false);
		String ret = "";
		Hashtable contactsByMobiles = ContactDB.getContactsByMobiles(
				mActivity, addressList);
		for (String a : addressList) {
			// contact entry: [0] contact id, [1] display name, [2] mobile
			String[] contact = (String[]) contactsByMobiles.get(a);
			if (Long.parseLong(contact[0]) == -1) {
				ret += contact[2] + ";";
			} else {
				ret += contact[1] + "<"
						+ contact[2] + ">" + ";";
			}
		}
		return ret;
	}

	/**
	 * Walks ";"-terminated segments, adding a ";" at the end if it is missing, and takes the
	 * number out of each segment. With unique set, repeats are dropped: "A<1>;2;1" gives ["1",
	 * "2"]. Adjacent separators give an empty entry, and null or empty input gives an empty list.
	 */
	private ArrayList<String> parseMobileAddressList(String addresslist,
			boolean unique) {
		ArrayList<String> ret = new ArrayList<String>();
		if (addresslist == null || addresslist.equals("")) {
			return ret;
		}
		String validContact = addresslist;
		if (validContact.endsWith(";") == false) {
			validContact += ";";
		}
		int cur = 0;
		while (cur < validContact.length()) {
			if (validContact.indexOf(';', cur) == -1) {
				break;
			}
			int end = validContact.indexOf(';', cur);
			String dirty = validContact.substring(cur, end);
			String clean = parseMobileFromAddress(dirty);
			if (unique == false) {
				ret.add(clean);
			} else if (ret.contains(clean) == false) {
				ret.add(clean);
			}
			cur = end + 1;
		}
		return ret;
	}

	/**
	 * Returns the text between the first '<' and the first '>', so "Ann<555>" gives "555". Input
	 * without both brackets, or with '>' before '<', comes back unchanged.
	 */
	private String parseMobileFromAddress(String address) {
		if (address == null) {
			return null;
		}
		int start = address.indexOf('<');
		int end = address.indexOf('>');
		String mobile = address;
		if (start != -1 && end != -1 && start <= end) {
			mobile = address.substring(start + 1, end);
		}
		return mobile;
	}

	OnClickListener mButtonClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v instanceof Button) {
				Button b = (Button) v;
				if (b.equals(mBtnChooseContact)) {
					chooseContact();
				} else if (b.equals(mBtnSend)) {
					sendMessage();
				}
			}
		}

	};

	/**
	 * The D-pad centre key acts as the matching button for each field. Returning false lets the
	 * key event reach the field's normal handling as well.
	 */
	OnKeyListener mEditTextKeyListener = new OnKeyListener() {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (v instanceof EditText && event.getAction() == KeyEvent.ACTION_DOWN) {
				EditText e = (EditText) v;
				if (e.equals(mEdtContactInput)) {
					if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
						chooseContact();
					}
				} else if (e.equals(mEdtMessageInput)) {
					if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
						sendMessage();
					}
				}
			}
			return false;
		}

	};

	/**
	 * Each entry is followed by ";", so ["1", "2"] becomes "1;2;"; the array overload below builds
	 * the same text.
	 */
	public void setSendTarget(ArrayList<String> contactList) {
		if (contactList != null) {
			String contactEntry = "";
			for (String contact : contactList) {
				contactEntry += contact + ";";
			}
			mEdtContactInput.setText(contactEntry);
		}
	}

	public void setSendTarget(String[] contactList) {
		if (contactList != null) {
			String contactEntry = "";
			for (String contact : contactList) {
				contactEntry += contact + ";";
			}
			mEdtContactInput.setText(contactEntry);
		}
	}

	public void setSendMessage(String message) {
		if (message != null) {
			mEdtMessageInput.setText(message);
		}
	}

}
