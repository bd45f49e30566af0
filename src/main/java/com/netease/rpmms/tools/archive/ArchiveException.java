package com.netease.rpmms.tools.archive;

/**
 * Exceptions resulting from archive-related actions, carrying an exception
 * type and optionally a sub type or a custom error message string.
 */
public class ArchiveException extends Exception {
   
    /*
     * There are two kinds of exception type: one is the message type, which
     * matches the event handler's message type; the other one is the sub type
     * (error or other notice type, such as USER_HAS_CANCEL_ARCHIVE_EMAIL).
     */

    // message type
    public static final int EMAIL_EXCEPITON_MESSAGE_TYPE = 100;

    /**
     * Message types go in Message.what; subtypes go in arg1. Several values are shared between the
     * two groups, e.g. 101 here and USER_HAS_CANCEL_ARCHIVE_EMAIL, so a subtype is meaningful only
     * with its message type.
     */
    public static final int IM_EXCEPITON_MESSAGE_TYPE = 101;

    // CANCEL
    public static final int USER_HAS_CANCEL_ARCHIVE_EMAIL = 101;

    /**
     * Codes 300 to 304 belong to IM archiving; the email codes are 100 to 102 and 200 to 240.
     */
    public static final int IM_USER_CANCEL_EXCEPTION = 302;


    // subType of the Email Exception
    // EventHandler progress
    public static final int EMAIL_ARCHIVE_PROGRESS_NO_ERROR = 100;

    public static final int IM_ARCHIVE_PROGRESS_NO_ERROR = 303;
    
    public static final int IM_ARCHIVE_PROGRESS_USER_CANCEL = 304;

    
    public static final int ERROR_NO_MESSAGES_NEED_TO_ARCHIVE_EMAIL = 201;


    public static final int MESSAGE_TO_EML_MESSAGING_EXCEPTION_EMAIL = 202;

    public static final int ERROR_QUERY_MAIN_ACCOUNT_EMAIL = 200;

    // EMLS To Zip
    public static final int ERROR_EMLS_TO_ZIP_IO_EXCEPTION_EMAIL = 222;

    /**
     * err when the folder contains EMLS archive file is not found
     */
    public static final int ERROR_EMLS_TO_ZIP_OUTDIR_NOT_FOUND_EMAIL = 221;


    public static final int ERROR_DELETE_TMP_EMLS_EXCEPTION_EMAIL = 240;


    // FAIL
    public static final int ERROR_FAIL_TO_ARCHIVE_EMAILS = 102;

    public static final int IM_ERROR_FAIL_TO_ARCHIVE = 301;

    public static final int ERROR_FAIL_TO_ARCHIVE = 300;

    // the subType to show which step happened error
    public int mSubExceptionType ;

    public int mExceptionType ;

    
    /**
     * Carries no message, so getMessage() returns null.
     */
    public ArchiveException(int type, int subType) {
        mExceptionType = type;
        mSubExceptionType = subType;
    }

    /**
     * @param type
     * @param errorInfo get error msg for the Exception
     */
    public ArchiveException(int type, String errorInfo) {
        // mSubExceptionType stays 0 here.
        super(errorInfo);
        mExceptionType = type;
    }

    /**
     * Create a {@link ArchiveException} with a custom error message.
     * @param error The string error message to return with the exception
     */
    public ArchiveException(String error) {
        // Both mExceptionType and mSubExceptionType stay 0, so callers must rely on the message
        // text.
        super(error);
    }

    public ArchiveException(String error, Throwable cause) {
        super(error, cause);
    }

    public int getExceptionType() {
        return mExceptionType;
    }

}
