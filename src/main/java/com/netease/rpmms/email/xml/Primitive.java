package com.netease.rpmms.email.xml;

import java.util.Map;

/**
 * An XML message exchanged with the servers: one root (content) element with attributes,
 * contents and child elements.
 */
public class Primitive {
	private PrimitiveElement mContentElement;

	public Primitive() {
	}

	public Primitive(String tagName) {
		setContentElement(tagName);
	}

	/** Creates the root element, replacing any previous one. */
	public void setContentElement(String tagName) {
		mContentElement = new PrimitiveElement(tagName);
	}

	public PrimitiveElement getContentElement() {
		return mContentElement;
	}

	public void setAttribute(String name, String value) {
		mContentElement.setAttribute(name, value);
	}

	/** @return the root's attributes, or null when there is no root */
	public Map<String, String> getAttributes() {
		return mContentElement == null ? null : mContentElement.getAttributes();
	}

	public PrimitiveElement addElement(String tagName) {
		return mContentElement.addChild(tagName);
	}

	public PrimitiveElement addElement(String tagName, String contents) {
		return mContentElement.addChild(tagName, contents);
	}

	/** @return the first element below the root with this tag (depth first), or null */
	public PrimitiveElement getElement(String tagName) {
		return mContentElement == null ? null : mContentElement.findElement(tagName);
	}

	/** @return the XML text of the message (no XML declaration) */
	public String toString() {
		return mContentElement == null ? "" : mContentElement.toString();
	}
}
