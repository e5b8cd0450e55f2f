/*
 * Stand-in for the host client's connection pool of one contact: it opens in-process
 * connections to the contact's client.
 */
package qnext.services.threadpool;

import qnext.client.host.HostClient;
import qnext.services.api.BroadcastNode;
import qnext.services.peernode.PeerNodeWrapper;

public class ThreadPool {

	private HostClient client;

	private int uid;

	public ThreadPool(HostClient client, int uid) {
		this.client = client;
		this.uid = uid;
	}

	/**
	 * Opens a connection on a new thread and answers the listener; a contact that is offline,
	 * not a native client or does not know this client gets false and a null node.
	 */
	public void allocate(final ThreadListener listener) {
		Thread thread = new Thread("Connect " + client.getName() + " to " + uid) {
			public void run() {
				PeerNodeWrapper node = client.getApi().getNode(uid);
				HostClient remote = node != null && node.isOnline() ? node.getClient() : null;
				int back = remote != null ? remote.uidOf(client) : -1;
				if (back < 0) {
					listener.connectCallback(new ThreadConnector(null), false);
					return;
				}
				BroadcastNode end = BroadcastNode.connect(client.getApi(), uid, remote.getApi(), back);
				listener.connectCallback(new ThreadConnector(end), true);
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	public void release(BroadcastNode node) {
		if (node != null)
			node.terminate();
	}

	public void kill(BroadcastNode node) {
		if (node != null)
			node.terminate();
	}
}
