/*
 * Unit tests for the mail framework's formatting rules, run under Robolectric. They cover parsing
 * and validating address lists, packing addresses for storage and unpacking them, and decoding RFC
 * 2047 encoded words. They also write a multipart message and parse it back, decode a
 * quoted-printable body, and check the exception type that a flow-gauge stop yields. ReadMessage
 * parses raw bytes back into a message, and BytesBody supplies an in-memory attachment body.
 */
package com.netease.rpmms.email.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.netease.rpmms.email.mail.internet.MimeBodyPart;
import com.netease.rpmms.email.mail.internet.MimeMessage;
import com.netease.rpmms.email.mail.internet.MimeMultipart;
import com.netease.rpmms.email.mail.internet.MimeUtility;
import com.netease.rpmms.email.mail.internet.TextBody;
import com.netease.rpmms.email.mail.transport.FlowGuageException;

/**
 * Rules of the mail framework that the mail jobs rest on: address lists as the store gets them
 * and the provider keeps them, encoded header words, and the MIME form of a message.
 */
@RunWith(RobolectricTestRunner.class)
public class MailFormatTest {

	/** A message read back from its RFC 822 form, as another mail reader would. */
	static class ReadMessage extends MimeMessage {
		/**
		 * Any parse failure is thrown from the constructor.
		 */
		ReadMessage(byte[] raw) throws Exception {
			parse(new ByteArrayInputStream(raw));
		}
	}

	/** An address as compose shows it: the name, quoted where needed, before the address. */
	private static void assertAddress(String shown, Address a) {
		// Compares against toString, so expected strings include any quoting.
		assertEquals(shown, a.toString());
	}

	@Test
	public void addressListKeepsValidEntriesWithDecodedNames() {
		// Five entries, one of them ("bad") with no @. Parse keeps the other four in order, with
		// the encoded name decoded and the raw non-ASCII name kept.
		String list = "\"Tom, Jr.\" <tom@a.com>, b@c.com, bad, =?UTF-8?B?5byg5LiJ?= <zs@163.com>, 李四 <ls@163.com>";
		Address[] a = Address.parse(list);
		assertEquals(4, a.length);
		assertAddress("\"Tom, Jr.\" <tom@a.com>", a[0]);
		assertAddress("b@c.com", a[1]);
		assertAddress("张三 <zs@163.com>", a[2]);
		assertAddress("李四 <ls@163.com>", a[3]);

		// Validation fails the whole list when any single entry is bad, including an address
		// missing its domain.
		assertFalse(Address.isAllValid(list));
		assertFalse(Address.isAllValid("tom@a.com, tom@"));
		assertTrue(Address.isAllValid("\"Tom, Jr.\" <tom@a.com>, b@c.com"));
		assertTrue(Address.isAllValid(""));
	}

	@Test
	public void packedAddressesUnpackUnchanged() throws Exception {
		// A name with escaped inner quotes and a comma, which must survive pack and unpack
		// unchanged.
		final String TJ = "\"Tom \\\"TJ\\\", Jr.\" <tom@a.com>";
		Address[] in = new Address[] { new Address("tom@a.com", "\"Tom \\\"TJ\\\", Jr.\""),
				new Address("b@c.com", null), new Address("zs@163.com", "张三") };
		assertAddress(TJ, in[0]);
		Address[] out = Address.unpack(Address.pack(in));
		assertEquals(3, out.length);
		assertAddress(TJ, out[0]);
		assertAddress("b@c.com", out[1]);
		assertAddress("张三 <zs@163.com>", out[2]);

		// what compose shows and reads back, and what a header carries to the server
		out = Address.parse(Address.toString(in));
		assertEquals(3, out.length);
		assertAddress(TJ, out[0]);
		// packedToHeader turns the stored form into header text whose non-ASCII name parses back
		// to the same name.
		out = Address.parse(Address.packedToHeader(Address.pack(in)));
		assertAddress("张三 <zs@163.com>", out[2]);

		// a list stored as a plain header still unpacks
		out = Address.unpack("Bob <bob@126.com>, c@d.com");
		assertEquals(2, out.length);
		assertAddress("Bob <bob@126.com>", out[0]);
		// Null unpacks to an empty array, and packing an empty array gives null.
		assertEquals(0, Address.unpack(null).length);
		assertNull(Address.pack(new Address[0]));
	}

	@Test
	public void encodedWordsDecodeWhole() throws Exception {
		// 张 = E5 BC A0 in UTF-8, split after its second byte
		assertEquals("张三", MimeUtility.decode("=?UTF-8?B?5bw=?= =?UTF-8?B?oOS4iQ==?="));
		// Charset and encoding letters match in any case, and the folded CRLF and space between
		// the words is dropped.
		assertEquals("Re: 张三 x", MimeUtility.decode("Re: =?gb2312?Q?=D5=C5?=\r\n =?GB2312?q?=C8=FD?= x"));
		// In Q encoding an underscore decodes to a space, while =5F gives a literal underscore.
		assertEquals("a b_c", MimeUtility.decode("=?utf-8?Q?a_b=5Fc?="));
		// A word with an unknown charset is left as it is.
		assertEquals("=?x-none?B?YQ==?=", MimeUtility.decode("=?x-none?B?YQ==?="));

		// a subject or sender name the store is given comes back as given, however long
		StringBuilder sb = new StringBuilder();
		// 40 repeats of 4 characters make 160, far over the RFC 2047 limit of 75 characters per
		// encoded word. However the text is encoded, it must decode back unchanged.
		for (int i = 0; i < 40; i++) {
			sb.append("邮件主题");
		}
		String subject = sb.toString();
		MimeMessage m = new MimeMessage();
		m.setSubject(subject);
		assertEquals(subject, m.getSubject());
		// The first 60 characters, used as a sender name, must round-trip the same way.
		m.setFrom(new Address("zs@163.com", sb.substring(0, 60)));
		assertAddress(sb.substring(0, 60) + " <zs@163.com>", m.getFrom()[0]);
	}

	@Test
	public void multipartMessageReadsBackAsWritten() throws Exception {
		MimeMessage m = new MimeMessage();
		m.setSubject("周报 week 3");
		m.setFrom(new Address("zs@163.com", "张三"));
		m.setRecipients(Message.RecipientType.TO, Address.parse("\"Tom, Jr.\" <tom@a.com>, b@c.com"));
		MimeMultipart mp = new MimeMultipart();
		mp.addBodyPart(new MimeBodyPart(new TextBody("正文 line 1\r\nline 2"), "text/plain"));
		// i runs to 299, so (byte) i wraps past 127 to negatives and past 255 back to 0; every
		// byte value occurs.
		byte[] data = new byte[300];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) i;
		}
		MimeBodyPart attachment = new MimeBodyPart();
		// Header values are folded with a newline and a space, as they may be in received mail.
		attachment.setHeader("Content-Type", "application/octet-stream;\n name=\"a.bin\"");
		attachment.setHeader("Content-Disposition", "attachment;\n filename=\"a.bin\";\n size=300");
		attachment.setHeader("Content-Transfer-Encoding", "base64");
		attachment.setBody(new BytesBody(data));
		mp.addBodyPart(attachment);
		m.setBody(mp);
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		m.writeTo(raw);

		ReadMessage read = new ReadMessage(raw.toByteArray());
		assertEquals("周报 week 3", read.getSubject());
		assertAddress("张三 <zs@163.com>", read.getFrom()[0]);
		assertEquals(2, read.getRecipients(Message.RecipientType.TO).length);
		ArrayList<Part> viewables = new ArrayList<Part>();
		ArrayList<Part> attachments = new ArrayList<Part>();
		// collectParts splits the parsed tree into viewable text parts and attachments.
		MimeUtility.collectParts(read, viewables, attachments);
		assertEquals(1, viewables.size());
		assertEquals("正文 line 1\r\nline 2", MimeUtility.getTextFromPart(viewables.get(0)));
		assertEquals(1, attachments.size());
		assertEquals("a.bin", MimeUtility.getHeaderParameter(attachments.get(0).getContentType(), "name"));
		InputStream in = attachments.get(0).getBody().getInputStream();
		// Only the length of the decoded attachment is compared: 300 bytes back.
		assertEquals(data.length, IOUtils.toByteArray(in).length);
	}

	@Test
	public void quotedPrintableBodyKeepsHardBreaksOnly() throws Exception {
		// In quoted-printable, the soft break "=\r\n" joins "li" and "ne", "=20" keeps the space
		// before the hard CRLF, and "=3D" is an equals sign. The charset parameter names the
		// encoding of the decoded bytes.
		String raw = "Subject: =?gb2312?Q?=D6=DC=B1=A8?=\r\n"
				+ "Content-Type: text/plain; charset=gb2312\r\n"
				+ "Content-Transfer-Encoding: quoted-printable\r\n\r\n"
				+ "=D5=C5=C8=FD: a long li=\r\nne=20\r\nnext =3D end";
		// US-ASCII suffices because the raw message text is all ASCII.
		ReadMessage read = new ReadMessage(raw.getBytes("US-ASCII"));
		assertEquals("周报", read.getSubject());
		ArrayList<Part> viewables = new ArrayList<Part>();
		MimeUtility.collectParts(read, viewables, new ArrayList<Part>());
		assertEquals("张三: a long line \r\nnext = end", MimeUtility.getTextFromPart(viewables.get(0)));
	}

	@Test
	public void flowGaugeStopGivesTypeEight() {
		IOException stop = new FlowGuageException("--Flow Gauge--");
		// Whether the flow-gauge exception comes as message text with type 1 or as the cause, the
		// type becomes 8. The text of an ordinary IOException keeps the given type 1.
		assertEquals(8, new MessagingException(1, stop.toString()).getExceptionType());
		assertEquals(8, new MessagingException("getMessages", stop).getExceptionType());
		assertEquals(1, new MessagingException(1, new IOException("reset").toString()).getExceptionType());
	}

	/** Binary content held in memory. */
	static class BytesBody implements Body {
		private final byte[] mBytes;

		BytesBody(byte[] bytes) {
			mBytes = bytes;
		}

		public InputStream getInputStream() {
			return new ByteArrayInputStream(mBytes);
		}

		public void writeTo(java.io.OutputStream out) throws IOException {
			out.write(mBytes);
		}
	}
}
