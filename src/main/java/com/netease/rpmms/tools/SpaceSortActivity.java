/*
 * Lets the user pick space-cleanup and archive jobs from a checklist, runs them through the
 * Controller, and shows their progress in a modal dialog. onCreate builds the SpaceSortItem list,
 * binds it through SpaceSortingListAdapter and registers ControllerResults with the Controller.
 * Tapping the execute button turns each checked item into an ArchiveManager.SpaceSortingTask and
 * starts the run. The Controller reports back through doSpaceSortingCallback, which packs each
 * SpaceSortingMessage or ArchiveException into an android Message for ProgressHandler.
 * ProgressHandler dispatches on message type and sub-type and writes into the progress bar and tip
 * text that createProgressDialog last bound.
 */
package com.netease.rpmms.tools;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.rpmms.email.Controller;
import com.netease.rpmms.email.Utility;
import com.netease.rpmms.email.mail.Folder;
import com.netease.rpmms.email.mail.MessagingException;
import com.netease.rpmms.framework.ActivityEx;
import com.netease.rpmms.im.service.RpmmsLog;
import com.netease.rpmms.tools.archive.ArchiveException;
import com.netease.rpmms.tools.archive.ArchiveManager;
import com.netease.rpmms.tools.archive.SpaceSortingMessage;
import com.netease.rpmms16.R;

import java.util.ArrayList;

/**
 * Serves as both the list's item-click listener and the execute button's click listener. The
 * adapter reads mListItems, onItemClick toggles it, and onClick scans it.
 */
public class SpaceSortActivity extends ActivityEx implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Backing list for the checklist, shared by reference with the adapter. Entries are added once
     * in initListAdapter and their mCheck flags are flipped in place, so the adapter sees changes
     * without being handed a new list.
     */
    private ArrayList<SpaceSortItem> mListItems = new ArrayList<SpaceSortItem>();

    private ListView mList;

    private Button mExecSpaceSorting;

    // controller
    private final Controller mController;

    /**
     * Created during construction, so it is bound to the thread that constructs the activity.
     * Every progress and error update passes through it before any view is touched.
     */
    private ProgressHandler mHandler = new ProgressHandler();

    /**
     * Registered in onCreate and removed in onDestroy. Only its doSpaceSortingCallback does any
     * work.
     */
    private ControllerResults mControllerCallback = new ControllerResults();

    private Dialog mProgressDialog;// progress dialog

    /**
     * Progress bar and tip text of the current dialog. Each createProgressDialog call reassigns
     * them, and they stay null until the first run starts, which is why setProgressText checks
     * them.
     */
    private ProgressBar mDialogProgress;

    private TextView mDialogTip;

    /**
     * Rebuilt on every execute click: cleared, filled with one task per checked item in list
     * order, then copied into an array for the Controller.
     */
    private ArrayList<ArchiveManager.SpaceSortingTask> mTasks = new ArrayList<ArchiveManager.SpaceSortingTask>();

    public SpaceSortActivity() {
        // Kept for the start and cancel calls made from the click handlers and ProgressHandler.
        mController = Controller.getInstance(getApplication());
    }

    /**
     * Starts this screen from any Context with an explicit intent. No extras are passed, so the
     * checklist starts from the defaults built in initListAdapter.
     */
    public static void actionSpaceSortActivity(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, SpaceSortActivity.class);
        context.startActivity(intent);
    }

    // Sub-event codes: 30 = begin, 31 = in progress, 32 = end
    private final class ProgressHandler extends Handler {

        /**
         * Item total from the latest in-progress message. It is read from the bundle and reset to
         * 0 when a counted step ends.
         */
        private int totalValue = 0;

        /**
         * Byte total for the zip stages. It is read from the bundle and reset to 0 when packaging
         * ends.
         */
        private long totalBytes = 0;

        /**
         * Handles the email-deletion step, going by its string resources. Begin resets the bar to
         * a 0..100 scale. In-progress turns arg2 items done out of total_value into a percent; for
         * example, 45 of 180 gives 45*100/180 = 25. End forces the bar to 100. A total of 0 shows
         * the failure text and cancels the whole run rather than dividing by zero.
         */
        private void processDelEmailsEvent(Message msg) {
            switch (msg.arg1) {
                case 30:
                    setProgressText(100, 0, getString(R.string.space_sorting_begin_del_emails));
                    break;
                case 31:
                    Bundle bd = msg.getData();
                    // A message without data, such as one built by progress(), skips the update
                    // entirely.
                    if (bd != null) {
                        totalValue = bd.getInt("total_value");
                        if (totalValue == 0) {
                            mDialogTip.setText(R.string.archive_failture_text);
                            if (mController != null) {
                                mController.cancelSpaceSorting();
                            }
                        } else {
                            // Integer percent. Multiplying before dividing keeps small ratios from
                            // truncating to 0.
                            int value = msg.arg2 * 100 / totalValue;
                            setProgressText(-1, value, getString(
                                    R.string.space_sorting_inprogress_del_emails) + " " + value
                                    + "%");
                        }
                    }
                    break;
                case 32:
                    // Cleared so a stale total cannot carry over into the next step.
                    totalValue = 0;
                    setProgressText(-1, 100, getString(R.string.space_sorting_finish_del_emails)
                            + " 100%");
                    break;
            }

        }

        /**
         * Same begin/progress/end pattern as processDelEmailsEvent, with the texts for clearing
         * already-deleted emails.
         */
        private void processClearDeletedEmails(Message msg) {
            switch (msg.arg1) {
                case 30:
                    setProgressText(100, 0,
                            getString(R.string.space_sorting_begin_clear_deleted_emails));
                    break;
                case 31:
                    Bundle bd = msg.getData();
                    if (bd != null) {
                        totalValue = bd.getInt("total_value");
                        if (totalValue == 0) {
                            mDialogTip.setText(R.string.archive_failture_text);
                            if (mController != null) {
                                mController.cancelSpaceSorting();
                            }
                        } else {
                            int value = msg.arg2 * 100 / totalValue;
                            setProgressText(-1, value, getString(
                                    R.string.space_sorting_inprogress_deleted__emails) + " " + value
                                    + "%");
                        }
                    }
                    break;
                case 32:
                    totalValue = 0;
                    setProgressText(-1, 100,
                            getString(R.string.space_sorting_finish_deleted_emails) + " 100%");
                    break;
            }

        }

        /**
         * Same begin/progress/end pattern, with the texts for removing downloaded packages.
         */
        private void processDelDownloadEvent(Message msg) {
            switch (msg.arg1) {
                case 30:
                    setProgressText(100, 0, getString(R.string.space_sorting_begin_del_download_pkg));
                    break;
                case 31:
                    Bundle bd = msg.getData();
                    if (bd != null) {
                        totalValue = bd.getInt("total_value");
                        if (totalValue == 0) {
                            mDialogTip.setText(R.string.archive_failture_text);
                            if (mController != null) {
                                mController.cancelSpaceSorting();
                            }
                        } else {
                            int value = msg.arg2 * 100 / totalValue;
                            setProgressText(-1, value, getString(
                                    R.string.space_sorting_inprogress_del_download_pkg) + " "
                                    + value + "%");
                        }
                    }
                    break;
                case 32:
                    totalValue = 0;
                    setProgressText(-1, 100,
                            getString(R.string.space_sorting_finish_del_download_pkg) + " 100%");
                    break;
            }

        }

        /**
         * Same pattern, but every phase uses the one preview-temp-files text, with the percent
         * appended during progress and 100% at the end.
         */
        private void proecessDelAttachTmpFiles(Message msg) {
            switch (msg.arg1) {
                case 30:
                    setProgressText(100, 0,
                            getString(R.string.space_sorting_del_all_preview_tmp_files));
                    break;
                case 31:
                    Bundle bd = msg.getData();
                    if (bd != null) {
                        totalValue = bd.getInt("total_value");
                        if (totalValue == 0) {
                            mDialogTip.setText(R.string.archive_failture_text);
                            if (mController != null) {
                                mController.cancelSpaceSorting();
                            }
                        } else {
                            int value = msg.arg2 * 100 / totalValue;
                            setProgressText(-1, value, getString(
                                    R.string.space_sorting_del_all_preview_tmp_files) + " " + value
                                    + "%");
                        }
                    }
                    break;
                case 32:
                    totalValue = 0;
                    setProgressText(-1, 100,
                            getString(R.string.space_sorting_del_all_preview_tmp_files) + " 100%");
                    break;
            }

        }

        /**
         * Same begin/progress/end pattern, with the texts for deleting IM messages.
         */
        private void processDelImsEvent(Message msg) {
            switch (msg.arg1) {
                case 30:
                    setProgressText(100, 0, getString(R.string.space_sorting_begin_del_ims));
                    break;
                case 31:
                    Bundle bd = msg.getData();
                    if (bd != null) {
                        totalValue = bd.getInt("total_value");
                        if (totalValue == 0) {
                            mDialogTip.setText(R.string.archive_failture_text);
                            if (mController != null) {
                                mController.cancelSpaceSorting();
                            }
                        } else {
                            int value = msg.arg2 * 100 / totalValue;
                            setProgressText(-1, value, getString(R.string.space_sorting_inprogress_del_ims) + " "
                                    + value + "%");
                        }
                    }
                    break;
                case 32:
                    totalValue = 0;
                    setProgressText(-1, 100, getString(R.string.space_sorting_finish_del_ims) + " 100%");
                    break;
            }

        }

        /**
         * Handles the IM archive in two stages. Conversion to XML is counted in items through
         * total_value, and zipping is counted in bytes through progress_length and total_length.
         * During conversion the max is reapplied as 100 on each update; during zipping it is left
         * as set at zip begin. The end-of-zip and nothing-to-archive cases pass -1 for both
         * values, so the bar stays where it was and only the text changes.
         */
        private void processIMMessage(Message msg) {

            switch (msg.arg1) {
                case ArchiveManager.MailImArchiveMessage.IM_BEGIN_CONVERTER_TO_XML:
                    setProgressText(100, 0, getString(R.string.message_to_xml_begin));
                    break;
                case ArchiveManager.MailImArchiveMessage.IM_INPROGRESS_CONVERTER_TO_XML:
                    Bundle b = msg.getData();
                    if (b != null) {
                        totalValue = b.getInt("total_value");
                        if (totalValue == 0) {
                            mDialogTip.setText(R.string.archive_failture_text);
                            if (mController != null) {
                                mController.cancelSpaceSorting();
                            }
                        } else {
                            int value = msg.arg2 * 100 / totalValue;
                            setProgressText(100, value, getString(R.string.message_to_xml_converting)
                                    + " " + value + "%");
                        }
                    }
                    break;
                case ArchiveManager.MailImArchiveMessage.IM_END_CONVERTER_TO_XML:
                    // Sets only the text; the bar keeps its last position.
                    mDialogTip.setText(getString(R.string.message_to_xml_end));
                    break;
                case ArchiveManager.MailImArchiveMessage.IM_BEGIN_XML_COMPRESS_TO_ZIP:
                    setProgressText(100, 0, getString(R.string.files_to_zip_begin));
                    break;
                case ArchiveManager.MailImArchiveMessage.IM_INPROGRESS_XML_COMPRESS_TO_ZIP:
                    Bundle b0 = msg.getData();
                    if (b0 != null) {
                        long progress = b0.getLong("progress_length");
                        totalBytes = b0.getLong("total_length");
                        // Same guard as for item totals: a zero byte total shows the failure text
                        // and cancels the run.
                        if (totalBytes == 0) {
                            mDialogTip.setText(R.string.archive_failture_text);

                            if (mController != null) {
                                mController.cancelSpaceSorting();
                            }
                        } else {
                            // Long arithmetic keeps the product from overflowing int before the
                            // division, then the result is narrowed. For example, 512000 of
                            // 2048000 bytes gives 25.
                            int value = (int)(progress * 100 / totalBytes);
                            setProgressText(-1, value, getString(R.string.files_to_zip_packaging) + " "
                                    + value + "%");
                        }
                    }
                    break;
                case ArchiveManager.MailImArchiveMessage.IM_END_COMPRESS_XML_TO_ZIP:
                    totalBytes = 0;
                    setProgressText(-1, -1, getString(R.string.files_to_zip_end));
                    break;
                case ArchiveManager.MailImArchiveMessage.IM_ARCHIVE_NO_MESSAGE_TO_ARCHIVE:
                    setProgressText(-1, -1, getString(R.string.no_im_messages_to_archive));
                    break;
            }

        }

        /**
         * Maps IM archive error sub-types to tip text; any other sub-type leaves the text
         * unchanged. The cancel message is a fixed English string, not a resource.
         */
        private void processImArchiveException(Message msg) {

            switch (msg.arg1) {
                case ArchiveException.IM_ERROR_FAIL_TO_ARCHIVE:
                    mDialogTip.setText(R.string.archive_failture_text);
                    break;
                case ArchiveException.IM_USER_CANCEL_EXCEPTION:
                    mDialogTip.setText("User has canceled Archive!");
                    break;
            }

        }

        /**
         * Only the end sub-code is handled: it fills the bar, closes the dialog and confirms with
         * a toast. mDialogProgress and mDialogTip still point at the closed dialog's views until
         * the next createProgressDialog call.
         */
        private void processSpaceSorting(Message msg) {

            switch (msg.arg1) {
                case 32:
                    setProgressText(100, 100, getString(R.string.space_sorting_finish));
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                    Toast.makeText(SpaceSortActivity.this, R.string.space_sorting_finish,
                            Toast.LENGTH_SHORT).show();
                    break;
            }

        }

        /**
         * Database compression reports only begin and end, so the bar jumps from 0 straight to
         * 100; any other sub-code is ignored.
         */
        private void processImCMessage(Message msg) {
            switch (msg.arg1) {
                case 30:
                    setProgressText(100, 0,
                            getString(R.string.space_sorting_compress_rpmms_db_begin));
                    break;
                case 32:
                    setProgressText(100, 100,
                            getString(R.string.space_sorting_compress_rpmms_db_finish));
                    break;
            }

        }

        /**
         * Maps email archive error sub-codes to tip text. Several codes share the generic failure
         * text, and unlisted codes change nothing.
         */
        private void processEmailArchiveException(Message msg) {

            switch (msg.arg1) {
                case 201:
                    mDialogTip.setText(R.string.no_messages_to_archived);
                    break;
                case 102:
                case 202:
                case 221:
                case 222:
                case 240:
                    mDialogTip.setText(R.string.archive_failture_text);
                    break;
                case 101:
                    mDialogTip.setText(R.string.space_sorting_exception_user_canceled);
                    break;
                case 200:
                    mDialogTip.setText(R.string.space_sorting_exception_error_query_main_account);
                    break;
            }

        }

        /**
         * Same begin/end-only pattern as processImCMessage, with the texts for the email database.
         */
        private void processEmailCMessage(Message msg) {
            switch (msg.arg1) {
                case 30:
                    setProgressText(100, 0,
                            getString(R.string.space_sorting_compress_email_db_begin));
                    break;
                case 32:
                    setProgressText(100, 100,
                            getString(R.string.space_sorting_compress_email_db_finish));
                    break;
            }

        }

        /**
         * Email archive uses sub-codes 0 to 6 rather than 30/31/32. Codes 0 to 2 cover conversion
         * to EML counted in items, 3 to 5 cover zipping counted in bytes, and 6 reports success.
         * As in processIMMessage, the stage-end cases pass -1 for both bar values so only the text
         * changes.
         */
        private void processEmailMessage(Message msg) {

            switch (msg.arg1) {
                case 0:
                    setProgressText(100, 0, getString(R.string.message_to_eml_begin));
                    break;
                case 1:
                    Bundle b = msg.getData();
                    if (b != null) {
                        totalValue = b.getInt("total_value");
                        if (totalValue == 0) {
                            mDialogTip.setText(R.string.archive_failture_text);
                            if (mController != null) {
                                mController.cancelSpaceSorting();
                            }
                        } else {
                            int value = msg.arg2 * 100 / totalValue;
                            setProgressText(100, value, getString(R.string.message_to_eml_converting)
                                    + " " + value + "%");
                        }
                    }
                    break;
                case 2:
                    totalValue = 0;
                    setProgressText(-1, -1, getString(R.string.message_to_eml_end));
                    break;
                case 3:
                    setProgressText(100, 0, getString(R.string.files_to_zip_begin));
                    break;
                case 4:
                    Bundle b0 = msg.getData();
                    if (b0 != null) {
                        long progress = b0.getLong("progress_length");
                        totalBytes = b0.getLong("total_length");
                        if (totalBytes == 0) {
                            mDialogTip.setText(R.string.archive_failture_text);
                            if (mController != null) {
                                mController.cancelSpaceSorting();
                            }
                        } else {
                            int value = (int)(progress * 100 / totalBytes);
                            setProgressText(-1, value, getString(R.string.files_to_zip_packaging)
                                    + value + "%");
                        }
                    }
                    break;
                case 5:
                    totalBytes = 0;
                    setProgressText(-1, -1, getString(R.string.files_to_zip_end));
                    break;
                case 6:
                    setProgressText(-1, -1,
                            getString(R.string.email_archive_successfully_text));
                    break;
            }
        }

        /**
         * Passing -1 for max or progress keeps the bar's current value, which lets end-of-stage
         * messages change the text alone. Null views or null text are skipped in this method, so
         * calls made before any dialog exists change nothing here.
         */
        private void setProgressText(int max, int progres, String text) {
            if (mDialogProgress != null) {
                if (max != -1) {
                    mDialogProgress.setMax(max);
                }
                if (progres != -1) {
                    mDialogProgress.setProgress(progres);
                }
            }
            if (mDialogTip != null && text != null) {
                mDialogTip.setText(text);
            }
        }

        /**
         * Routes on what. Progress types come from ArchiveManager.SpaceSortingMessageType and
         * error types from ArchiveException; they share one switch, so their values are distinct.
         * Unknown types fall through to the base Handler.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ArchiveManager.SpaceSortingMessageType.SPACE_SORTING_BEGIN_FINISH_MSG:
                    processSpaceSorting(msg);
                    break;
                case ArchiveManager.SpaceSortingMessageType.IM_ARCHIVE_MSG:
                    processIMMessage(msg);
                    break;
                case ArchiveManager.SpaceSortingMessageType.EMAIL_ARCHIVE_MSG:
                    processEmailMessage(msg);
                    break;
                case ArchiveManager.SpaceSortingMessageType.IM_RPMMS_DB_COMPRESS_MSG:
                    processImCMessage(msg);
                    break;
                case ArchiveManager.SpaceSortingMessageType.EMAIL_DB_COMPRESS_MSG:
                    processEmailCMessage(msg);
                    break;
                case ArchiveException.IM_EXCEPITON_MESSAGE_TYPE:
                    processImArchiveException(msg);
                    break;
                case ArchiveException.EMAIL_EXCEPITON_MESSAGE_TYPE:
                    processEmailArchiveException(msg);
                    break;
                case ArchiveManager.SpaceSortingMessageType.DEL_BEFORE_ONE_MONTH_EMAILS_MSG:
                    processDelEmailsEvent(msg);
                    break;
                case ArchiveManager.SpaceSortingMessageType.CLEAR_ALL_DELETED_EMAILS_MSG:
                    processClearDeletedEmails(msg);
                    break;
                case ArchiveManager.SpaceSortingMessageType.CLEARE_ALL_ATTACHMENTS_TMP_FILES:
                    proecessDelAttachTmpFiles(msg);
                    break;
                case ArchiveManager.SpaceSortingMessageType.CLEARE_BEFORE_ONE_MONTH_MESSAGE_MSG:
                    processDelImsEvent(msg);
                    break;
                case ArchiveManager.SpaceSortingMessageType.DEL_DOWNLOADED_PACKAGE_MAG:
                    processDelDownloadEvent(msg);
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }

        /**
         * Posts a message with no data bundle, so in-progress sub-codes sent this way show no
         * percent.
         */
        public void progress(int what, int arg1, int arg2) {
            Message msg = Message.obtain();
            msg.what = what;
            msg.arg1 = arg1;
            msg.arg2 = arg2;
            sendMessage(msg);
        }
    };

    /**
     * One checklist row: the text shown, the type code passed on to SpaceSortingTask, and whether
     * the row is selected.
     */
    private class SpaceSortItem {

        public SpaceSortItem(String text, int type, boolean check) {
            mText = text;
            mType = type;
            mCheck = check;
        }

        public String mText;

        public int mType;

        public boolean mCheck = true;
    }

    /**
     * Static, and it keeps only the inflater and the shared item list, not the Context it was
     * built with.
     */
    private static class SpaceSortingListAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        private ArrayList<SpaceSortItem> mDataList;

        public SpaceSortingListAdapter(Context context, ArrayList<SpaceSortItem> dataList) {
            mDataList = dataList;
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mDataList.size();
        }

        @Override
        public Object getItem(int position) {
            return mDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Recycles convertView and its ViewHolder tag, so findViewById runs only when a row is
         * first inflated. Text and check state are reapplied on every call because a recycled row
         * may have shown another item.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            ViewHolder holder;
            if (convertView == null) {
                v = mInflater.inflate(R.layout.space_sorting_item_layout, parent, false);
                holder = new ViewHolder();
                holder.text = (TextView)v.findViewById(R.id.desc);
                holder.checkbox = (CheckBox)v.findViewById(R.id.chk_box);
                v.setTag(holder);
            } else {
                v = convertView;
            }
            // Read from the tag on both paths, so a new row's holder is fetched the same way as a
            // recycled one.
            holder = (ViewHolder)v.getTag();
            holder.text.setText(mDataList.get(position).mText);
            holder.checkbox.setChecked(mDataList.get(position).mCheck);
            return v;

        }

        static class ViewHolder {
            TextView text;

            CheckBox checkbox;
        }
    }

    /**
     * Closes any earlier dialog first, then rebinds the progress and tip fields to the new layout,
     * so later messages update the dialog just shown. The tip starts with the generic begin text
     * until the first message replaces it.
     */
    private void createProgressDialog(String title) {

        Utility.closeDialog(mProgressDialog);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.archive_dialog_frame, null);
        mDialogProgress = (ProgressBar)view.findViewById(R.id.archive_progress);
        mDialogTip = (TextView)view.findViewById(R.id.tip_progress);
        mDialogTip.setText(getString(R.string.space_sorting_begin));
        mProgressDialog = builder.setView(view)
                .setIcon(android.R.drawable.ic_dialog_alert).setTitle(title)
                .setNegativeButton(R.string.cancel_action, new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Asks the Controller to stop the run. mProgressDialog is not cleared
                        // here; processSpaceSorting or onDestroy clears it later.
                        mController.cancelSpaceSorting();
                    }
                }).create();

        mProgressDialog.show();
    }

    /**
     * Builds the rows with type codes 10, 11, 12, 13, 14, 17 and 16, in that order, and every row
     * starts checked. The IM rows 13 and 17 are added only when the messaging setting is on, so
     * later positions shift; code must test mType, not position.
     */
    private void initListAdapter() {
        SpaceSortItem item = new SpaceSortItem(getString(R.string.space_sorting_del_email_one_month),
                10, true);
        mListItems.add(item);
        item = new SpaceSortItem(getString(R.string.space_sorting_del_all_deleted_mails),
                11, true);
        mListItems.add(item);

        item = new SpaceSortItem(getString(R.string.space_sorting_del_all_preview_tmp_files),
                12, true);
        mListItems.add(item);
        if (SettingActivity.getEnbaleMsgSetting(this)) {
            item = new SpaceSortItem(getString(R.string.space_sorting_del_ims_one_month),
                    13, true);
            mListItems.add(item);
        }
        item = new SpaceSortItem(getString(R.string.space_sorting_del_downed_update_tmp_package),
                14, true);
        mListItems.add(item);
        if (SettingActivity.getEnbaleMsgSetting(this)) {
            item = new SpaceSortItem(getString(R.string.space_sorting_im_archive),
                    17, true);
            mListItems.add(item);
        }
        item = new SpaceSortItem(getString(R.string.space_sorting_email_archive),
                16, true);
        mListItems.add(item);
    }

    /**
     * Builds tasks from checked rows in list order. Rows 16 and 17 carry a target path and time
     * range read from the app's private preferences, falling back to null and 0 when nothing was
     * saved; other rows carry only their type. If any row needing storage is checked (10, 14, 16
     * or 17) and ArchiveManager reports no storage, a toast is shown and the run is refused before
     * any dialog appears.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_exec:
                if (mTasks != null) {
                    // Cleared so tasks from a previous click are not run again.
                    mTasks.clear();
                }
                // set when a selected task needs external storage
                boolean calSize = false;
                for (SpaceSortItem item : mListItems) {
                    if (item.mCheck) {
                        if (item.mType == 17) {
                            calSize = true;
                            SharedPreferences p = getSharedPreferences(getPackageName(),
                                    Context.MODE_PRIVATE);
                            String path = p.getString("com.netease.rpmms.Im.archivepath", null);
                            int range = p.getInt("com.netease.rpmms.im.timerange", 0);
                            mTasks.add(new ArchiveManager.SpaceSortingTask(item.mType, path, range));
                        } else if (item.mType == 16) {
                            calSize = true;
                            SharedPreferences p = getSharedPreferences(getPackageName(),
                                    Context.MODE_PRIVATE);
                            String path = p.getString("com.netease.rpmms.Emails.archivepath", null);
                            int range = p.getInt("com.netease.rpmms.email.timerange", 0);
                            mTasks.add(new ArchiveManager.SpaceSortingTask(item.mType, path, range));
                        } else {
                            if (item.mType == 10
                                    || item.mType == 14) {
                                calSize = true;
                            }
                            mTasks.add(new ArchiveManager.SpaceSortingTask(item.mType));
                        }
                    }
                }

                // For example, checking only rows 11 and 12 leaves calSize false, so the run
                // starts even without storage.
                if (calSize && !ArchiveManager.hasStorage()) {
                    Toast.makeText(this, R.string.no_sdcard_view_text, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The dialog is created before the run starts, so its views exist when the handler
                // processes the first progress message.
                createProgressDialog(getString(R.string.space_sorting_dlg_title_text));
                // An empty selection still starts a run, with a zero-length task array.
                mController.doSpaceSorting(mTasks.toArray(new ArchiveManager.SpaceSortingTask[mTasks.size()]));
                break;

            default:
        }
    }

    /**
     * The list is filled before the adapter is attached, and the result callback is registered
     * only after the list and button are set up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.space_sorting_layout);
        initListAdapter();
        mList = (ListView)findViewById(R.id.list);
        mList.setAdapter(new SpaceSortingListAdapter(this, mListItems));
        mList.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mList.setOnItemClickListener(this);

        mExecSpaceSorting = (Button)findViewById(R.id.btn_exec);
        mExecSpaceSorting.setOnClickListener(this);
        Controller.getInstance(getApplication()).addResultCallback(mControllerCallback);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering first stops new reports from being queued. Dropping the already-queued
        // ones keeps ProgressHandler from writing into a closed dialog. The lists are cleared and
        // nulled after that.
        Controller.getInstance(getApplication()).removeResultCallback(mControllerCallback);
        mHandler.removeCallbacksAndMessages(null);
        Utility.closeDialog(mProgressDialog);
        mProgressDialog = null;
        if (mListItems != null) {
            mListItems.clear();
            mListItems = null;
        }

        if (mTasks != null) {
            mTasks.clear();
            mTasks = null;
        }
    }

    /**
     * Flips the model flag and updates the visible checkbox directly, since the adapter is not
     * notified. getView re-reads mCheck whenever the row is bound again.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
        boolean check = mListItems.get(position).mCheck;
        mListItems.get(position).mCheck = !check;
        CheckBox chk = (CheckBox)itemView.findViewById(R.id.chk_box);
        if (chk != null) {
            chk.setChecked(mListItems.get(position).mCheck);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only the space-sorting callback does anything for this screen; every other Controller.Result
     * callback here is empty.
     */
    private class ControllerResults implements Controller.Result {

        @Override
        public void sendMailCallback(MessagingException result, long acctId, long msgId,
                int progress) {
        }

        @Override
        public void loadMessageForViewCallback(MessagingException result, long messageId,
                int progress) {
        }

        @Override
        public void loadMessageFullBodyForViewCallback(MessagingException result, long messageId,
                int accountId, int progress) {
        }

        @Override
        public void loadAttachmentCallback(MessagingException result, long messageId,
                long attachmentId, int progress) {
        }

        @Override
        public void serviceCheckMailCallback(MessagingException result, long accountId,
                long folderId, int progress, long tag) {
        }

        @Override
        public void proxyAccountNetOpCallback(MessagingException result, long acctId, String key,
                int what, int progress) {
        }

        @Override
        public void updateMailboxCallback(MessagingException result, long accountId, long folderId,
                int progress, int uiRefresh, int status, String statusKey, long tag) {
        }

        @Override
        public void updateMailboxListCallback(MessagingException result, long accountId,
                int progress) {

        }

        @Override
        public void downloadContactsCallback(MessagingException result, long accountId, int action,
                Folder.ContactResult contactResult) {
        }

        /**
         * Turns each report into a Message for mHandler, so view updates run on the handler's
         * thread, not the caller's. A progress report and an exception can come in the same call,
         * giving two messages in that order.
         */
        @Override
        public void doSpaceSortingCallback(SpaceSortingMessage msg, final ArchiveException e) {
            if (msg != null) {
                RpmmsLog.v("doSpaceSorting", msg.mMessageType + " "
                        + msg.mSubMessagetype + " " + msg.mIntProgress
                        + " msg.mIntTotalValue " + msg.mIntTotalValue
                        + " msg.mLongProgress " + msg.mLongProgress
                        + " msg.mLongTotalValue " + msg.mLongTotalValue, 4369);
                Message m = Message.obtain();
                m.what = msg.mMessageType;
                m.arg1 = msg.mSubMessagetype;
                m.arg2 = msg.mIntProgress;
                // -1 marks a count as absent. The item total goes into total_value for the
                // handlers' percent calculations.
                if (msg.mIntProgress != -1) {
                    Bundle b = new Bundle();
                    b.putInt("total_value", msg.mIntTotalValue);
                    m.setData(b);
                }
                
                // Byte counts get their own bundle. If both counts are present, this second
                // setData replaces the first bundle.
                if (msg.mLongProgress != -1) {
                    Bundle b = new Bundle();
                    b.putLong("progress_length", msg.mLongProgress);
                    b.putLong("total_length", msg.mLongTotalValue);
                    m.setData(b);
                }
                
                mHandler.sendMessage(m);
            }
            if (e != null) {
                Message m = Message.obtain();
                // The exception type becomes what and the sub-type becomes arg1, matching the
                // cases in processImArchiveException and processEmailArchiveException.
                m.what = e.mExceptionType;
                m.arg1 = e.mSubExceptionType;
                mHandler.sendMessage(m);
            }
        }
    }

}
