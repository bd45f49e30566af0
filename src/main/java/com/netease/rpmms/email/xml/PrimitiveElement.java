package com.netease.rpmms.email.xml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One element of a Primitive: tag name, attributes in insertion order, text contents and child
 * elements.
 */
public class PrimitiveElement {
	private String mTagName;
	private LinkedHashMap<String, String> mAttributes = new LinkedHashMap<String, String>();
	private String mContents;
	private ArrayList<PrimitiveElement> mChildren = new ArrayList<PrimitiveElement>();

	public PrimitiveElement(String tagName) {
		mTagName = tagName;
	}

	public String getTagName() {
		return mTagName;
	}

	/** @return the attribute value, or null if absent */
	public String getAttribute(String name) {
		return mAttributes.get(name);
	}

	public void setAttribute(String name, String value) {
		mAttributes.put(name, value);
	}

	public Map<String, String> getAttributes() {
		return mAttributes;
	}

	public String getContents() {
		return mContents;
	}

	/**
	 * The parser delivers an element's text in one or more pieces; later pieces are appended to
	 * the text already held, so the contents stay whole.
	 */
	public void setContents(String contents) {
		if (mContents == null || contents == null) {
			mContents = contents;
		} else {
			mContents = mContents + contents;
		}
	}

	public void addChild(PrimitiveElement child) {
		mChildren.add(child);
	}

	public PrimitiveElement addChild(String tagName) {
		PrimitiveElement child = new PrimitiveElement(tagName);
		mChildren.add(child);
		return child;
	}

	public PrimitiveElement addChild(String tagName, String contents) {
		PrimitiveElement child = addChild(tagName);
		child.setContents(contents);
		return child;
	}

	public PrimitiveElement addChild(String tagName, boolean contents) {
		return addChild(tagName, contents ? "true" : "false");
	}

	/** @return the first direct child with this tag, or null */
	public PrimitiveElement getChild(String tagName) {
		for (PrimitiveElement child : mChildren) {
			if (child.mTagName != null && child.mTagName.equals(tagName)) {
				return child;
			}
		}
		return null;
	}

	/** @return the direct children; never null */
	public ArrayList<PrimitiveElement> getChildren() {
		return mChildren;
	}

	/** @return the direct children with this tag; never null */
	public ArrayList<PrimitiveElement> getChildren(String tagName) {
		ArrayList<PrimitiveElement> list = new ArrayList<PrimitiveElement>();
		for (PrimitiveElement child : mChildren) {
			if (child.mTagName != null && child.mTagName.equals(tagName)) {
				list.add(child);
			}
		}
		return list;
	}

	public int getChildCount() {
		return mChildren.size();
	}

	public PrimitiveElement getFirstChild() {
		return mChildren.isEmpty() ? null : mChildren.get(0);
	}

	/** Depth-first search of the descendants for the first element with this tag. */
	PrimitiveElement findElement(String tagName) {
		for (PrimitiveElement child : mChildren) {
			if (child.mTagName != null && child.mTagName.equals(tagName)) {
				return child;
			}
			PrimitiveElement found = child.findElement(tagName);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * The XML text of this element: attributes in insertion order, text and attribute values
	 * escaped; an element with neither contents nor children is written as an empty tag.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		writeTo(sb);
		return sb.toString();
	}

	private void writeTo(StringBuilder sb) {
		sb.append('<').append(mTagName);
		for (Map.Entry<String, String> attr : mAttributes.entrySet()) {
			sb.append(' ').append(attr.getKey()).append("=\"");
			escape(sb, attr.getValue() == null ? "" : attr.getValue(), true);
			sb.append('"');
		}
		if (mContents == null && mChildren.isEmpty()) {
			sb.append("/>");
			return;
		}
		sb.append('>');
		if (mContents != null) {
			escape(sb, mContents, false);
		}
		for (PrimitiveElement child : mChildren) {
			child.writeTo(sb);
		}
		sb.append("</").append(mTagName).append('>');
	}

	private static void escape(StringBuilder sb, String text, boolean attribute) {
		final int len = text.length();
		for (int i = 0; i < len; i++) {
			char c = text.charAt(i);
			switch (c) {
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '&':
				sb.append("&amp;");
				break;
			case '"':
				sb.append(attribute ? "&quot;" : "\"");
				break;
			case '\r':
				sb.append(attribute ? "&#13;" : "\r");
				break;
			case '\n':
				sb.append(attribute ? "&#10;" : "\n");
				break;
			case '\t':
				sb.append(attribute ? "&#9;" : "\t");
				break;
			default:
				sb.append(c);
				break;
			}
		}
	}
}
