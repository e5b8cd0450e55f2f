package qnext.peernode.transfer;

import com.qnext.utility.Toolbox;

import qnext.services.api.BroadcastNode;

/**
 * Routes the payloads that reach the node: file data to the handler of its node, on the node's
 * own thread; transfer messages to the node on the UI thread.
 */
public final class TransferMessageHandler {

	private TransferNode owner;

	public TransferMessageHandler(TransferNode owner) {
		this.owner = owner;
	}

	/**
	 * Returns false for a payload that is invalid or refused.
	 */
	public boolean parseData(final BroadcastNode src, Object msg) {
		final TransferRequest request = new TransferRequest(owner, src, msg);
		if (!request.isValid())
			return false;
		if (msg instanceof TransferData) {
			TransferData data = (TransferData) msg;
			FileTransferHandler.decryptPayload(data, src);
			((FileTransferHandler) src.getUserObject()).handleData(data);
			return true;
		}
		final TransferWrapper wrapper = request.getTransferWrapper();
		if ((wrapper.opcode == 1 || wrapper.opcode == 6) && !request.isAcceptable())
			return false;
		final boolean[] accepted = { true };
		// Waited for, so the node's next payload cannot overtake this one.
		Toolbox.invokeAndWait(new Runnable() {
			public void run() {
				FileTransferPanel pane = (FileTransferPanel) owner.getPeerMenuAPI()
						.getContactWindowManager().findContactPane(owner,
								request.getPeerNode().getUID());
				if (pane != null && !pane.canTransfer(wrapper)) {
					accepted[0] = false;
					return;
				}
				owner.parseDataOnSwingThread(src, request.getPeerNode(), wrapper);
			}
		});
		return accepted[0];
	}
}
