/*
 * Archives emails on a background thread, started by the constructor, in two phases. First, each
 * message matching the account's selection is saved as an EML file in a time-named folder on
 * external storage and then deleted through the controller. Second, that folder is zipped into the
 * output directory and removed. cancel() sets a flag under the task's monitor, which the worker
 * checks between messages and between zip entries, then joins the thread. Progress goes to the
 * handler with what 16 and the step in arg1; failures and cancellation use
 * ArchiveException.EMAIL_EXCEPITON_MESSAGE_TYPE with the subtype in arg1.
 */
package com.netease.rpmms.tools.archive;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;

import com.netease.rpmms.email.Controller;
import com.netease.rpmms.email.provider.EmailContent;
import com.netease.rpmms.im.app.messagecenter.MessageCenterConstant;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;

/**
 * Task for archiving emails, executed on its own thread.
 */
public class ArchiveEmailsTask {
    /**
     * Created and started in the constructor; cancel() joins it and sets it to null, so a second
     * cancel() skips the join.
     */
    private Thread mArchiveThread;
    /**
     * Read and written only inside blocks synchronized on this task, so the worker sees the value
     * set by cancel().
     */
    private boolean mCancel = false;
    private Handler mProgressHandler;
    private Context mContext;
    private long mMainAccountId;
    private Controller mController;

    /**
     * Create an ArchiveEmailsTask
     * @param progressHandler Handler to receive progress information
     */
    public ArchiveEmailsTask(Context context, Controller controller, Handler progressHandler, 
            String archiveFilePathName, int archiveTime, long mainAccountId) {
        mContext = context;
        mProgressHandler = progressHandler;
        mMainAccountId = mainAccountId;
        mController = controller;
        // All fields are assigned before the thread is created and started, because run() reads
        // mMainAccountId, mContext, mController and the handler.
        mArchiveThread = new Thread(new MailArchiveRunnable(archiveFilePathName, archiveTime));

        mArchiveThread.setName("ArchiveMessagesTask");
        mArchiveThread.start();
    }

    /**
     * Cancel and join the ArchiveEmailsTask
     */
    public void cancel() {
        // Uses the same monitor the worker locks when it checks the flag.
        synchronized (this) {
            mCancel = true;
        }
        try {
            if (mArchiveThread != null) {
                // Blocks the caller until run() returns. That can come after the current message
                // is saved and deleted, or after the current file's zip entry is fully written.
                mArchiveThread.join();
            }
        } catch (InterruptedException e) { /* don't care */ }
        mArchiveThread = null;
    }

    /**
     * Report an error to the progress handler, if available
     */
    public void processException(int eventType, int subType, String msg) {
        // arg1 carries the subtype; obj may be null, as it is for every call in run() except the
        // ArchiveException case.
        if (mProgressHandler != null) {
            Message m = Message.obtain();
            m.what = eventType;
            m.arg1 = subType;
            m.obj = msg;
            mProgressHandler.sendMessage(m);
        }
    }

    /**
     * Report progress to the progress handler, if available
     */
    public void progress(int eventType, int step, int total) {
        // For example, progress(16, 1, 3) is sent after the third message is archived, with the
        // running count in arg2.
        if (mProgressHandler != null) {
            Message m = Message.obtain();
            m.what = eventType;
            m.arg1 = step;
            m.arg2 = total;
            mProgressHandler.sendMessage(m);
        }
    }
    
    /**
     * Report compression progress, with the length passed in the message data
     */
    public void progressForCompress(int eventType, int step, long total) {
        // The byte length is a long and cannot fit in the int arg2, so it travels in the data
        // bundle under "total_length".
        if (mProgressHandler != null) {
            Message m = Message.obtain();
            m.what = eventType;
            m.arg1 = step;
            Bundle bundle = new Bundle();
            bundle.putLong("total_length", total);
            m.setData(bundle);
            mProgressHandler.sendMessage(m);
        }
    }

    private class MailArchiveRunnable implements Runnable {
        private String mZipOutPath;
        /**
         * Days of age a message must reach to be archived; -2 adds no time bound to the selection.
         */
        private int mAchiveTimeValue;

        public MailArchiveRunnable(String zipOutPath, int achiveTimeValue) {
            mZipOutPath = zipOutPath;
            mAchiveTimeValue = achiveTimeValue;
        }

        private void closeQuietly(java.io.Closeable c) {
            if (c != null) {
                try {
                    c.close();
                } catch (IOException ignored) {
                }
            }
        }
        
        @Override
        public void run() {
            // Check if main account exists
            if (mMainAccountId < 0) {
                processException(ArchiveException.EMAIL_EXCEPITON_MESSAGE_TYPE,
                        ArchiveException.ERROR_QUERY_MAIN_ACCOUNT_EMAIL, null);
                return;
            }
            
            // Run at background priority so that the UI stays responsive.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            
            Cursor messagesCursor = null;
            PowerManager.WakeLock wakeLock = null;
            int result = ArchiveException.EMAIL_ARCHIVE_PROGRESS_NO_ERROR;
            
            try {
                PowerManager power = (PowerManager)
                        mContext.getSystemService(Context.POWER_SERVICE);
                // A partial wake lock keeps the CPU running while the screen is off. The outer
                // finally releases it on every return after this point.
                wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        "ArchiveMessagesTask");
                wakeLock.acquire();

                String selectionString = MailArchiveUtils.buildMailArchiveSelection(
                        mContext, mMainAccountId);
                
                // With a value of 30, only messages whose timeStamp is at most now minus 30 times
                // MessageCenterConstant.MILSECONDOFPERDAY are selected.
                if (mAchiveTimeValue != -2) {
                    selectionString += " AND timeStamp<="
                            + (System.currentTimeMillis() - mAchiveTimeValue
                                    * MessageCenterConstant.MILSECONDOFPERDAY);
                } else if (mAchiveTimeValue == 0) {
                    return;
                }
                
                // Newest messages come first. Column 0 of the projection is the value later passed
                // to deleteArchivedMessage.
                messagesCursor = mContext.getContentResolver().query(
                        EmailContent.Message.CONTENT_URI,
                        MailArchiveUtils.MAILARCHIVE_MESSAGE_PROJECTION, selectionString, null,
                        "timeStamp DESC");
                // A null cursor and an empty result are reported the same way, so nothing is
                // written and no folder or zip is made.
                if (messagesCursor == null || messagesCursor.getCount() == 0) {
                    processException(ArchiveException.EMAIL_EXCEPITON_MESSAGE_TYPE,
                            ArchiveException.ERROR_NO_MESSAGES_NEED_TO_ARCHIVE_EMAIL, null);
                    if (messagesCursor != null) {
                        messagesCursor.close();
                    }
                    return;
                }
                
                int count = 0;
                // Directory that will hold the resulting Eml files.
                File externalFilesDir = new File(Environment.getExternalStorageDirectory()
                        .toString());
                // The folder name comes from the current time and sits under the root of external
                // storage.
                String dirPath = MailArchiveUtils
                        .getEmlsDirectory(System.currentTimeMillis());
                File emlsFolder = new File(externalFilesDir, dirPath);
                try {
                    try {
                        messagesCursor.moveToPosition(-1);
                        // Step 0 announces the total number of messages before any is processed.
                        progress(16, 0, messagesCursor.getCount());
                        
                        while (messagesCursor.moveToNext()) {
                            // Cancellation is checked before each message, so a message is either
                            // untouched or has already been both saved and deleted.
                            synchronized (ArchiveEmailsTask.this) {
                                if (mCancel) {
                                    result = ArchiveException.USER_HAS_CANCEL_ARCHIVE_EMAIL;
                                    break;
                                }
                            }
                            // Saving comes before deleting, so a message is removed only after its
                            // EML file was written without an exception.
                            MailArchiveUtils.saveMessageToEml(mContext, 
                                    emlsFolder, messagesCursor);                                
                            mController.deleteArchivedMessage(messagesCursor.getLong(0), -1);
                            progress(16, 1, ++count);
                        }
                        if (result == ArchiveException.EMAIL_ARCHIVE_PROGRESS_NO_ERROR) {
                            // Step 2, with -1 in arg2, marks the end of the EML phase.
                            progress(16, 2, -1);
                        } else if (result == ArchiveException.USER_HAS_CANCEL_ARCHIVE_EMAIL) {
                            // On cancel, the EML files already written stay in the folder. The
                            // return still runs the cursor close and the wake lock release in the
                            // finally blocks.
                            processException(ArchiveException.EMAIL_EXCEPITON_MESSAGE_TYPE, result,
                                    null);
                            return;
                        } else {
                            processException(ArchiveException.EMAIL_EXCEPITON_MESSAGE_TYPE,
                                    ArchiveException.ERROR_FAIL_TO_ARCHIVE_EMAILS, null);
                            return;
                        }
                    } catch (ArchiveException ae) {
                        // Setting a failure result here skips the whole zip phase below.
                        result = ArchiveException.ERROR_FAIL_TO_ARCHIVE_EMAILS;
                        processException(ArchiveException.EMAIL_EXCEPITON_MESSAGE_TYPE, result,
                                ae.getMessage());
                    }
                } finally {
                    messagesCursor.close();
                }
                
                if (result == ArchiveException.EMAIL_ARCHIVE_PROGRESS_NO_ERROR) {
                    int resultZip = ArchiveException.EMAIL_ARCHIVE_PROGRESS_NO_ERROR;
                    // A total of zero ends the run with no further message to the handler.
                    long totalLength = ArchiveManager.computerFilesTotaLength(emlsFolder);
                    if (totalLength == 0) {
                        return;
                    }
                    // Step 3 sends the total byte count that the step 4 counts are measured
                    // against.
                    progressForCompress(16, 3, totalLength);
                    File inFile = emlsFolder;
                    // mZipOutPath is treated as a directory and is created with mkdirs when it is
                    // missing.
                    File outFile = new File(mZipOutPath);
                    CheckedOutputStream checksum = null;
                    ZipOutputStream out = null;
                    FileInputStream in = null;
                    try {
                        if (!outFile.exists()) {
                            outFile.mkdirs();
                        }
                        // The zip is named after the EML folder, for example folder X gives X.zip.
                        File zipFileFullPath = new File(outFile, emlsFolder.getName() + ".zip");
                        try {
                            checksum = new CheckedOutputStream(new FileOutputStream(zipFileFullPath),
                                    new CRC32());
                        } catch (FileNotFoundException e) {
                            processException(ArchiveException.EMAIL_EXCEPITON_MESSAGE_TYPE,
                                    ArchiveException.ERROR_FAIL_TO_ARCHIVE_EMAILS, null);
                            return;
                        }
                        out = new ZipOutputStream(checksum);
                        // If the EML path is not a directory, or has no entries, the just-created
                        // zip file is closed and deleted without any report.
                        if (inFile.exists() && inFile.isDirectory()) {
                            long hasCompressLength = 0;
                            File[] files = inFile.listFiles();
                            if (files == null || files.length <= 0) {
                                closeQuietly(out);
                                closeQuietly(checksum);
                                zipFileFullPath.delete();
                                return;
                            }
                            
                            for (File file:files) {
                                // Entries are flat, named only by each file's name inside the
                                // folder.
                                ZipEntry entry = new ZipEntry(file.getName());
                                out.putNextEntry(entry);
                                int BUFFER_SIZE = 2048;
                                in = new FileInputStream(file);
                                BufferedInputStream origin = new BufferedInputStream(in, BUFFER_SIZE);
                                int readLength = 0;
                                byte data[] = new byte[1024];
                                // hasCompressLength keeps growing across files. For a 1500-byte
                                // file followed by a 600-byte file, step 4 typically reports 1024,
                                // 1500, then 2100.
                                while ((readLength = origin.read(data, 0, data.length)) != -1) {
                                    hasCompressLength += readLength;
                                    out.write(data, 0, readLength);
                                    progressForCompress(16, 4, hasCompressLength);
                                }
                                // Closing the buffered stream also closes the underlying
                                // FileInputStream.
                                origin.close();
                                out.closeEntry();
                                
                                // Cancellation is checked only after an entry is closed, so the
                                // zip never ends in the middle of an entry.
                                synchronized (ArchiveEmailsTask.this) {
                                    if (mCancel) {
                                        resultZip = ArchiveException.USER_HAS_CANCEL_ARCHIVE_EMAIL;
                                        break;
                                    }
                                }
                            }
                        } else {
                            closeQuietly(out);
                            closeQuietly(checksum);
                            zipFileFullPath.delete();
                            return;
                        }
                        
                        out.flush();
                        // Closing writes the zip's central directory and closes the checked and
                        // file streams beneath it.
                        out.close();
                        // A cancelled zip is deleted, but the EML folder is left in place.
                        if (resultZip == ArchiveException.USER_HAS_CANCEL_ARCHIVE_EMAIL) {
                            if (zipFileFullPath != null)
                                zipFileFullPath.delete();
                            processException(ArchiveException.EMAIL_EXCEPITON_MESSAGE_TYPE, resultZip,
                                    null);
                            return;
                        } else if (resultZip == ArchiveException.EMAIL_ARCHIVE_PROGRESS_NO_ERROR) {
                            // Step 5, with no length, signals that compression finished.
                            progressForCompress(16, 5, -1);
                        }
                    } catch (IOException e) {
                        // Every stream is closed before the partial zip is deleted. The deletion
                        // happens only if the output file stream was opened, meaning checksum is
                        // non-null.
                        closeQuietly(in);
                        closeQuietly(out);
                        closeQuietly(checksum);
                        if (checksum != null) {
                            new File(outFile, emlsFolder.getName() + ".zip").delete();
                        }
                        processException(ArchiveException.EMAIL_EXCEPITON_MESSAGE_TYPE,
                                ArchiveException.ERROR_FAIL_TO_ARCHIVE_EMAILS, null);
                        return;
                    } 

                    // The EML folder is removed only after a complete zip exists; step 6 confirms
                    // the removal.
                    if (resultZip == ArchiveException.EMAIL_ARCHIVE_PROGRESS_NO_ERROR)  {
                        if (emlsFolder.exists()) {
                            try {
                                MailArchiveUtils.recursiveDelete(emlsFolder);
                                progress(16, 6, -1);
                            } catch (Exception e) {
                                processException(ArchiveException.EMAIL_EXCEPITON_MESSAGE_TYPE,
                                        ArchiveException.ERROR_FAIL_TO_ARCHIVE_EMAILS, null);
                            }
                        }
                    }
                }
            } finally {
                // Reached on every exit from the outer try, including the early returns above, so
                // the lock acquired earlier is always released.
                if (wakeLock != null)
                    wakeLock.release();
            }
        }
    }
}
