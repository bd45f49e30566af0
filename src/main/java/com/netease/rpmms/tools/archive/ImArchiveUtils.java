/*
 * Builds SQL selections over the im table for the messages of one session that have text and
 * trash=2, with an optional age cutoff, and uses them to delete messages. It also writes those
 * messages to an XML log styled by an XSL stylesheet. writeImXmlFileHead opens a Log element and
 * writeImXmlFileEnd closes it, and both append through writeMessageToFile, as do records from
 * packImArchiveMessage written between them. copyXslToTarget places the stylesheet, which the XML
 * names by XLS_ASSSIST_FILE_NAME, in the same directory.
 */
package com.netease.rpmms.tools.archive;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.netease.rpmms.im.app.messagecenter.MessageCenterConstant;
import com.netease.rpmms.im.provider.rpmms;
import com.netease.rpmms16.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;

public class ImArchiveUtils {

	public static final int IM_ARCHIVE_NO_MESSAGES = 0;
	/**
	 * Sentinel for the days argument of the builders below: when days equals it, no timestamp
	 * condition is added and every matching message of the session is selected.
	 */
	public static final int IM_ARCHIVE_ALL_MESSAGES = -2;

	/**
	 * A projection holding only the id column, enough for a query whose rows are merely counted.
	 */
	public static final String[] IM_TOTAL_COUNT_PROJECTION = new String[] { "_id" };

	/**
	 * Order matters: the IM_CONTENT_*_COLUMN indexes below are positions in this array, and
	 * packImArchiveMessage reads its cursor by those indexes.
	 */
	public static final String[] IM_CONTACT_CHILDREN_PROJECTION = new String[] { "_id",
			"username", "peername", "peernumber", "timestamp",
			"transport", "msg", "orient", };

	public static final int IM_CONTENT_ID_COLUMN = 0;
	public static final int IM_CONTENT_USENAME_COLUMN = 1;
	public static final int IM_CONTENT_PEERNAME_COLUMN = 2;
	public static final int IM_CONTENT_PEERNUMBER_COLUMN = 3;
	public static final int IM_CONTENT_TIMESTAMP_COLUMN = 4;
	public static final int IM_CONTENT_TRANSPORT_COLUMN = 5;
	public static final int IM_CONTENT_MSG_COLUMN = 6;
	public static final int IM_CONTENT_ORIENT_COLUMN = 7;

	public static final String XLS_ASSSIST_FILE_NAME = "rpmmsmessagelog.xsl";

	public static final String IM_ARCHIVE_NAME_PARTIAL = "IM_Archive";

	public static final String IM_ACHIVE_CACHE_DIRECTORY = "/.netease/rpmms/cache/im";

	/**
	 * Returns a complete SELECT rather than a where clause. GROUP BY peername yields one row per
	 * distinct peer name among the matching messages, giving the names whose messages can then be
	 * handled one by one.
	 */
	public static String buildImQueryClause(String curSessionId, long timeSmsToCompare, int days) {
		StringBuilder buffer = new StringBuilder();
		buffer.append("select ").append("_id").append(',').append("username")
				.append(',').append("peername").append(',').append("peernumber");
		buffer.append(" FROM im WHERE (msg NOT NULL");
		// curSessionId is inserted as raw SQL text, unquoted, so it must already be a valid SQL
		// literal.
		buffer.append(" AND sessionid" + "=" + curSessionId);
		buffer.append(" AND trash=2");
		if (days != IM_ARCHIVE_ALL_MESSAGES) {
			// Messages at or before this cutoff match. For days = 7 the cutoff is timeSmsToCompare
			// minus seven MILSECONDOFPERDAY steps; for days = 0 it is timeSmsToCompare itself.
			long timeLimit = timeSmsToCompare - MessageCenterConstant.MILSECONDOFPERDAY * days;
			buffer.append(" AND timestamp<=" + timeLimit);
		}
		buffer.append(")");
		buffer.append(" GROUP BY ").append("peername");

		return buffer.toString();
	}

	/**
	 * Same conditions as buildImQueryClause but as a bare selection with no grouping, suited to
	 * counting or selecting every matching message of the session.
	 */
	public static String buildImTotalSelection(String curSessionId, long timeSmsToCompare, int days) {
		StringBuilder buffer = new StringBuilder();
		buffer.append("msg NOT NULL");
		buffer.append(" AND sessionid" + "=" + curSessionId);
		buffer.append(" AND trash=2");
		if (days != IM_ARCHIVE_ALL_MESSAGES) {
			long timeLimit = timeSmsToCompare - MessageCenterConstant.MILSECONDOFPERDAY * days;
			buffer.append(" AND timestamp<=" + timeLimit);
		}

		return buffer.toString();
	}

	/**
	 * Adds a peername=? placeholder, so callers must pass exactly one selection argument, the peer
	 * name.
	 */
	public static String buildImSlectionByName(String curSessionId, long timeSmsToCompare, int days) {
		StringBuilder buffer = new StringBuilder();
		buffer.append("msg NOT NULL");
		buffer.append(" AND sessionid" + "=" + curSessionId);
		buffer.append(" AND trash=2");
		buffer.append(" AND peername=?");
		if (days != IM_ARCHIVE_ALL_MESSAGES) {
			long timeLimit = timeSmsToCompare - MessageCenterConstant.MILSECONDOFPERDAY * days;
			buffer.append(" AND timestamp<=" + timeLimit);
		}

		return buffer.toString();
	}

	/**
	 * Deletes one peer's matching messages in a single provider call. The same session, time and
	 * days values as the listing query keep the deleted set equal to the listed set.
	 */
	public static void deleteImByPeerName(ContentResolver resolver, String peerName,
			String curSessionId, long timeSmsToCompare, int days) {
		resolver.delete(rpmms.Im.CONTENT_URI,
				buildImSlectionByName(curSessionId, timeSmsToCompare, days),
				new String[] { peerName });
	}

	/**
	 * Issues one delete per id, so n ids cost n provider calls. A null set does nothing, and an
	 * empty set makes no calls.
	 */
	public static void deleteImByIds(ContentResolver resolver, HashSet<Long> ids) {
		if (ids == null) {
			return;
		}
		for (Long id : ids) {
			resolver.delete(rpmms.Im.CONTENT_URI, "_id=" + id, null);
		}
	}

	/**
	 * The timestamp is formatted in the default time zone and appended to IM_Archive, giving
	 * IM_Archive_ followed by year, month, day, hour, minute and second, each preceded by an
	 * underscore.
	 */
	public static String getImZipName(long timeSmsToCompare) {
		SimpleDateFormat format = new SimpleDateFormat("_yyyy_MM_dd_HH_mm_ss");
		return IM_ARCHIVE_NAME_PARTIAL + format.format(new Date(timeSmsToCompare));
	}

	public static String getXmlName(String nameSub) {
		return nameSub.concat(".xml");
	}

	/**
	 * Appends the XML declaration, a stylesheet instruction pointing at XLS_ASSSIST_FILE_NAME in
	 * the same directory, and an open Log tag. It must be the first write to a new file, or the
	 * declaration will not lead the document.
	 */
	public static void writeImXmlFileHead(String path, String fileName, String name)
			throws IOException {
		StringBuffer buff = new StringBuffer();
		buff.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		buff.append("<?xml-stylesheet type=\"text/xsl\" href=\"" + XLS_ASSSIST_FILE_NAME + "\"?>\n");
		buff.append("<Log");
		buff.append(' ');
		buff.append("peername=");
		// The name is escaped before it goes into the peername attribute. A null name comes back
		// null from encodeAttr and is then appended as the text null.
		buff.append('"').append(encodeAttr(name)).append('"');
		buff.append(">");
		writeMessageToFile(path, fileName, buff.toString());
	}

	/**
	 * Closes the Log element opened by writeImXmlFileHead; called once, after every message record
	 * has been appended.
	 */
	public static void writeImXmlFileEnd(String path, String fileName) throws IOException {
		StringBuffer buff = new StringBuffer();
		buff.append("\n");
		buff.append("</Log>");
		writeMessageToFile(path, fileName, buff.toString());
	}

	/**
	 * Copies the raw stylesheet resource into path under XLS_ASSSIST_FILE_NAME, creating path
	 * first if needed.
	 */
	public static void copyXslToTarget(Context context, String path) throws IOException {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = context.getResources().openRawResource(R.raw.rpmmsmessagelog);
			File cacheDir = new File(path);
			if (!cacheDir.exists()) {
				cacheDir.mkdirs();
			}
			try {
				out = new FileOutputStream(path.concat("/").concat(XLS_ASSSIST_FILE_NAME));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				// If the output file cannot be opened, the method returns without copying; the
				// finally block still closes the input stream.
				return;
			}
			byte[] buff = new byte[1024];
			int read = in.read(buff);
			// read returns -1 only at end of stream, so the loop copies in chunks of up to 1024
			// bytes until then.
			while (read >= 0) {
				out.write(buff, 0, read);
				read = in.read(buff);
			}
		} finally {
			if (out != null) {
				out.close();
			}
			if (in != null) {
				in.close();
			}
		}
	}

	/**
	 * Date part of a message timestamp in the default time zone, used for the Message Date
	 * attribute; getImTime supplies the matching time part.
	 */
	public static String getImDate(long timeSms) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		return format.format(new Date(timeSms));
	}

	public static String getImTime(long timeSms) {
		SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
		return format.format(new Date(timeSms));
	}

	/**
	 * Appends contents to path/fileName, creating the directory and the file as needed. Callers
	 * build each file by repeated calls, so every call adds to whatever earlier calls wrote.
	 */
	public static void writeMessageToFile(String path, String fileName, String contents)
			throws IOException {
		File baseDir = new File(path);
		if (!baseDir.exists()) {
			baseDir.mkdirs();
		}

		FileWriter writer = null;
		File targetFile = new File(baseDir, fileName);
		// Taken before writing so a failed append can be cut back. File.length() is 0 for a file
		// that does not exist yet, so a failed first write truncates to empty.
		long oldLength = targetFile.length();
		try {
			writer = new FileWriter(targetFile, true);
			writer.write(contents);
		} catch (IOException e) {
			if (writer != null) {
				writer.close();
				writer = null;
			}
			e.printStackTrace();
			// if some error occurres, the file length should
			// restore to its original length
			RandomAccessFile trimOperation = null;
			// After the truncation the original write error is rethrown; a failure to open the
			// file for trimming is reported instead.
			try {
				trimOperation = new RandomAccessFile(targetFile, "rw");
				trimOperation.setLength(oldLength);
			} catch (FileNotFoundException trimException) {
				throw new IOException("FileNotFoundException!");
			} finally {
				if (trimOperation != null) {
					trimOperation.close();
				}
			}
			throw e;
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
	}

	/**
	 * Holds one archived message with values already escaped by packImArchiveMessage; toString
	 * renders it as a Message element for the Log document.
	 */
	public static class ImArchiveMessage {
		private String mContent;
		private String mDate;
		private String mTime;
		private String mFromName;
		private String mFromNumber;
		private String mToName;
		private String mToNumber;
		/**
		 * Stays RPMMS unless setMode is called, so a row with an unrecognised transport value is
		 * written as RPMMS.
		 */
		private InteractiveMode mInterMode = InteractiveMode.RPMMS;

		public String getContent() {
			return mContent;
		}

		public void setContent(String content) {
			mContent = content;
		}

		public void setDate(String date) {
			mDate = date;
		}

		public void setFromName(String mFromName) {
			this.mFromName = mFromName;
		}

		public void setFromNumber(String mFromNumber) {
			this.mFromNumber = mFromNumber;
		}

		public void setMode(InteractiveMode mInterMode) {
			this.mInterMode = mInterMode;
		}

		public void setTime(String mTime) {
			this.mTime = mTime;
		}

		public void setToName(String mToName) {
			this.mToName = mToName;
		}

		public void setToNumber(String mToNumber) {
			this.mToNumber = mToNumber;
		}

		@Override
		public String toString() {
			// Date and Time are written as given, without escaping. The formatted date and time
			// strings contain no characters that need it.
			StringBuffer buff = new StringBuffer("\n");
			buff.append(" <").append("Message").append(' ').append("Date=").append('"')
					.append(mDate).append("\"").append(' ').append("Time=").append('"')
					.append(mTime).append("\"").append(">\n");
			buff.append("    <From>");
			buff.append("<User")
					.append(' ')
					.append("Label=")
					.append('"')
					.append(mFromName)
					.append("\"")
					.append(' ')
					.append("phonenumber=")
					.append('"')
					.append(mFromNumber)
					.append("\"/>\n");
			buff.append("    </From>\n");
			buff.append("      <To>\n");
			buff.append("       <User")
					.append(' ')
					.append("Label=")
					.append('"')
					.append(mToName)
					.append("\"")
					.append(' ')
					.append("phonenumber=")
					.append('"')
					.append(mToNumber)
					.append("\"/>\n");
			buff.append("      </To>\n");
			buff.append("    <Trans>");
			// Only the two enum values exist, so anything other than RPMMS is written as SMS.
			if (mInterMode == InteractiveMode.RPMMS) {
				buff.append("RPMMS");
			} else {
				buff.append("SMS");
			}
			buff.append("</Trans>\n");
			buff.append("    <Text>").append(mContent).append("</Text>\n");
			buff.append(" ").append("</Message>");
			return buff.toString();
		}
	}

	public enum InteractiveMode {
		RPMMS, SMS
	}

	/**
	 * Reads the cursor by the IM_CONTENT_*_COLUMN indexes, so the cursor must use
	 * IM_CONTACT_CHILDREN_PROJECTION. The name argument is used as the local user's phone number.
	 */
	public static ImArchiveMessage packImArchiveMessage(Cursor cursor, String name) {
		ImArchiveMessage msg = new ImArchiveMessage();
		int orient = cursor.getInt(ImArchiveUtils.IM_CONTENT_ORIENT_COLUMN);
		// Orient 0 puts the peer in From and the local user in To; orient 1 swaps them. Any other
		// value leaves all four fields null, and they render as null.
		if (orient == 0) {
			msg.setFromName(encodeAttr(cursor.getString(ImArchiveUtils.IM_CONTENT_PEERNAME_COLUMN)));
			msg.setFromNumber(encodeAttr(cursor.getString(ImArchiveUtils.IM_CONTENT_PEERNUMBER_COLUMN)));
			msg.setToName(encodeAttr(cursor.getString(ImArchiveUtils.IM_CONTENT_USENAME_COLUMN)));
			msg.setToNumber(encodeAttr(name));
		} else if (orient == 1) {
			msg.setFromName(encodeAttr(cursor.getString(ImArchiveUtils.IM_CONTENT_USENAME_COLUMN)));
			msg.setFromNumber(encodeAttr(name));
			msg.setToName(encodeAttr(cursor.getString(ImArchiveUtils.IM_CONTENT_PEERNAME_COLUMN)));
			msg.setToNumber(encodeAttr(cursor.getString(ImArchiveUtils.IM_CONTENT_PEERNUMBER_COLUMN)));
		}

		msg.setDate(ImArchiveUtils.getImDate(cursor
				.getLong(ImArchiveUtils.IM_CONTENT_TIMESTAMP_COLUMN)));

		msg.setTime(ImArchiveUtils.getImTime(cursor
				.getLong(ImArchiveUtils.IM_CONTENT_TIMESTAMP_COLUMN)));

		if (cursor.getInt(ImArchiveUtils.IM_CONTENT_TRANSPORT_COLUMN) == 0) {
			msg.setMode(InteractiveMode.RPMMS);
		} else if (cursor.getInt(ImArchiveUtils.IM_CONTENT_TRANSPORT_COLUMN) == 1) {
			msg.setMode(InteractiveMode.SMS);
		}

		StringBuffer contentsBuffer = new StringBuffer();
		// Must not be null, because writeEncoded calls length on it. The msg NOT NULL condition in
		// the selections keeps null rows out.
		String contents = cursor.getString(ImArchiveUtils.IM_CONTENT_MSG_COLUMN);
		// The message text, names and numbers are escaped; the date and time go into the XML as
		// formatted.
		ImArchiveUtils.writeEncoded(contentsBuffer, contents);
		msg.setContent(contentsBuffer.toString());

		return msg;
	}

	/**
	 * Returns null for null so that nullable columns such as peernumber do not reach writeEncoded,
	 * which would fail on null.
	 */
	private static String encodeAttr(String value) {
		if (value == null) {
			return null;
		}
		StringBuffer buff = new StringBuffer();
		writeEncoded(buff, value);
		return buff.toString();
	}

	/**
	 * Appends contents to buff, replacing each of the five characters that are special in XML with
	 * its entity and copying every other character unchanged. For example, a<b & "c" becomes
	 * a&lt;b &amp; &quot;c&quot;.
	 */
	public static void writeEncoded(StringBuffer buff, String contents) {
		int maxlen = contents.length();
		for (int i = 0; i < maxlen; i++) {
			char chr = contents.charAt(i);
			switch (chr) {
			case ('>'):
				buff.append("&gt;");
				break;
			case ('<'):
				buff.append("&lt;");
				break;
			case ('"'):
				buff.append("&quot;");
				break;
			case ('\''):
				buff.append("&apos;");
				break;
			// Every ampersand is escaped, so text already holding an entity such as "&lt;" comes
			// out as "&amp;lt;".
			case ('&'):
				buff.append("&amp;");
				break;
			default:
				buff.append(chr);
				break;
			}
		}
	}

}
