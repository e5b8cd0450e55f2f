/*
 * Stand-in for the host client's XML library (com.qnext.sax.Parser): runs the JDK SAX parser and
 * feeds a SAXHandler the token path and the text of each element.
 */
package com.qnext.sax;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Parser {

	private SAXHandler handler;

	private String[] tokens;

	public Parser(SAXHandler handler, String[] tokens) {
		this.handler = handler;
		this.tokens = tokens;
	}

	/**
	 * A malformed document throws SAXException.
	 */
	public void parse(byte[] data) throws SAXException, IOException {
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(data),
					new Adapter());
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}
	}

	private int tokenIndex(String name) {
		for (int i = 0; i < tokens.length; i++) {
			if (tokens[i].equals(name))
				return i;
		}
		return -1;
	}

	private class Adapter extends DefaultHandler {

		/** The text buffer of each open element. */
		private ArrayList texts = new ArrayList();

		public void startDocument() {
			handler.openTokens.clear();
		}

		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			handler.openTokens.add(Integer.valueOf(tokenIndex(qName)));
			texts.add(new StringBuffer());
		}

		public void characters(char[] ch, int start, int length) {
			((StringBuffer)texts.get(texts.size() - 1)).append(ch, start, length);
		}

		public void endElement(String uri, String localName, String qName) throws SAXException {
			StringBuffer text = (StringBuffer)texts.remove(texts.size() - 1);
			if (text.length() > 0)
				handler.characters(text.toString());
			handler.openTokens.remove(handler.openTokens.size() - 1);
		}
	}
}
