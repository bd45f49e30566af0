/*
 * Holds the constants and helpers shared by the space-sorting and archive tasks: preference keys,
 * database compaction URIs, Bundle keys and the Message codes that tasks such as ArchiveImTask
 * send to their Handler. A message's what field holds a SpaceSortingMessageType value, and arg1
 * holds a MailImArchiveMessage or SubMessageType code, so values only need to be distinct within
 * their own group. The class also sums a directory's file sizes for progress totals, checks for
 * mounted external storage and defines a task descriptor whose equality depends on its type alone.
 */
package com.netease.rpmms.tools.archive;

import android.net.Uri;
import android.os.Environment;

import com.netease.rpmms.email.provider.EmailContent;
import com.netease.rpmms.tools.SettingActivity;

import java.io.File;

public class ArchiveManager {

    public final static String EMAILS_ARCHIVE_PATH_PREFERENCE = "com.netease.rpmms.Emails.archivepath";
    public final static String IM_ARCHIVE_PATH_PREFERENCE = "com.netease.rpmms.Im.archivepath";
    public final static String EMAILS_ARCHIVE_TIMERANGE_PREFERENCE = "com.netease.rpmms.email.timerange";
    public static final String IM_ARCHIVE_TIMERANGE_PREFERENCE= "com.netease.rpmms.im.timerange";

    /**
     * Compaction request URIs, one per database, each formed by appending a compress path ending
     * in VACUUM to a base URI.
     */
    public final static Uri C_EMAIL_PROVIDER_CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/compress/emailprovider/" + "VACUUM");
    public final static Uri C_EMAIL_BODY_CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/compress/emailbody/" + "VACUUM");

    public final static Uri C_RPMMS_DB_CONTENT_URI = Uri.parse("content://rpmms16/rpmms" + "/compress/" + "VACUUM");

    public final static String RPMMS_UPDATE_PACKAGE_STORAGE_DIR = SettingActivity.RPMMS_STORAGE_DIR + "/download";

    /**
     * Bundle keys for progress data; ArchiveImTask stores both its zip total and its running count
     * under TOTAL_COMPRESSED_FILES_LENGTH.
     */
    public static final String COMPRESSED_FILES_PROGRESS = "progress_length";
    public static final String PROGRESS_INT_VALUE = "progress_value";
    public static final String TOTAL_COMPRESSED_FILES_LENGTH = "total_length";
    public static final String TOTAL_INT_VALUE = "total_value";

    /**
     * Sums the lengths of the directory's direct children only, without descending; a path that is
     * missing or is not a directory yields 0. In ArchiveImTask the result is the zip progress
     * total, and a zero stops the run before a zip is made.
     */
    public static long computerFilesTotaLength(File filePath) {

        long totalLength = 0;

        if (filePath.exists() && filePath.isDirectory()) {

            File[] listFiles = filePath.listFiles();

            for (File fileChild : listFiles) {

                totalLength += fileChild.length();
            }
        }
        return totalLength;
    }

    /**
     * Archive No messages, default is 0.
     * Archive All the messages, chooice is -2.
     */
    public static final int ARCHIVE_NO_MESSAGES = 0;
    public static final int ARCHIVE_ALL_MESSAGES = -2;

    /**
     * Email codes run from 0 to 6 and IM codes from 10 to 16, so one receiver can handle both
     * under arg1; the two start notifications use 200 and 201.
     */
    public static class MailImArchiveMessage {

        public static final int EMAIL_BEGIN_CONVERTER_TO_EML = 0;
        public static final int EMAIL_INPROGRESS_CONVERTER_TO_EML = 1;
        public static final int EMAIL_END_CONVERTER_TO_EML = 2;
        public static final int EMAIL_BEGIN_COMPRESS_TO_ZIP = 3;
        public static final int EMAIL_INPROGRESS_COMPRESS_TO_ZIP = 4;
        public static final int EMAIL_END_COMPRESS_TO_ZIP = 5;
        public static final int EMAIL_END_DELETE_TMP_DIRECTORY_FILES = 6;

        public static final int EMAIL_ARCHIVE_START_NOTIFICATION = 201;

        public static final int IM_BEGIN_CONVERTER_TO_XML = 10;
        public static final int IM_INPROGRESS_CONVERTER_TO_XML = 11;
        public static final int IM_END_CONVERTER_TO_XML = 12;
        public static final int IM_BEGIN_XML_COMPRESS_TO_ZIP = 13;
        public static final int IM_INPROGRESS_XML_COMPRESS_TO_ZIP = 14;
        public static final int IM_END_COMPRESS_XML_TO_ZIP = 15;
        public static final int IM_ARCHIVE_NO_MESSAGE_TO_ARCHIVE = 16;

        public static final int IM_ARCHIVE_START_NOTIFICATION = 200;

    }

    /**
     * subMessageType.
     */
    public static class SubMessageType {

        public static final int TASK_BEGIN_MESSAGE_TYPE = 30;
        public static final int TASK_INPROGRESS_MESSAGE_TYPE = 31;
        public static final int TASK_FINISH_MESSAGE_TYPE = 32;
    }

    /**
     * Space sorting message types.
     */
    public static class SpaceSortingMessageType {

        public static final int DEL_BEFORE_ONE_MONTH_EMAILS_MSG = 10;
        public static final int CLEAR_ALL_DELETED_EMAILS_MSG = 11;
        public static final int CLEARE_ALL_ATTACHMENTS_TMP_FILES = 12;
        public static final int CLEARE_BEFORE_ONE_MONTH_MESSAGE_MSG = 13;
        public static final int DEL_DOWNLOADED_PACKAGE_MAG = 14;
        public static final int DEL_BLUETOOTH_SHARED_PACKAGE_MSG = 15;

        public static final int EMAIL_ARCHIVE_MSG = 16;

        public static final int IM_ARCHIVE_MSG = 17;
        public static final int IM_RPMMS_DB_COMPRESS_MSG = 18;
        public static final int EMAIL_DB_COMPRESS_MSG = 19;

        public static final int SPACE_SORTING_BEGIN_FINISH_MSG = 20;
    }

    /**
     * True only for MEDIA_MOUNTED, so storage that is read-only or absent counts as unavailable.
     */
    public static boolean hasStorage() {

        return Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
    }

    public static class SpaceSortingTask {

        public int mSpaceSortingType;
        public int mTimeValue;
        public String mTargetDir;

        /**
         * The type-only constructor leaves mTargetDir null and mTimeValue at 0.
         */
        public SpaceSortingTask(int spaceSortingType) {

            mSpaceSortingType = spaceSortingType;
        }

        public SpaceSortingTask(int spaceSortingType, String targetDir, int timeValue) {

            mSpaceSortingType = spaceSortingType;
            mTargetDir = targetDir;
            mTimeValue = timeValue;
        }

        /**
         * Equality and the hash use only mSpaceSortingType, so two tasks of the same type with
         * different directories or time values count as the same; in a HashSet, for example, only
         * the first one is kept.
         */
        @Override
        public boolean equals(Object o) {

            if (o == null) {

                return false;
            }

            if (!(o instanceof SpaceSortingTask)) {

                return false;
            }

            SpaceSortingTask task = (SpaceSortingTask) o;

            return mSpaceSortingType == task.mSpaceSortingType;
        }

        @Override
        public int hashCode() {

            return mSpaceSortingType;
        }
    }
}
