/*
 * Stand-in for the host client's XML library (com.qnext.sax.Utility): escaping of text kept in
 * an element that is read back through Parser.
 */
package com.qnext.sax;

public final class Utility {

	private static final String[] CHARS = { "&", "<", ">", "\"", "'" };

	private static final String[] ENTITIES = { "&amp;", "&lt;", "&gt;", "&quot;", "&apos;" };

	private Utility() {
	}

	/**
	 * Escapes & < > " ' twice: the parser undoes one level, xmlDecode the other, so any text
	 * (one holding "&amp;" too) comes back unchanged.
	 */
	public static String xmlEncode(String text) {
		return escape(escape(text));
	}

	/**
	 * Undoes one level of escaping, in a single pass; an '&' starting no known entity is kept.
	 */
	public static String xmlDecode(String text) {
		if (text == null)
			return null;
		StringBuffer buf = new StringBuffer();
		int i = 0;
		while (i < text.length()) {
			int found = -1;
			if (text.charAt(i) == '&') {
				for (int j = 0; j < ENTITIES.length; j++) {
					if (text.startsWith(ENTITIES[j], i)) {
						found = j;
						break;
					}
				}
			}
			if (found >= 0) {
				buf.append(CHARS[found]);
				i += ENTITIES[found].length();
			} else {
				buf.append(text.charAt(i));
				i++;
			}
		}
		return buf.toString();
	}

	private static String escape(String text) {
		if (text == null)
			return null;
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			int j = "&<>\"'".indexOf(c);
			if (j >= 0)
				buf.append(ENTITIES[j]);
			else
				buf.append(c);
		}
		return buf.toString();
	}
}
