/*
 * Offers recipient suggestions for an address field by running raw SQL against the contacts store
 * through a content resolver. The constructor builds four query prefixes, each ending in "LIKE "
 * so that an escaped pattern can be appended later. runQueryOnBackgroundThread tries its stages in
 * a fixed order and returns the first merged cursor that has rows: name matches, then a digit-only
 * prefix search, then an email-prefix search plus one suggested completed address. Every cursor it
 * returns has the columns id, name and address, which bindView and convertToString read by
 * position.
 */
package com.netease.rpmms.email;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.MatrixCursor.RowBuilder;
import android.database.MergeCursor;
import android.net.Uri;
import android.view.View;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.netease.rpmms.email.mail.Address;
import com.netease.rpmms.email.provider.EmailContent;
import com.netease.rpmms.im.provider.rpmms;
import com.netease.rpmms.im.service.RpmmsLog;
import com.netease.rpmms16.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmailAddressAdapter extends ResourceCursorAdapter {
    /**
     * Column positions shared by the SQL results and the synthesized rows: every query selects id,
     * name and address in that order.
     */
    public final static int NAME_INDEX = 1;
    public final static int DATA_INDEX = 2;
    /**
     * Same three-column shape as the SQL results, so that MergeCursor can stack synthesized rows
     * after the query rows.
     */
    private final String[] EMAIL_PROJECTION = new String[] { "_id",
            "name", "email", };
    private String mQueryCauseByEmail;
    private String mQueryEmailClauseByContact;
    private String mQueryPhoneClauseByContact;
    private String mQueryPhoneByNum;
    private ContentResolver mContentResolver;
    /**
     * Recreated for each non-empty filter and shared by every stage of that call, so rows added in
     * one stage stay for the later stages.
     */
    private MatrixCursor cursor163Tmp;
    private Cursor[] cursorsTmp;
    private MergeCursor mCTmp;
    private RowBuilder rowTmp;

    public EmailAddressAdapter(Context context) {
        super(context, R.layout.recipient_dropdown_item, null);
        mContentResolver = context.getContentResolver();
        // When this is -1, the account restriction is left out of all four queries.
        long accountId = EmailContent.Account.getDefaultAccountId(context);
        StringBuilder whereText = new StringBuilder();
        // Email addresses joined to their contact by belongtocontact; unlike the other three
        // queries, it has no contact.valid check.
        whereText.append("SELECT ").append("contact").append('.')
                .append("_id").append(',').append("contact")
                .append('.').append("name").append(',')
                .append("email").append('.')
                .append("email").append(" FROM ")
                .append("contact").append(',')
                .append("email").append(" WHERE ")
                .append("contact").append('.').append("_id")
                .append('=').append("email").append('.')
                .append("belongtocontact");
        if (accountId != -1L) {
            whereText.append(" AND ").append("contact").append('.')
                    .append("belongtoaccount").append('=')
                    .append(accountId);
        }

        whereText.append(" AND ").append("email").append('.')
                .append("email").append(" LIKE ");

        mQueryCauseByEmail = whereText.toString();

        // Reuses the builder for the next prefix.
        whereText.delete(0, whereText.length());

        // Email addresses of valid contacts whose name matches the appended pattern.
        whereText.append("select ")
                .append("contact").append('.').append("_id").append(",")
                .append("contact").append('.').append("name").append(",")
                .append("email").append('.').append("email")
                .append(" from contact, email where contact._id = email.belongtocontact and contact.valid = 1");
        if (accountId != -1L) {
            whereText.append(" AND ").append("contact").append('.')
                    .append("belongtoaccount").append('=')
                    .append(accountId);
        }
        whereText.append(" AND contact.name LIKE ");
        mQueryEmailClauseByContact = whereText.toString();

        whereText.delete(0, whereText.length());
        // Mobile numbers of valid contacts whose name matches.
        whereText.append("select ")
                .append("contact").append('.').append("_id").append(",")
                .append("contact").append('.').append("name").append(",")
                .append("mobile").append('.').append("mobile")
                .append(" from contact, mobile where contact._id = mobile.belongtocontact and contact.valid = 1");
        if (accountId != -1L) {
            whereText.append(" AND ").append("contact").append('.')
                    .append("belongtoaccount").append('=')
                    .append(accountId);
        }
        whereText.append(" AND contact.name LIKE ");
        mQueryPhoneClauseByContact = whereText.toString();

        whereText.delete(0, whereText.length());
        // Same join as the previous query, but the pattern is tested against the mobile number
        // itself.
        whereText.append("select ")
                .append("contact").append('.').append("_id").append(",")
                .append("contact").append('.').append("name").append(",")
                .append("mobile").append('.').append("mobile")
                .append(" from contact, mobile where contact._id = mobile.belongtocontact and contact.valid = 1");

        if (accountId != -1L) {
            whereText.append(" AND ").append("contact").append('.')
                    .append("belongtoaccount").append('=')
                    .append(accountId);
        }
        whereText.append(" AND ").append("mobile").append('.')
                .append("mobile").append(" LIKE ");

        mQueryPhoneByNum = whereText.toString();
    }

    /**
     * matches() must cover the whole string, so "138" passes and "13a" fails; "[0-9]*" also
     * accepts "", but this is only called with a non-empty filter.
     */
    private boolean isNumeric(String str) {
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(str);
        if (isNum.matches()) {
            return true;
        }
        return false;
    }

    @Override
    public final void bindView(View view, Context context, Cursor cursor) {
        TextView nameView = (TextView) view.findViewById(R.id.text1);
        TextView addressView = (TextView) view.findViewById(R.id.text2);

        String name = cursor.getString(NAME_INDEX);
        String address = cursor.getString(DATA_INDEX);

        nameView.setText(name);
        addressView.setText(address);
    }

    @Override
    public final String convertToString(Cursor cursor) {
        // Gives the text placed in the field when a suggestion is picked, formatted by Address
        // from the address and the display name.
        String name = cursor.getString(NAME_INDEX);
        String address = cursor.getString(DATA_INDEX);
        Address addr = new Address(address, name);
        return addr.toString();
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        // A null constraint becomes "", which skips every query and returns null.
        String filter = constraint == null ? "" : constraint.toString();
        RpmmsLog.v("runQueryOnBackgroundThread", filter,
                4369);
        Cursor rcursor = null;
        Cursor pCursor = null;
        if (!filter.equals("")) {
            cursor163Tmp = new MatrixCursor(EMAIL_PROJECTION);
            StringBuilder whereText = new StringBuilder();
            try {
                //get name matched info
                whereText.append(mQueryEmailClauseByContact).append(
                        DatabaseUtils.sqlEscapeString("%" + filter + "%"));
                rcursor = mContentResolver.query(rpmms.CONTENT_URI_RAW, null,
                        whereText.toString(), null, null);
                // add name-matched mobile numbers as @163.com addresses
                whereText.delete(0, whereText.length());
                whereText.append(mQueryPhoneClauseByContact).append(DatabaseUtils.sqlEscapeString("%" + filter + "%"));
                RpmmsLog.v("runQueryOnBackgroundThread", whereText.toString(), 4369);
                pCursor = mContentResolver.query(rpmms.CONTENT_URI_RAW, null, whereText.toString(),
                        null, null);
                if (pCursor != null) {
                    pCursor.moveToPosition(-1);
                    while (pCursor.moveToNext()) {
                        rowTmp = cursor163Tmp.newRow();
                        rowTmp.add(pCursor.getLong(0));
                        rowTmp.add(pCursor.getString(1));
                        rowTmp.add(pCursor.getString(2) + "@163.com");
                    }
                }
                // Query rows come first and synthesized rows follow them.
                cursorsTmp = new Cursor[]{rcursor, cursor163Tmp};
                mCTmp = new MergeCursor(cursorsTmp);

                if (mCTmp.getCount() > 0) {
                    // The returned cursor still holds rcursor open; the adapter takes ownership of
                    // it.
                    return mCTmp;
                }
            } finally {
                // pCursor's values are already copied into the matrix cursor, so it can be closed
                // in every case.
                if (pCursor != null) {
                    pCursor.close();
                }

                // rcursor is closed only when this stage produced nothing and control goes on to
                // the next stage.
                if (mCTmp.getCount() == 0 && rcursor != null) {
                    rcursor.close();
                    rcursor = null;
                }
            }

            //get mobile matched info
            if (isNumeric(filter)) {
                whereText.delete(0, whereText.length());
                whereText.append(mQueryPhoneByNum).append(
                        DatabaseUtils.sqlEscapeString(filter + "%"));
                pCursor = null;
                rcursor = null;
                try {
                    pCursor = mContentResolver.query(rpmms.CONTENT_URI_RAW,
                            null, whereText.toString(), null, null);
                    if (pCursor != null) {
                        pCursor.moveToPosition(-1);
                        while (pCursor.moveToNext()) {
                            // cursor163Tmp is still empty here, because any row added in the name
                            // stage would have made the count positive and returned.
                            rowTmp = cursor163Tmp.newRow();
                            rowTmp.add(pCursor.getLong(0));
                            rowTmp.add(pCursor.getString(1));
                            rowTmp.add(pCursor.getString(2) + "@163.com");
                        }
                    }
                    // match email addresses by prefix
                    whereText.delete(0, whereText.length());
                    // Email addresses that begin with the digits.
                    whereText.append(mQueryCauseByEmail).append(
                            DatabaseUtils.sqlEscapeString(filter + "%"));
                    rcursor = mContentResolver.query(rpmms.CONTENT_URI_RAW,
                            null, whereText.toString(), null, null);
                    cursorsTmp = new Cursor[]{rcursor, cursor163Tmp};
                    mCTmp = new MergeCursor(cursorsTmp);
                    if (mCTmp.getCount() > 0) {
                        return mCTmp;
                    }
                } finally {
                    if (pCursor != null) {
                        pCursor.close();
                    }

                    if (mCTmp.getCount() == 0 && rcursor != null) {
                        rcursor.close();
                        rcursor = null;
                    }
                }
            }

            // match email addresses by prefix and suggest a completed @163.com address
            whereText.delete(0, whereText.length());
            // Last stage: email addresses starting with the filter, whatever it contains.
            whereText.append(mQueryCauseByEmail).append(
                    DatabaseUtils.sqlEscapeString(filter + "%"));
            rcursor = mContentResolver.query(rpmms.CONTENT_URI_RAW, null,
                    whereText.toString(), null, null);
            int index = filter.indexOf('@');
            String emailFilter = null;
            if (index < 0) {
                emailFilter = filter + "@163.com";
            } else {
                String tempEmail = filter.substring(index);
                if ("@163.com".startsWith(tempEmail)) {
                    emailFilter = filter + "@163.com".substring(tempEmail.length());
                }
            }
            if (emailFilter != null) {
                rowTmp = cursor163Tmp.newRow();
                // The id -1 and the empty name mark the synthesized entry; convertToString then
                // formats it with an empty name.
                rowTmp.add(-1);
                rowTmp.add("");
                rowTmp.add(emailFilter);
                cursorsTmp = new Cursor[]{rcursor, cursor163Tmp};
                mCTmp = new MergeCursor(cursorsTmp);
                return mCTmp;
            }

        }
        // Reached for an empty filter (null), or when no suggestion could be formed, in which case
        // only the email-prefix results are returned.
        return rcursor;
    }
}
