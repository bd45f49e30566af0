package com.netease.rpmms.email.xml;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses an XML message into a Primitive with a namespace-aware SAX reader feeding a
 * PrimitiveContentHandler. One instance may parse many messages; the stream is left open.
 */
public class XmlPrimitiveParser {
	private XMLReader mReader;
	private PrimitiveContentHandler mHandler;

	public XmlPrimitiveParser() throws SAXException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		try {
			mReader = factory.newSAXParser().getXMLReader();
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}
		mHandler = new PrimitiveContentHandler();
		TextJoiner joiner = new TextJoiner(mHandler);
		mReader.setContentHandler(joiner);
		// errors are thrown to parse(), not printed
		mReader.setErrorHandler(joiner);
	}

	public Primitive parse(InputStream in) throws IOException, ParserException {
		mHandler.reset();
		try {
			mReader.parse(new InputSource(new FilterInputStream(in) {
				public void close() {
					// the caller owns the stream
				}
			}));
		} catch (SAXException e) {
			throw new ParserException(e);
		}
		return mHandler.getPrimitive();
	}

	/**
	 * SAX may hand an element's text over in several pieces (buffer ends, entity references);
	 * they are joined here so the content handler sees the text of each run at once.
	 */
	private static final class TextJoiner extends DefaultHandler {
		private final PrimitiveContentHandler mTarget;
		private final StringBuilder mText = new StringBuilder();

		TextJoiner(PrimitiveContentHandler target) {
			mTarget = target;
		}

		private void flush() {
			if (mText.length() > 0) {
				char[] chars = mText.toString().toCharArray();
				mText.setLength(0);
				mTarget.characters(chars, 0, chars.length);
			}
		}

		public void startDocument() throws SAXException {
			mText.setLength(0);
			mTarget.startDocument();
		}

		public void endDocument() throws SAXException {
			flush();
			mTarget.endDocument();
		}

		public void startElement(String uri, String localName, String qName,
				Attributes attributes) {
			flush();
			mTarget.startElement(uri, localName, qName, attributes);
		}

		public void endElement(String uri, String localName, String qName) {
			flush();
			mTarget.endElement(uri, localName, qName);
		}

		public void characters(char[] ch, int start, int length) {
			mText.append(ch, start, length);
		}
	}
}
