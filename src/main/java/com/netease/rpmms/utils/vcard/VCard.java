package com.netease.rpmms.utils.vcard;

import com.netease.rpmms.im.engine.Contact;
import com.netease.rpmms.im.service.RpmmsLog;

import ezvcard.VCardVersion;
import ezvcard.io.text.VCardReader;
import ezvcard.io.text.VCardWriter;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.Encoding;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Email;
import ezvcard.property.FormattedName;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;
import ezvcard.property.VCardProperty;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Contact files: vCard (.vcf) and comma separated values (.csv). vCards are read and written
 * through ez-vcard; they are written as vCard 2.1, with names that are not plain ASCII in
 * quoted-printable UTF-8 as phones read them. CSV files have a header row (Name, Mobile 1..n,
 * E-mail 1..m when written here); on import a column is a mail, number or name column by its
 * header.
 */
public class VCard {
	private static final String TAG = "VCard";
	private static final Charset UTF8 = Charset.forName("UTF-8");
	// Spreadsheets saved on Chinese systems write CSV in GBK.
	private static final Charset GBK = Charset.forName("GBK");

	public static VCard newInstance() {
		return new VCard();
	}

	/**
	 * Writes one contact into dir (ending in "/") as <name>.vcf and returns the file's path, or
	 * null when it could not be written.
	 */
	public String exportVCF(Vector<String> emails, Vector<String> phones, String name, String dir) {
		if (dir == null) {
			return null;
		}
		File folder = new File(dir);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		File file = new File(folder, fileName(name) + ".vcf");
		List<ezvcard.VCard> cards = new ArrayList<ezvcard.VCard>();
		cards.add(buildCard(name, phones.toArray(new String[phones.size()]),
				emails.toArray(new String[emails.size()])));
		if (!writeCards(cards, file)) {
			return null;
		}
		return file.getAbsolutePath();
	}

	/**
	 * Writes every contact into one .vcf file. The three vectors are parallel: entry k of each
	 * belongs to the same contact.
	 */
	public boolean exportVcardOneFile(Vector<String[]> emails, Vector<String[]> phones,
			Vector<String> names, String filePath) {
		List<ezvcard.VCard> cards = new ArrayList<ezvcard.VCard>();
		for (int i = 0; i < names.size(); i++) {
			cards.add(buildCard(names.get(i), phones.get(i), emails.get(i)));
		}
		return writeCards(cards, new File(filePath));
	}

	/**
	 * Writes every contact as one row of a CSV file (UTF-8 with a byte order mark, so
	 * spreadsheets take it as Unicode). The vectors are parallel as in exportVcardOneFile.
	 */
	public boolean exportCSV(Vector<String[]> emails, Vector<String[]> phones,
			Vector<String> names, String filePath) {
		int phoneCols = 1;
		int emailCols = 1;
		for (int i = 0; i < names.size(); i++) {
			phoneCols = Math.max(phoneCols, phones.get(i).length);
			emailCols = Math.max(emailCols, emails.get(i).length);
		}
		Writer out = null;
		try {
			OutputStream os = new FileOutputStream(filePath);
			os.write(new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF });
			out = new OutputStreamWriter(os, UTF8);
			StringBuilder line = new StringBuilder("Name");
			for (int j = 1; j <= phoneCols; j++) {
				line.append(",Mobile ").append(j);
			}
			for (int j = 1; j <= emailCols; j++) {
				line.append(",E-mail ").append(j);
			}
			out.write(line.append("\r\n").toString());
			for (int i = 0; i < names.size(); i++) {
				line = new StringBuilder(csvField(names.get(i)));
				String[] p = phones.get(i);
				for (int j = 0; j < phoneCols; j++) {
					line.append(',').append(j < p.length ? csvField(p[j]) : "");
				}
				String[] e = emails.get(i);
				for (int j = 0; j < emailCols; j++) {
					line.append(',').append(j < e.length ? csvField(e[j]) : "");
				}
				out.write(line.append("\r\n").toString());
			}
			out.flush();
			return true;
		} catch (IOException e) {
			RpmmsLog.e(TAG, "export csv " + filePath + " failed: " + e, 4369);
			return false;
		} finally {
			closeQuietly(out);
		}
	}

	/**
	 * Reads the contacts of a .csv file (by its extension) or a vCard file and appends them to
	 * contacts as new phone contacts. Entries without a name, or with neither number nor mail,
	 * are skipped.
	 */
	public void importContactFile(String path, Vector<Contact> contacts) throws IOException {
		if (path.toLowerCase().endsWith(".csv")) {
			importCSV(path, contacts);
		} else {
			importVCF(path, contacts);
		}
	}

	private void importVCF(String path, Vector<Contact> contacts) throws IOException {
		VCardReader reader = new VCardReader(new FileInputStream(path));
		try {
			ezvcard.VCard card;
			while ((card = reader.readNext()) != null) {
				String name = cardName(card);
				List<String> phones = new ArrayList<String>();
				// Mobile numbers first: the first number of a contact is its default one.
				for (Telephone tel : card.getTelephoneNumbers()) {
					if (tel.getTypes().contains(TelephoneType.CELL)) {
						phones.add(tel.getText());
					}
				}
				for (Telephone tel : card.getTelephoneNumbers()) {
					if (!tel.getTypes().contains(TelephoneType.CELL)) {
						phones.add(tel.getText());
					}
				}
				List<String> mails = new ArrayList<String>();
				for (Email email : card.getEmails()) {
					mails.add(email.getValue());
				}
				addContact(contacts, name, phones, mails);
			}
		} finally {
			reader.close();
		}
	}

	private void importCSV(String path, Vector<Contact> contacts) throws IOException {
		BufferedReader in = new BufferedReader(new StringReader(readFileAsUnicode(path)));
		try {
			List<String> header = readCsvRecord(in);
			if (header == null) {
				return;
			}
			int nameCol = -1;
			List<Integer> phoneCols = new ArrayList<Integer>();
			List<Integer> mailCols = new ArrayList<Integer>();
			for (int i = 0; i < header.size(); i++) {
				String h = header.get(i).toLowerCase();
				if (h.indexOf("mail") >= 0) {
					mailCols.add(i);
				} else if (h.indexOf("phone") >= 0 || h.indexOf("mobile") >= 0
						|| h.indexOf("tel") >= 0) {
					phoneCols.add(i);
				} else if (nameCol < 0 && h.indexOf("name") >= 0) {
					nameCol = i;
				}
			}
			List<String> row;
			if (nameCol < 0) {
				nameCol = 0;
			}
			while ((row = readCsvRecord(in)) != null) {
				List<String> phones = new ArrayList<String>();
				for (int i : phoneCols) {
					if (i < row.size()) {
						phones.add(row.get(i));
					}
				}
				List<String> mails = new ArrayList<String>();
				for (int i : mailCols) {
					if (i < row.size()) {
						mails.add(row.get(i));
					}
				}
				addContact(contacts, nameCol < row.size() ? row.get(nameCol) : null, phones, mails);
			}
		} finally {
			in.close();
		}
	}

	private static void addContact(Vector<Contact> contacts, String name, List<String> phones,
			List<String> mails) {
		if (name == null || name.trim().length() == 0) {
			return;
		}
		Contact contact = new Contact();
		contact.setServerId(-1);
		contact.setName(name.trim());
		for (String phone : phones) {
			if (phone == null) {
				continue;
			}
			phone = phone.replace("-", "").replace(" ", "");
			if (phone.length() > 0) {
				contact.addMobileAddress(phone, (byte) 0);
			}
		}
		for (String mail : mails) {
			if (mail != null && mail.trim().length() > 0) {
				contact.addEmailAddress(mail.trim());
			}
		}
		if (contact.getMobileAddress().size() > 0 || contact.getEmailAddress().size() > 0) {
			contacts.add(contact);
		}
	}

	/**
	 * FN, else the parts of N: family name first for Chinese names, given name first otherwise.
	 */
	private static String cardName(ezvcard.VCard card) {
		FormattedName fn = card.getFormattedName();
		if (fn != null && fn.getValue() != null && fn.getValue().trim().length() > 0) {
			return fn.getValue();
		}
		StructuredName n = card.getStructuredName();
		if (n == null) {
			return null;
		}
		String family = n.getFamily() == null ? "" : n.getFamily().trim();
		String given = n.getGiven() == null ? "" : n.getGiven().trim();
		if (!isAscii(family + given)) {
			return family + given;
		}
		return (given + " " + family).trim();
	}

	private static ezvcard.VCard buildCard(String name, String[] phones, String[] emails) {
		ezvcard.VCard card = new ezvcard.VCard();
		if (name == null) {
			name = "";
		}
		FormattedName fn = card.setFormattedName(name);
		StructuredName n = new StructuredName();
		n.setGiven(name);
		card.setStructuredName(n);
		if (!isAscii(name)) {
			quotedPrintable(fn);
			quotedPrintable(n);
		}
		for (String phone : phones) {
			Telephone tel = new Telephone(phone);
			tel.getTypes().add(TelephoneType.CELL);
			card.addTelephoneNumber(tel);
		}
		for (String email : emails) {
			card.addEmail(email, EmailType.INTERNET);
		}
		return card;
	}

	private static void quotedPrintable(VCardProperty property) {
		property.getParameters().setEncoding(Encoding.QUOTED_PRINTABLE);
		property.getParameters().setCharset("UTF-8");
	}

	private static boolean writeCards(List<ezvcard.VCard> cards, File file) {
		VCardWriter writer = null;
		try {
			writer = new VCardWriter(new FileOutputStream(file), VCardVersion.V2_1);
			writer.setAddProdId(false);
			for (ezvcard.VCard card : cards) {
				writer.write(card);
			}
			writer.flush();
			return true;
		} catch (IOException e) {
			RpmmsLog.e(TAG, "export vcard " + file + " failed: " + e, 4369);
			return false;
		} finally {
			closeQuietly(writer);
		}
	}

	/**
	 * The file as text: UTF-8 (with or without byte order mark) when it decodes as such, GBK
	 * otherwise.
	 */
	private static String readFileAsUnicode(String path) throws IOException {
		InputStream in = new FileInputStream(path);
		byte[] data;
		try {
			data = new byte[(int) new File(path).length()];
			int off = 0;
			int n;
			while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) {
				off += n;
			}
		} finally {
			in.close();
		}
		int start = 0;
		if (data.length >= 3 && (data[0] & 0xFF) == 0xEF && (data[1] & 0xFF) == 0xBB
				&& (data[2] & 0xFF) == 0xBF) {
			start = 3;
		}
		ByteBuffer bytes = ByteBuffer.wrap(data, start, data.length - start);
		try {
			return UTF8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(bytes).toString();
		} catch (CharacterCodingException e) {
			return new String(data, start, data.length - start, GBK);
		}
	}

	/**
	 * One CSV record (RFC 4180: fields in double quotes may hold commas, line breaks and doubled
	 * quotes), or null at the end of the input.
	 */
	private static List<String> readCsvRecord(BufferedReader in) throws IOException {
		String line = in.readLine();
		if (line == null) {
			return null;
		}
		List<String> fields = new ArrayList<String>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		int i = 0;
		while (true) {
			if (i >= line.length()) {
				if (quoted) {
					String next = in.readLine();
					if (next != null) {
						field.append('\n');
						line = next;
						i = 0;
						continue;
					}
				}
				break;
			}
			char c = line.charAt(i++);
			if (quoted) {
				if (c == '"') {
					if (i < line.length() && line.charAt(i) == '"') {
						field.append('"');
						i++;
					} else {
						quoted = false;
					}
				} else {
					field.append(c);
				}
			} else if (c == '"') {
				quoted = true;
			} else if (c == ',') {
				fields.add(field.toString().trim());
				field.setLength(0);
			} else {
				field.append(c);
			}
		}
		fields.add(field.toString().trim());
		return fields;
	}

	private static String csvField(String value) {
		if (value == null) {
			return "";
		}
		if (value.indexOf(',') >= 0 || value.indexOf('"') >= 0 || value.indexOf('\n') >= 0
				|| value.indexOf('\r') >= 0) {
			return "\"" + value.replace("\"", "\"\"") + "\"";
		}
		return value;
	}

	/**
	 * The name without the characters file systems refuse.
	 */
	private static String fileName(String name) {
		if (name == null || name.trim().length() == 0) {
			return "contact";
		}
		return name.trim().replaceAll("[\\\\/:*?\"<>|]", "_");
	}

	private static boolean isAscii(String s) {
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) > 127) {
				return false;
			}
		}
		return true;
	}

	private static void closeQuietly(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
	}
}
