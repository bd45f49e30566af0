/*
 * Stand-in for the operator's account database, shared by the stand-in registration, IM and mail
 * servers of this folder: the accounts that the registration stand-in creates or binds, with their
 * passwords, so that the IM and mail stand-ins can check a login against them.
 */
package stubs;

import java.util.LinkedHashMap;
import java.util.Map;

public class Accounts {
	private static final Map<String, String> sPasswords = new LinkedHashMap<String, String>();

	/** Creates the account or changes its password. */
	public static synchronized void put(String user, String password) {
		sPasswords.put(user, password);
	}

	/** The plain password of the account, or null when it does not exist. */
	public static synchronized String password(String user) {
		return sPasswords.get(user);
	}

	public static synchronized boolean exists(String user) {
		return sPasswords.containsKey(user);
	}

	public static synchronized void clear() {
		sPasswords.clear();
	}
}
