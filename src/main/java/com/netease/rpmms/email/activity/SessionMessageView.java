/*
 * Shows one stored mail message in a WebView and lets the reader act on it. onCreate reads the
 * intent, loadSession finds the session's ids and the shown message's index, and showMessage
 * either renders at once or asks the Controller to fetch the message first. renderMessage rebuilds
 * the whole page on every call (head, body and attachments) from the stored message, body and
 * attachment rows. Page links come back through ScriptWebViewClient to a ScriptParser built with
 * this activity as its handler. Downloads and loads report through ControllerResults, which reads
 * the message again and renders it once a load ends; mMessageId, mPosition and mSessionIds are the
 * state every step shares.
 */
package com.netease.rpmms.email.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.netease.rpmms.email.Controller;
import com.netease.rpmms.email.Utility;
import com.netease.rpmms.email.mail.Folder;
import com.netease.rpmms.email.mail.MessagingException;
import com.netease.rpmms.email.provider.EmailContent;
import com.netease.rpmms.framework.ActivityEx;
import com.netease.rpmms.im.service.RpmmsLog;
import com.netease.rpmms.tools.archive.ArchiveException;
import com.netease.rpmms.tools.archive.SpaceSortingMessage;
import com.netease.rpmms16.R;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The mail reader. It renders one message with MessageViewHtmlBuilder into a WebView and runs
 * the page's rpmms_script: links through ScriptParser: full text or HTML body, pictures,
 * favourite, attachment download, open and preview, reply and mail-to. Previous and next step
 * through the messages of the session the list passed in as a selection.
 */
public class SessionMessageView extends ActivityEx implements ScriptParser.ScriptHandler,
		View.OnClickListener {
	private static final String TAG = "SessionMessageView";
	private static final String EXTRA_MESSAGE_ID = "com.netease.rpmms.email.SessionMessageView_message_id";
	private static final String EXTRA_MAILBOX_ID = "com.netease.rpmms.email.SessionMessageView_mailbox_id";
	private static final String EXTRA_SELECTION = "com.netease.rpmms.email.SessionMessageView_selection";
	private static final String EXTRA_SELECTION_ARGS = "com.netease.rpmms.email.SessionMessageView_selection_args";
	private static final String EXTRA_POSITION = "com.netease.rpmms.email.SessionMessageView_position";

	/**
	 * Id of the message on screen; showMessage sets it, and ControllerResults ignores results for
	 * any other id.
	 */
	private long mMessageId;
	/**
	 * Taken from the intent first, then replaced by each shown message's own mailbox; it is passed
	 * along with attachment downloads.
	 */
	private long mMailboxId;
	private long mAccountId;
	private EmailContent.Message mMessage;
	/**
	 * Whether the reader asked for remote pictures; showMessage resets it for each new message.
	 */
	private boolean mShowPictures = false;

	/** The ids of the session's messages, newest first, and the shown one's index. */
	private long[] mSessionIds;
	private int mPosition;

	private WebView mWebView;
	private View mPreviousButton;
	private View mNextButton;
	private MessageViewHtmlBuilder mBuilder;
	private ScriptParser mScriptParser;
	private Controller mController;
	private Handler mHandler = new Handler();
	private ControllerResults mControllerCallback = new ControllerResults();

	/**
	 * Shows a message. The selection (with its arguments) picks the messages of its session on
	 * Message.CONTENT_URI; position is the message's index among them, or -1 to look it up.
	 */
	public static void actionView(Context context, long messageId, long mailboxId,
			String selection, ArrayList<String> selectionArgs, int position) {
		// The selection arguments are copied into a new list before they go into the intent.
		Intent i = new Intent(context, SessionMessageView.class);
		i.putExtra(EXTRA_MESSAGE_ID, messageId);
		i.putExtra(EXTRA_MAILBOX_ID, mailboxId);
		i.putExtra(EXTRA_SELECTION, selection);
		if (selectionArgs != null) {
			i.putStringArrayListExtra(EXTRA_SELECTION_ARGS, new ArrayList<String>(selectionArgs));
		}
		i.putExtra(EXTRA_POSITION, position);
		context.startActivity(i);
	}

	/**
	 * A byte count as text: 512B, 12KB, 3MB, 1GB.
	 */
	public static String formatSize(long size) {
		final long KB = 1024;
		final long MB = KB * 1024;
		final long GB = MB * 1024;
		// Integer division truncates rather than rounds: 1536 gives 1KB and 5,000,000 gives 4MB.
		if (size < KB) {
			return size + "B";
		} else if (size < MB) {
			return (size / KB) + "KB";
		} else if (size < GB) {
			return (size / MB) + "MB";
		}
		return (size / GB) + "GB";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.message_view);

		mWebView = (WebView) findViewById(R.id.message_content);
		// Remote images stay blocked until showPictures lifts the block for the current message.
		mWebView.getSettings().setBlockNetworkImage(true);
		mWebView.setWebViewClient(new ScriptWebViewClient());
		mPreviousButton = findViewById(R.id.previous);
		mNextButton = findViewById(R.id.next);
		mPreviousButton.setOnClickListener(this);
		mNextButton.setOnClickListener(this);

		mBuilder = new MessageViewHtmlBuilder(mWebView);
		mScriptParser = new ScriptParser(this);
		mController = Controller.getInstance(getApplication());

		Intent intent = getIntent();
		mMessageId = intent.getLongExtra(EXTRA_MESSAGE_ID, -1);
		mMailboxId = intent.getLongExtra(EXTRA_MAILBOX_ID, -1);
		// Must run before showMessage, which enables previous and next from mPosition and
		// mSessionIds.
		loadSession(intent.getStringExtra(EXTRA_SELECTION),
				intent.getStringArrayListExtra(EXTRA_SELECTION_ARGS),
				intent.getIntExtra(EXTRA_POSITION, -1));
		showMessage(mMessageId);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The load callback is registered only while the activity is resumed and is removed again
		// in onPause.
		mController.addResultCallback(mControllerCallback);
	}

	@Override
	public void onPause() {
		super.onPause();
		mController.removeResultCallback(mControllerCallback);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.message_view_option, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.reply:
			MessageCompose.actionReply(this, mMessageId, false);
			return true;
		case R.id.reply_all:
			MessageCompose.actionReply(this, mMessageId, true);
			return true;
		case R.id.forward:
			MessageCompose.actionForward(this, mMessageId);
			return true;
		case R.id.delete:
			onDelete();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.previous:
			prevMessage();
			break;
		case R.id.next:
			nextMessage();
			break;
		}
	}

	/**
	 * Collects the ids of the session. A selection on the day bucket TIMESESSION gets the
	 * bucket computed the way the conversation list computes it.
	 */
	private void loadSession(String selection, ArrayList<String> selectionArgs, int position) {
		// Defaults to a one-message session. It is kept when there is no selection, when the query
		// returns no cursor, or when the message is not among the results.
		mSessionIds = new long[] { mMessageId };
		mPosition = 0;
		if (selection == null) {
			return;
		}
		String[] projection = EmailContent.ID_PROJECTION;
		// A selection that mentions TIMESESSION needs that column in the query. It is computed
		// here as timeStamp divided by today's local midnight in milliseconds. With SQLite integer
		// division, a timestamp between midnight and twice that value gives 1, and an earlier one
		// gives 0.
		if (selection.indexOf("TIMESESSION") >= 0) {
			Calendar midnight = Calendar.getInstance();
			midnight.set(Calendar.HOUR_OF_DAY, 0);
			midnight.set(Calendar.MINUTE, 0);
			midnight.set(Calendar.SECOND, 0);
			midnight.set(Calendar.MILLISECOND, 0);
			projection = new String[] { "_id",
					"timeStamp / " + midnight.getTimeInMillis() + " AS TIMESESSION" };
		}
		String[] args = null;
		if (selectionArgs != null && selectionArgs.size() > 0) {
			args = selectionArgs.toArray(new String[selectionArgs.size()]);
		}
		// Newest first, so a lower index is a newer message: previous moves toward newer mail and
		// next toward older.
		Cursor c = getContentResolver().query(EmailContent.Message.CONTENT_URI, projection,
				selection, args, "timeStamp DESC");
		if (c == null) {
			return;
		}
		long[] ids;
		try {
			ids = new long[c.getCount()];
			int i = 0;
			while (c.moveToNext()) {
				ids[i++] = c.getLong(0);
			}
		} finally {
			c.close();
		}
		// The position the caller passed is used only if the id at that index is the shown
		// message. Otherwise the ids are searched from the start, and the first match wins.
		if (position >= 0 && position < ids.length && ids[position] == mMessageId) {
			mSessionIds = ids;
			mPosition = position;
			return;
		}
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] == mMessageId) {
				mSessionIds = ids;
				mPosition = i;
				return;
			}
		}
	}

	private void showMessage(long messageId) {
		// The message is read fresh from the provider. If it is gone, the screen closes.
		mMessage = EmailContent.Message.restoreMessageWithId(this, messageId);
		if (mMessage == null) {
			finish();
			return;
		}
		mMessageId = messageId;
		mMailboxId = mMessage.mMailboxKey;
		mAccountId = mMessage.mAccountKey;
		// Picture permission and the expanded state belong to one message, so both are reset
		// whenever another message is shown.
		mShowPictures = false;
		mWebView.getSettings().setBlockNetworkImage(true);
		mBuilder.setExpanded(false);
		if (mMessage.mSubject != null) {
			setTitle(mMessage.mSubject);
		}
		mPreviousButton.setEnabled(mPosition > 0);
		mNextButton.setEnabled(mPosition < mSessionIds.length - 1);
		// The message is marked read both through the Controller and on the local copy, so later
		// renders see it as read.
		if (!mMessage.mFlagRead) {
			mController.setMessageRead(messageId, true);
			mMessage.mFlagRead = true;
		}
		// Only the envelope is here yet: fetch the message first.
		if (mMessage.mFlagLoaded == 0) {
			// A placeholder page is shown while the Controller fetches the message. The callback's
			// 100% result then calls reloadMessage to render it.
			mBuilder.renderLoadingPage();
			mController.loadMessageForView(messageId, mControllerCallback);
		} else {
			renderMessage();
		}
	}

	/**
	 * Reads the message again (the loaders change its flags and body) and renders it.
	 */
	private void reloadMessage() {
		EmailContent.Message message = EmailContent.Message.restoreMessageWithId(this, mMessageId);
		if (message == null) {
			finish();
			return;
		}
		mMessage = message;
		renderMessage();
	}

	private void renderMessage() {
		EmailContent.Message message = mMessage;
		// flagBigBody: 1 full text loaded, 2 full HTML loaded, 3 a complete local message.
		boolean showFullText = message.mFlagBigBody == 0 && !message.isOnlyHtmlBody()
				&& message.mBodyUri != null && message.mBodySize > 0;
		boolean showFullHtml = message.mFlagBigBody != 2 && message.mFlagBigBody != 3
				&& message.mHtmlBodyUri != null && message.mHtmlBodySize > 0;
		mBuilder.renderHead(message, showFullText, showFullHtml);

		String content = null;
		boolean isHtml = false;
		EmailContent.Body body = EmailContent.Body.restoreBodyWithMessageId(this, mMessageId);
		if (body != null) {
			// HTML is preferred unless the full text was loaded (flag 1). Plain text is
			// HTML-escaped and its newlines turned into <br/> so the WebView keeps the line
			// breaks.
			if (body.mHtmlContent != null && message.mFlagBigBody != 1) {
				content = body.mHtmlContent;
				isHtml = true;
			} else if (body.mTextContent != null) {
				content = TextUtils.htmlEncode(body.mTextContent).replace("\n", "<br/>");
			}
		}
		// content is non-null whenever isHtml is true. The picture button is offered only for HTML
		// that has an <img tag and only until pictures are shown.
		boolean showPicturesButton = isHtml && !mShowPictures
				&& content.toLowerCase().indexOf("<img") >= 0;
		mBuilder.renderBody(content, showPicturesButton);

		// Every render appends all attachments again, so the builder's attachment buffer is reset
		// first.
		mBuilder.reSetAttBuffer();
		Cursor c = getContentResolver().query(
				Uri.withAppendedPath(EmailContent.Attachment.MESSAGE_ID_URI, Long.toString(mMessageId)),
				EmailContent.Attachment.CONTENT_PROJECTION, null, null, null);
		if (c != null) {
			try {
				while (c.moveToNext()) {
					EmailContent.Attachment attachment = EmailContent.getContent(c,
							EmailContent.Attachment.class);
					// An attachment counts as saved once it has a content URI. The third flag
					// tells whether it has a server location.
					boolean saved = attachment.mContentUri != null;
					mBuilder.appendAttachment(attachment, !saved, saved, attachment.mLocation != null);
				}
			} finally {
				c.close();
			}
		}
		// Nothing reaches the WebView until this final call, after the head, body and attachments
		// are all built.
		mBuilder.loadAsPage();
	}

	private void onDelete() {
		// The delete runs only if the user confirms; the activity then closes instead of moving to
		// another message.
		Utility.confirmAction(this, getString(R.string.account_activity_alertdialog_title),
				getString(R.string.delete_mail_ornot), new Runnable() {
					public void run() {
						mController.deleteMessage(mMessageId, -1);
						Toast.makeText(SessionMessageView.this, R.string.message_deleted_toast,
								Toast.LENGTH_SHORT).show();
						finish();
					}
				});
	}

	/**
	 * attachmentId is unboxed here, so it must not be null.
	 */
	private EmailContent.Attachment getAttachment(Long attachmentId) {
		return EmailContent.Attachment.restoreAttachmentWithId(this, attachmentId.longValue());
	}

	public void previewAttachment(Long attachmentId) {
		EmailContent.Attachment attachment = getAttachment(attachmentId);
		if (attachment != null) {
			AttachmentPreview.actionView(this, mAccountId, mMessageId, attachment.mId,
					attachment.mLocation);
		}
	}

	public void downLoadAttachment(Long attachmentId) {
		// The result comes back through loadAttachmentCallback, which re-renders the page so the
		// attachment shows as saved.
		mController.loadAttachment(attachmentId.longValue(), mMessageId, mMailboxId, mAccountId,
				mControllerCallback);
	}

	public void openAttachment(Long attachmentId) {
		EmailContent.Attachment attachment = getAttachment(attachmentId);
		// Attachments not yet downloaded have no content URI and are skipped without any message.
		if (attachment == null || attachment.mContentUri == null) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(attachment.mContentUri), attachment.mMimeType);
		// Lets the receiving app read the content URI even without its own permission for it.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, R.string.message_view_display_attachment_toast,
					Toast.LENGTH_SHORT).show();
		}
	}

	public void reply() {
		MessageCompose.actionReply(this, mMessageId, false);
	}

	public void mailTo(String mailto) {
		ArrayList<String> to = new ArrayList<String>();
		to.add(Uri.decode(mailto));
		MessageCompose.actionPrivateCompose(this, to, null, mAccountId);
	}

	public void setFavorite() {
		// The toggle is applied locally and sent to the Controller, then the page is rebuilt so
		// the favourite mark follows.
		mMessage.mFlagFavorite = !mMessage.mFlagFavorite;
		mController.setMessageFavorite(mMessageId, mMessage.mFlagFavorite);
		renderMessage();
	}

	public void expand() {
		mBuilder.setExpanded(!mBuilder.isExpanded());
		renderMessage();
	}

	public void prevMessage() {
		// Does nothing at either end of the session, even if a page link calls it while the button
		// is disabled.
		if (mPosition > 0) {
			mPosition--;
			showMessage(mSessionIds[mPosition]);
		}
	}

	public void nextMessage() {
		if (mPosition < mSessionIds.length - 1) {
			mPosition++;
			showMessage(mSessionIds[mPosition]);
		}
	}

	public void showFullHtml() {
		// Requests body part 2, the value renderMessage reads as full HTML loaded; showFullText
		// requests 1, full text.
		mController.loadMessageFullBodyForView(mMessageId, 2, mControllerCallback);
	}

	public void showFullText() {
		mController.loadMessageFullBodyForView(mMessageId, 1, mControllerCallback);
	}

	public void showPictures() {
		mShowPictures = true;
		// Lifts the image block for the WebView and drops the picture button on the next render.
		mWebView.getSettings().setBlockNetworkImage(false);
		renderMessage();
	}

	/**
	 * rpmms_script: links go to the ScriptParser; mailto: opens the composer and other links
	 * the browser.
	 */
	private class ScriptWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every branch returns true, so the WebView itself never navigates away from the
			// rendered page.
			if (ScriptParser.isScript(url)) {
				mScriptParser.parse(url);
				return true;
			}
			if (url.startsWith("mailto:")) {
				// The address after the scheme is decoded by mailTo before it goes to the
				// composer.
				mailTo(url.substring("mailto:".length()));
				return true;
			}
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} catch (ActivityNotFoundException e) {
				RpmmsLog.e(TAG, "no activity for " + url, 4369);
			}
			return true;
		}
	}

	/**
	 * Shows the progress of the loads for the shown message and renders it again when one ends.
	 * Called on the Controller's threads, so the work is posted to the UI thread.
	 */
	private class ControllerResults implements Controller.Result {
		/**
		 * Results arrive off the UI thread, so all handling is posted to mHandler. A result is
		 * ignored if the reader has since moved to another message.
		 */
		private void loadResult(final long messageId, final MessagingException result,
				final int progress, final int errorText) {
			mHandler.post(new Runnable() {
				public void run() {
					if (messageId != mMessageId) {
						return;
					}
					// A failure stops the spinner, shows errorText and renders what is stored.
					// Progress 0 starts the spinner and 100 stops it and renders; other values are
					// ignored.
					if (result != null) {
						setProgressBarIndeterminateVisibility(false);
						Toast.makeText(SessionMessageView.this, errorText, Toast.LENGTH_SHORT).show();
						reloadMessage();
					} else if (progress == 0) {
						setProgressBarIndeterminateVisibility(true);
					} else if (progress == 100) {
						setProgressBarIndeterminateVisibility(false);
						reloadMessage();
					}
				}
			});
		}

		public void loadMessageForViewCallback(MessagingException result, long messageId,
				int progress) {
			loadResult(messageId, result, progress, R.string.status_network_error);
		}

		public void loadMessageFullBodyForViewCallback(MessagingException result, long messageId,
				int bodyPartId, int progress) {
			loadResult(messageId, result, progress, R.string.status_network_error);
		}

		public void loadAttachmentCallback(MessagingException result, long messageId,
				long attachmentId, int progress) {
			// The fetching toast is shown once, when an attachment download starts without an
			// error.
			if (result == null && progress == 0) {
				mHandler.post(new Runnable() {
					public void run() {
						Toast.makeText(SessionMessageView.this,
								R.string.message_view_fetching_attachment_toast,
								Toast.LENGTH_SHORT).show();
					}
				});
			}
			loadResult(messageId, result, progress,
					R.string.message_view_status_attachment_not_saved);
		}

		public void serviceCheckMailCallback(MessagingException result, long accountId,
				long mailboxId, int progress, long tag) {
		}

		public void sendMailCallback(MessagingException result, long accountId, long messageId,
				int progress) {
		}

		public void updateMailboxListCallback(MessagingException result, long accountId,
				int progress) {
		}

		public void updateMailboxCallback(MessagingException result, long accountId,
				long mailboxId, int progress, int numNewMessages, int unreadMessageCount,
				String displayMsg, long currentTime) {
		}

		public void proxyAccountNetOpCallback(MessagingException result, long accountId,
				String func, int op, int progress) {
		}

		public void downloadContactsCallback(MessagingException result, long accountId,
				int progress, Folder.ContactResult cr) {
		}

		public void doSpaceSortingCallback(SpaceSortingMessage ssm, ArchiveException ae) {
		}
	}
}
