package qnext.peernode.transfer;

import java.io.Serializable;

/**
 * The wire form of a TransferWrapper. The texts are encrypted by the node that carries them.
 */
public final class TransferTransport implements Serializable {

	private static final long serialVersionUID = 1L;

	protected byte[] filename;

	/**
	 * Null when the wrapper has no destination path.
	 */
	protected byte[] destPath;

	protected long size;

	protected int opcode;

	protected boolean sender;

	protected boolean autoAccept;

	protected int replacePolicy;
}
