package qnext.peernode.transfer;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import qnext.services.api.BroadcastNode;
import qnext.services.threadpool.ThreadPool;

/**
 * The file manager of one panel, owner of its FileTransferHandlers. Receives wait their turn in a
 * serialized TransferQueue (the configured number of concurrent files); sends run at once.
 */
public class FileTransferQueue {

	/** The host pool of the contact; the handlers allocate, kill and release nodes with it. */
	protected ThreadPool threadPool;

	private TransferController controller;

	private TransferQueue receiveQueue = new TransferQueue(true);

	private TransferQueue sendQueue = new TransferQueue(false);

	/** FileEvent -> FileTransferHandler, while the handler has not finished. */
	private Hashtable handlers = new Hashtable();

	public FileTransferQueue(TransferController controller) {
		this.controller = controller;
		threadPool = controller.getServices().getThreadPool(controller.getContact());
	}

	protected TransferController getController() {
		return controller;
	}

	/**
	 * Active rows become queued; on the receiving side each gets a handler that waits for a free
	 * slot off the UI thread, in order, and then starts.
	 */
	protected void registerEvents(FileEvent[] events) {
		final ArrayList waiting = new ArrayList();
		for (int i = 0; i < events.length; i++) {
			if (events[i] == null || !events[i].isActive())
				continue;
			events[i].setStatus(FileEvent.STATUS_QUEUED);
			if (!events[i].isSender()) {
				// The index is the peer's uid, read when the receive file is opened.
				FileTransferHandler handler = new FileTransferHandler(this, controller.getContact());
				handlers.put(events[i], handler);
				waiting.add(new Object[] { handler, events[i] });
			}
		}
		if (waiting.size() == 0)
			return;
		Thread thread = new Thread(TransferNode.threadGroup, "File Transfer Queue") {
			public void run() {
				for (int i = 0; i < waiting.size(); i++) {
					Object[] pair = (Object[]) waiting.get(i);
					FileTransferHandler handler = (FileTransferHandler) pair[0];
					// false when the handler was aborted while waiting
					if (receiveQueue.enqueue(handler))
						handler.startTransfer((FileEvent) pair[1]);
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Sending side: the receiver opened node (opcode 5) for event.
	 */
	protected void handleEvent(BroadcastNode node, FileEvent event, int index) {
		FileTransferHandler handler = new FileTransferHandler(this, index);
		handlers.put(event, handler);
		node.addListener(handler);
		node.setUserObject(handler);
		handler.attachNode(node);
		sendQueue.enqueue(handler);
		handler.startNodeTransfer(event, node);
	}

	/**
	 * Aborts the transfer of event, running or still waiting for its turn; a queued row fails.
	 */
	protected void stopLocalEvent(FileEvent event, boolean notify) {
		receiveQueue.dispatchEvent(event);
		sendQueue.dispatchEvent(event);
		FileTransferHandler handler = (FileTransferHandler) handlers.get(event);
		if (handler != null && !handler.isFinished())
			handler.abortTransfer(event);
		else if (handler == null && event.getAbsoluteStatus() == FileEvent.STATUS_QUEUED)
			// queued with no handler yet (a send the receiver has not opened)
			event.setStatus(FileEvent.STATUS_FAILED);
	}

	/**
	 * Aborts every transfer of this manager.
	 */
	protected void stopAll() {
		Object[] events = handlers.keySet().toArray();
		for (int i = 0; i < events.length; i++)
			stopLocalEvent((FileEvent) events[i], false);
	}

	protected boolean canStart(FileEvent event) {
		return event.isActive();
	}

	protected void transferFinished(FileEvent event) {
		handlerFinished();
	}

	/**
	 * Frees the slots of finished handlers.
	 */
	protected void handlerFinished() {
		receiveQueue.removeFinished();
		sendQueue.removeFinished();
		synchronized (handlers) {
			for (Iterator it = handlers.values().iterator(); it.hasNext();)
				if (((FileTransferHandler) it.next()).isFinished())
					it.remove();
		}
	}

	protected void updateEvent(FileEvent event, boolean progress) {
		controller.updateEvent(event, progress);
	}
}
