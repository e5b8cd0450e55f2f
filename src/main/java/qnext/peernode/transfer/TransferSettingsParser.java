/*
 * Parses and writes per-contact transfer settings: the auto-accept flag, duplicate-file mode and
 * download path held in TransferSettings. parse runs a Parser over the UTF-8 bytes with TAG_NAMES
 * as tag names, and characters fills fields as matching text arrives; toXml writes the same tags
 * back. A parse error makes parse return null, while a parser that never parses just offers the
 * defaults: no auto-accept, ignore, no path.
 */
package qnext.peernode.transfer;

import com.qnext.sax.Parser;
import com.qnext.sax.SAXHandler;
import com.qnext.sax.Utility;

import java.io.IOException;

import org.xml.sax.SAXException;

public class TransferSettingsParser extends SAXHandler {

	private static final int TAG_DATA = 0;

	private static final int TAG_AUTO_ACCEPT = 1;

	private static final int TAG_AUTO = 2;

	private static final int TAG_DUPLICATE = 3;

	private static final int TAG_OVERWRITE = 4;

	private static final int TAG_IGNORE = 5;

	private static final int TAG_RENAME = 6;

	private static final int TAG_PATH = 7;

	private static String[] TAG_NAMES = { "data", "autoaccept", "auto", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			"duplicate", "overwrite", "ignore", "rename", "path" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

	public TransferSettings settings = new TransferSettings();

	public static class TransferSettings {

		public boolean autoAccept = false;

		// 1 = overwrite, 2 = ignore, 3 = rename
		public int duplicateMode = 2;

		public String path = null;

		public String toXml() {
			StringBuffer buf = new StringBuffer();
			String type;
			// 1 writes overwrite, 2 writes ignore, and any other value, such as 3 or 0, writes
			// rename.
			if (duplicateMode == 2)
				type = TAG_NAMES[TAG_IGNORE];
			else if (duplicateMode == 1)
				type = TAG_NAMES[TAG_OVERWRITE];
			else
				type = TAG_NAMES[TAG_RENAME];
			buf.append("<" + TAG_NAMES[TAG_DATA] + ">"); //$NON-NLS-1$ //$NON-NLS-2$
			buf.append("<" + TAG_NAMES[TAG_AUTO_ACCEPT] + ">" + autoAccept + "</" + TAG_NAMES[TAG_AUTO_ACCEPT] + ">"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			buf.append("<" + TAG_NAMES[TAG_AUTO] + ">" //$NON-NLS-1$ //$NON-NLS-2$
					+ "<" + TAG_NAMES[TAG_DUPLICATE] + ">" + type + "</" + TAG_NAMES[TAG_DUPLICATE] + ">" + "</" + TAG_NAMES[TAG_AUTO] + ">"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			// A null path writes no path element, so reading the XML back leaves path null.
			if (path != null)
				buf.append("<" + TAG_NAMES[TAG_PATH] + ">" + Utility.xmlEncode(path) + "</" + TAG_NAMES[TAG_PATH] + ">"); //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			buf.append("</" + TAG_NAMES[TAG_DATA] + ">"); //$NON-NLS-1$ //$NON-NLS-2$
			return buf.toString();
		}
	}

	/**
	 * Fills the existing settings object, so fields missing from the XML keep their defaults.
	 */
	public TransferSettings parse(String data) {
		try {
			Parser parser = new Parser(this, TAG_NAMES);
			parser.parse(data.getBytes("utf-8")); //$NON-NLS-1$
		} catch (SAXException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e1) {
			e1.printStackTrace();
			return null;
		}
		return settings;
	}

	public void characters(String buf) throws SAXException {
		if (tokenPath(new int[] { TAG_DATA, TAG_AUTO_ACCEPT })) {
			// Only the word true, in any case after trimming, sets auto-accept; any other text
			// clears it.
			settings.autoAccept = buf.trim().compareToIgnoreCase("true") == 0; //$NON-NLS-1$
		} else if (tokenPath(new int[] { TAG_AUTO, TAG_DUPLICATE })) {
			// Unrecognized text leaves the previous mode, so the default 2 stays.
			if (buf.trim().equalsIgnoreCase(TAG_NAMES[TAG_OVERWRITE]))
				settings.duplicateMode = 1;
			else if (buf.trim().equalsIgnoreCase(TAG_NAMES[TAG_IGNORE]))
				settings.duplicateMode = 2;
			else if (buf.trim().equalsIgnoreCase(TAG_NAMES[TAG_RENAME]))
				settings.duplicateMode = 3;
		} else if (tokenPath(new int[] { TAG_DATA, TAG_PATH })) {
			// Decoded to undo the xmlEncode applied in toXml.
			settings.path = Utility.xmlDecode(buf);
		}
	}
}
