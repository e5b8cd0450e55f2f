/*
 * Stand-in for the host client's receiver of network payloads.
 */
package qnext.services.peernode;

import qnext.services.api.BroadcastNode;

public interface PeerDataCallback {

	boolean parseData(BroadcastNode src, Object msg);
}
