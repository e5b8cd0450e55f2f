package qnext.peernode.transfer;

/**
 * Told by a panel's FileEvents when they end (become inactive).
 */
public final class FileSendQueue {

	private FileTransferPanel panel;

	/**
	 * Built in the panel's field initializer: the panel is not used here.
	 */
	public FileSendQueue(FileTransferPanel panel) {
		this.panel = panel;
	}

	/**
	 * Nothing is left to do when a send ends.
	 */
	protected void sendCompleted(FileEvent event) {
	}

	/**
	 * Forgets the path FileTransferPanel.startDownload accepted for this receive.
	 */
	protected void receiveCompleted(FileEvent event) {
		FileRegistry.releasePath(panel.computeLocalPath(event, panel.getPeerNode()));
	}
}
