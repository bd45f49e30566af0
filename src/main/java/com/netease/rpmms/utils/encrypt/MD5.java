/*
 * Turns a string into its MD5 hash as 32 lower-case hex digits, using one shared MessageDigest
 * that getInstance creates on first call and release drops, so that the next getInstance builds a
 * new one.
 */
package com.netease.rpmms.utils.encrypt;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest of a string as 32 lower-case hex digits (passwords sent to the IM and mail servers).
 */
public class MD5 {
	private static MD5 sInstance;

	private final MessageDigest mDigest;

	private MD5() {
		try {
			mDigest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static synchronized MD5 getInstance() {
		if (sInstance == null) {
			sInstance = new MD5();
		}
		return sInstance;
	}

	public static synchronized void release() {
		sInstance = null;
	}

	/**
	 * Synchronized because callers share the single MessageDigest.
	 */
	public synchronized String getMD5ofStr(String in) {
		byte[] digest = mDigest.digest(in.getBytes());
		StringBuilder sb = new StringBuilder(32);
		for (byte b : digest) {
			// Each byte gives two hex digits, high half first, and the mask removes the sign bits;
			// e.g. byte 0xA5 (-91) gives 'a' then '5'.
			sb.append(Character.forDigit((b >> 4) & 0xf, 16));
			sb.append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}
}
