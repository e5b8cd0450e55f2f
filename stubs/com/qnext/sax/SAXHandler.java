/*
 * Stand-in for the host client's XML library (com.qnext.sax.SAXHandler): the base of a handler
 * that Parser drives with the text of each element and the path of open elements.
 */
package com.qnext.sax;

import java.util.ArrayList;

import org.xml.sax.SAXException;

public abstract class SAXHandler {

	/**
	 * Token index of each open element, outermost first; -1 for a name not in the token list.
	 */
	ArrayList openTokens = new ArrayList();

	/**
	 * Called once per element that has text, with its whole text, when the element closes.
	 */
	public abstract void characters(String text) throws SAXException;

	/**
	 * True when the open elements end with exactly these token indices.
	 */
	protected boolean tokenPath(int[] path) {
		int offset = openTokens.size() - path.length;
		if (offset < 0)
			return false;
		for (int i = 0; i < path.length; i++) {
			if (((Integer)openTokens.get(offset + i)).intValue() != path[i])
				return false;
		}
		return true;
	}

	/**
	 * True for "true" in any case, surrounding whitespace ignored.
	 */
	protected boolean parseBoolean(String s) {
		return s != null && s.trim().equalsIgnoreCase("true");
	}
}
