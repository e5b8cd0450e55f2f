/*
 * In serialized mode enqueue blocks until the handler is first in this queue's pending list and
 * the static activeSerialCount is below TransferConfiguration's limit, polling every 200 ms; it
 * then takes a slot, which removeFinished gives back when the handler leaves the list. A handler
 * that finishes while waiting is dropped and enqueue returns false.
 */
package qnext.peernode.transfer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds the active file transfers. Serialized queues share one global limit
 * on the number of transfers running at the same time.
 */
public class TransferQueue {

	protected static final int WAIT_INTERVAL_MS = 200;

	private final List transfers = Collections
			.synchronizedList(new ArrayList());

	boolean serialized;

	private static int activeSerialCount = 0;

	private List pendingRequests = new ArrayList();

	public TransferQueue(boolean serializedQueue) {
		serialized = serializedQueue;
	}

	protected boolean enqueue(FileTransferHandler node) {
		if (serialized) {
			synchronized (this) {
				pendingRequests.add(node);
				while (true) {
					if (node.isFinished()) {
						pendingRequests.remove(node);
						return false;
					}
					// The shared count is tested and taken under the lock that every queue shares.
					synchronized (TransferQueue.class) {
						if (activeSerialCount < 
								TransferConfiguration.getMaxConcurrentTransfers()) {
							if (node == pendingRequests.get(0)) {
								pendingRequests.remove(0);
								++activeSerialCount;
								break;
							}
						}
					}
					try {
						// wait releases this queue's lock, so other threads can join
						// pendingRequests meanwhile; an interrupt just starts the next round.
						wait(WAIT_INTERVAL_MS);
					} catch (InterruptedException e) {
					}
					// With three or more pending, finished transfers are cleared to free their
					// slots.
					if (pendingRequests.size() >= 3)
						removeFinished();
				}
			}
		}
		synchronized (transfers) {
			return transfers.add(node);
		}
	}

	protected int size() {
		return transfers.size();
	}

	protected void dispatchEvent(FileEvent event) {
		FileTransferHandler node = null;
		synchronized (transfers) {
			FileTransferHandler transfer;
			for (int i = 0; i < transfers.size(); ++i) {
				transfer = (FileTransferHandler) transfers.get(i);
				if (event == transfer.fileEvent) {
					node = transfer;
					break;
				}
			}
		}
		if (node != null)
			node.abortTransfer(event);
	}

	protected boolean hasCapacity() {
		// Fixed at three, apart from the configured limit.
		return transfers.size() < 3;
	}

	protected void removeFinished() {
		synchronized (transfers) {
			boolean found = true;
			// The scan restarts after each removal because removing shifts later indexes.
			while (found) {
				found = false;
				for (int i = 0; i < transfers.size(); ++i) {
					FileTransferHandler transfer = (FileTransferHandler) transfers
							.get(i);
					if (transfer.isFinished()) {
						if (serialized)
							synchronized (TransferQueue.class) {
								--activeSerialCount;
							}
						transfers.remove(transfer);
						found = true;
						break;
					}
				}
			}
		}
	}
}
