/*
 * Wraps one incoming message from a BroadcastNode for checks before it is handled. For a
 * TransferTransport payload the constructor builds a TransferWrapper and looks up the peer for the
 * node's active thread ID; for other payloads both stay null. isCancelRequest treats opcode 5 as a
 * cancel, and isAcceptable passes opcodes 1 and 6.
 */
package qnext.peernode.transfer;

import qnext.services.api.BroadcastNode;
import qnext.services.peernode.PeerNodeWrapper;

public final class TransferRequest {

	private BroadcastNode broadcastNode;

	private Object payload;

	private TransferWrapper transferWrapper = null;

	private TransferNode owner = null;

	private PeerNodeWrapper peerNode = null;

	protected TransferRequest(TransferNode owner, BroadcastNode broadcastNode, Object payload) {
		this.broadcastNode = broadcastNode;
		this.payload = payload;
		this.owner = owner;
		if (payload instanceof TransferTransport) {
			transferWrapper = TransferHelper.createWrapper((TransferTransport) payload, broadcastNode);
			peerNode = owner.getPeerMenuAPI().getNode(broadcastNode.getActiveThreadID());
		}
	}

	protected BroadcastNode getBroadcastNode() {
		return this.broadcastNode;
	}

	public PeerNodeWrapper getPeerNode() {
		return peerNode;
	}

	protected Object getPayload() {
		return payload;
	}

	protected TransferWrapper getTransferWrapper() {
		return transferWrapper;
	}

	protected boolean isCancelRequest() {
		if (payload instanceof TransferTransport)
			return transferWrapper.opcode == 5;
		return false;
	}

	protected boolean isAcceptable() {
		if (payload instanceof TransferTransport) {
			TransferConfiguration config = owner.getActiveConfigurationParameters();
			// With auto-accept off, only peers that report isKnown pass.
			if (!config.isAutoAccept() && !peerNode.isKnown())
				return false;
			return (transferWrapper.opcode == 6 || transferWrapper.opcode == 1);
		}
		return false;
	}

	protected boolean isValid() {
		if (broadcastNode.isClosed())
			return false;
		// A data packet needs a FileTransferHandler already attached to the node as its user
		// object; a closed node fails before this.
		if (payload instanceof TransferData) {
			Object handler = broadcastNode.getUserObject();
			if (handler == null)
				return false;
			if (!(handler instanceof FileTransferHandler))
				return false;
		} else if (payload instanceof TransferTransport)
			if (transferWrapper == null)
				return false;
		return true;
	}
}
