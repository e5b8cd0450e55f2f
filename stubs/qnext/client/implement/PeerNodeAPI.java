/*
 * Stand-in for the host client's base of a plug-in's public API: it keeps the plug-in that
 * offers it.
 */
package qnext.client.implement;

public class PeerNodeAPI {

	protected PeerNodeMenu parent;

	public PeerNodeAPI(PeerNodeMenu menu) {
		parent = menu;
	}
}
