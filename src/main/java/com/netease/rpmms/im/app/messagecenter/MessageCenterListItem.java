/*
 * Holds a text label and an icon for one list entry, and orders entries by comparing their labels.
 */
package com.netease.rpmms.im.app.messagecenter;

import android.graphics.drawable.Drawable;

/**
 * Class containing information about a particular list item.
 */
public class MessageCenterListItem implements Comparable<MessageCenterListItem> {
	private String mText = "";
	private Drawable mIcon = null;

	public MessageCenterListItem(String text, Drawable bullet) {
		mText = text;
		mIcon = bullet;
	}

	/**
	 * Uses case-sensitive String.compareTo on the labels. A null other throws
	 * NullPointerException, and a null own label throws IllegalArgumentException.
	 */
	@Override
	public int compareTo(MessageCenterListItem other) {
		if (other != null) {
			if (mText == null) {
				throw new IllegalArgumentException();
			}
			return mText.compareTo(other.getText());
		} else {
			throw new NullPointerException();
		}
	}

	
	Drawable getIcon() {
		return mIcon;
	}

	
	String getText() {
		return mText;
	}

	
	void setIcon(Drawable icon) {
		mIcon = icon;
	}

	
	void setText(String text) {
		mText = text;
	}
}
