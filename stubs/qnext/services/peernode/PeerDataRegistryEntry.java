/*
 * Stand-in for the host client's payload registration: which classes go to which callback.
 */
package qnext.services.peernode;

public class PeerDataRegistryEntry {

	public PeerDataCallback callback;

	public Class[] classes;

	public PeerDataRegistryEntry(PeerDataCallback callback, Class[] classes) {
		this.callback = callback;
		this.classes = classes;
	}
}
