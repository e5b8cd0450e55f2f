/*
 * Stand-in for the host client's friend event: a contact changed; reason 2 = renamed.
 */
package qnext.client.events;

public class FriendEvent extends PeerEvent {

	private int reason;

	public FriendEvent(int uid, int reason) {
		super(uid);
		this.reason = reason;
	}

	public int getReason() {
		return reason;
	}
}
