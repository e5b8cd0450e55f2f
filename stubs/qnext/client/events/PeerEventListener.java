/*
 * Stand-in for the host client's listener of peer events.
 */
package qnext.client.events;

public interface PeerEventListener {

	void updateEvent(PeerEvent pe);
}
