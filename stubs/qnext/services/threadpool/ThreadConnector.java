/*
 * Stand-in for the host client's answer to a connection request: the opened node, or null.
 */
package qnext.services.threadpool;

import qnext.services.api.BroadcastNode;

public class ThreadConnector {

	private BroadcastNode node;

	public ThreadConnector(BroadcastNode node) {
		this.node = node;
	}

	public BroadcastNode getNode() {
		return node;
	}
}
