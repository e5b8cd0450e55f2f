package qnext.peernode.transfer;

import com.qnext.utility.Toolbox;

import java.io.File;
import java.util.LinkedList;

import javax.swing.JFrame;

import qnext.services.api.BroadcastNode;
import qnext.services.api.ExternalFileHandler;
import qnext.services.api.PeerMenuAPI;
import qnext.services.peernode.PeerNodeWrapper;
import qnext.services.threadpool.ThreadConnector;
import qnext.services.threadpool.ThreadListener;

/**
 * Works the outgoing requests of one FileTransferPanel on its event thread, in order, and serves
 * the FileTransferHandlers of its file manager. The panel builds it in a field initializer, so
 * the panel is used only later, and everything is created on first use.
 */
public class TransferController {

	private FileTransferPanel panel;

	private EventThread eventThread = null;

	private FileTransferQueue fileManager = null;

	/** The node that carries control wrappers to the peer, kept while it is open. */
	private BroadcastNode controlNode = null;

	public TransferController(FileTransferPanel panel) {
		this.panel = panel;
	}

	protected synchronized EventThread getEventThread() {
		if (eventThread == null) {
			eventThread = new EventThread();
			eventThread.start();
		}
		return eventThread;
	}

	protected synchronized FileTransferQueue getFileManager() {
		if (fileManager == null)
			fileManager = new FileTransferQueue(this);
		return fileManager;
	}

	/**
	 * Stops the event thread (pending requests are dropped) and aborts every transfer.
	 */
	protected void stopThreads() {
		EventThread thread;
		FileTransferQueue manager;
		synchronized (this) {
			thread = eventThread;
			manager = fileManager;
		}
		if (thread != null)
			thread.shutdown();
		if (manager != null)
			manager.stopAll();
	}

	/**
	 * Gives the control node back to the pool.
	 */
	protected synchronized void release() {
		if (controlNode != null)
			getServices().getThreadPool(getContact()).release(controlNode);
		controlNode = null;
	}

	private synchronized BroadcastNode getControlNode() {
		return controlNode;
	}

	private synchronized void setControlNode(BroadcastNode node) {
		controlNode = node;
	}

	protected PeerMenuAPI getServices() {
		return panel.getPeerMenuAPI();
	}

	protected int getContact() {
		return panel.getUID();
	}

	protected JFrame getContactFrame() {
		return panel.getFrame();
	}

	protected boolean hasDefaultConflictAction() {
		return panel.isAutoAccept();
	}

	protected int getDefaultConflictAction() {
		return panel.getAutoOption();
	}

	protected void updateEvent(FileEvent event, boolean progress) {
		event.fireUpdate(progress);
	}

	protected String getReceivePath(FileEvent event, PeerNodeWrapper peer) {
		return panel.computeLocalPath(event, peer);
	}

	/**
	 * Tells the peer that the file could not be opened here (a mode 5 stop).
	 */
	protected void reportOpenFailure(FileEvent event) {
		panel.sendEventNow(event);
	}

	/**
	 * The thread (one per controller) that works the requests in order.
	 */
	protected class EventThread extends Thread implements ThreadListener {

		private LinkedList requests = new LinkedList();

		private boolean running = true;

		private boolean connecting = false;

		EventThread() {
			super(TransferNode.threadGroup, "File Transfer Events");
			setDaemon(true);
		}

		public synchronized void enqueue(TransferRequest2 request) {
			if (running) {
				requests.add(request);
				notifyAll();
			}
		}

		synchronized void shutdown() {
			running = false;
			requests.clear();
			notifyAll();
		}

		private synchronized TransferRequest2 next() {
			while (running && requests.isEmpty()) {
				try {
					wait();
				} catch (InterruptedException e) {
				}
			}
			return running ? (TransferRequest2) requests.removeFirst() : null;
		}

		public void run() {
			TransferRequest2 request;
			while ((request = next()) != null) {
				try {
					process(request);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		public synchronized void connectCallback(ThreadConnector connector, boolean success) {
			setControlNode(success ? connector.getNode() : null);
			connecting = false;
			notifyAll();
		}

		/**
		 * Sends wrapper over the control node, opening one when there is none; without a node the
		 * message is dropped.
		 */
		private void send(TransferWrapper wrapper) {
			BroadcastNode node = getControlNode();
			if (node == null || node.isClosed()) {
				synchronized (this) {
					connecting = true;
				}
				getServices().getThreadPool(getContact()).allocate(this);
				synchronized (this) {
					while (connecting && running) {
						try {
							wait();
						} catch (InterruptedException e) {
						}
					}
				}
				node = getControlNode();
			}
			if (node != null && running)
				TransferHelper.sendTransferInfo(wrapper, node);
		}

		private void process(final TransferRequest2 request) {
			ExternalFileHandler handler = panel.getExternalFileHandler();
			switch (request.mode) {
			case FileTransferPanel.MODE_NEW_FILE:
			case FileTransferPanel.MODE_NEW_BATCH: {
				// the new files become sender rows before the peer hears of them
				Toolbox.invokeAndWait(new Runnable() {
					public void run() {
						FileEvent[] events = new FileEvent[request.files.length];
						for (int i = 0; i < events.length; i++) {
							TransferWrapper w = (TransferWrapper) request.wrappers[i];
							events[i] = new FileEvent(panel, w.filename, ((File) request.files[i]).getPath(),
									w.destPath, w.size, FileEvent.STATUS_SEND_REQUEST, true, w.replacePolicy, request.monitor, false);
						}
						panel.setEvents(events, false);
					}
				});
				send(request.wrapper);
				break;
			}
			case FileTransferPanel.MODE_ACCEPT: {
				for (int i = 0; i < request.events.length; i++) {
					FileEvent event = request.events[i];
					if (event != null && event.getAbsoluteStatus() == FileEvent.STATUS_RECEIEVE_REQUEST) {
						event.setStatus(FileEvent.STATUS_QUEUED);
						if (handler != null)
							handler.acceptReceiveFile(panel.getUID(), event);
					}
				}
				// the invitations are handled: their node events go (and the tab stops flashing)
				Toolbox.invokeAndWait(new Runnable() {
					public void run() {
						panel.removeHandlerEvents(request.events);
					}
				});
				if (handler == null)
					send(request.wrapper);
				break;
			}
			case FileTransferPanel.MODE_QUEUE: {
				send(request.wrapper);
				break;
			}
			case FileTransferPanel.MODE_STOP:
			case 5: {
				// a removal takes the rows out; a decline or cancel leaves them showing the reason
				Toolbox.invokeAndWait(new Runnable() {
					public void run() {
						panel.stopEvents(request.events, request.remove, request.remove,
								request.remove);
					}
				});
				if (handler == null && request.wrapper.filename != null
						&& request.wrapper.filename.length() > 0)
					send(request.wrapper);
				break;
			}
			}
		}
	}
}
