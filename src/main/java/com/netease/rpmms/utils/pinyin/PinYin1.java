/*
 * Turns a name, character by character, into two strings: the full lower-case toneless pinyin and
 * the initials. The shared instance keeps the pinyin4j output format, which setContext builds once
 * (its argument is unused) and release drops; getPinYin calls setContext itself, so it still works
 * after release.
 */
package com.netease.rpmms.utils.pinyin;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import android.content.Context;

/**
 * Pinyin of contact names: [0] the full pinyin, [1] the first letters; other characters pass through.
 */
public class PinYin1 {
	private static PinYin1 sInstance;

	private HanyuPinyinOutputFormat mFormat;

	public static synchronized PinYin1 getInstance() {
		if (sInstance == null) {
			sInstance = new PinYin1();
		}
		return sInstance;
	}

	public void setContext(Context context) {
		if (mFormat == null) {
			mFormat = new HanyuPinyinOutputFormat();
			mFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
			mFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
			// WITH_V writes ü as the letter v.
			mFormat.setVCharType(HanyuPinyinVCharType.WITH_V);
		}
	}

	public void release() {
		mFormat = null;
	}

	public String[] getPinYin(String name) {
		if (name == null) {
			return null;
		}
		setContext(null);
		StringBuilder full = new StringBuilder();
		StringBuilder first = new StringBuilder();
		boolean wordStart = true;
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			String[] py = null;
			try {
				py = PinyinHelper.toHanyuPinyinStringArray(c, mFormat);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				// A format the library rejects turns the whole result into null.
				return null;
			}
			if (py != null && py.length > 0) {
				// Only the first reading of a character with several readings is used.
				full.append(py[0]);
				first.append(py[0].charAt(0));
				wordStart = true;
			} else {
				// Other characters go to full in lower case, and first keeps only the first
				// character of each run, in its own case; e.g. "Li Lei" gives "li lei" and "LL".
				full.append(Character.toLowerCase(c));
				if (Character.isWhitespace(c)) {
					wordStart = true;
				} else {
					if (wordStart) {
						first.append(c);
					}
					wordStart = false;
				}
			}
		}
		return new String[] { full.toString(), first.toString() };
	}
}
