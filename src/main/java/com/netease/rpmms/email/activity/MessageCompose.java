/*
 * Builds a mail from one of several starting points chosen by the intent action: a saved draft, a
 * reply or reply-all, a forward, or intent extras (addresses, subject, text and one stream) for a
 * new mail. onCreate resolves the sending account, fills the fields through the matching load
 * method and records the field texts in mInitialState, which Back compares against before offering
 * to save. Attachments on screen live in mAttachmentList next to their views; stored ones removed
 * on screen wait in mRemovedAttachments until saveMessage deletes them. Send and save both go
 * through saveMessage, which stores the message and its attachments; send then hands the stored
 * message's id to the Controller.
 */
package com.netease.rpmms.email.activity;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.Html;
import android.text.TextUtils;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.rpmms.email.Controller;
import com.netease.rpmms.email.EmailAddressAdapter;
import com.netease.rpmms.email.EmailAddressValidator;
import com.netease.rpmms.email.mail.Address;
import com.netease.rpmms.email.provider.EmailContent;
import com.netease.rpmms.framework.ActivityEx;
import com.netease.rpmms.im.app.PbNumOrMailSelectActivity;
import com.netease.rpmms.im.service.RpmmsLog;
import com.netease.rpmms.tools.SettingActivity;
import com.netease.rpmms16.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Writes a mail: a new one, a reply, a forward, a draft again, or one handed over with
 * ACTION_SEND. Send saves the message and hands it to the Controller, which moves it to the
 * outbox and sends it; save keeps it in drafts.
 */
public class MessageCompose extends ActivityEx implements View.OnClickListener {
    private static final String TAG = "MessageCompose";

    /**
     * These actions choose the load path in onCreate; any other action, ACTION_SEND included,
     * falls through to loadExtras.
     */
    private static final String ACTION_REPLY = "com.netease.rpmms.email.intent.action.REPLY";
    private static final String ACTION_REPLY_ALL = "com.netease.rpmms.email.intent.action.REPLY_ALL";
    private static final String ACTION_FORWARD = "com.netease.rpmms.email.intent.action.FORWARD";
    private static final String ACTION_EDIT_DRAFT = "com.netease.rpmms.email.intent.action.EDIT_DRAFT";

    /**
     * Read with -1 as the default, and -1 means the default account.
     */
    private static final String EXTRA_ACCOUNT_ID = "com.netease.rpmms.email.MessageCompose.account_id";
    private static final String EXTRA_MESSAGE_ID = "com.netease.rpmms.email.MessageCompose.message_id";
    /**
     * A list of recipient strings that loadExtras joins with ", " into the To field.
     */
    private static final String EXTRA_TO = "com.netease.rpmms.email.MessageCompose.to";

    /**
     * Request codes let onActivityResult tell the attachment picker apart from the three contact
     * pickers.
     */
    private static final int ACTIVITY_REQUEST_PICK_ATTACHMENT = 1;
    private static final int ACTIVITY_REQUEST_PICK_TO = 2;
    private static final int ACTIVITY_REQUEST_PICK_CC = 3;
    private static final int ACTIVITY_REQUEST_PICK_BCC = 4;

    /**
     * Bits of Message.mFlags read by the sender: bit 0 a forward (quote-resend), bit 1 a reply
     * that quotes the original.
     */
    private static final int FLAG_QUOTE_RESEND = 1;
    private static final int FLAG_REPLY_QUOTE = 2;

    /**
     * Sending account; onCreate closes the screen when none can be found.
     */
    private EmailContent.Account mAccount;
    /** The draft being edited, or null for a new message. */
    private EmailContent.Message mDraft;
    /** The message replied to or forwarded, or null. */
    private EmailContent.Message mSource;
    /** FLAG_QUOTE_RESEND or FLAG_REPLY_QUOTE while the quoted original is kept, else 0. */
    private int mQuoteFlag = 0;
    /**
     * Attachments now on the screen, stored or not; its size is part of currentState.
     */
    private ArrayList<EmailContent.Attachment> mAttachmentList = new ArrayList<EmailContent.Attachment>();
    /** Attachment rows of the draft that were removed on this screen. */
    private ArrayList<EmailContent.Attachment> mRemovedAttachments = new ArrayList<EmailContent.Attachment>();

    private AddressTextView mToView;
    private AddressTextView mCcView;
    private AddressTextView mBccView;
    private View mCcLayout;
    private View mBccLayout;
    private EditText mSubjectView;
    private EditText mMessageContentView;
    /**
     * Holds one view per entry of mAttachmentList.
     */
    private LinearLayout mAttachments;
    private View mQuotedTextBar;
    private TextView mQuotedText;

    /** The texts as the screen was filled in, to tell whether anything was changed. */
    private String mInitialState;

    /**
     * A new message from the given account; -1 takes the default account.
     */
    public static void actionCompose(Context context, long accountId) {
        Intent i = new Intent(context, MessageCompose.class);
        i.putExtra(EXTRA_ACCOUNT_ID, accountId);
        context.startActivity(i);
    }

    /**
     * Opens a saved draft again.
     */
    public static void actionEditDraft(Context context, long messageId) {
        Intent i = new Intent(context, MessageCompose.class);
        i.setAction(ACTION_EDIT_DRAFT);
        i.putExtra(EXTRA_MESSAGE_ID, messageId);
        context.startActivity(i);
    }

    /**
     * A reply to the sender, or with replyAll to every recipient too.
     */
    public static void actionReply(Context context, long messageId, boolean replyAll) {
        Intent i = new Intent(context, MessageCompose.class);
        i.setAction(replyAll ? ACTION_REPLY_ALL : ACTION_REPLY);
        i.putExtra(EXTRA_MESSAGE_ID, messageId);
        context.startActivity(i);
    }

    /**
     * A forward quotes the original and keeps its attachments; recipients are left for the user.
     */
    public static void actionForward(Context context, long messageId) {
        Intent i = new Intent(context, MessageCompose.class);
        i.setAction(ACTION_FORWARD);
        i.putExtra(EXTRA_MESSAGE_ID, messageId);
        context.startActivity(i);
    }

    /**
     * A mail to the given addresses ("name<address>" or plain addresses) and/or with the given
     * body; either may be null.
     */
    public static void actionPrivateCompose(Context context, ArrayList<String> to, String body,
            long accountId) {
        Intent i = new Intent(context, MessageCompose.class);
        i.putExtra(EXTRA_ACCOUNT_ID, accountId);
        if (to != null) {
            i.putStringArrayListExtra(EXTRA_TO, to);
        }
        if (body != null) {
            i.putExtra(Intent.EXTRA_TEXT, body);
        }
        context.startActivity(i);
    }

    /**
     * A mail to support with the zipped log attached and the phone's details in the body.
     */
    public static void actionForBackTrack(Context context, Uri attachment) {
        StringBuilder body = new StringBuilder();
        // No account extra is set, so onCreate also falls back to the default account; if it is
        // missing, the address line is left empty.
        long accountId = EmailContent.Account.getDefaultAccountId(context);
        EmailContent.Account account = EmailContent.Account.restoreAccountWithId(context, accountId);
        String version = "";
        try {
            // If the package lookup fails, the version line stays empty and the mail is still
            // built.
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            RpmmsLog.e(TAG, "no package info", 4369);
        }
        body.append(context.getString(R.string.view_messagecompose_userinfo))
                .append(account != null ? account.getEmailAddress() : "").append('\n')
                .append(context.getString(R.string.view_messagecompose_phoneMode))
                .append(Build.MODEL).append('\n')
                .append(context.getString(R.string.view_messagecompose_softwareversion))
                .append(version).append('\n')
                .append(context.getString(R.string.view_messagecompose_sdkinfo))
                .append(Build.VERSION.SDK).append('\n');

        // ACTION_SEND makes loadExtras take the subject, the body and the stream, which becomes an
        // attachment.
        Intent i = new Intent(context, MessageCompose.class);
        i.setAction(Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.menu_maininterface_backtracking));
        i.putExtra(Intent.EXTRA_TEXT, body.toString());
        i.putExtra(Intent.EXTRA_STREAM, attachment);
        context.startActivity(i);
    }

    /**
     * A mail recommending the app, with the text for the current messaging setting.
     */
    public static void actionRecommendationByMail(Context context) {
        // The messaging setting chooses between two raw texts; no EXTRA_STREAM is given, so no
        // attachment is added.
        int textId = SettingActivity.getEnbaleMsgSetting(context) ? R.raw.recommendation_mail
                : R.raw.recommendation_mail_no_msg;
        Intent i = new Intent(context, MessageCompose.class);
        i.setAction(Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.recommendation_mail_subject));
        i.putExtra(Intent.EXTRA_TEXT, readRawText(context, textId));
        context.startActivity(i);
    }

    private static String readRawText(Context context, int id) {
        InputStream in = context.getResources().openRawResource(id);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // Reads 1024 bytes at a time until read returns -1 at the end; the bytes are decoded
            // only once, so a UTF-8 character split between two reads stays whole.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), "UTF-8");
        } catch (IOException e) {
            RpmmsLog.e(TAG, "readRawText " + e, 4369);
            return "";
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_compose);
        setTitle(R.string.compose_title);

        mToView = (AddressTextView) findViewById(R.id.to);
        mCcView = (AddressTextView) findViewById(R.id.cc);
        mBccView = (AddressTextView) findViewById(R.id.bcc);
        mCcLayout = findViewById(R.id.layout_cc);
        mBccLayout = findViewById(R.id.layout_bcc);
        mSubjectView = (EditText) findViewById(R.id.subject);
        mMessageContentView = (EditText) findViewById(R.id.message_content);
        mAttachments = (LinearLayout) findViewById(R.id.attachments);
        mQuotedTextBar = findViewById(R.id.quoted_text_bar);
        mQuotedText = (TextView) findViewById(R.id.quoted_text);
        findViewById(R.id.quoted_text_delete).setOnClickListener(this);
        ((Button) findViewById(R.id.send)).setOnClickListener(this);
        ((Button) findViewById(R.id.save)).setOnClickListener(this);
        ((Button) findViewById(R.id.discard)).setOnClickListener(this);
        findViewById(R.id.btn_add_contact_to).setOnClickListener(this);
        findViewById(R.id.btn_add_contact_cc).setOnClickListener(this);
        findViewById(R.id.btn_add_contact_bcc).setOnClickListener(this);

        // One adapter and one validator are shared by all three address fields.
        EmailAddressAdapter addressAdapter = new EmailAddressAdapter(this);
        EmailAddressValidator addressValidator = new EmailAddressValidator();
        setupAddressView(mToView, addressAdapter, addressValidator);
        setupAddressView(mCcView, addressAdapter, addressValidator);
        setupAddressView(mBccView, addressAdapter, addressValidator);

        Intent intent = getIntent();
        String action = intent.getAction();
        // Starts from the extra; a draft or source message found below replaces it with that
        // message's own account.
        long accountId = intent.getLongExtra(EXTRA_ACCOUNT_ID, -1);
        if (ACTION_EDIT_DRAFT.equals(action)) {
            mDraft = EmailContent.Message.restoreMessageWithId(this,
                    intent.getLongExtra(EXTRA_MESSAGE_ID, -1));
            // If the draft or source no longer exists, the field stays null and the extras path
            // further down fills the screen.
            if (mDraft != null) {
                accountId = mDraft.mAccountKey;
            }
        } else if (ACTION_REPLY.equals(action) || ACTION_REPLY_ALL.equals(action)
                || ACTION_FORWARD.equals(action)) {
            mSource = EmailContent.Message.restoreMessageWithId(this,
                    intent.getLongExtra(EXTRA_MESSAGE_ID, -1));
            if (mSource != null) {
                accountId = mSource.mAccountKey;
            }
        }
        // Still -1 means no account was given or found, so the default account is used.
        if (accountId == -1) {
            accountId = EmailContent.Account.getDefaultAccountId(this);
        }
        mAccount = EmailContent.Account.restoreAccountWithId(this, accountId);
        if (mAccount == null) {
            // No account to send from.
            finish();
            return;
        }

        // Exactly one load path runs: draft, forward, reply or reply-all, or extras.
        if (mDraft != null) {
            loadDraft();
        } else if (mSource != null) {
            if (ACTION_FORWARD.equals(action)) {
                loadForward();
            } else {
                loadReply(ACTION_REPLY_ALL.equals(action));
            }
        } else {
            loadExtras(intent);
        }
        // A new message gets the account's signature under the text.
        if (mDraft == null && mAccount.mSignatureEnable && mAccount.mSignatureContent != null
                && mAccount.mSignatureContent.length() > 0) {
            // Added after any loaded text with a blank line before it, so replies and forwards get
            // it too; a reopened draft gets none, since its saved text already holds what was sent
            // before.
            mMessageContentView.append("\n\n" + mAccount.mSignatureContent);
        }
        // The bar shows for a reply, a forward, or a draft saved with a quote bit set.
        mQuotedTextBar.setVisibility(mQuoteFlag != 0 ? View.VISIBLE : View.GONE);
        // Cc and Bcc stay hidden unless loading filled one of them; the menu can show them later.
        showCcBcc(mCcView.length() > 0 || mBccView.length() > 0);
        // Taken last, so loaded content and the signature count as unchanged and an immediate Back
        // closes without asking.
        mInitialState = currentState();
    }

    private void setupAddressView(AddressTextView view, EmailAddressAdapter adapter,
            EmailAddressValidator validator) {
        view.setAdapter(adapter);
        // The comma tokenizer lets autocomplete work on each entry of a comma-separated list.
        view.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        view.setValidator(validator);
    }

    private void showCcBcc(boolean show) {
        mCcLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        mBccLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Turns a packed address list from the database into editable text; null gives an empty field.
     */
    private static String toEditText(String packed) {
        if (packed == null) {
            return "";
        }
        return Address.toString(Address.unpack(packed));
    }

    private void loadDraft() {
        EmailContent.Message draft = mDraft;
        mToView.setText(toEditText(draft.mTo));
        mCcView.setText(toEditText(draft.mCc));
        mBccView.setText(toEditText(draft.mBcc));
        mSubjectView.setText(draft.mSubject);
        String text = EmailContent.Body.restoreBodyTextWithMessageId(this, draft.mId);
        mMessageContentView.setText(text);
        // Keeps only the two quote bits of the saved flags.
        mQuoteFlag = draft.mFlags & (FLAG_QUOTE_RESEND | FLAG_REPLY_QUOTE);
        if (mQuoteFlag != 0 && draft.mQuoteMailServerId != null) {
            // The quoted original is found again by its server id; if it is not found, no quoted
            // text is set.
            mSource = findMessageByServerId(draft.mQuoteMailServerId);
            if (mSource != null) {
                mQuotedText.setText(getQuotedText(mSource));
            }
        }
        // The draft's attachment rows come back as stored, so removing one later puts it on the
        // deletion list.
        Cursor c = getContentResolver().query(
                Uri.withAppendedPath(EmailContent.Attachment.MESSAGE_ID_URI, Long.toString(draft.mId)),
                EmailContent.Attachment.CONTENT_PROJECTION, null, null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    addAttachmentView(EmailContent.getContent(c, EmailContent.Attachment.class));
                }
            } finally {
                c.close();
            }
        }
    }

    /**
     * Uses only the first message with that server id; null when none matches or the query returns
     * no cursor.
     */
    private EmailContent.Message findMessageByServerId(String serverId) {
        Cursor c = getContentResolver().query(EmailContent.Message.CONTENT_URI,
                EmailContent.ID_PROJECTION, "syncServerId=?", new String[] { serverId }, null);
        if (c == null) {
            return null;
        }
        try {
            if (c.moveToFirst()) {
                return EmailContent.Message.restoreMessageWithId(this, c.getLong(0));
            }
        } finally {
            c.close();
        }
        return null;
    }

    private void loadReply(boolean replyAll) {
        EmailContent.Message source = mSource;
        // To becomes the original sender or senders.
        Address[] from = Address.unpack(source.mFrom);
        mToView.setText(Address.toString(from));
        if (replyAll) {
            String own = mAccount.getEmailAddress();
            StringBuilder cc = new StringBuilder();
            // Example: from a@x, to me@y and b@z, cc a@x, own address me@y gives Cc "b@z"; an
            // address in both To and Cc that is neither own nor sender is appended twice.
            appendOtherAddresses(cc, Address.unpack(source.mTo), own, from);
            appendOtherAddresses(cc, Address.unpack(source.mCc), own, from);
            mCcView.setText(cc.toString());
        }
        // Prefix check ignores case: "RE: hi" stays as it is, "hi" becomes "Re: hi", and a null
        // subject gives "Re: ".
        String subject = source.mSubject != null ? source.mSubject : "";
        if (!subject.toLowerCase().startsWith("re:")) {
            subject = "Re: " + subject;
        }
        mSubjectView.setText(subject);
        setQuote(FLAG_REPLY_QUOTE);
    }

    /**
     * Appends the addresses that are neither the account's own nor the sender's.
     */
    private static void appendOtherAddresses(StringBuilder list, Address[] addresses, String own,
            Address[] from) {
        for (Address address : addresses) {
            // Address.toString keeps display names in the Cc text.
            String text = address.toString();
            // With own null, only the sender filter applies; both comparisons ignore case.
            if (own != null && own.equalsIgnoreCase(address.getAddress())) {
                continue;
            }
            if (containsAddress(from, address)) {
                continue;
            }
            if (list.length() > 0) {
                list.append(", ");
            }
            list.append(text);
        }
    }

    private static boolean containsAddress(Address[] list, Address address) {
        for (Address a : list) {
            // Entries with a null address never match.
            if (a.getAddress() != null && a.getAddress().equalsIgnoreCase(address.getAddress())) {
                return true;
            }
        }
        return false;
    }

    private void loadForward() {
        EmailContent.Message source = mSource;
        String subject = source.mSubject != null ? source.mSubject : "";
        // Same rule as replies with "fwd:": "FWD: x" stays, "x" becomes "Fwd: x".
        if (!subject.toLowerCase().startsWith("fwd:")) {
            subject = "Fwd: " + subject;
        }
        mSubjectView.setText(subject);
        setQuote(FLAG_QUOTE_RESEND);
        // The original's attachments go along; the server already has those with a location.
        Cursor c = getContentResolver().query(
                Uri.withAppendedPath(EmailContent.Attachment.MESSAGE_ID_URI, Long.toString(source.mId)),
                EmailContent.Attachment.CONTENT_PROJECTION, null, null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    EmailContent.Attachment original = EmailContent.getContent(c,
                            EmailContent.Attachment.class);
                    // Fresh unstored copies, so saveMessage inserts new rows keyed to the new
                    // message instead of changing the original's rows, and removing one on screen
                    // never deletes the original's row.
                    EmailContent.Attachment attachment = new EmailContent.Attachment();
                    attachment.mFileName = original.mFileName;
                    attachment.mMimeType = original.mMimeType;
                    attachment.mSize = original.mSize;
                    attachment.mContentId = original.mContentId;
                    attachment.mContentUri = original.mContentUri;
                    attachment.mLocation = original.mLocation;
                    attachment.mEncoding = original.mEncoding;
                    addAttachmentView(attachment);
                }
            } finally {
                c.close();
            }
        }
    }

    private void setQuote(int flag) {
        // Only called once mSource is set.
        mQuoteFlag = flag;
        mQuotedText.setText(getQuotedText(mSource));
    }

    /**
     * The original's body as plain text, under a header naming its sender.
     */
    private String getQuotedText(EmailContent.Message source) {
        // The text part is preferred; HTML is used only when there is no text part and is reduced
        // to plain text by Html.fromHtml; with no body, only the header is returned.
        EmailContent.Body body = EmailContent.Body.restoreBodyWithMessageId(this, source.mId);
        String text = null;
        if (body != null) {
            if (body.mTextContent != null) {
                text = body.mTextContent;
            } else if (body.mHtmlContent != null) {
                text = Html.fromHtml(body.mHtmlContent).toString();
            }
        }
        String from = Address.toFriendly(Address.unpack(source.mFrom));
        // Header formatted with the sender's friendly name, followed directly by the body text.
        return getString(R.string.message_compose_reply_header_fmt, from)
                + (text != null ? text : "");
    }

    private void loadExtras(Intent intent) {
        ArrayList<String> to = intent.getStringArrayListExtra(EXTRA_TO);
        // Each extra is applied only when present, leaving the field empty otherwise.
        if (to != null) {
            mToView.setText(TextUtils.join(", ", to));
        }
        String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        if (subject != null) {
            mSubjectView.setText(subject);
        }
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (text != null) {
            mMessageContentView.setText(text);
        }
        // Only ACTION_SEND carries a stream; one Uri becomes one attachment.
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            Uri stream = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (stream != null) {
                addAttachment(stream);
            }
        }
    }

    /**
     * Adds a file or content URI as an attachment, with its name and size.
     */
    private void addAttachment(Uri uri) {
        EmailContent.Attachment attachment = new EmailContent.Attachment();
        String name = null;
        long size = -1;
        // For file: URIs the name and length come from the file; other URIs ask the provider for
        // display name, size and MIME type.
        if ("file".equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            name = file.getName();
            size = file.length();
        } else {
            ContentResolver resolver = getContentResolver();
            Cursor c = resolver.query(uri, new String[] {
                    OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE }, null, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        name = c.getString(0);
                        size = c.getLong(1);
                    }
                } finally {
                    c.close();
                }
            }
            attachment.mMimeType = resolver.getType(uri);
        }
        // Fallbacks: the last path segment as the name, then a MIME type from its extension; e.g.
        // a URI ending in "photo.jpg" with no provider row gets that name and the type mapped from
        // "jpg".
        if (name == null) {
            name = uri.getLastPathSegment();
        }
        if (attachment.mMimeType == null) {
            attachment.mMimeType = getMimeType(name);
        }
        attachment.mFileName = name;
        // An unknown size (-1 or any negative value) is stored as 0.
        attachment.mSize = size < 0 ? 0 : size;
        // The URI string is kept as the attachment's content location.
        attachment.mContentUri = uri.toString();
        addAttachmentView(attachment);
    }

    private static String getMimeType(String fileName) {
        String type = null;
        // The extension is the text after the last dot, lowercased: "Report.PDF" looks up "pdf";
        // no dot, or no mapping, gives application/octet-stream.
        int dot = fileName != null ? fileName.lastIndexOf('.') : -1;
        if (dot >= 0) {
            type = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    fileName.substring(dot + 1).toLowerCase());
        }
        return type != null ? type : "application/octet-stream";
    }

    private void addAttachmentView(final EmailContent.Attachment attachment) {
        // List entry and view are added together; the delete button removes both.
        mAttachmentList.add(attachment);
        final View view = getLayoutInflater().inflate(R.layout.message_compose_attachment,
                mAttachments, false);
        TextView nameView = (TextView) view.findViewById(R.id.attachment_name);
        nameView.setText(attachment.mFileName + " (" + SessionMessageView.formatSize(attachment.mSize) + ")");
        view.findViewById(R.id.attachment_delete).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mAttachmentList.remove(attachment);
                // Only attachments already stored need a deletion at the next save; unstored ones
                // are simply dropped.
                if (attachment.isSaved()) {
                    mRemovedAttachments.add(attachment);
                }
                mAttachments.removeView(view);
            }
        });
        mAttachments.addView(view);
    }

    private String currentState() {
        // Field texts, attachment count and quote flag joined by newlines; swapping one attachment
        // for another keeps the count, so that alone does not show as a change.
        return mToView.getText() + "\n" + mCcView.getText() + "\n" + mBccView.getText() + "\n"
                + mSubjectView.getText() + "\n" + mMessageContentView.getText() + "\n"
                + mAttachmentList.size() + "\n" + mQuoteFlag;
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.send:
                onSend();
                break;
            case R.id.save:
                onSave();
                break;
            case R.id.discard:
                onDiscard();
                break;
            case R.id.quoted_text_delete:
                // With the flag cleared, the next save drops the quote bits and the stored server
                // id.
                mQuoteFlag = 0;
                mQuotedTextBar.setVisibility(View.GONE);
                break;
            case R.id.btn_add_contact_to:
                onPickContacts(mToView, ACTIVITY_REQUEST_PICK_TO);
                break;
            case R.id.btn_add_contact_cc:
                onPickContacts(mCcView, ACTIVITY_REQUEST_PICK_CC);
                break;
            case R.id.btn_add_contact_bcc:
                onPickContacts(mBccView, ACTIVITY_REQUEST_PICK_BCC);
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.message_compose_option, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.send:
                onSend();
                return true;
            case R.id.save:
                onSave();
                return true;
            case R.id.discard:
                onDiscard();
                return true;
            case R.id.add_attachment:
                onAddAttachment();
                return true;
            case R.id.add_cc_bcc:
                showCcBcc(true);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Asks only on the first Back press and only when something changed; otherwise Back
        // behaves as usual.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0
                && !currentState().equals(mInitialState)) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.message_compose_exit_dialog_message)
                    .setPositiveButton(R.string.message_compose_exit_dialog_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // onSave finishes only when every address is valid; otherwise
                                    // the screen stays open with the field errors shown.
                                    onSave();
                                }
                            })
                    .setNegativeButton(R.string.message_compose_exit_dialog_no,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }).show();
            // Consumed, so the screen is not closed before the user answers.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void onAddAttachment() {
        // Any openable content type, offered through a chooser.
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        startActivityForResult(Intent.createChooser(i,
                getString(R.string.choose_attachment_dialog_title)), ACTIVITY_REQUEST_PICK_ATTACHMENT);
    }

    /**
     * The contacts' mail addresses to pick from, with the field's addresses ticked; the picked
     * ones replace the field.
     */
    private void onPickContacts(AddressTextView view, int requestCode) {
        ArrayList<String> addresses = new ArrayList<String>();
        // The picker receives bare addresses; display names typed in the field are not passed.
        for (Rfc822Token token : Rfc822Tokenizer.tokenize(view.getText())) {
            if (token.getAddress() != null && token.getAddress().length() > 0) {
                addresses.add(token.getAddress());
            }
        }
        PbNumOrMailSelectActivity.StartSelectForResult(this, addresses, requestCode,
                PbNumOrMailSelectActivity.SELECT_MAIL);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A picker result without data changes nothing.
        if (requestCode == ACTIVITY_REQUEST_PICK_ATTACHMENT && resultCode == RESULT_OK
                && data != null && data.getData() != null) {
            addAttachment(data.getData());
        } else if (resultCode == RESULT_OK && data != null && (requestCode == ACTIVITY_REQUEST_PICK_TO
                || requestCode == ACTIVITY_REQUEST_PICK_CC || requestCode == ACTIVITY_REQUEST_PICK_BCC)) {
            // The request code chooses which field the joined selection replaces.
            AddressTextView view = requestCode == ACTIVITY_REQUEST_PICK_TO ? mToView
                    : requestCode == ACTIVITY_REQUEST_PICK_CC ? mCcView : mBccView;
            view.setText(TextUtils.join(", ",
                    data.getStringArrayListExtra(PbNumOrMailSelectActivity.sSelRes)));
        }
    }

    /**
     * Checks every address field; an empty field passes.
     */
    private boolean addressesValid() {
        boolean valid = true;
        AddressTextView[] views = new AddressTextView[] { mToView, mCcView, mBccView };
        // All three fields are checked, so every invalid field gets its own error.
        for (AddressTextView view : views) {
            String text = view.getText().toString();
            // Blank or whitespace-only text counts as empty and passes.
            if (text.trim().length() > 0 && !Address.isAllValid(text)) {
                view.setError(getString(R.string.message_compose_error_invalid_email));
                valid = false;
            }
        }
        return valid;
    }

    private void onSend() {
        // An address that is not valid is named as such, not taken for a missing recipient.
        if (!addressesValid()) {
            return;
        }
        // At least one parsed address in any of the three fields is needed.
        if (Address.parse(mToView.getText().toString()).length == 0
                && Address.parse(mCcView.getText().toString()).length == 0
                && Address.parse(mBccView.getText().toString()).length == 0) {
            mToView.setError(getString(R.string.message_compose_error_no_recipients));
            Toast.makeText(this, R.string.message_compose_error_no_recipients, Toast.LENGTH_LONG).show();
            return;
        }
        // 5 is the outbox type; for an edited draft saveMessage updates the stored row and the
        // type is not used.
        EmailContent.Message message = saveMessage(5);
        Controller.getInstance(getApplication()).sendMessage(message.mId, mAccount.mId);
        finish();
    }

    private void onSave() {
        if (!addressesValid()) {
            return;
        }
        // 4 is the drafts type; an existing draft is updated in place.
        saveMessage(4);
        finish();
    }

    private void onDiscard() {
        // Only a stored draft is deleted; a new message is just closed, and its unstored
        // attachments were never written.
        if (mDraft != null) {
            Controller.getInstance(getApplication()).deleteMessage(mDraft.mId, mDraft.mAccountKey);
        }
        Toast.makeText(this, R.string.message_discarded_toast, Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Writes the screen into a message of the account, a new one in the mailbox of the given
     * type (4 drafts, 5 outbox) or the draft being edited, with its body and attachments.
     */
    private EmailContent.Message saveMessage(int mailboxType) {
        // Reusing mDraft makes repeated saves update one row instead of inserting copies.
        EmailContent.Message message = mDraft != null ? mDraft : new EmailContent.Message();
        Address[] to = Address.parse(mToView.getText().toString());
        String senderName = mAccount.getSenderName();
        // From is the account's address with its sender name; an empty name is stored as null.
        message.mFrom = Address.pack(new Address[] { new Address(mAccount.getEmailAddress(),
                senderName != null && senderName.length() > 0 ? senderName : null) });
        message.mTo = Address.pack(to);
        message.mCc = Address.pack(Address.parse(mCcView.getText().toString()));
        message.mBcc = Address.pack(Address.parse(mBccView.getText().toString()));
        message.mDisplayName = Address.toFriendly(to);
        message.mSubject = mSubjectView.getText().toString();
        message.mTimeStamp = System.currentTimeMillis();
        message.mFlagRead = true;
        message.mFlagLoaded = 1;
        message.mFlagBigBody = 3;
        message.mFlagAttachment = mAttachmentList.size() > 0;
        // Clears both quote bits, then sets the current one, leaving other bits alone: flags 6
        // with mQuoteFlag 1 gives (6 & ~3) | 1 = 5.
        message.mFlags = (message.mFlags & ~(FLAG_QUOTE_RESEND | FLAG_REPLY_QUOTE)) | mQuoteFlag;
        // Kept so loadDraft can find the quoted original again; null once the quote has been
        // removed.
        message.mQuoteMailServerId = (mQuoteFlag != 0 && mSource != null) ? mSource.mServerId : null;
        message.mText = mMessageContentView.getText().toString();
        message.mAccountKey = mAccount.mId;

        // A proxied account (mBelongtoAccount > 0) saves under its main account; a main account
        // uses its own id.
        long mainAccountId = mAccount.mBelongtoAccount > 0 ? mAccount.mBelongtoAccount : mAccount.mId;
        // A stored message has its row and its body's textContent updated; mailboxType applies
        // only to a message not stored yet.
        if (message.isSaved()) {
            message.update(this, message.toContentValues());
            ContentValues body = new ContentValues();
            body.put("textContent", message.mText);
            getContentResolver().update(EmailContent.Body.CONTENT_URI, body, "messageKey=?",
                    new String[] { Long.toString(message.mId) });
        } else {
            Controller.getInstance(getApplication()).saveToMailbox(message, mailboxType, mainAccountId);
        }

        // Deletions run first; after that only unstored attachments are written with the message
        // id, and stored ones are left as they are.
        for (EmailContent.Attachment attachment : mRemovedAttachments) {
            getContentResolver().delete(attachment.getUri(), null, null);
        }
        mRemovedAttachments.clear();
        for (EmailContent.Attachment attachment : mAttachmentList) {
            if (!attachment.isSaved()) {
                attachment.mMessageKey = message.mId;
                attachment.save(this);
            }
        }
        // Later saves or a discard act on this stored message, and Back no longer sees changes.
        mDraft = message;
        mInitialState = currentState();
        return message;
    }
}
