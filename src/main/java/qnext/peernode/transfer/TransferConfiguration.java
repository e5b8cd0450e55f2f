/*
 * Holds the transfer settings: per-instance auto-accept and sound flags, both true by default, and
 * one static concurrency limit shared by every instance and read by TransferQueue. toXml writes
 * them as elements named from KEYS inside a transfer root, the form ConfigurationParser reads
 * back.
 */
package qnext.peernode.transfer;

import com.qnext.utility.QnextPermission;

public final class TransferConfiguration {

	/**
	 * Same index as KEY_TRANSFER; both select "transfer", the root element.
	 */
	protected static final int KEY_TRANSFER_ROOT = 3;

	protected static final int KEY_VISITORS = 0;

	protected static final int KEY_SOUND = 1;

	protected static final int KEY_FILES = 2;

	protected static final int KEY_TRANSFER = 3;

	protected static String[] KEYS = { "visitors", "sound", "files", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			"transfer" }; //$NON-NLS-1$

	private static int maxConcurrentTransfers = 6;

	private boolean autoAccept = true;

	private boolean soundEnabled = true;

	public static int getMaxConcurrentTransfers() {
		return maxConcurrentTransfers;
	}

	public static void setMaxConcurrentTransfers(int max) {
		QnextPermission p = new QnextPermission("FileTransfer");
		System.getSecurityManager().checkPermission(p);
		// Changing the limit needs the FileTransfer permission from the security manager, and the
		// value is clamped to 1..99, so 0 becomes 1, 150 becomes 99 and 6 stays 6.
		maxConcurrentTransfers = Math.min(Math.max(max, 1), 99);

	}

	public boolean isAutoAccept() {
		return autoAccept;
	}

	public void setAutoAccept(boolean autoAccept) {
		this.autoAccept = autoAccept;
	}

	public boolean isSoundEnabled() {
		return soundEnabled;
	}

	public void setSoundEnabled(boolean soundEnabled) {
		this.soundEnabled = soundEnabled;
	}

	public String toXml() {
		StringBuffer buf = new StringBuffer();
		buf.append("<" + KEYS[KEY_TRANSFER_ROOT] + ">"); //$NON-NLS-1$ //$NON-NLS-2$
		buf.append("<" + KEYS[KEY_SOUND] + ">" + soundEnabled + "</" + KEYS[KEY_SOUND] + ">"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		buf.append("<" + KEYS[KEY_VISITORS] + ">" + autoAccept + "</" + KEYS[KEY_VISITORS] + ">"); //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// Uses the static limit, so every instance writes the same files value.
		buf.append("<" + KEYS[KEY_FILES] + ">" + getMaxConcurrentTransfers()
				+ "</" + KEYS[KEY_FILES] + ">"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		buf.append("</" + KEYS[KEY_TRANSFER_ROOT] + ">"); //$NON-NLS-1$ //$NON-NLS-2$
		return buf.toString();
	}

}
