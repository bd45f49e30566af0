/*
 * Builds a Primitive tree from SAX events. The first element becomes the Primitive's root content
 * element, and each nested element is added as a child of the element on top of a stack, so the
 * stack mirrors the open elements. Text is buffered and handed, trimmed, to the open element
 * whenever a child starts or the element ends. reset lets one handler parse another document.
 */
package com.netease.rpmms.email.xml;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class PrimitiveContentHandler extends DefaultHandler {
	private Primitive mPrimitive = new Primitive();
	/** 保存当前使用的Content元素的堆栈 */
	private Stack<PrimitiveElement> mContentElementsStack = new Stack<PrimitiveElement>();
	/** Text of the current element so far; SAX hands it over in pieces (split at entities). */
	private StringBuilder mText = new StringBuilder();

	/**
	 * Strips leading and trailing characters for which Character.isWhitespace is true; null and
	 * empty strings come back unchanged.
	 */
	public static String trim(String str) {
		if (str == null || "".equals(str)) {
			return str;
		}
		int len = str.length(), st = 0;

		while (st < len && Character.isWhitespace(str.charAt(st))) {
			st++;
		}
		while (st < len && Character.isWhitespace(str.charAt(len - 1))) {
			len--;
		}

		if (len < st) {
			return "";
		} else {
			return str.substring(st, len);
		}
	}

	public void characters(char[] ch, int start, int length) {
		mText.append(ch, start, length);
	}

	private void flushText() {
		String str = trim(mText.toString());
		mText.setLength(0);

		if (str == null || str.length() == 0) {
			return;
		}

		// Text is given to whichever element is open, so text that comes before a child goes to
		// the parent.
		mContentElementsStack.peek().setContents(str);
	}

	public void endDocument() throws SAXException {
		super.endDocument();
	}

	public void endElement(String uri, String localName, String qName) {
		if (!mContentElementsStack.empty()) {
			flushText();
			mContentElementsStack.pop();
		}
	}

	public Primitive getPrimitive() {
		return mPrimitive;
	}

	/** 重置该处理器 */
	public void reset() {
		mPrimitive = new Primitive();
		mContentElementsStack.clear();
		mText.setLength(0);
	}

	public void startDocument() throws SAXException {

	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		PrimitiveElement contentElement = null;

		if (mContentElementsStack.empty()) {
			// The root is created inside the Primitive rather than here, then pushed so that
			// children attach to it.
			mPrimitive.setContentElement(localName);
			mContentElementsStack.push(mPrimitive.getContentElement());
			contentElement = mPrimitive.getContentElement();
		} else {
			flushText();
			PrimitiveElement parentElement = mContentElementsStack.peek();
			contentElement = new PrimitiveElement(localName);
			parentElement.addChild(contentElement);
			mContentElementsStack.push(contentElement);
		}

		if (attributes != null && contentElement != null) {
			final int len = attributes.getLength();
			for (int i = 0; i < len; i++) {
				// Keyed by local name, not qualified name, so any namespace prefix is dropped.
				contentElement.setAttribute(
						attributes.getLocalName(i), // local name
						attributes.getValue(i)); // Value
			}
		}

	}


}
