/*
 * Static helpers for the login code: cancelling app notifications by id, deciding whether the
 * bound email account has changed, and compressing or decompressing byte arrays and files with
 * zlib or zip. They also convert Base64 text, build an email account record from the content
 * provider, read SIM and phone details, and copy settings from AccountConfig into AccountConfigEx.
 * The methods share no mutable state that matters to callers; they share only the buffer
 * constants. CHECK_ERR is used by compressfile and uncompressfile to turn any non-OK zlib status
 * into an exception. Compress produces zlib data that UnCompress reads back, up to MAXLENGTH
 * bytes.
 */
package com.netease.rpmms.login;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.netease.rpmms.app.RpmmsApp;
import org.apache.commons.codec.binary.Base64;
import com.netease.rpmms.email.provider.EmailContent;
import com.netease.rpmms.im.service.RpmmsLog;
import com.netease.rpmms.loginex.AccountConfigEx;
import com.jcraft.jzlib.JZlib;
import com.jcraft.jzlib.ZInputStream;
import com.jcraft.jzlib.ZOutputStream;
import com.jcraft.jzlib.ZStream;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import junit.framework.Assert;

public class AndroidUtil {

    /**
     * A null or empty path returns false without calling RpmmsLog; otherwise the result is
     * whatever zipLogFile reports.
     */
    public static boolean tryZipLogFile(String logPath) {
        return (logPath != null && logPath.length() > 0) ? RpmmsLog.zipLogFile(logPath) : false;
    }

    /*
     * 内存不足通知
     */
    public static void cancelLowMemoryNotification(Context context) {
        // The id is looked up in AccountConfigEx on every call, and the other cancel helpers below
        // follow the same pattern.
        cancelNotificationById(context, AccountConfigEx.getLowMemoryNotificationId(context));
    }

    /*
     * 提醒关闭流量通知
     */
    public static void cancelFlowNotification(Context context) {
        cancelNotificationById(context, AccountConfigEx.getFlowNotificationId(context));
    }

    /*
     * rpmms 连接状态通知
     */
    public static void cancelRpmmsConnectionSatusNotification(Context context) {
        cancelNotificationById(context, AccountConfigEx.getRpmmsConnectionSatusNotificationId(context));
    }

    /*
     * email通知
     */
    public static void cancelEmailNotification(Context context) {
        cancelNotificationById(context, AccountConfigEx.getEmailNotificationId(context));
    }

    /*
     * IM通知
     */
    public static void cancelIMNotification(Context context) {
        cancelNotificationById(context, AccountConfigEx.getIMNotificationId(context));
    }

    public static void cancelNotificationById(Context context, int notificationId) {
        NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling an id that has no posted notification does nothing, so these helpers can be
        // called unconditionally.
        mNotificationManager.cancel(notificationId);
    }


    public static void cancelNotifications(Context context, int startId, int endId) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Both bounds are inclusive, so startId 10 and endId 16 cancel seven ids; a startId above
        // endId cancels nothing.
        for(int iCounter = startId; iCounter <= endId; iCounter ++){
            mNotificationManager.cancel(iCounter);
        }
    }

    public static void cancelAllNotifications(Context context) {
        // 0x000A to 0x0010 is 10 through 16, so seven ids are cancelled in one pass.
        cancelNotifications(context, 0x000A, 0x0010 );
    }


    /*
     * 检查邮箱的变更
     *
     * @return
     */
    public static boolean checkBoundEMailChange(Context context, String loginedAccountSection, String BoundPhoneNumber) {
        // A missing phone number or section is treated as "no change", so callers get false rather
        // than an exception.
        if(TextUtils.isEmpty(BoundPhoneNumber) || TextUtils.isEmpty(loginedAccountSection)){
            return false;
        }

        // The check only applies to the section currently stored as logged in; any other section
        // gets false.
        if(!loginedAccountSection.equals(AccountConfigEx.getLoginSection(context))){
            //当前切换到了另外一个section,应用不做处理
            return false;
        }

        // 原来的邮箱应用不需要变更
        if((AccountConfigEx.getAccountNumberService(context) == null
                || AccountConfigEx.getAccountEMailService(context) == null)
                || !BoundPhoneNumber.equalsIgnoreCase(AccountConfigEx.getAccountNumberService(context))) {
            // Returns true when either stored service value is missing, or when the bound number
            // differs (ignoring case) from the stored service number.
            return true;
        }

        // Otherwise reports a change only if the local number and email both exist, the local
        // number matches the bound number, and the local email differs from the service email. For
        // example, local a@x and service b@x give true.
        return (AccountConfigEx.getAccountNumber(context) != null && AccountConfigEx.getAccountEMail(context) != null)
        && (AccountConfigEx.getAccountNumber(context).equalsIgnoreCase(BoundPhoneNumber)
                && (!AccountConfigEx.getAccountEMail(context).equalsIgnoreCase(AccountConfigEx.getAccountEMailService(context))));
    }

    /*
     * 本地压缩功能（算法：Z）
     * @param byteArray
     *                  压缩原文件
     * @param iLevel
     *                  压缩级别（0至9）
     * @param bufferlen
     *                  压缩前后文件容量
     * @return
     *                  压缩后文件
     */

    private static final int BUFFERSIZE = 1024;// buffer
    /**
     * 100 * 1024 = 102400 bytes, the largest output UnCompress will accept.
     */
    private static final int MAXLENGTH = 100 * BUFFERSIZE;// max buffer
    static int resLen = 0;

    /**
     * Any status other than Z_OK prints the zlib message and throws an IllegalStateException, so
     * callers never see an error status returned.
     */
    static void CHECK_ERR(ZStream zstream, int err, String msg) {
        if (err != JZlib.Z_OK) {
            if (zstream.msg != null)
                System.out.print(zstream.msg + " ");
            System.out.println(msg + " error: " + err);
            throw new IllegalStateException(msg + " error: " + err);
        }
    }

    /**
     * The result is a complete zlib stream of byteArray at level iLevel (0 to 9). bufferlen must
     * hold the whole deflated output, including header and trailer, or an IllegalStateException is
     * thrown.
     */
    public static byte[] compressfile(byte[] byteArray, int iLevel,
            int bufferlen) {
        int err;
        ZStream zstream = new ZStream();
        // compr is a scratch buffer of bufferlen bytes; only the first total_out bytes are
        // returned.
        byte[] compr = new byte[bufferlen];

        err = zstream.deflateInit(iLevel);
        CHECK_ERR(zstream, err, "deflateInit");

        // Input and output start at index zero of the caller's array and of compr; deflate
        // advances both indices itself.
        zstream.next_in = byteArray;
        zstream.next_in_index = 0;
        zstream.next_out = compr;
        zstream.next_out_index = 0;

        // Stops once all input is consumed or the output count reaches bufferlen. If the output
        // fills the bufferlen array first, finishing the stream reports an error.
        while (zstream.total_in != byteArray.length
                && zstream.total_out < bufferlen) {
            // avail_in and avail_out are used up by each call, so they are reset to one byte every
            // pass.
            zstream.avail_out = 1; /* force small buffers */
            zstream.avail_in = 1; /* force small buffers */
            err = zstream.deflate(JZlib.Z_NO_FLUSH);
            CHECK_ERR(zstream, err, "deflate");
        }

        // Finish the stream, still forcing small buffers:
        while (true) {
            // With total_out at bufferlen, compr has no room left; the next byte would go past its
            // end, so the error is raised first.
            if (zstream.total_out >= bufferlen)
                CHECK_ERR(zstream, JZlib.Z_BUF_ERROR, "deflate");
            zstream.avail_out = 1;
            // Z_STREAM_END means the trailer has been written; Z_OK means more output is pending,
            // so the loop gives it one more byte.
            err = zstream.deflate(JZlib.Z_FINISH);
            if (err == JZlib.Z_STREAM_END)
                break;
            CHECK_ERR(zstream, err, "deflate");
        }

        // deflateEnd releases the stream's internal state; any status other than Z_OK throws.
        err = zstream.deflateEnd();
        CHECK_ERR(zstream, err, "deflateEnd");

        // total_out is a long but never exceeds bufferlen here, so the int cast keeps the exact
        // length.
        byte[] myByte = new byte[(int) zstream.total_out];
        System.arraycopy(compr, 0, myByte, 0, myByte.length);
        return myByte;
    }

    /*
     * 压缩
     *
     * @param b
     * @return
     * @throws IOException
     */
    public static byte[] Compress(byte[] b) throws IOException {

        // b is deflated at Z_BEST_COMPRESSION into memory. Any IOException is printed and then
        // rethrown to the caller.
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ZOutputStream zos = new ZOutputStream(baos, JZlib.Z_BEST_COMPRESSION);

            DataOutputStream dos = new DataOutputStream(zos);

            dos.write(b);
            dos.flush();
            // Closing zos finishes the deflate stream and writes its trailer into baos; reading
            // baos before this would give a truncated stream.
            zos.close();

            byte[] myByte = baos.toByteArray();
            baos.close();
            return myByte;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;

        }
    }

    /**
     * Same as Compress(byte[]) but deflates only len bytes starting at off. Bad bounds make write
     * throw IndexOutOfBoundsException.
     */
    public static byte[] Compress(byte[] b, int off, int len) throws IOException {

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ZOutputStream zos = new ZOutputStream(baos, JZlib.Z_BEST_COMPRESSION);

            DataOutputStream dos = new DataOutputStream(zos);

            dos.write(b, off, len);
            dos.flush();
            zos.close();

            byte[] myByte = baos.toByteArray();
            baos.close();
            return myByte;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }



    public static InputStream String2InputStream(String str) {
        // getBytes() uses the platform default charset, so readers must decode with the same
        // charset; a null str throws NullPointerException.
        return new ByteArrayInputStream(str.getBytes());
    }

    /*
     * 解压缩
     *
     * @param compressed
     *            压缩文件数组
     * @return 解压缩后数组
     * @throws IOException
     *
     */
    public static byte[] UnCompress(byte[] compressed) throws IOException {
        // 设置缓冲区大小
        byte[] data = new byte[MAXLENGTH];
        // Decompressed bytes go into the fixed MAXLENGTH buffer in reads of at most BUFFERSIZE
        // bytes; an IOException is printed and rethrown.
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(compressed);
            ZInputStream zis = new ZInputStream(bais);

            DataInputStream dis = new DataInputStream(zis);
            int lenPart = 0;
            int lenTotal = 0;
            while (true) {
                // When the buffer is full, one more byte is probed. Exactly 102400 bytes of output
                // pass, because the probe returns -1; a 102401st byte throws.
                if (lenTotal >= data.length) {
                    if (dis.read() != -1) {
                        throw new IOException("uncompressed data exceeds " + MAXLENGTH + " bytes");
                    }
                    break;
                }
                // Math.min keeps each read inside the remaining space. A read may return fewer
                // bytes than asked, so lenTotal accumulates across passes.
                lenPart = dis.read(data, lenTotal, Math.min(BUFFERSIZE, data.length - lenTotal));
                if (lenPart == -1) {
                    break;
                }
                lenTotal += lenPart;
            }

            // The result is trimmed to lenTotal, so empty compressed content gives a zero-length
            // array.
            byte[] mybyte = new byte[lenTotal];
            System.arraycopy(data, 0, mybyte, 0, lenTotal);

            dis.close();
            zis.close();
            bais.close();

            return mybyte;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * 文件压缩
     *
     * @param dstFile
     * @param targetFile
     * @return
     * @throws IOException
     */
    public static boolean ZipFile(File dstFile, File targetFile)
            throws IOException {
        // The source is opened before the destination, so a missing source throws
        // FileNotFoundException before dstFile is created.
        FileInputStream fis = new FileInputStream(targetFile);
        FileOutputStream fos = null;
        try {
        fos = new FileOutputStream(dstFile);
        // The output is a raw zlib stream at best compression, readable by ZInputStream, not a zip
        // archive with entries.
        ZOutputStream gzos = new ZOutputStream(fos, JZlib.Z_BEST_COMPRESSION);
        int count;
        byte data[] = new byte[BUFFERSIZE];
        while ((count = fis.read(data)) > 0) {
            gzos.write(data, 0, count);
        }
        // These streams are closed explicitly on success; the finally block closes them again, and
        // closing an already closed stream does no harm here.
        fis.close();
        gzos.flush();
        gzos.close();
        fos.flush();
        fos.close();
        } finally {
            closeQuietly(fis);
            closeQuietly(fos);
        }
        // Returns true whenever no exception escapes; failures reach the caller as IOException.
        return true;
    }

    public static String base64Encode(String plainText) {
        if (plainText == null) {
            return null;
        }
        // A null input gives null. Bytes come from the default charset, and base64Decode decodes
        // with the same charset, so the pair round-trips on one device.
        return new String(Base64.encodeBase64(plainText.getBytes()));
    }

    public static String base64Decode(String base64Text) {
        if (base64Text == null) {
            return null;
        }
        // The decoded bytes are read as default-charset text, so binary content that is not valid
        // text may not survive.
        return new String(Base64.decodeBase64(base64Text.getBytes()));
    }

    /**
     * 从输入流中获取字符串
     *
     * @param in
     * @return
     * @throws IOException
     */
    public static String inputStream2String(InputStream in) throws IOException {
        // Lines are read with the default charset. Each line gets "\n", so CR LF endings become LF
        // and a last line without a newline gains one; an empty stream gives "". The stream is
        // left open.
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        StringBuffer str = new StringBuffer();
        String line = null;
        while ((line = br.readLine()) != null) {
            str.append(line).append("\n");
        }
        return str.toString();
    }

    /**
     * 创建EMAIL账户
     *
     * @param accountEMail
     * @param accountPassword
     * @return
     */
    static public EmailContent.Account createEMailAccount(Context context, String accountEMail,
            String accountPassword, String mBindedPhoneEmailAddress) {
        // A null address fails the assertion with AssertionFailedError before any parsing.
        Assert.assertNotNull("account email must not be null", accountEMail);
        EmailContent.Account account = null;
        // The address is split at "@". Without "@", emailParts[1] throws
        // ArrayIndexOutOfBoundsException; with several "@", only the first two parts are used.
        String[] emailParts = accountEMail.split("@");
        String email = emailParts[0].trim();
        String domain = emailParts[1].trim();

        // 查询条件
        StringBuilder selection = new StringBuilder("bindedPhonemailAddress"
                + " = ? ");
        // "collate nocase" makes both comparisons case-insensitive in SQLite, so the lookup
        // matches addresses regardless of letter case.
        selection.append( " " + "collate nocase");
        selection.append(" AND " + "emailAddress" + "= ? ");
        selection.append(" " + "collate nocase");
        // String.valueOf turns a null bound address into the text "null", so the query then
        // matches only rows holding that literal.
        String[] selectionArgs = new String[] {
                String.valueOf(mBindedPhoneEmailAddress), accountEMail
        };

        Cursor cursor = context.getContentResolver().query(EmailContent.Account.CONTENT_URI,
                                                            EmailContent.Account.ID_PROJECTION,
                                                           selection.toString(), selectionArgs, null);
        // Only the first matching row is used if several accounts match.
        if (cursor != null && cursor.getCount() > 0){
            cursor.moveToFirst();
            // The first projected column is read as the row id passed to restoreAccountWithId.
            long id = cursor.getLong(0);
            account = EmailContent.Account.restoreAccountWithId(context, id);
            // The receive-side host settings are loaded separately using the key stored on the
            // account.
            account.mHostAuthRecv = EmailContent.HostAuth.restoreHostAuthWithId(context, account.mHostAuthKeyRecv);
            cursor.close();
            account.setEmailAddress(accountEMail);
            try {
                String loginName = email + ":" + accountPassword;
                URI uri2 = new URI("nmmp", loginName, domain, -1, null, null, null);
                account.setStoreUri(context, uri2.toString());
                account.setSenderUri(context, uri2.toString());
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }

            // The found account is marked enabled and main, and it points at itself through
            // mBelongtoAccount.
            account.mIsEnable = true;
            account.mIsMainAccount = true;
            account.mBelongtoAccount = account.mId;

            String mDefaultRingtone = "content://settings/system/notification_sound";


            account.setRingtone(mDefaultRingtone);
            account.setSyncInterval(-1);
            account.setFlags(1);

        } else {
            // A cursor with zero rows still has to be closed; a null cursor also falls into this
            // branch.
            if (cursor != null) {
                cursor.close();
            }

            RpmmsLog.e("createEMailAccount", "!!!!!!!!!!!!!!!!!!!!not Found when to query!!!!!!!!!!!!!!!!!!!!!!!!",
                    4369);

             // A fresh in-memory account carries only the address, the bound address, the URIs and
             // the sync interval; it has no id yet.
             account = new EmailContent.Account();
            account.setEmailAddress(accountEMail);
            account.mBindedPhoneEmailAddress = mBindedPhoneEmailAddress;

            try {
                String loginName = email + ":" + accountPassword;
                URI uri2 = new URI("nmmp", loginName, domain, -1, null, null, null);
                account.setStoreUri(context, uri2.toString());
                account.setSenderUri(context, uri2.toString());
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            account.setSyncInterval(-1);
        }

        if (account != null) {
            // Both branches end with the account flagged as the default.
            account.setDefaultAccount(true);
        }

        return account;
    }

    /**
     * 文件压缩
     *
     * @param targetFile
     * @param dstFile
     * @param level
     * @return
     */
    public static boolean zip(File targetFile, File dstFile, int level) {
        // Returns false for a missing source or for any exception while zipping, and true only
        // after the archive is closed.
        boolean ret = false;

        if (!targetFile.exists())
            return ret;

        // getParentFile() is null for a bare file name, which would throw here; mkdir creates only
        // one missing directory level.
        File dstDir = dstFile.getParentFile();
        if (!dstDir.exists())
            dstDir.mkdir();

        FileInputStream fis = null;
        FileOutputStream fos = null;
        ZipOutputStream gzos = null;
        try {
            fis = new FileInputStream(targetFile);
            fos = new FileOutputStream(dstFile);
            // The archive holds a single entry named after the source file, with no directory
            // part.
            gzos = new ZipOutputStream(fos);

            int count;
            byte data[] = new byte[1024];

            ZipEntry entry = new ZipEntry(targetFile.getName());
            gzos.putNextEntry(entry);

            while ((count = fis.read(data)) > 0) {
                gzos.write(data, 0, count);
            }

            // closeEntry finishes the entry's data before close writes the archive's central
            // directory.
            gzos.closeEntry();

            fis.close();
            gzos.close();

            ret = true;

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            // closeQuietly skips nulls and only prints close errors, so every stream is attempted
            // even after a failure.
            closeQuietly(fis);
            closeQuietly(gzos);
            closeQuietly(fos);
        }
        return ret;
    }

    /**
     * 文件解压
     *
     * @param targetFile
     * @param dstFile
     */
    public static void unZip(File targetFile, File dstFile) {
        // A missing archive is silently ignored; failures later are printed, not thrown.
        if (!targetFile.exists())
            return;

        // As in zip, a destination without a parent directory makes dstDir null, and only one
        // level is created.
        File dstDir = dstFile.getParentFile();
        if (!dstDir.exists())
            dstDir.mkdir();

        FileInputStream fis = null;
        FileOutputStream fos = null;
        ZipInputStream gzos = null;
        try {
            fis = new FileInputStream(targetFile);
            fos = new FileOutputStream(dstFile);
            gzos = new ZipInputStream(fis);

            int count;
            byte data[] = new byte[1024];
            // position the stream at the first entry before reading its data
            gzos.getNextEntry();
            // Only the first entry is extracted. For an archive with no entries, read returns -1
            // at once and dstFile is left empty.
            while ((count = gzos.read(data)) > 0) {
                fos.write(data, 0, count);
            }

            fis.close();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(gzos);
            closeQuietly(fis);
            closeQuietly(fos);
        }
    }

    private static void closeQuietly(Closeable c) {
        // Null is skipped and an IOException is printed, not thrown, so finally blocks can close
        // several streams in a row.
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Inflates compr into at most bufferlen bytes, feeding one input byte and taking one output
     * byte per call.
     */
    public static byte[] uncompressfile(byte[] compr,
            int bufferlen) {
        int err;
        ZStream zstream = new ZStream();
        byte[] uncompr = new byte[bufferlen];

        err = zstream.inflateInit();
        CHECK_ERR(zstream, err, "inflateInit");

        zstream.next_in = compr;
        zstream.next_in_index = 0;
        zstream.next_out = uncompr;
        zstream.next_out_index = 0;

        // The loop ends at stream end, when bufferlen bytes have been produced, or once bufferlen
        // input bytes are consumed. Output longer than bufferlen is cut off without an error.
        while (zstream.total_out < bufferlen && zstream.total_in < bufferlen) {
            // Both counts are used up each call, so they are reset to one byte every pass.
            zstream.avail_out = 1; /* force small buffers */
            zstream.avail_in = 1; /* force small buffers */
            err = zstream.inflate(JZlib.Z_NO_FLUSH);
            // Z_STREAM_END is not Z_OK, so it must be tested before CHECK_ERR or a normal end of
            // stream would throw.
            if (err == JZlib.Z_STREAM_END)
                break;
            CHECK_ERR(zstream, err, "inflate");
        }

        // inflateEnd releases the inflate state; a status other than Z_OK throws.
        err = zstream.inflateEnd();
        CHECK_ERR(zstream, err, "inflateEnd");

        // The returned array is trimmed to the bytes actually produced.
        byte[] myByte = new byte[(int) zstream.total_out];
        System.arraycopy(uncompr, 0, myByte, 0, myByte.length);
        return myByte;

    }

    /*
     * SIM卡状态
     */
    public enum TSIMStatus {
        ESIM_STATE_UNKNOWN, /* unknown state */
        ESIM_STATE_ABSENT, /* no SIM card is available in the device */
        ESIM_STATE_PIN_REQUIRED, /* locked: requires the user's SIM PIN to unlock */
        ESIM_STATE_PUK_REQUIRED, /* locked: requires the user's SIM PUK to unlock */
        ESIM_STATE_NETWORK_LOCKED, /* locked: requires a network PIN to unlock */
        ESIM_STATE_READY, /* ready: SIM is ready */
    }

    /**
     * 获取SIM卡状态
     *
     * @return
     */
    public static TSIMStatus getSIMStatus(Context context) {
        TelephonyManager telMgr = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Any platform state not listed in the switch stays ESIM_STATE_UNKNOWN.
        TSIMStatus simStatus = TSIMStatus.ESIM_STATE_UNKNOWN;
        switch (telMgr.getSimState()) {
            case TelephonyManager.SIM_STATE_UNKNOWN:
                simStatus = TSIMStatus.ESIM_STATE_UNKNOWN;
                break;

            case TelephonyManager.SIM_STATE_ABSENT:
                simStatus = TSIMStatus.ESIM_STATE_ABSENT;
                break;

            case TelephonyManager.SIM_STATE_PIN_REQUIRED:
                simStatus = TSIMStatus.ESIM_STATE_PIN_REQUIRED;
                break;

            case TelephonyManager.SIM_STATE_PUK_REQUIRED:
                simStatus = TSIMStatus.ESIM_STATE_PUK_REQUIRED;
                break;

            case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
                simStatus = TSIMStatus.ESIM_STATE_NETWORK_LOCKED;
                break;

            case TelephonyManager.SIM_STATE_READY:
                simStatus = TSIMStatus.ESIM_STATE_READY;
                break;
        }

        return simStatus;

    }

    /**
     * 获取手机IMSI码
     */
    static public String getPhoneIMSI(Context context) {
        TelephonyManager phoneMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // getSubscriberId needs the READ_PHONE_STATE permission and can return null when no SIM is
        // available.
        return phoneMgr.getSubscriberId();
    }

    /**
     * 获取手机号
     */
    static public String getPhoneNumber(Context context) {
        TelephonyManager phoneMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // getLine1Number can return null or an empty string when the SIM does not store the
        // number.
        return phoneMgr.getLine1Number();
    }

    public static void update2NewConfig(Context context) {
        // Values are copied from AccountConfig into AccountConfigEx. Email and number are written
        // to both the local and the service slots, so checkBoundEMailChange finds them equal right
        // after migration.
        AccountConfigEx.SetAccountPhoneIMSI(context, AccountConfig.getAccountPhoneIMSI(context));
        AccountConfigEx.SetAccountEMail(context, AccountConfig.getAccountEMail(context));
        AccountConfigEx.SetAccountEMailService(context, AccountConfig.getAccountEMail(context));
        AccountConfigEx.SetAccountNumber(context, AccountConfig.getAccountNumber(context));
        AccountConfigEx.SetAccountNumberService(context, AccountConfig.getAccountNumber(context));
        AccountConfigEx.SetAccountPassword(context, AccountConfig.getAccountPassword(context));
        AccountConfigEx.SetAccountAutoLogin(context, AccountConfig.getAccountAutoLogin(context));
        AccountConfigEx.SetAccountRememberPW(context, AccountConfig.getAccountRememberPW(context));
        AccountConfigEx.SetAccountID(context, AccountConfig.getAccountID(context));
        AccountConfigEx.SetAccountSetupFlag(context, AccountConfig.getAccountSetupFlag(context));
        // Protocol acceptance is set to true regardless of the old settings.
        AccountConfigEx.SetAcceptProtcolFlag(context, true);
    
    
        // The old shortcut is removed before the first-run flag is cleared and the new shortcut is
        // installed.
        RpmmsApp.getApplication(context).deleteErrorShortCut();
        AccountConfigEx.SetFirstRunFlag(context, false);
        RpmmsApp.getApplication(context).installShortCut();
    }

    /**
     * 是否有存储设备
     *
     * @return
     */
    public static boolean hasStorage() {
        // Only MEDIA_MOUNTED counts; a read-only mount or removed media gives false.
        return (Environment.MEDIA_MOUNTED).equals(Environment.getExternalStorageState());
    }
}
