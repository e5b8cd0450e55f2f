/*
 * Stand-in for the host client's listener of a closing connection.
 */
package qnext.services.api;

public interface BroadcastNodeListener {

	void broadcastNodeClosing(BroadcastNode node);
}
