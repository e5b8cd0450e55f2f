/*
 * Converts between a TransferWrapper and the TransferTransport broadcast on a BroadcastNode.
 * sendTransferInfo encodes the filename and optional destination path as UTF-8, encrypts them with
 * the node, copies the plain fields and broadcasts. createWrapper reverses these steps with the
 * node's decryptToBytes.
 */
package qnext.peernode.transfer;

import qnext.services.api.BroadcastNode;

/**
 * Turns wrappers into transports and back, with the node's own encryption of the texts.
 */
public final class TransferHelper {

	/**
	 * Returns null when the transport cannot be read.
	 */
	protected static TransferWrapper createWrapper(TransferTransport transport, BroadcastNode node) {
		try {
			// A transport without a filename cannot become a wrapper.
			if (transport.filename == null)
				return null;
			String filename = new String(node.decryptToBytes(transport.filename), "utf-8"); //$NON-NLS-1$
			String destPath = null;
			// A missing destPath stays null rather than becoming an empty string.
			if (transport.destPath != null)
				destPath = new String(node.decryptToBytes(transport.destPath), "utf-8"); //$NON-NLS-1$
			TransferWrapper wrapper = new TransferWrapper(filename, destPath, transport.size,
					transport.opcode, transport.sender);
			// The constructor does not take autoAccept or replacePolicy, so they are copied
			// afterward.
			wrapper.autoAccept = transport.autoAccept;
			wrapper.replacePolicy = transport.replacePolicy;
			return wrapper;
		} catch (Exception e) {
			// A decryption or decoding failure is printed and reported as null.
			e.printStackTrace();
			return null;
		}
	}

	protected static void sendTransferInfo(TransferWrapper wrapper, BroadcastNode node) {
		TransferTransport transport = new TransferTransport();
		try {
			transport.filename = node.encryptToBytes(wrapper.filename.getBytes("utf-8")); //$NON-NLS-1$
			if (wrapper.destPath != null)
				transport.destPath = node.encryptToBytes(wrapper.destPath.getBytes("utf-8")); //$NON-NLS-1$
		} catch (Exception e) {
			e.printStackTrace();
			// If encryption fails, nothing is broadcast.
			return;
		}
		transport.size = wrapper.size;
		transport.opcode = wrapper.opcode;
		transport.sender = wrapper.sender;
		transport.autoAccept = wrapper.autoAccept;
		transport.replacePolicy = wrapper.replacePolicy;
		node.broadcast(transport);
	}
}
