package qnext.peernode.transfer;

import java.io.File;

/**
 * One outgoing request of a FileTransferPanel, worked in order by the event thread of its
 * TransferController. Modes: 0 accept (opcode 3), 1 and 5 stop (opcodes 2 and 7), 2 one new file
 * (opcode 1), 3 queue (opcode 4), 4 new batch (opcode 6).
 */
public final class TransferRequest2 {

	/** The rows the request is about (modes 0, 1, 3 and 5). */
	protected FileEvent[] events = null;

	/** The new local files (File) and their wrappers (TransferWrapper), modes 2 and 4. */
	protected Object[] files = null;

	protected Object[] wrappers = null;

	/** The wrapper sent to the peer. */
	protected TransferWrapper wrapper;

	protected int mode;

	protected FileTransferAPI.FileTransferMonitor monitor = null;

	/** For stops: the rows are removed and flagged deleted (see FileTransferPanel.stopEvents). */
	public boolean remove = false;

	public TransferRequest2(FileEvent[] events, TransferWrapper wrapper, int mode) {
		this.events = events;
		this.wrapper = wrapper;
		this.mode = mode;
	}

	public TransferRequest2(File file, TransferWrapper wrapper, int mode,
			FileTransferAPI.FileTransferMonitor monitor) {
		this(new Object[] { file }, new Object[] { wrapper }, wrapper, mode, monitor);
	}

	public TransferRequest2(Object[] files, Object[] wrappers, TransferWrapper batchWrapper,
			int mode, FileTransferAPI.FileTransferMonitor monitor) {
		this.files = files;
		this.wrappers = wrappers;
		this.wrapper = batchWrapper;
		this.mode = mode;
		this.monitor = monitor;
	}
}
