/*
 * Stand-in for the operator's account database, shared by the stand-in registration, IM and mail
 * servers of this folder: the accounts that the registration stand-in creates or binds, with their
 * passwords and bound mobile numbers, so that the IM and mail stand-ins can check a login against
 * them. Like the real store it keeps the MD5 of each password; the plain text is known only for
 * passwords given in plain (registration, test set-up), not for one changed through the IM server,
 * which is sent as an MD5.
 */
package stubs;

import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

public class Accounts {
	private static final Map<String, String> sPasswords = new LinkedHashMap<String, String>();
	private static final Map<String, String> sMd5 = new LinkedHashMap<String, String>();
	private static final Map<String, String> sPhones = new LinkedHashMap<String, String>();

	/** Creates the account or changes its password. */
	public static synchronized void put(String user, String password) {
		sPasswords.put(user, password);
		sMd5.put(user, md5(password));
	}

	/**
	 * The plain password of the account, or null when it does not exist or when only the MD5 of its
	 * password is known (after a change of password through the IM server).
	 */
	public static synchronized String password(String user) {
		return sPasswords.get(user);
	}

	/** Sets the password of an existing account from its MD5 (hex), as the IM server receives it. */
	public static synchronized void setPasswordMd5(String user, String md5) {
		if (sMd5.containsKey(user)) {
			sPasswords.put(user, null);
			sMd5.put(user, md5.toLowerCase());
		}
	}

	/** Whether md5 (hex, either case) is the MD5 of the account's password. */
	public static synchronized boolean checkMd5(String user, String md5) {
		String stored = sMd5.get(user);
		return stored != null && md5 != null && stored.equalsIgnoreCase(md5);
	}

	/** Whether password is the account's password. */
	public static synchronized boolean matches(String user, String password) {
		return password != null && checkMd5(user, md5(password));
	}

	public static synchronized boolean exists(String user) {
		return sMd5.containsKey(user);
	}

	/** Binds the mobile number to the account; a number is bound to one account at a time. */
	public static synchronized void bindPhone(String user, String phone) {
		String key = phoneKey(phone);
		String old = userByPhone(key);
		if (old != null) {
			sPhones.remove(old);
		}
		sPhones.put(user, key);
	}

	/** The mobile number bound to the account, or null. */
	public static synchronized String phone(String user) {
		return sPhones.get(user);
	}

	/** The account the mobile number is bound to, or null. */
	public static synchronized String userByPhone(String phone) {
		String key = phoneKey(phone);
		for (Map.Entry<String, String> e : sPhones.entrySet()) {
			if (e.getValue().equals(key)) {
				return e.getKey();
			}
		}
		return null;
	}

	/** The account a login name stands for: the account itself, or the one its number is bound to. */
	public static synchronized String resolve(String name) {
		if (name == null) {
			return null;
		}
		if (sMd5.containsKey(name)) {
			return name;
		}
		return userByPhone(name);
	}

	public static synchronized void clear() {
		sPasswords.clear();
		sMd5.clear();
		sPhones.clear();
	}

	/** A mobile number without blanks, dashes and the +86/0086 country prefix. */
	public static String phoneKey(String phone) {
		if (phone == null) {
			return null;
		}
		String p = phone.replace(" ", "").replace("-", "");
		if (p.startsWith("+86")) {
			p = p.substring(3);
		} else if (p.startsWith("0086")) {
			p = p.substring(4);
		} else if (p.startsWith("86") && p.length() == 13) {
			p = p.substring(2);
		}
		return p;
	}

	/** MD5 of the UTF-8 text as 32 lower-case hex digits. */
	public static String md5(String text) {
		if (text == null) {
			return null;
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(32);
			for (byte b : digest) {
				sb.append(Character.forDigit((b >> 4) & 0xf, 16));
				sb.append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
