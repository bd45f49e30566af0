/*
 * Archives the account's instant messages older than a chosen age into a zip file on a background
 * thread, reporting each stage to a Handler. The constructor starts the worker at once. The worker
 * counts the matching messages, writes one XML file per contact into a cache directory on external
 * storage, deletes the messages that each finished file holds, zips every file in that directory
 * into the output directory and then removes the cache. A single cancel flag, guarded by the
 * task's own monitor, is polled between messages, contacts and zip entries, and cancel() waits for
 * the worker to exit.
 */
package com.netease.rpmms.tools.archive;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.Process;
import android.util.Log;

import com.netease.rpmms.im.provider.rpmms;
import com.netease.rpmms.im.provider.rpmms.Im;
import com.netease.rpmms.loginex.AccountConfigEx;
import com.netease.rpmms.tools.archive.ArchiveManager.MailImArchiveMessage;
import com.netease.rpmms.tools.archive.ArchiveManager.SpaceSortingMessageType;
import com.netease.rpmms.tools.archive.ArchiveManager.SubMessageType;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;

public class ArchiveImTask {

    private ContentResolver mContentResolver;
    private Context mContext;
    private Handler mProgressHandler;

    /**
     * Staging directory for the XML files and the copied XSL; every file found here is zipped and
     * then removed recursively, so any other file placed here would be zipped and deleted as well.
     */
    private String mCacheDir;
    /**
     * Written by cancel() and read by the worker, both inside synchronized blocks on this
     * instance, so the worker sees the change at its next check.
     */
    private boolean mCancel = false;

    private Thread mThread = null;

    /**
     * The task starts running as soon as it is constructed; outFile is the directory the zip is
     * written into, and timeValue is passed unchanged to the ImArchiveUtils selection builders.
     */
    public ArchiveImTask(Context context, Handler handller, String outFile, int timeValue) {

        mContext = context;
        mProgressHandler = handller;
        mContentResolver = context.getContentResolver();
        mCacheDir = Environment.getExternalStorageDirectory().toString() + "/.netease/rpmms/cache/im";

        Runnable r = new ImArchiveRunnable(outFile, timeValue);
        mThread = new Thread(r);
        mThread.start();
    }

    /**
     * Sets the cancel flag, then blocks the caller until the worker returns, which happens at its
     * next cancel check or at the end of a stage; an interrupt while waiting is ignored, and the
     * thread reference is dropped either way.
     */
    public void cancel() {

        synchronized (this) {

            mCancel = true;
        }

        try {

            if (mThread != null) {

                mThread.join();
            }
        } catch (InterruptedException ex) {
        }
        mThread = null;
    }

    /**
     * Worker body; the state it needs is captured at construction, so every query in one run uses
     * the same reference time and account.
     */
    private class ImArchiveRunnable implements Runnable {

        private String mZipOutDir;
        private int mAchiveTimeValue;
        private long mCurrentTime;
        private String mSessionId;

        public ImArchiveRunnable(String zipOutDir, int archiveTimeValue) {

            mZipOutDir = zipOutDir;
            mAchiveTimeValue = archiveTimeValue;
            // Fixed once here so that the count query, the contact query, the per-contact queries
            // and the zip name all agree on the same cutoff, even if the run takes a long time.
            mCurrentTime = System.currentTimeMillis();
            mSessionId = AccountConfigEx.getAccountNumber(mContext);
        }

        public void run() {

            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

            // Ids of the current contact's written messages; it is cleared after each contact, so
            // a deletion only touches rows whose file already has its end written.
            HashSet<Long> deleteIds = new HashSet<Long>();

            WakeLock wakeLock = null;

            try {

                // Get a CPU-only wakeLock so that we'll continue to archive messages even if screen is off.
                PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);

                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ArchiveImTask");

                // Released in the outermost finally, so every return path below, including the
                // early ones, lets the lock go.
                wakeLock.acquire();

                Cursor imCursor = null;

                try {

                    // Counting query: an empty result ends the run with
                    // IM_ARCHIVE_NO_MESSAGE_TO_ARCHIVE; otherwise the count is sent as arg2 so the
                    // receiver can size its progress for the XML stage.
                    imCursor = mContentResolver.query(Im.CONTENT_URI,
                            ImArchiveUtils.IM_TOTAL_COUNT_PROJECTION,
                            ImArchiveUtils.buildImTotalSelection(mSessionId, mCurrentTime, mAchiveTimeValue),
                            null, null);

                    if (imCursor != null && imCursor.getCount() == 0) {

                        progress(SpaceSortingMessageType.IM_ARCHIVE_MSG,
                                MailImArchiveMessage.IM_ARCHIVE_NO_MESSAGE_TO_ARCHIVE, -1);
                        return;
                    }
                    progress(SpaceSortingMessageType.IM_ARCHIVE_MSG,
                            MailImArchiveMessage.IM_BEGIN_CONVERTER_TO_XML, imCursor.getCount());

                } finally {

                    if (imCursor != null) {

                        imCursor.close();
                        imCursor = null;
                    }
                }

                Cursor contactCursor = null;

                int xmlCount = 0;

                // 303: conversion finished, 304: cancelled by the user.
                int finalResult = ArchiveException.IM_ARCHIVE_PROGRESS_NO_ERROR;

                try {

                    contactCursor = mContentResolver.query(rpmms.CONTENT_URI_RAW, null,
                            ImArchiveUtils.buildImQueryClause(mSessionId, mCurrentTime, mAchiveTimeValue),
                            null, null);

                    // The XSL is copied into the cache first and becomes part of the directory
                    // that is later summed and zipped alongside the XML files.
                    ImArchiveUtils.copyXslToTarget(mContext, mCacheDir);

                    while (contactCursor.moveToNext()) {

                        // Column 2 of the contact row is used as the contact name, both to name
                        // the XML file and as the bound argument of the per-contact message query.
                        String contactName = contactCursor.getString(2);
                        String xmlFileName = ImArchiveUtils.getXmlName(contactName);

                        Cursor msgCursor = null;

                        try {

                            msgCursor = mContentResolver.query(Im.CONTENT_URI,
                                    ImArchiveUtils.IM_CONTACT_CHILDREN_PROJECTION,
                                    ImArchiveUtils.buildImSlectionByName(mSessionId, mCurrentTime, mAchiveTimeValue),
                                    new String[]{contactName}, null);

                            // The continue still runs the finally below, which closes this empty
                            // cursor before the next contact.
                            if (msgCursor != null && msgCursor.getCount() == 0) {

                                continue;
                            }

                            // Checked before a contact's file is started, so a cancel between
                            // contacts begins no new file.
                            synchronized (ArchiveImTask.this) {

                                if (mCancel) {

                                    finalResult = ArchiveException.IM_ARCHIVE_PROGRESS_USER_CANCEL;
                                    break;
                                }
                            }

                            try {

                                ImArchiveUtils.writeImXmlFileHead(mCacheDir, xmlFileName, contactName);

                                while (msgCursor.moveToNext()) {

                                    // Column 0 of the message projection is taken as the row id
                                    // used for deletion.
                                    long deleteId = msgCursor.getLong(0);

                                    deleteIds.add(deleteId);

                                    ImArchiveUtils.ImArchiveMessage imArchive =
                                            ImArchiveUtils.packImArchiveMessage(msgCursor, mSessionId);

                                    ImArchiveUtils.writeMessageToFile(mCacheDir, xmlFileName, imArchive.toString());

                                    // xmlCount runs across all contacts, so arg2 climbs toward the
                                    // total sent with IM_BEGIN_CONVERTER_TO_XML; with 5 messages
                                    // for one contact and 3 for the next, the reports go 1 to 5
                                    // and then 6 to 8.
                                    xmlCount ++;

                                    progress(SpaceSortingMessageType.IM_ARCHIVE_MSG,
                                            MailImArchiveMessage.IM_INPROGRESS_CONVERTER_TO_XML, xmlCount);

                                    synchronized (ArchiveImTask.this) {

                                        if (mCancel) {

                                            finalResult = ArchiveException.IM_ARCHIVE_PROGRESS_USER_CANCEL;
                                            // This break only leaves the message loop; the check
                                            // right after it turns it into leaving the contact
                                            // loop as well.
                                            break;
                                        }
                                    }
                                }

                                // Cancelled: stop without finishing the file or deleting the messages.
                                if (finalResult == ArchiveException.IM_ARCHIVE_PROGRESS_USER_CANCEL) {

                                    break;
                                }

                                ImArchiveUtils.writeImXmlFileEnd(mCacheDir, xmlFileName);

                                // Deletion follows writeImXmlFileEnd, so the rows leave the
                                // database only after their file is complete.
                                ImArchiveUtils.deleteImByIds(mContentResolver, deleteIds);

                                if (deleteIds != null) {

                                    deleteIds.clear();
                                }
                            } catch (IOException ex) {

                                // On a write failure the partial file for this contact is removed
                                // and its ids are dropped, so those messages stay in the database
                                // and the loop moves on to the next contact.
                                File tmpfile = new File(mCacheDir, xmlFileName);

                                if (tmpfile != null) {

                                    tmpfile.delete();
                                    tmpfile = null;
                                }

                                deleteIds.clear();
                            }
                        } finally {

                            if (msgCursor != null) {

                                msgCursor.close();
                                msgCursor = null;
                            }
                        }
                    }

                    // A cancel during conversion is reported through processException rather than
                    // progress, and the run ends before any zip is made.
                    if (finalResult == ArchiveException.IM_ARCHIVE_PROGRESS_USER_CANCEL) {

                        processException(ArchiveException.IM_EXCEPITON_MESSAGE_TYPE,
                                ArchiveException.IM_USER_CANCEL_EXCEPTION, null);
                        return;
                    }
                    progress(SpaceSortingMessageType.IM_ARCHIVE_MSG,
                            MailImArchiveMessage.IM_END_CONVERTER_TO_XML, -1);
                } catch (IOException e) {

                    // An IOException from a call outside the per-contact handler, such as
                    // copyXslToTarget, aborts the whole run as IM_ERROR_FAIL_TO_ARCHIVE.
                    processException(ArchiveException.IM_EXCEPITON_MESSAGE_TYPE,
                            ArchiveException.IM_ERROR_FAIL_TO_ARCHIVE, null);
                    e.printStackTrace();
                    return;
                } finally {

                    if (contactCursor != null) {

                        contactCursor.close();
                        contactCursor = null;
                    }
                }

                // The cache directory's byte total is the denominator for zip progress; it counts
                // uncompressed input bytes, the same unit as finishCompressLength below.
                long totalCompressLength = ArchiveManager.computerFilesTotaLength(new File(mCacheDir));

                // Zero bytes means nothing was written, so the run stops before creating a zip and
                // reports the EMAIL_ARCHIVE_START_NOTIFICATION code.
                if (totalCompressLength == 0) {

                    progress(SpaceSortingMessageType.IM_ARCHIVE_MSG,
                            MailImArchiveMessage.EMAIL_ARCHIVE_START_NOTIFICATION, -1);

                    return;
                }

                // Long values go through progressForCompress because the arg fields of Message are
                // int.
                progressForCompress(SpaceSortingMessageType.IM_ARCHIVE_MSG,
                        MailImArchiveMessage.IM_BEGIN_XML_COMPRESS_TO_ZIP, totalCompressLength);

                if (mZipOutDir == null) {
                    Log.v("ArchiveImTask", "mZipOutDir== null");
                }

                File zipOutDirFile = new File(mZipOutDir);

                File zipFile = null;
                CheckedOutputStream csum = null;
                ZipOutputStream outStream = null;

                try {

                    if(!zipOutDirFile.exists()) {
                        zipOutDirFile.mkdirs();
                    }
                    // The zip name is derived by getImZipName from the run's fixed reference time.
                    zipFile = new File(mZipOutDir, ImArchiveUtils.getImZipName(mCurrentTime) + ".zip");

                    try {
                        csum = new CheckedOutputStream(new FileOutputStream(zipFile), new CRC32());
                        outStream = new ZipOutputStream(csum);

                    } catch (FileNotFoundException fex) {

                        processException(ArchiveException.IM_EXCEPITON_MESSAGE_TYPE,
                                ArchiveException.IM_ERROR_FAIL_TO_ARCHIVE, null);
                        fex.printStackTrace();
                        return;
                    }

                    File filePath = new File(mCacheDir);

                    long finishCompressLength = 0;

                    if (filePath.exists() && filePath.isDirectory()) {

                        File[] listFiles = filePath.listFiles();
                        if (listFiles != null && listFiles.length > 0) {

                            for (File fileListener : listFiles) {
                                // Entries are flat, each named after its file with no directory
                                // part.
                                ZipEntry ze = new ZipEntry(fileListener.getName());
                                outStream.putNextEntry(ze);

                                BufferedInputStream origin = null;

                                FileInputStream fi = new FileInputStream(fileListener);
                                origin = new BufferedInputStream(fi, 2048);

                                byte data[] = new byte[1024];
                                int count;
                                try {
                                    // Reads up to 1024 bytes at a time and reports the running
                                    // total after each chunk; for a 1000-byte file followed by a
                                    // 3000-byte one, the values are typically 1000, 2024, 3048 and
                                    // 4000, ending at the total.
                                    while ((count = origin.read(data, 0, 1024)) != -1) {

                                        finishCompressLength += count;

                                        outStream.write(data, 0, count);
                                        progressForCompress(SpaceSortingMessageType.IM_ARCHIVE_MSG,
                                                MailImArchiveMessage.IM_INPROGRESS_XML_COMPRESS_TO_ZIP, finishCompressLength);
                                    }
                                } finally {
                                    origin.close();
                                }
                                outStream.closeEntry();

                                // Cancel is checked only between entries, so the current file is
                                // always finished first; the break still reaches the flush and
                                // close below.
                                synchronized (ArchiveImTask.this) {

                                    if (mCancel) {

                                        finalResult = ArchiveException.IM_ARCHIVE_PROGRESS_USER_CANCEL;
                                        break;
                                    }
                                }
                            }
                            outStream.flush();
                            outStream.close();
                        } else {
                            // An empty listing closes the stream, removes the zip and ends the run
                            // without a finish message.
                            outStream.close();
                            zipFile.delete();
                            return;
                        }
                    }

                    // A cancelled zip is already closed by the time it is deleted, and the return
                    // leaves the cache directory in place.
                    if (finalResult == ArchiveException.IM_ARCHIVE_PROGRESS_USER_CANCEL) {

                        if (zipFile != null) {

                            zipFile.delete();
                            zipFile = null;
                        }
                        return;
                    }
                } catch (IOException ex) {

                    // Close failures are ignored so that the partial zip is still deleted and the
                    // failure is still reported.
                    if (outStream != null) {
                        try {
                            outStream.close();
                        } catch (IOException closeEx) {
                        }
                    }
                    if (csum != null) {
                        try {
                            csum.close();
                        } catch (IOException closeEx) {
                        }
                    }
                    if (zipFile != null) {
                        zipFile.delete();
                    }
                    processException(ArchiveException.IM_EXCEPITON_MESSAGE_TYPE,
                            ArchiveException.IM_ERROR_FAIL_TO_ARCHIVE, null);
                    return;
                }

                progressForCompress(SpaceSortingMessageType.IM_ARCHIVE_MSG,
                        MailImArchiveMessage.IM_END_COMPRESS_XML_TO_ZIP, -1);

                try {

                    // Removing the whole cache directory, XSL included, lets the next run start
                    // counting from an empty directory; the finish message is sent only if this
                    // deletion does not throw.
                    MailArchiveUtils.recursiveDelete(new File(mCacheDir));
                    progress(SpaceSortingMessageType.IM_ARCHIVE_MSG, SubMessageType.TASK_FINISH_MESSAGE_TYPE, -1);
                } catch (Exception ex) {

                    processException(ArchiveException.IM_EXCEPITON_MESSAGE_TYPE,
                            ArchiveException.IM_ERROR_FAIL_TO_ARCHIVE, null);
                }

            } finally {

                if (wakeLock != null) {

                    wakeLock.release();
                    wakeLock = null;
                }
            }
        }
    }

    /**
     * Error channel: the code goes in arg1 and desc, which may be null, goes in obj; nothing is
     * sent when there is no handler.
     */
    public void processException(int messageType, int subMessageType, String desc) {

        if (mProgressHandler != null) {

            Message msg = Message.obtain();
            msg.what = messageType;
            msg.arg1 = subMessageType;
            msg.obj = desc;
            mProgressHandler.sendMessage(msg);
        }
    }

    /**
     * arg2 carries a count, or -1 when the stage has no number to report.
     */
    public void progress(int messageType, int subMessageType, int extremum) {

        Message msg = Message.obtain();
        msg.what = messageType;
        msg.arg1 = subMessageType;
        msg.arg2 = extremum;
        mProgressHandler.sendMessage(msg);
    }

    /**
     * Both the byte total and the running byte count are stored under
     * TOTAL_COMPRESSED_FILES_LENGTH, and the receiver tells them apart by arg1.
     */
    public void progressForCompress(int spaceSortingType, int netmailType, long extremum) {

        Message msg = Message.obtain();
        msg.what = spaceSortingType;
        msg.arg1 = netmailType;

        Bundle data = new Bundle();

        data.putLong(ArchiveManager.TOTAL_COMPRESSED_FILES_LENGTH, extremum);

        msg.setData(data);
        mProgressHandler.sendMessage(msg);
    }

}
