/*
 * Reads the phone's SMS and MMS messages for backup, one message per call, filtered by the folders
 * and time ranges in a ReadParam. The constructor runs both content-provider queries at once and
 * keeps two cursors, each sorted oldest first, plus one read counter for each cursor. Each readSms
 * or readMms call turns the cursor row at its counter into an SmsContent or MmsContent and then
 * advances the counter. For each message it also looks up contact names, and for MMS it runs extra
 * queries for the addresses and parts. The getXxxLeaves methods report how many rows remain, and
 * close releases both cursors once reading is finished.
 */
package com.netease.rpmms.im.service;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;

import com.netease.rpmms.im.engine.Contact;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class SmsMmsBackRead {
  /**
   * Index of the next cursor row readMms will read. It starts at 0 after doQuery and moves forward
   * by one only when a read succeeds.
   */
  private int mCurrMms;
  private int mCurrSms;
  private Context mContext;
  private Cursor mCursorMms;
  private Cursor mCursorSms;
  /**
   * Filter for the queries. The constructor may change its type field, so the caller's object is
   * changed too.
   */
  XmsBackUpTransaction.ReadParam mReadParam;
  /**
   * Scopes the contact lookups in readNameByNumber to this account.
   */
  private long mAccountId;

  private final boolean PROTOCOL_TEST = false;
  /**
   * testReadSms and testReadMms stop after this many records, with ids running from 1 to 500.
   */
  private final int PROTOCOL_TEST_COUNTS = 500;

  /**
   * readAddress skips any address row holding exactly this value, so it never appears in a
   * message's address list.
   */
  public static final String FROM_INSERT_ADDRESS_TOKEN_STR = "insert-address-token";
  // Definition of the various message type.
  public static final int FROM = 0x89;
  public static final int TO = 0x97;

  /**
   * One MMS record. mDate is in milliseconds, mAddress is a comma-separated list of numbers, and
   * mName holds the matching names joined by semicolons.
   */
  public class MmsContent {
    public class FileInfo {
      public String fileName;
      public String mimeType;
      /**
       * For a text part this is the byte length of its text. For a file part it is the size of the
       * file at the part's _data path.
       */
      public long fileLen;
      public InputStream in;
    }

    public long mId;
    public String mName;
    public long mDate;
    public int mRead;
    public int mFolder;
    public String mAddress;
    public Vector<FileInfo> mFiles = new Vector<FileInfo>();
  }

  /**
   * One SMS record. mAddress holds the provider's address with commas turned into semicolons, and
   * mFolder uses the backup numbering set in readSms.
   */
  public class SmsContent {
    public long mId;
    public String mName;
    public long mDate;
    public int mRead;
    public int mFolder;
    public String mAddress;
    public String mBody;
  }

  public SmsMmsBackRead(Context context, XmsBackUpTransaction.ReadParam param,
      long accountId) {
    mContext = context;
    mAccountId = accountId;
    mReadParam = param;

    // 1: 短信, 2: 彩信, 其他情况一律按全部处理
    if (mReadParam.type != 1
        && mReadParam.type != 2) {
      // The type acts as a bit mask: 1 is SMS and 2 is MMS. Any other value becomes 3 (1|2), which
      // enables both queries. For example, type 0 becomes 3, so both querySms and queryMms run.
      mReadParam.type = 3;
    }

    doQuery();
  }

  /**
   * SMS is queried before MMS. Either cursor stays null when its bit is not set in type. Both
   * counters reset to 0, so the first reads return row 0.
   */
  private void doQuery() {
    querySms();
    queryMms();

    if (mCursorSms != null) {
      mCursorSms.moveToPrevious();
    }

    if (mCursorMms != null) {
      mCursorMms.moveToPrevious();
    }

    mCurrMms = mCurrSms = 0;
  }

  private void queryMms() {
    // Returns early unless bit 2 is set, which leaves mCursorMms null; readMms then returns null
    // and getMmsCounts returns 0.
    if ((mReadParam.type & 2) != 2) {
      return;
    }

    StringBuilder sb = new StringBuilder();

    // 构造查询语句
    if (mReadParam.mms_inbox_start_time >= 0
        && mReadParam.mms_inbox_end_time >= 0) {
      // mms收件箱
      sb.append(" msg_box = 1 ");
      if (mReadParam.mms_inbox_start_time > 0) {
        sb.append(" AND date >= " + mReadParam.mms_inbox_start_time / 1000);
      }
      if (mReadParam.mms_inbox_end_time > 0) {
        sb.append(" AND date <= " + mReadParam.mms_inbox_end_time / 1000);
      }
    }

    if (mReadParam.mms_outbox_start_time >= 0
        && mReadParam.mms_outbox_end_time >= 0) {
      // mms发件箱
      if (sb.length() > 0) {
        // Folder clauses are joined by OR. Because SQL binds AND tighter than OR, each date range
        // stays tied to its own msg_box term.
        sb.append(" OR ");
      }
      sb.append(" msg_box = 2 ");
      if (mReadParam.mms_outbox_start_time > 0) {
        sb.append(" AND date >= " + mReadParam.mms_outbox_start_time / 1000);
      }
      if (mReadParam.mms_outbox_end_time > 0) {
        sb.append(" AND date <= " + mReadParam.mms_outbox_end_time / 1000);
      }
    }

    if (mReadParam.mms_draft_start_time >= 0
        && mReadParam.mms_draft_end_time >= 0) {
      // mms草稿箱
      if (sb.length() > 0) {
        sb.append(" OR ");
      }
      sb.append(" msg_box = 3 ");
      if (mReadParam.mms_draft_start_time > 0) {
        sb.append(" AND date >= " + mReadParam.mms_draft_start_time / 1000);
      }
      if (mReadParam.mms_draft_end_time > 0) {
        sb.append(" AND date <= " + mReadParam.mms_draft_end_time / 1000);
      }
    }

    // 执行查询
    Uri uriMmsSms = Uri.parse("content://mms");
    // Sorting by date ASC makes readMms return the oldest messages first. If no folder qualifies,
    // the selection is an empty string.
    mCursorMms = mContext.getContentResolver().query(uriMmsSms, null,
        sb.toString(), null, "date ASC");
  }

  private void querySms() {
    if ((mReadParam.type & 1) != 1) {
      return;
    }

    StringBuilder sb = new StringBuilder();

    // 构造查询语句
    if (mReadParam.sms_inbox_start_time >= 0
        && mReadParam.sms_inbox_end_time >= 0) {
      // sms收件箱
      sb.append(" type = 1 ");
      if (mReadParam.sms_inbox_start_time > 0) {
        sb.append(" AND date >= " + mReadParam.sms_inbox_start_time);
      }
      if (mReadParam.sms_inbox_end_time > 0) {
        sb.append(" AND date <= " + mReadParam.sms_inbox_end_time);
      }
    }

    if (mReadParam.sms_outbox_start_time >= 0
        && mReadParam.sms_outbox_end_time >= 0) {
      // sms发件箱
      if (sb.length() > 0) {
        sb.append(" OR ");
      }

      sb.append(" type = 2 ");
      if (mReadParam.sms_outbox_start_time > 0) {
        sb.append(" AND date >= " + mReadParam.sms_outbox_start_time);
      }
      if (mReadParam.sms_outbox_end_time > 0) {
        sb.append(" AND date <= " + mReadParam.sms_outbox_end_time);
      }
    }

    if (mReadParam.sms_draft_start_time >= 0
        && mReadParam.sms_draft_end_time >= 0) {
      // sms草稿箱
      if (sb.length() > 0) {
        sb.append(" OR ");
      }
      sb.append(" type = 3 ");
      if (mReadParam.sms_draft_start_time > 0) {
        sb.append(" AND date >= " + mReadParam.sms_draft_start_time);
      }
      if (mReadParam.sms_draft_end_time > 0) {
        sb.append(" AND date <= " + mReadParam.sms_draft_end_time);
      }
    }
    Uri uri = Uri.parse("content://sms");
    // Rows come back oldest first, the same order as the MMS cursor.
    mCursorSms = mContext.getContentResolver().query(uri, null,
        sb.toString(), null, "date ASC");
  }

  /*
   * 读取mms的收发地址，多个地址以逗号分隔
   */
  private String readAddress(MmsContent content) {
    if (content == null) {
      return null;
    }
    String numbers = null;
    // The address rows for message mId come from the per-message addr URI, further limited to rows
    // whose msg_id matches.
    String selectionAdd = new String("msg_id='" + Long.toString(content.mId)
        + "'");
    String uriStr = "content://mms/" + content.mId + "/addr";
    Uri uriAddress = Uri.parse(uriStr);
    Cursor cAdd = mContext.getContentResolver().query(uriAddress, null,
        selectionAdd,
        null, null);
    // Puts the cursor before its first row, so the loop's first moveToNext lands on row 0.
    cAdd.moveToPrevious();

    // 收件箱(msg_box = 1)排除收件人地址，其余文件夹排除发件人地址
    StringBuffer numBuf = new StringBuffer();
    while (cAdd.moveToNext()) {
      String strAddr = cAdd.getString(cAdd.getColumnIndex("address"));
      int intType = cAdd.getInt(cAdd.getColumnIndex("type"));
      if (FROM_INSERT_ADDRESS_TOKEN_STR.equals(strAddr)) {
        continue;
      }
      // mFolder still holds the raw msg_box value here, because readMms calls this before
      // remapping it. For the inbox (1), rows whose type is TO are dropped. For every other
      // folder, rows whose type is FROM are dropped. The kept numbers are joined with commas,
      // giving "" when none are kept.
      if ((content.mFolder == 1 && intType != TO)
          || (content.mFolder != 1 && intType != FROM)) {
        if (numBuf.length() > 0) {
          numBuf.append(",");
        }
        numBuf.append(strAddr);
      }
    }
    cAdd.close();
    numbers = numBuf.toString();
    return numbers;
  }

  /**
   * 读取mms文件
   */
  private boolean readFile(MmsContent content) {
    // Returns false only when content or its file list is null. Otherwise it returns true, even
    // when the message has zero parts.
    if (content == null) {
      return false;
    }
    if (content.mFiles == null) {
      return false;
    }

    // 根据mms id查询数据库，就可以得到附件数据
    String selectionPart = new String("mid='" + content.mId + "'");
    Uri uri = Uri.parse("content://mms/part");
    Cursor cursor = mContext.getContentResolver().query(uri, null,
        selectionPart, null, null);

    if (cursor.moveToFirst()) {

      do {
        MmsContent.FileInfo info = content.new FileInfo();
        info.fileName = cursor.getString(cursor.getColumnIndex("cl"));
        info.mimeType = cursor.getString(cursor.getColumnIndex("ct"));

        String partId = cursor.getString(cursor.getColumnIndex("_data"));
        // A null _data marks a text part whose content sits in the "text" column. getBytes uses
        // the platform default charset, so "hi" gives 2 bytes and fileLen 2.
        if (partId == null) {
          String body = cursor.getString(cursor.getColumnIndex("text"));
          byte[] bodyByte = body.getBytes();
          info.in = new ByteArrayInputStream(bodyByte);
          info.fileLen = bodyByte.length;
          content.mFiles.add(info);
        } else {
          // 通过 _id 得到 uri
          int _id = cursor.getInt(cursor.getColumnIndex("_id"));
          String uriStr = "content://mms/part/" + String.valueOf(_id);
          Uri partUri = Uri.parse(uriStr);

          try {
            File tmpFile = new File(partId);
            info.fileLen = tmpFile.length();
            info.in = mContext.getContentResolver().openInputStream(partUri);
          } catch (IOException e) {
            e.printStackTrace();
          }

          // The part is added even when opening threw. In that case in stays null and fileLen
          // still holds the file size.
          content.mFiles.add(info);
        }

      } while (cursor.moveToNext());
    }
    cursor.close();
    return true;
  }

  /**
   * Splits the comma list and normalizes each number with formatNumber_Filter86. It then takes the
   * first matching contact for this account and joins the names with ";". Semicolons inside names
   * are removed so the separator stays unambiguous. A number with no contact still adds its
   * separator, so positions line up: for "A,B" where only B matches "Bob", the result is ";Bob". A
   * null input gives "".
   */
  private String readNameByNumber(String numbers) {
    StringBuffer sb = new StringBuffer();

    if (numbers != null) {
      String[] split = numbers.split(",");
      for (int i = 0; i < split.length; ++i) {
        if (i > 0) {
          sb.append(";");
        }
        String tn = FormatUtil.formatNumber_Filter86(split[i]);
        Contact contact = RpmmsContactListManager.getFirstContactsByMobile(
            mContext, tn, mAccountId);
        if (contact != null) {
          sb.append(contact.getName().replace(";", ""));
        }
      }
    }

    return sb.toString();
  }

  /**
   * Checks for null and for an already-closed cursor, so repeated calls and calls for a type that
   * was never queried do nothing.
   */
  protected void close() {
    if (mCursorSms != null && !mCursorSms.isClosed()) {
      mCursorSms.close();
    }

    if (mCursorMms != null && !mCursorMms.isClosed()) {
      mCursorMms.close();
    }
  }

  /**
   * 返回彩信总条数
   */
  public int getMmsCounts() {
    return mCursorMms != null ? mCursorMms.getCount() : 0;
  }

  /**
   * 返回剩余未读取的彩信条数
   */
  public int getMmsLeaves() {
    // Total rows minus the rows already read. For example, 10 MMS rows with 3 read gives 7.
    return getMmsCounts() - mCurrMms;
  }

  /**
   * 返回手机短信总条数
   */
  public int getSmsCounts() {
    return mCursorSms != null ? mCursorSms.getCount() : 0;
  }

  /**
   * 返回剩余未读取的短信条数
   */
  public int getSmsLeaves() {
    return getSmsCounts() - mCurrSms;
  }

  public MmsContent testReadMms() {
    // The counter increments before the limit check, so the ids run from 1 to 500 and the 501st
    // call returns null. mRead alternates between 1 and 0, and the date is the thread's running
    // time in milliseconds.
    ++mCurrMms;

    if (mCurrMms > PROTOCOL_TEST_COUNTS) {
      // finish
      return null;
    }

    MmsContent sc = new MmsContent();
    sc.mId = mCurrMms;
    sc.mName = "test";
    sc.mAddress = "1383838543" + mCurrMms;
    sc.mDate = SystemClock.currentThreadTimeMillis();
    sc.mRead = mCurrMms % 2;
    sc.mFolder = 1;

    return sc;
  }

  public MmsContent readMms() {
    if (mCursorMms == null) {
      return null;
    }

    // Returns null when the counter has passed the last row. The counter is not advanced in that
    // case, so later calls keep returning null.
    if (mCursorMms.moveToPosition(mCurrMms) == false) {
      return null;
    }

    // 根据mms id查询数据库，就可以得到附件数据
    MmsContent sc = new MmsContent();
    sc.mId = mCursorMms.getLong(mCursorMms.getColumnIndex("_id"));
    // MMS dates are stored in seconds and are multiplied by 1000 to match the SMS millisecond
    // dates.
    sc.mDate = mCursorMms.getLong(mCursorMms.getColumnIndex("date")) * 1000;
    sc.mRead = (int) mCursorMms.getLong(mCursorMms.getColumnIndex("read"));
    sc.mFolder = (int) mCursorMms.getLong(mCursorMms.getColumnIndex("msg_box"));
    // Must run before the folder switch below, because readAddress chooses which addresses to keep
    // by the raw msg_box value.
    sc.mAddress = readAddress(sc);
    sc.mName = readNameByNumber(sc.mAddress);
    readFile(sc);

    // 系统文件夹编号转换为备份用的文件夹编号
    switch (sc.mFolder) {
    case 1:
      sc.mFolder = 2;
      break;
    case 2:
      sc.mFolder = 1;
      break;
    case 3:
      sc.mFolder = 3;
      break;
    default:
      break;
    }

    ++mCurrMms;
    return sc;
  }

  public SmsContent testReadSms() {
    ++mCurrSms;

    if (mCurrSms > PROTOCOL_TEST_COUNTS) {
      // finish
      return null;
    }

    SmsContent sc = new SmsContent();
    sc.mId = mCurrSms;
    sc.mName = "test";
    sc.mAddress = "1234567890";
    sc.mBody = "test" + mCurrSms;
    sc.mDate = SystemClock.currentThreadTimeMillis();
    sc.mRead = mCurrSms % 2;
    sc.mFolder = 1;

    return sc;
  }

  public SmsContent readSms() {
    if (mCursorSms == null) {
      return null;
    }

    if (mCursorSms.moveToPosition(mCurrSms) == false) {
      return null;
    }

    SmsContent sc = new SmsContent();
    sc.mId = mCursorSms.getLong(mCursorSms.getColumnIndex("_id"));
    sc.mBody = mCursorSms.getString(mCursorSms.getColumnIndex("body"));
    sc.mDate = mCursorSms.getLong(mCursorSms.getColumnIndex("date"));
    sc.mRead = (int) mCursorSms.getLong(mCursorSms.getColumnIndex("read"));

    String numbers = mCursorSms.getString(mCursorSms.getColumnIndex("address"));
    // A null address is logged and replaced with "", so the name lookup and the replace below work
    // on an empty string. That gives an empty name and an empty address.
    if (numbers == null) {
      RpmmsLog.d("SmsMmsBackRead", "numbers is null!", 4369);
      numbers = "";
    }

    sc.mName = readNameByNumber(numbers);
    try {
      sc.mAddress = numbers.replace(",", ";"); // 替换掉逗号
    } catch (NullPointerException e) {
      RpmmsLog.d("SmsMmsBackRead", "error message:" + e.getMessage(), 4369);
      RpmmsLog.d("SmsMmsBackRead", "sc.mDate :" + sc.mDate, 4369);
      e.printStackTrace();
    }

    // Uses the same folder mapping as readMms: 1 becomes 2, 2 becomes 1, 3 stays 3, and other
    // values leave mFolder at its default of 0.
    int intFolder = (int) mCursorSms.getLong(mCursorSms
        .getColumnIndex("type"));
    switch (intFolder) {
    case 1:
      sc.mFolder = 2;
      break;
    case 2:
      sc.mFolder = 1;
      break;
    case 3:
      sc.mFolder = 3;
      break;
    default:
      break;
    }
    ++mCurrSms;
    return sc;
  }
}
