/*
 * Exports stored mail to disk. The selection builders pick loaded messages from an account's
 * visible mailboxes. saveMessageToEml reads one cursor row laid out by
 * MAILARCHIVE_MESSAGE_PROJECTION, loads that message's bodies and attachments, and writes it as a
 * MIME .eml file under a unique timestamp name. compressFiles2Zip packs a folder's files into one
 * zip. MultipartBuilder and ArchiveMessage assemble the MIME tree that saveMessageToEml hands to
 * disk, and hasStorage checks external storage before writing; the outer class's methods are
 * static and keep nothing between calls.
 */
package com.netease.rpmms.tools.archive;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.netease.rpmms.email.mail.Address;
import com.netease.rpmms.email.mail.Body;
import com.netease.rpmms.email.mail.BodyPart;
import com.netease.rpmms.email.mail.Message;
import com.netease.rpmms.email.mail.MessagingException;
import com.netease.rpmms.email.mail.Multipart;
import com.netease.rpmms.email.mail.internet.MimeBodyPart;
import com.netease.rpmms.email.mail.internet.MimeMessage;
import com.netease.rpmms.email.mail.internet.MimeMultipart;
import com.netease.rpmms.email.mail.internet.TextBody;
import com.netease.rpmms.email.mail.store.LocalStore;
import com.netease.rpmms.email.provider.EmailContent;
import com.netease.rpmms.email.provider.EmailContent.Attachment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MailArchiveUtils {

	public static final int INPUTSTREAM_BUFFER_SIZE = 2048;
	/**
	 * Chunk size for each read in compressFiles2Zip, and the size of its copy buffer.
	 */
	public static final int READER_BUFFER_SIZE = 1024;

	public static final String EMAIL_ACHIVE_CACHE_DIRECTORY = "/.netease/rpmms/cache/email";

	public static interface CompressCallback {
		public void run(long nums);
	}

	/**
	 * Builds a MIME part for one attachment row. With a content URI, the part's body streams from
	 * that URI; without one, only headers are set and the part carries no body. The headers
	 * declare base64 transfer encoding, the file name in both Content-Type and
	 * Content-Disposition, and the stored size. Content-ID is added only when the row has one.
	 */
	public static BodyPart attachmentPart(Context ctx, Attachment attachment) throws MessagingException {
		MimeBodyPart bp;

		if (attachment.mContentUri != null) {
			LocalStore.LocalAttachmentBody body = new LocalStore.LocalAttachmentBody(
					Uri.parse(attachment.mContentUri), ctx);
			bp = new MimeBodyPart(body);
		} else {
			bp = new MimeBodyPart();
		}

		bp.setHeader("Content-Type", attachment.mMimeType + ";\n name=\"" + attachment.mFileName + "\"");
		bp.setHeader("Content-Transfer-Encoding", "base64");
		bp.setHeader("Content-Disposition", "attachment;\n filename=\"" + attachment.mFileName + "\";\n size="
				+ Long.toString(attachment.mSize));
		if (attachment.mContentId != null) {
			bp.setHeader("Content-ID", attachment.mContentId);
		}
		return bp;
	}

	/**
	 * Returns a selection for loaded messages in the account's visible type 7 mailboxes. Mailbox
	 * ids are looked up now and inlined as literals, so the result has no placeholders: for ids 4
	 * and 9 it reads "flagLoaded IN (2,1) AND mailboxKey IN (4,9)". With no matching mailbox the
	 * list is empty and the clause becomes "mailboxKey IN ()".
	 */
	public static String buildClearDeletedSelection(Context ctx, long accountKey) {
		StringBuilder innerQuery = new StringBuilder();
		// Visible mailboxes of type 7 belonging to the account
		innerQuery.append("type=7 AND flagVisible=1");
		innerQuery.append(" and mainAccountKey=?");

		String mailboxIds = "";
		Cursor c = ctx.getContentResolver().query(EmailContent.Mailbox.CONTENT_URI, EmailContent.ID_PROJECTION,
				innerQuery.toString(), new String[] { String.valueOf(accountKey) }, null);
		try {
			while (c.moveToNext()) {
				if (mailboxIds.length() != 0) {
					mailboxIds += ",";
				}
				mailboxIds += c.getLong(0);
			}
		} finally {
			// Closed in finally so the cursor is released even if reading a row throws.
			c.close();
		}

		StringBuilder sb = new StringBuilder();
		sb.append("flagLoaded IN (2,1) AND ");
		sb.append("mailboxKey IN ");
		sb.append("(" + mailboxIds + ")");
		return sb.toString();
	}

	/**
	 * Unlike the two mailbox-based builders, this selection keeps a ? placeholder, so the caller
	 * must pass the account key as its single selection argument; the context parameter is not
	 * read.
	 */
	public static String buildDelMailSelecion(Context context) {
		StringBuilder sb = new StringBuilder();
		sb.append("flagLoaded IN (2,1)");
		sb.append(" and mainAccountKey=?");
		return sb.toString();
	}

	/**
	 * Same scheme as buildClearDeletedSelection, but over the account's visible mailboxes of types
	 * 1 and 6; ids are inlined, so the returned selection needs no arguments.
	 */
	public static String buildMailArchiveSelection(Context ctx, long accountKey) {
		StringBuilder innerQuery = new StringBuilder();

		// Visible mailboxes of types 1 and 6 belonging to the account
		innerQuery.append("type IN (" + 1 + "," + 6 + ")" + " AND flagVisible=1");
		innerQuery.append(" and mainAccountKey=?");

		String mailboxIds = "";
		Cursor c = ctx.getContentResolver().query(EmailContent.Mailbox.CONTENT_URI, EmailContent.ID_PROJECTION,
				innerQuery.toString(), new String[] { String.valueOf(accountKey) }, null);
		try {
			while (c.moveToNext()) {
				if (mailboxIds.length() != 0) {
					mailboxIds += ",";
				}
				mailboxIds += c.getLong(0);
			}
		} finally {
			c.close();
		}

		StringBuilder sb = new StringBuilder();
		sb.append("flagLoaded IN (2,1) AND ");
		sb.append("mailboxKey IN ");
		sb.append("(" + mailboxIds + ")");
		return sb.toString();

	}

	/**
	 * Tests writability by making sure DCIM exists on external storage and then creating and
	 * deleting a .probe file there. Failing to create the folder or the file, or an IOException,
	 * yields false.
	 */
	private static boolean checkFsWritable() {
		String directoryName = Environment.getExternalStorageDirectory().toString() + "/DCIM";
		File directory = new File(directoryName);
		if (!directory.isDirectory()) {
			if (!directory.mkdirs()) {
				return false;
			}
		}

		File f = new File(directoryName, ".probe");
		try {
			// A leftover probe is removed first because createNewFile returns false when the file
			// already exists.
			if (f.exists()) {
				f.delete();
			}
			if (!f.createNewFile()) {
				return false;
			}

			f.delete();
			return true;
		} catch (IOException ex) {
			return false;
		}
	}

	/**
	 * Writes each entry listed directly in sourceFolder into destFolder/<sourceFolder name>.zip,
	 * naming each entry by its file name only, so the archive is flat. A missing, non-directory or
	 * empty source yields no zip: the file just created is closed and deleted, and the method
	 * returns normally.
	 */
	public static void compressFiles2Zip(File sourceFolder, File destFolder, CompressCallback callback)
			throws IOException {
		if (!destFolder.exists()) {
			destFolder.mkdirs();
		}
		File zipFile = new File(destFolder, sourceFolder.getName() + ".zip");
		CheckedOutputStream cos = null;
		try {
			// Opening the output creates the zip file before the source is validated, which is why
			// the early exits below delete it.
			cos = new CheckedOutputStream(new FileOutputStream(zipFile), new CRC32());
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
			throw ex;
		}
		ZipOutputStream out = new ZipOutputStream(cos);

		if (!sourceFolder.exists() || !sourceFolder.isDirectory()) {
			cos.close();
			zipFile.delete();
			return;
		}
		File fileList[] = sourceFolder.listFiles();
		if (fileList == null || fileList.length <= 0) {
			cos.close();
			zipFile.delete();
			return;
		}

		long total = 0l;
		byte buff[] = new byte[READER_BUFFER_SIZE];
		BufferedInputStream bis = null;
		try {
			for (File f : fileList) {
				out.putNextEntry(new ZipEntry(f.getName()));
				int offset;
				bis = new BufferedInputStream(new FileInputStream(f));
				try {
					while ((offset = bis.read(buff, 0, READER_BUFFER_SIZE)) != -1) {
						total += offset;
						out.write(buff, 0, offset);
					}
				} finally {
					// Each input is closed after its entry is copied, even when copying fails.
					bis.close();
				}
				out.closeEntry();
			}
			out.flush();
		} finally {
			try {
				out.close();
			} finally {
				cos.close();
			}
		}
	}

	/**
	 * Each multipart in saveMessageToEml calls this separately for its own boundary, made from a
	 * fixed prefix plus System.nanoTime().
	 */
	public static String createBoundary() {
		return "--_com.netease.rpmms_" + System.nanoTime();
	}

	/**
	 * 格式化日期，获取string格式的EML文件名，不含后缀
	 */
	public static String getEmlFileName(long millies) {
		// Pattern yyyy_MM_dd_HH_mm_ss, in the default time zone, gives names of only digits and
		// underscores that sort by time. Messages stamped in the same second produce the same
		// name, which getUniqueEmlFilepath resolves.
		SimpleDateFormat sf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
		return sf.format(new Date(millies));
	}

	/**
	 * Returns the same string as getEmlFileName for the same input.
	 */
	public static String getEmlsDirectory(long millies) {
		SimpleDateFormat sf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
		return sf.format(new Date(millies));
	}

	/**
	 * Returns name.eml in emlDirectory if that file is absent, otherwise the first free one of
	 * name_2.eml, name_3.eml and so on; suffix 1 is never used. Only existence is checked and no
	 * file is created. Returns null only if every count below Integer.MAX_VALUE is taken.
	 */
	public static File getUniqueEmlFilepath(File emlDirectory, String emlFileName) {
		File f, ret = null;
		long count = 0;

		ret = f = new File(emlDirectory, emlFileName + ".eml");
		if (!f.exists()) {
			return ret;
		}

		String fileNameFormat = emlFileName + "_%d" + ".eml";
		for (count = 2; count < Integer.MAX_VALUE; count++) {
			ret = f = new File(emlDirectory, String.format(fileNameFormat, count));
			if (!f.exists()) {
				return ret;
			}

		}
		return null;
	}

	/**
	 * Returns true for mounted storage, or for read-only storage only when write access is not
	 * required. When write access is required, mounted storage must also pass the DCIM probe-file
	 * test.
	 */
	public static boolean hasStorage(boolean requireWriteAccess) {
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (requireWriteAccess) {
				boolean writable = checkFsWritable();
				return writable;
			} else {
				return true;
			}
		} else if (!requireWriteAccess && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return true;
		}
		return false;
	}

	/**
	 * Deletes folder's contents depth-first, then the folder itself. A failed file or folder
	 * delete throws an Exception, and whatever was already removed stays removed.
	 */
	public static boolean recursiveDelete(File folder) throws Exception {
		for (File file : folder.listFiles()) {
			if (file.isDirectory()) {
				if (!recursiveDelete(file)) {
					return false;
				}
			} else {
				if (!file.delete()) {
					throw new Exception("Delete file exception!");
				}
			}
		}
		if (!folder.delete()) {
			throw new Exception("Delete folder exception!");
		}

		return true;
	}

	/**
	 * Writes the message at the cursor's current row, which must follow
	 * MAILARCHIVE_MESSAGE_PROJECTION, as one .eml file in directory named from its timestamp.
	 * Headers come from the row; bodies and attachments are loaded by message id.
	 * MessagingException and ArchiveException are both rethrown as ArchiveException code 202, so a
	 * save failure (code 1) surfaces as 202 with its message kept.
	 */
	public static void saveMessageToEml(Context context, File directory, Cursor cursor) throws ArchiveException {
		if (!directory.exists()) {
			directory.mkdirs();
		}
		ArchiveMessage archiveMsg = new ArchiveMessage();
		long messageId = cursor.getLong(CONTENT_ID_COLUMN);
		try {
			archiveMsg.setMessageId(cursor.getString(CONTENT_MESSAGE_KEY_COLUMN));
			archiveMsg.setDate(cursor.getLong(CONTENT_MESSAGE_TIMESTAMP_COLUMN));
			archiveMsg.setSubject(cursor.getString(CONTENT_MESSAGE_SUBJECT_COLUMN));
			Address[] addrs;

			// Only the first unpacked From address is kept; To, Cc and Bcc keep every address, and
			// empty or null lists leave that header unset.
			addrs = Address.unpack(cursor.getString(CONTENT_MESSAGE_FROM_LIST_COLUMN));
			if (addrs != null && addrs.length > 0) {
				archiveMsg.setFrom(addrs[0]);
			}

			addrs = Address.unpack(cursor.getString(CONTENT_MESSAGE_TO_LIST_COLUMN));
			if (addrs != null && addrs.length > 0) {
				archiveMsg.setRecipients(Message.RecipientType.TO, addrs);
			}

			addrs = Address.unpack(cursor.getString(CONTENT_MESSAGE_CC_LIST_COLUMN));
			if (addrs != null && addrs.length > 0) {
				archiveMsg.setRecipients(Message.RecipientType.CC, addrs);
			}

			addrs = Address.unpack(cursor.getString(CONTENT_MESSAGE_BCC_LIST_COLUMN));
			if (addrs != null && addrs.length > 0) {
				archiveMsg.setRecipients(Message.RecipientType.BCC, addrs);
			}

			File emlFile = MailArchiveUtils.getUniqueEmlFilepath(directory,
					MailArchiveUtils.getEmlFileName(cursor.getLong(CONTENT_MESSAGE_TIMESTAMP_COLUMN)));

			Uri uri = ContentUris.withAppendedId(Attachment.MESSAGE_ID_URI, messageId);

			Cursor c = context.getContentResolver().query(uri, Attachment.CONTENT_PROJECTION, null, null, null);
			try {
				// With any attachments, the root is multipart/mixed holding the body first and
				// then one part per attachment. When both HTML and text exist, they become a
				// nested multipart/alternative part.
				boolean hasAttachments = c.getCount() > 0;
				if (hasAttachments) {

					String boundary = MailArchiveUtils.createBoundary();
					MultipartBuilder multipartBuilder = new MultipartBuilder("multipart/mixed", boundary);

					String html = EmailContent.Body.restoreBodyHtmlWithMessageId(context, messageId);
					String text = EmailContent.Body.restoreBodyTextWithMessageId(context, messageId);
					if (html != null && text == null) {
						multipartBuilder.addBodyPart(MailArchiveUtils.textPart("text/html", html));
					} else if (html == null && text != null) {
						multipartBuilder.addBodyPart(MailArchiveUtils.textPart("text/plain", text));
					} else if (html != null && text != null) {

						String msgTextBoundary = MailArchiveUtils.createBoundary();
						MultipartBuilder msgTextBuilder = new MultipartBuilder("multipart/alternative",
								msgTextBoundary);
						msgTextBuilder.addBodyPart(MailArchiveUtils.textPart("text/plain", text));
						msgTextBuilder.addBodyPart(MailArchiveUtils.textPart("text/html", html));
						multipartBuilder.addBodyPart(msgTextBuilder.buildBodyPart());
					}

					// Rewinds to before the first row so moveToNext starts at row 0.
					c.moveToPosition(-1);
					while (c.moveToNext()) {
						Attachment attachment = Attachment.getContent(c, Attachment.class);
						multipartBuilder.addBodyPart(MailArchiveUtils.attachmentPart(context, attachment));
					}
					Body rootPart = multipartBuilder.build();
					archiveMsg.setBody(rootPart);
				} else {

					// Without attachments, HTML alone becomes a one-part multipart/alternative and
					// text alone a bare TextBody. Both together become a multipart/alternative
					// with text before HTML. With neither, no body is set.
					String boundary = MailArchiveUtils.createBoundary();
					MultipartBuilder multipartBuilder = new MultipartBuilder("multipart/alternative", boundary);

					String html = EmailContent.Body.restoreBodyHtmlWithMessageId(context, messageId);
					String text = EmailContent.Body.restoreBodyTextWithMessageId(context, messageId);
					if (html != null && text == null) {
						multipartBuilder.addBodyPart(MailArchiveUtils.textPart("text/html", html));
						Body rootPart = multipartBuilder.build();
						archiveMsg.setBody(rootPart);
					} else if (html == null && text != null) {
						TextBody tb = new TextBody(text);
						archiveMsg.setBody(tb);
					} else if (html != null && text != null) {
						String msgTextBoundary = MailArchiveUtils.createBoundary();
						MultipartBuilder msgTextBuilder = new MultipartBuilder("multipart/alternative",
								msgTextBoundary);
						msgTextBuilder.addBodyPart(MailArchiveUtils.textPart("text/plain", text));
						msgTextBuilder.addBodyPart(MailArchiveUtils.textPart("text/html", html));
						Body rootPart = msgTextBuilder.build();
						archiveMsg.setBody(rootPart);
					}
				}
			} finally {
				c.close();
			}

			// Runs after the attachment cursor is closed; its ArchiveException is rewrapped below
			// with code 202.
			archiveMsg.saveMessage2Disk(emlFile);

		} catch (MessagingException mex) {
			throw new ArchiveException(202, "Build sql data to message exception!");
		} catch (ArchiveException aex) {
			throw new ArchiveException(202, aex.getMessage());
		}

	}

	/**
	 * Wraps text in a MIME part whose Content-Type is the given mimeType.
	 */
	public static BodyPart textPart(String mimeType, String text) throws MessagingException {
		TextBody tb = new TextBody(text);
		return new MimeBodyPart(tb, mimeType);
	}

	/**
	 * Column indices into MAILARCHIVE_MESSAGE_PROJECTION; reordering that array requires changing
	 * these to match.
	 */
	public static final int CONTENT_ID_COLUMN = 0;
	public static final int CONTENT_MESSAGE_KEY_COLUMN = 1;
	public static final int CONTENT_MESSAGE_TIMESTAMP_COLUMN = 2;
	public static final int CONTENT_MESSAGE_SUBJECT_COLUMN = 3;
	public static final int CONTENT_MESSAGE_FROM_LIST_COLUMN = 4;
	public static final int CONTENT_MESSAGE_TO_LIST_COLUMN = 5;
	public static final int CONTENT_MESSAGE_CC_LIST_COLUMN = 6;
	public static final int CONTENT_MESSAGE_BCC_LIST_COLUMN = 7;
	public static String[] MAILARCHIVE_MESSAGE_PROJECTION = { "_id", "messageId", "timeStamp", "subject",
			"fromList", "toList", "ccList", "bccList" };

	/**
	 * Collects parts in insertion order and turns them into a MimeMultipart whose Content-Type is
	 * built once as "<mimeType>; boundary=<boundary>". The one-argument constructor uses a fixed
	 * boundary.
	 */
	public static class MultipartBuilder {
		private final ArrayList<BodyPart> mParts;
		private final String mContentType;

		public MultipartBuilder(String mimeType) {
			this(mimeType, "this_is_boundary");
		}

		public MultipartBuilder(String mimeType, String boundary) {
			mParts = new ArrayList<BodyPart>();
			mContentType = mimeType + "; boundary=" + boundary;
		}

		public MultipartBuilder addBodyPart(BodyPart part) {
			mParts.add(part);
			return this;
		}

		/**
		 * Each call makes a fresh MimeMultipart from the current parts, so parts added later
		 * appear only in later builds.
		 */
		public Multipart build() throws MessagingException {
			MimeMultipart rootMultipart = new MimeMultipart(mContentType);
			for (BodyPart part : mParts) {
				rootMultipart.addBodyPart(part);
			}
			return rootMultipart;
		}

		/**
		 * Wraps the built multipart in a body part so it can nest inside another multipart, as
		 * saveMessageToEml does for alternative text inside mixed.
		 */
		public BodyPart buildBodyPart() throws MessagingException {
			BodyPart part = new MimeBodyPart();
			part.setBody(build());
			return part;
		}
	}

	/**
	 * Thin wrapper over one MimeMessage. The setters skip null values and non-positive dates, so
	 * missing row values leave headers unset, and saveMessage2Disk serialises the result.
	 */
	public static class ArchiveMessage {
		private MimeMessage mMessage = null;
		private SimpleDateFormat mDateFormat = null;

		public ArchiveMessage() {
			mMessage = new MimeMessage();
			// The Date header uses English day and month names in the device's default time zone,
			// followed by a literal (CST) suffix.
			mDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z '(CST)'", Locale.US);
			mDateFormat.setTimeZone(Calendar.getInstance().getTimeZone());
		}

		/**
		 * Writes the whole MIME message to outputFile, replacing any existing file. Each I/O,
		 * security or MIME failure becomes ArchiveException code 1 with a short message.
		 */
		public void saveMessage2Disk(File outputFile) throws ArchiveException {
			if (mMessage != null) {
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(outputFile);
					if (fos != null) {
						mMessage.writeTo(fos);
						fos.close();
					}
				} catch (FileNotFoundException e) {
					throw new ArchiveException(1, "EmlFile cannot make!");
				} catch (SecurityException e) {
					throw new ArchiveException(1, "SecurityException");
				} catch (IOException e) {
					throw new ArchiveException(1, "IOException");
				} catch (MessagingException e) {
					throw new ArchiveException(1, "MessagingException");
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
							// already reported or closed above
						}
					}
				}
			}
		}

		public ArchiveMessage setBody(Body body) throws MessagingException {
			// Null is rejected with MessagingException, which saveMessageToEml turns into
			// ArchiveException 202.
			if (body == null) {
				throw new MessagingException("body is not specified");
			}
			mMessage.setBody(body);
			return this;
		}

		public ArchiveMessage setDate(long timeStamp) throws MessagingException {
			// A zero or negative timestamp leaves the Date header out.
			if (timeStamp > 0) {
				String str = mDateFormat.format(new Date(timeStamp));
				mMessage.setHeader("Date", str);
			}
			return this;
		}

		public ArchiveMessage setFrom(Address address) throws MessagingException {
			if (address != null) {
				mMessage.setFrom(address);
			}
			return this;
		}

		public ArchiveMessage setMessageId(String messageId) throws MessagingException {
			if (messageId != null) {
				mMessage.setHeader("Message-ID", messageId);
			}
			return this;
		}

		public ArchiveMessage setRecipients(Message.RecipientType type, Address[] Recipients) throws MessagingException {
			if (Recipients != null) {
				mMessage.setRecipients(type, Recipients);
			}
			return this;
		}

		public ArchiveMessage setSubject(String subject) throws MessagingException {
			if (subject != null) {
				mMessage.setSubject(subject);
			}
			return this;
		}
	}

}
