/*
 * Stand-in for the host client's peer event: a change about one contact.
 */
package qnext.client.events;

public class PeerEvent {

	private int uid;

	public PeerEvent(int uid) {
		this.uid = uid;
	}

	public int getUID() {
		return uid;
	}
}
