/*
 * Stand-in for the host client's utility library (com.qnext.utility.Toolbox): string, thread,
 * platform and display helpers used by the plug-in.
 */
package com.qnext.utility;

import javax.swing.SwingUtilities;

public final class Toolbox {

	private Toolbox() {
	}

	/**
	 * Replaces every occurrence of find (plain text, not a pattern).
	 */
	public static String replaceAll(String text, String find, String replacement) {
		if (text == null || find == null || find.length() == 0)
			return text;
		StringBuffer buf = new StringBuffer();
		int start = 0;
		int pos;
		while ((pos = text.indexOf(find, start)) >= 0) {
			buf.append(text.substring(start, pos)).append(replacement);
			start = pos + find.length();
		}
		buf.append(text.substring(start));
		return buf.toString();
	}

	/**
	 * Runs r on the Swing thread and waits for it; at once when already there. Exceptions are
	 * printed, never thrown.
	 */
	public static void invokeAndWait(Runnable r) {
		try {
			if (SwingUtilities.isEventDispatchThread())
				r.run();
			else
				SwingUtilities.invokeAndWait(r);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void invokeLater(Runnable r) {
		SwingUtilities.invokeLater(r);
	}

	/**
	 * 1 = Windows, 2 = Mac, 3 = other.
	 */
	public static int getOS() {
		String os = System.getProperty("os.name", "").toLowerCase();
		if (os.startsWith("windows"))
			return 1;
		if (os.startsWith("mac"))
			return 2;
		return 3;
	}

	/**
	 * Null-safe; '\\' and '/' are the same; case is ignored on Windows only.
	 */
	public static boolean filenameEquals(String a, String b) {
		if (a == null || b == null)
			return a == b;
		a = a.replace('\\', '/');
		b = b.replace('\\', '/');
		return getOS() == 1 ? a.equalsIgnoreCase(b) : a.equals(b);
	}

	/**
	 * For example "512 B", "1.5 KB", "2.3 MB" with the given unit names.
	 */
	public static String bytesToDisplay(long bytes, String b, String kb, String mb) {
		if (bytes < 1024)
			return bytes + " " + b;
		if (bytes < 1024 * 1024)
			return tenths(bytes * 10 / 1024) + " " + kb;
		return tenths(bytes * 10 / (1024 * 1024)) + " " + mb;
	}

	private static String tenths(long value) {
		return (value / 10) + "." + (value % 10);
	}

	/**
	 * The display code of a time left: 1 under 10 s, 2 under 30 s, 3 under a minute, otherwise
	 * the minutes (rounded up) plus 10. Code 4 ("calculating") is the caller's; previousCode is
	 * not needed here.
	 */
	public static int timeToDisplay(long seconds, int previousCode) {
		if (seconds < 10)
			return 1;
		if (seconds < 30)
			return 2;
		if (seconds < 60)
			return 3;
		return (int)((seconds + 59) / 60) + 10;
	}
}
