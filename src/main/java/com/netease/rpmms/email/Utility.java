package com.netease.rpmms.email;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.TextView;

import com.netease.rpmms.email.provider.EmailContent;
import com.netease.rpmms16.R;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;

/**
 * Helpers of the mail screens: message selections for real and combined mailboxes, account
 * checks and small dialog and view helpers.
 *
 * Combined mailbox ids: -2 all inboxes, -3 unread in all inboxes, -4 starred, -5 all drafts,
 * -6 all outboxes. Message selections leave out deletion placeholders (flagLoaded=3).
 */
public class Utility {
    public static final long MAILBOX_COMBINED_INBOX = -2;
    public static final long MAILBOX_COMBINED_UNREAD = -3;
    public static final long MAILBOX_COMBINED_STARRED = -4;
    public static final long MAILBOX_COMBINED_DRAFTS = -5;
    public static final long MAILBOX_COMBINED_OUTBOX = -6;

    private static final String NOT_PLACEHOLDER = "flagLoaded<>3";

    /**
     * Ids of the mailboxes of a type, limited to one main account when mainAccountKey > 0, as an
     * SQL list such as "(3,7)"; "(-1)" when there is none.
     */
    private static String mailboxIdsOfType(ContentResolver resolver, int type,
            long mainAccountKey) {
        String selection = "type=?";
        String[] args = new String[] { Integer.toString(type) };
        if (mainAccountKey > 0) {
            selection = "type=? AND mainAccountKey=?";
            args = new String[] { Integer.toString(type), Long.toString(mainAccountKey) };
        }
        StringBuilder ids = new StringBuilder("(");
        Cursor c = resolver.query(EmailContent.Mailbox.CONTENT_URI, EmailContent.ID_PROJECTION,
                selection, args, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    if (ids.length() > 1) {
                        ids.append(',');
                    }
                    ids.append(c.getLong(0));
                }
            } finally {
                c.close();
            }
        }
        if (ids.length() == 1) {
            ids.append("-1");
        }
        ids.append(')');
        return ids.toString();
    }

    /**
     * The message selection of a mailbox: a real one (id >= 0) or a combined one (-2 to -6) over
     * the mailboxes of mainAccountKey (all accounts when it is not positive).
     */
    public static String buildMailboxIdSelection(ContentResolver resolver, long mailboxId,
            long mainAccountKey) {
        StringBuilder selection = new StringBuilder();
        if (mailboxId == MAILBOX_COMBINED_INBOX) {
            selection.append("mailboxKey IN ").append(mailboxIdsOfType(resolver, 1,
                    mainAccountKey));
        } else if (mailboxId == MAILBOX_COMBINED_UNREAD) {
            selection.append("mailboxKey IN ").append(mailboxIdsOfType(resolver, 1,
                    mainAccountKey));
            selection.append(" AND flagRead=0");
        } else if (mailboxId == MAILBOX_COMBINED_STARRED) {
            selection.append("flagFavorite=1");
            if (mainAccountKey > 0) {
                selection.append(" AND mainAccountKey=").append(mainAccountKey);
            }
            selection.append(" AND mailboxKey NOT IN ").append(mailboxIdsOfType(resolver, 7,
                    mainAccountKey));
        } else if (mailboxId == MAILBOX_COMBINED_DRAFTS) {
            selection.append("mailboxKey IN ").append(mailboxIdsOfType(resolver, 4,
                    mainAccountKey));
        } else if (mailboxId == MAILBOX_COMBINED_OUTBOX) {
            selection.append("mailboxKey IN ").append(mailboxIdsOfType(resolver, 5,
                    mainAccountKey));
        } else {
            selection.append("mailboxKey=").append(mailboxId);
        }
        selection.append(" AND ").append(NOT_PLACEHOLDER);
        return selection.toString();
    }

    /**
     * Selection of a session list: {selection, code}. Code "1" means query the grouped URI that
     * groups by groupColumn, "-1" that there is nothing to list. unreadOnly keeps unread messages.
     */
    public static String[] buildSessionSelection(Context context, long mailboxId,
            long accountKey, String groupColumn, boolean unreadOnly, long mainAccountKey) {
        if (mailboxId == -1) {
            return new String[] { "", "-1" };
        }
        StringBuilder selection = new StringBuilder(buildMailboxIdSelection(
                context.getContentResolver(), mailboxId, mainAccountKey));
        if (unreadOnly && mailboxId != MAILBOX_COMBINED_UNREAD) {
            selection.append(" AND flagRead=0");
        }
        return new String[] { selection.toString(), "1" };
    }

    /**
     * Base selection of the messages under one group row, whose newest message lies in mailboxId.
     * In a combined list (mailboxType < 0) it covers the mailboxes of the same type as that
     * mailbox; otherwise the mailbox itself.
     */
    public static String buildChildrenSessionSelection(Context context, ContentResolver resolver,
            long mailboxId, int mailboxType, long accountKey, long mainAccountKey) {
        if (mailboxType < 0 && mailboxId >= 0) {
            EmailContent.Mailbox mailbox =
                EmailContent.Mailbox.restoreMailboxWithId(context, mailboxId);
            if (mailbox != null) {
                return "mailboxKey IN " + mailboxIdsOfType(resolver, mailbox.mType, mainAccountKey)
                        + " AND " + NOT_PLACEHOLDER;
            }
        }
        return "mailboxKey=" + mailboxId + " AND " + NOT_PLACEHOLDER;
    }

    /**
     * Base selection of the "mails with a contact" list: the account's messages outside the
     * trash (all accounts of the default main account when accountKey is not positive). The
     * caller appends the address filter.
     */
    public static String buildMailContactsSelection(Context context, long mailboxId, int type,
            long accountKey) {
        ContentResolver resolver = context.getContentResolver();
        StringBuilder selection = new StringBuilder();
        long mainAccountKey = -1;
        if (accountKey > 0) {
            selection.append("accountKey=").append(accountKey);
            EmailContent.Account account =
                EmailContent.Account.restoreAccountWithId(context, accountKey);
            if (account != null) {
                mainAccountKey = account.mBelongtoAccount;
            }
        } else {
            mainAccountKey = EmailContent.Account.getDefaultAccountId(context);
            selection.append("mainAccountKey=").append(mainAccountKey);
        }
        selection.append(" AND mailboxKey NOT IN ").append(mailboxIdsOfType(resolver, 7,
                mainAccountKey));
        selection.append(" AND ").append(NOT_PLACEHOLDER);
        return selection.toString();
    }

    /**
     * The starred messages of an account outside the trash; null when the account is unknown.
     */
    public static String buildFavoriteSelection(Context context, long accountKey) {
        EmailContent.Account account = EmailContent.Account.restoreAccountWithId(context,
                accountKey);
        if (account == null) {
            return null;
        }
        long trashId = EmailContent.Mailbox.findMailboxOfType(context, accountKey, 7);
        return "accountKey=" + accountKey + " AND flagFavorite=1 AND mailboxKey<>" + trashId
                + " AND " + NOT_PLACEHOLDER;
    }

    /**
     * The mailbox selection limited to the selected messages. selectionKey lists message ids
     * separated by commas; entries that are not numbers are left out.
     */
    public static String buildSelectAllSelection(Context context, ContentResolver resolver,
            long mailboxId, String selectionKey, long mailboxKey) {
        StringBuilder ids = new StringBuilder();
        if (selectionKey != null) {
            for (String s : selectionKey.split(",")) {
                try {
                    long id = Long.parseLong(s.trim());
                    if (ids.length() > 0) {
                        ids.append(',');
                    }
                    ids.append(id);
                } catch (NumberFormatException e) {
                    // not an id
                }
            }
        }
        if (ids.length() == 0) {
            ids.append("-1");
        }
        return buildMailboxIdSelection(resolver, mailboxId, mailboxKey) + " AND _id IN (" + ids
                + ")";
    }

    /**
     * Ids of the sent mailboxes: of the main account for a combined list, of the mailbox's
     * account otherwise.
     */
    public static HashSet<Long> getSentBoxes(Context context, long mailboxId,
            long mainAccountKey) {
        HashSet<Long> ret = new HashSet<Long>();
        String selection;
        String[] args;
        if (mailboxId >= 0) {
            EmailContent.Mailbox mailbox =
                EmailContent.Mailbox.restoreMailboxWithId(context, mailboxId);
            if (mailbox == null) {
                return ret;
            }
            selection = "type=6 AND accountKey=?";
            args = new String[] { Long.toString(mailbox.mAccountKey) };
        } else if (mainAccountKey > 0) {
            selection = "type=6 AND mainAccountKey=?";
            args = new String[] { Long.toString(mainAccountKey) };
        } else {
            selection = "type=6";
            args = null;
        }
        Cursor c = context.getContentResolver().query(EmailContent.Mailbox.CONTENT_URI,
                EmailContent.ID_PROJECTION, selection, args, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    ret.add(c.getLong(0));
                }
            } finally {
                c.close();
            }
        }
        return ret;
    }

    /**
     * The display name of another account whose own receive server and login are host and
     * username (case ignored), or null.
     */
    public static String findDuplicateAccount(Context context, long allowAccountId, String host,
            String username) {
        ContentResolver resolver = context.getContentResolver();
        Cursor c = resolver.query(EmailContent.Account.CONTENT_URI,
                EmailContent.Account.CONTENT_PROJECTION, null, null, null);
        if (c == null) {
            return null;
        }
        try {
            while (c.moveToNext()) {
                EmailContent.Account account =
                    EmailContent.getContent(c, EmailContent.Account.class);
                if (account.mId == allowAccountId) {
                    continue;
                }
                EmailContent.HostAuth auth = EmailContent.HostAuth.restoreHostAuthWithId(context,
                        account.mHostAuthKeyRecv);
                if (auth == null) {
                    continue;
                }
                if (auth.mAddress != null && auth.mAddress.equalsIgnoreCase(host)
                        && auth.mLogin != null && auth.mLogin.equalsIgnoreCase(username)) {
                    return account.mDisplayName;
                }
            }
        } finally {
            c.close();
        }
        return null;
    }

    /**
     * Whether the field holds some text.
     */
    public static boolean requiredFieldValid(TextView view) {
        return view.getText() != null && view.getText().length() > 0;
    }

    /**
     * Sets the alpha (0-255) of the view's compound drawables, e.g. to dim a disabled button.
     */
    public static void setCompoundDrawablesAlpha(TextView view, int alpha) {
        Drawable[] drawables = view.getCompoundDrawables();
        for (Drawable d : drawables) {
            if (d != null) {
                d.mutate().setAlpha(alpha);
            }
        }
    }

    public static boolean isDateToday(Date date) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        return now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isCurrentYear(Date date) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        return now.get(Calendar.YEAR) == then.get(Calendar.YEAR);
    }

    /**
     * Cancels a task that has not finished, interrupting it if it runs.
     */
    public static void cancelTaskInterrupt(AsyncTask<?, ?, ?> task) {
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
            task.cancel(true);
        }
    }

    /**
     * Dismisses the dialog if it is showing.
     */
    public static void closeDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Asks to confirm with OK and Cancel; OK runs onOk.
     */
    public static void confirmAction(Context context, String title, String message,
            final Runnable onOk) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (onOk != null) {
                            onOk.run();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * The icons of the mailbox types, from the array mailbox_display_icons (indexed by type).
     */
    public static class FolderProperties {
        private static FolderProperties sInstance;

        private final Drawable[] mIcons;

        private FolderProperties(Context context) {
            TypedArray icons = context.getResources().obtainTypedArray(
                    R.array.mailbox_display_icons);
            mIcons = new Drawable[icons.length()];
            for (int i = 0; i < mIcons.length; i++) {
                mIcons[i] = icons.getDrawable(i);
            }
            icons.recycle();
        }

        public static synchronized FolderProperties getInstance(Context context) {
            if (sInstance == null) {
                sInstance = new FolderProperties(context.getApplicationContext() != null
                        ? context.getApplicationContext() : context);
            }
            return sInstance;
        }

        /**
         * The icon of a mailbox type, or null for a type without one.
         */
        public Drawable getIconIds(int type) {
            if (type >= 0 && type < mIcons.length) {
                return mIcons[type];
            }
            return null;
        }
    }
}
