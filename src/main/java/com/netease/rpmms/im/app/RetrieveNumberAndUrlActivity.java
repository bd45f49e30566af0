/*
 * Shows a list of tel:, http: and mailto: links, passed in as URL strings, and offers actions for
 * each one. A caller starts it through the static launcher, which packs each span's URL into a
 * string-list extra. onCreate wraps those strings in new URLSpan objects in mUrlSpans, and the
 * inline list adapter renders them as NumberAndURLSpanItem rows. Tapping a row either opens an
 * http link straight away, or stores the span in mCurrentSpan and shows a menu dialog. The shared
 * dialog listener tells the two dialogs apart by identity and hands the address, without its
 * prefix, to the message, email or contact screens.
 */
package com.netease.rpmms.im.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.netease.rpmms.app.RpmmsApp;
import com.netease.rpmms.email.activity.MessageCompose;
import com.netease.rpmms.framework.ActivityEx;
import com.netease.rpmms16.R;

import java.util.ArrayList;

public class RetrieveNumberAndUrlActivity extends ActivityEx {
	/**
	 * Extra key under which the launcher stores the URL strings and onCreate reads them back.
	 */
	public static final String RETRIEVED_NUMBER_AND_URL_SPANS = "spans";

	/**
	 * Set in onCreate to the most recently created instance and cleared in onDestroy.
	 */
	private static Activity mActivity = null;

	RpmmsApp mApp = null;

	/**
	 * Filled in onCreate before the list adapter is attached; the adapter reads its count, items
	 * and rows straight from this list.
	 */
	ArrayList<URLSpan> mUrlSpans = new ArrayList<URLSpan>();

	ListView mUrlList = null;

	/**
	 * Span the open menu dialog acts on; set just before either dialog is shown and read by
	 * mDialogMenuListener when an item is picked.
	 */
	URLSpan mCurrentSpan = null;

	/**
	 * dialog
	 */
	AlertDialog mDlgRetrieveNumber = null;
	/**
	 * Both dialogs are kept so the shared listener can match the clicked dialog by identity and
	 * onDestroy can dismiss whichever is still showing.
	 */
	AlertDialog mDlgRetrieveMailAddress = null;
	/**
	 * Label arrays in the same order as the dialog adapters, so the listener's which index maps
	 * straight to the chosen label.
	 */
	String[] mDlgRetriveMailAddressMenus = null;
	String[] mDlgRetrieveNumberMenus = null;

	TextView mTitle = null;

	/**
	 * Starts the activity with the URL of every span, and does nothing for a null or empty array.
	 * Only the URL strings travel in the intent; onCreate wraps each one in a new URLSpan.
	 */
	public static void actionHandleRetrieveNumberAndUrlActivity(Activity owner,
			URLSpan[] urlSpans) {
		if (urlSpans == null || urlSpans.length == 0) {
			return;
		}
		Intent intent = new Intent();
		intent.setClass(owner, RetrieveNumberAndUrlActivity.class);
		ArrayList<String> spanURLs = new ArrayList<String>();
		for (URLSpan span : urlSpans) {
			spanURLs.add(span.getURL());
		}
		intent.putStringArrayListExtra(RETRIEVED_NUMBER_AND_URL_SPANS, spanURLs);
		owner.startActivity(intent);
	}

	/**
	 * Routes a row tap by URL prefix: tel: and mailto: open a menu dialog, and http: is viewed at
	 * once through ACTION_VIEW. Any other scheme, including https:, falls through with no action.
	 */
	View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v instanceof NumberAndURLSpanItem) {
				NumberAndURLSpanItem li = (NumberAndURLSpanItem) v;
				URLSpan span = li.getURLSpan();
				if (span.getURL().startsWith("tel:")) {
					showRetrieveNumberDialog(span);
				} else if (span.getURL().startsWith("http:")) {
					Uri uri = Uri.parse(span.getURL());
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					intent.putExtra("com.android.browser.application_id",
							getPackageName());
					startActivity(intent);
				} else if (span.getURL().startsWith("mailto:")) {
					showRetrieveMailAddressDialog(span);
				}
			}
		}

	};

	private void showRetrieveNumberDialog(URLSpan span) {
		mCurrentSpan = span;
		String title = getResources().getString(R.string.retrieve_number);
		// Order here fixes the menu order: dial, send message, new contact, modify contact; the
		// listener relies on the index matching this array.
		mDlgRetrieveNumberMenus = new String[] { getResources().getString(
				R.string.dial), getResources().getString(R.string.send_message),
				getResources().getString(R.string.menu_sub_new),
				getResources().getString(R.string.menu_sub_modify) };
		ArrayList<String> a = new ArrayList<String>();
		for (String m : mDlgRetrieveNumberMenus) {
			a.add(m);
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.select_dialog_item, a);
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(title);
		b.setAdapter(adapter, mDialogMenuListener);
		mDlgRetrieveNumber = b.create();
		mDlgRetrieveNumber.show();
	}

	private void showRetrieveMailAddressDialog(URLSpan span) {
		mCurrentSpan = span;
		String title = getResources().getString(R.string.retrieve_mail_address);
		mDlgRetriveMailAddressMenus = new String[] {
				getResources().getString(R.string.send_email),
				getResources().getString(R.string.menu_sub_new),
				getResources().getString(R.string.menu_sub_modify) };
		ArrayList<String> a = new ArrayList<String>();
		for (String m : mDlgRetriveMailAddressMenus) {
			a.add(m);
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.select_dialog_item, a);
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(title);
		b.setAdapter(adapter, mDialogMenuListener);
		mDlgRetrieveMailAddress = b.create();
		mDlgRetrieveMailAddress.show();
	}

	/**
	 * Shared by both dialogs. The dialog's identity picks which label array to index, and the
	 * label is then compared against the same string resources to choose the action; for example
	 * which = 1 in the number dialog yields the send_message label.
	 */
	DialogInterface.OnClickListener mDialogMenuListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (dialog.equals(mDlgRetrieveNumber)) {
				String menuItem = mDlgRetrieveNumberMenus[which];
				if (menuItem.equals(getResources().getString(R.string.dial))) {
					// Dial keeps the full tel: URI, since ACTION_VIEW needs the scheme to route to
					// a dialer.
					Uri uri = Uri.parse(mCurrentSpan.getURL());
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					intent.putExtra("com.android.browser.application_id",
							getPackageName());
					startActivity(intent);
				} else if (menuItem.equals(getResources().getString(
						R.string.send_message))) {
					String spanURL = mCurrentSpan.getURL();
					String address = spanURL;
					// Strips the scheme for the message screen, so "tel:12345" becomes "12345".
					if (spanURL.startsWith("tel:")) {
						int idx = spanURL.indexOf("tel:");
						address = spanURL.substring(idx + "tel:".length());
					}
					SendMessageActivity.actionHandleSendMessageActivity(
							RetrieveNumberAndUrlActivity.this, new String[] { address }, null);
				} else if (menuItem.equals(getResources().getString(
						R.string.menu_sub_new))) {
					// true marks the address as a phone number, false as an email address, for
					// both contact helpers.
					saveToNewContact(mCurrentSpan.getURL(), true);
				} else if (menuItem.equals(getResources().getString(
						R.string.menu_sub_modify))) {
					saveToContact(mCurrentSpan.getURL(), true);
				}
			} else if (dialog.equals(mDlgRetrieveMailAddress)) {
				String menuItem = mDlgRetriveMailAddressMenus[which];
				if (menuItem
						.equals(getResources().getString(R.string.send_email))) {
					String spanURL = mCurrentSpan.getURL();
					String address = spanURL;
					if (spanURL.startsWith("mailto")) {
						int idx = spanURL.indexOf("mailto:");
						address = spanURL.substring(idx + "mailto:".length());
					}
					ArrayList<String> a = new ArrayList<String>();
					a.add(address);
					MessageCompose.actionPrivateCompose(RetrieveNumberAndUrlActivity.this, a, null,
							mApp.getAccountId());
				} else if (menuItem.equals(getResources().getString(
						R.string.menu_sub_new))) {
					saveToNewContact(mCurrentSpan.getURL(), false);
				} else if (menuItem.equals(getResources().getString(
						R.string.menu_sub_modify))) {
					saveToContact(mCurrentSpan.getURL(), false);
				}
			}
		}
	};

	/**
	 * Strips a tel: or mailto: prefix, puts the address in a one-element list on the side chosen
	 * by mobileOrMail, leaves the other list null, and hands both to the MsgContactSelect
	 * selection screen.
	 */
	private void saveToContact(String spanURL, boolean mobileOrMail) {
		String address = spanURL;
		if (address.startsWith("tel:")) {
			int idx = address.indexOf("tel:");
			address = address.substring(idx + "tel:".length());
		} else if (address.startsWith("mailto:")) {
			int idx = address.indexOf("mailto:");
			address = address.substring(idx + "mailto:".length());
		}
		ArrayList<String> mobiles = null;
		ArrayList<String> mails = null;
		if (mobileOrMail == true) {
			// save number to contact
			mobiles = new ArrayList<String>();
			mobiles.add(address);
		} else {
			// save mail address to contact
			mails = new ArrayList<String>();
			mails.add(address);
		}
		MsgContactSelect.StartSelectActivityForResult(RetrieveNumberAndUrlActivity.this, -1, mobiles, mails);
	}

	/**
	 * Same prefix stripping and list building as saveToContact, but opens MsgContactEditActivity
	 * instead of the selection screen.
	 */
	private void saveToNewContact(String spanURL, boolean mobileOrMail) {
		String address = spanURL;
		if (address.startsWith("tel:")) {
			int idx = address.indexOf("tel:");
			address = address.substring(idx + "tel:".length());
		} else if (address.startsWith("mailto:")) {
			int idx = address.indexOf("mailto:");
			address = address.substring(idx + "mailto:".length());
		}
		ArrayList<String> mobiles = null;
		ArrayList<String> mails = null;
		if (mobileOrMail == true) {
			// save number to contact
			mobiles = new ArrayList<String>();
			mobiles.add(address);
		} else {
			// save mail address to contact
			mails = new ArrayList<String>();
			mails.add(address);
		}
		MsgContactEditActivity.StartEditActivityForResult(this, -1L, null,
				mobiles, mails, -1);
	}

	/**
	 * Adapter backed directly by mUrlSpans. Observer registration is ignored, so later changes to
	 * the list would not be announced; the list is filled once in onCreate before the adapter is
	 * set.
	 */
	ListAdapter mListAdapter = new ListAdapter() {

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {

		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {

		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public int getCount() {
			return mUrlSpans.size();
		}

		@Override
		public Object getItem(int position) {
			return mUrlSpans.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0.
			return 0l;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			URLSpan span = mUrlSpans.get(position);
			// A new row is inflated on every call and convertView is not reused; each row gets its
			// span and the shared row click listener.
			NumberAndURLSpanItem li = (NumberAndURLSpanItem) getLayoutInflater()
					.inflate(R.layout.number_and_url_span_item, null);
			li.setURLSpan(span);
			li.setOnClickListener(mOnClickListener);
			return li;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean isEmpty() {
			return (mUrlSpans.size() == 0);
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView; the layout's own TextView then
		// carries the title.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.retrieve_number_and_url_view);
		mUrlList = (ListView) findViewById(R.id.urlList);
		mTitle = (TextView) findViewById(R.id.title);
		mTitle.setText(R.string.menu_retrieve_number_url);
		Intent intent = getIntent();
		// The do/while(false) block lets break skip URL extraction when there is no intent, while
		// setAdapter below still runs.
		do {
			if (intent == null) {
				break;
			}
			ArrayList<String> urls = intent
					.getStringArrayListExtra(RETRIEVED_NUMBER_AND_URL_SPANS);
			for (String url : urls) {
				URLSpan span = new URLSpan(url);
				mUrlSpans.add(span);
			}
		} while (false);
		mUrlList.setAdapter(mListAdapter);
		// The static reference points at the newest instance; onDestroy clears it only while it
		// still points here, so a newer instance keeps its reference.
		mActivity = this;
		mApp = RpmmsApp.getApplication(mActivity);
	}

	@Override
	protected void onDestroy() {
		// Open dialogs are dismissed before the activity goes away, so no dialog outlives its
		// window.
		if (mDlgRetrieveNumber != null && mDlgRetrieveNumber.isShowing()) {
			mDlgRetrieveNumber.dismiss();
		}
		if (mDlgRetrieveMailAddress != null && mDlgRetrieveMailAddress.isShowing()) {
			mDlgRetrieveMailAddress.dismiss();
		}
		if (mActivity == this) {
			mActivity = null;
		}
		super.onDestroy();
	}

}
