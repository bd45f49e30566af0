package com.netease.rpmms.im.app.messagecenter;

import android.content.Context;
import android.database.Cursor;
import android.text.ClipboardManager;

import com.netease.rpmms.app.RpmmsApp;
import com.netease.rpmms.im.engine.Contact;
import com.netease.rpmms.im.provider.rpmms;
import com.netease.rpmms.im.service.RpmmsContactListManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Helpers shared by the message center screens and the chat view.
 */
public class MessageCenterUtil {

    public static void Copy2Clipboard(Context context, String text) {
        ClipboardManager clip = (ClipboardManager) context
                .getSystemService(Context.CLIPBOARD_SERVICE);
        if (clip != null) {
            clip.setText(text == null ? "" : text);
        }
    }

    /**
     * Time label of a list row. Sessions show the time of day for today and the date otherwise;
     * messages of a per-day history show the time of day only; other messages show the time of
     * day, with the date in front when it is not today.
     */
    public static String changeTime(long ts, MessageCenterCustomAdapter.TCursorAdapterType type) {
        Date date = new Date(ts);
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        boolean sameYear = now.get(Calendar.YEAR) == then.get(Calendar.YEAR);
        boolean today = sameYear
                && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);

        String pattern;
        switch (type) {
        case ESessionHistory:
        case ESessionUnread:
        case ESessionRubblish:
        case ESessionFavorite:
        case ESessionSystem:
            pattern = today ? "HH:mm" : (sameYear ? "MM-dd" : "yyyy-MM-dd");
            break;
        case EItemHistory:
            pattern = "HH:mm";
            break;
        default:
            pattern = today ? "HH:mm" : (sameYear ? "MM-dd HH:mm" : "yyyy-MM-dd HH:mm");
            break;
        }
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * Day heading of a per-day history screen.
     */
    public static String changeTime2Session(long dayTs) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(dayTs));
    }

    /**
     * Id of the current account's only contact with this name, or -1 when there is none (or the
     * name is ambiguous).
     */
    public static long contactIdByName(Context context, String peerName) {
        Contact contact = RpmmsContactListManager.getContactByName(context, peerName,
                RpmmsApp.getApplication(context).getAccountId());
        return contact == null ? -1 : contact.getId();
    }

    /**
     * Number of mobile numbers of the current account's contact with this name (0 when there is
     * no such contact).
     */
    public static int countOfUserMobile(Context context, String peerName) {
        Contact contact = RpmmsContactListManager.getContactByName(context, peerName,
                RpmmsApp.getApplication(context).getAccountId());
        if (contact == null || contact.getMobileAddress() == null) {
            return 0;
        }
        return contact.getMobileAddress().size();
    }

    /**
     * Rows of the mobile table with this number that belong to contacts of the current account;
     * columns _id, belongtocontact. The caller closes the cursor.
     */
    public static Cursor queryContactByMobile(Context context, String mobile) {
        if (mobile == null) {
            return null;
        }
        String[] projection = { rpmms.Mobile._ID, rpmms.Mobile.BELONGTOCONTACT };
        String selection = rpmms.Mobile.MOBILE + "=? AND " + rpmms.Mobile.BELONGTOCONTACT
                + " IN (SELECT _id FROM contact WHERE belongtoaccount=?)";
        String[] args = { mobile,
                Long.toString(RpmmsApp.getApplication(context).getAccountId()) };
        return context.getContentResolver().query(rpmms.Mobile.CONTENT_URI, projection,
                selection, args, null);
    }
}
