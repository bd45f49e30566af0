package com.netease.rpmms.utils.pinyin;

import java.util.regex.Pattern;

import android.util.Patterns;

/**
 * The address, link and phone number patterns, as the platform defines them.
 */
public class Regex {
	public static final Pattern DOMAIN_NAME_PATTERN = Patterns.DOMAIN_NAME;
	public static final Pattern EMAIL_ADDRESS_PATTERN = Patterns.EMAIL_ADDRESS;
	public static final Pattern WEB_URL_PATTERN = Patterns.WEB_URL;
	public static final Pattern PHONE_PATTERN = Patterns.PHONE;

	public static boolean isEmailAddress(String s) {
		return s != null && EMAIL_ADDRESS_PATTERN.matcher(s).matches();
	}
}
