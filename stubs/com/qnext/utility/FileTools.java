/*
 * Stand-in for the host client's utility library (com.qnext.utility.FileTools).
 */
package com.qnext.utility;

import java.io.File;

public final class FileTools {

	private FileTools() {
	}

	/**
	 * The extension without the dot ("txt" for a.txt), or null when the name has none.
	 */
	public static String getExtension(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		if (dot <= 0 || dot == name.length() - 1)
			return null;
		return name.substring(dot + 1);
	}
}
