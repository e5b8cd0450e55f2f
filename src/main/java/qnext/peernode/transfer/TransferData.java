package qnext.peernode.transfer;

import java.io.Serializable;

/**
 * One message on a file's own node: a request, a chunk (data), an acknowledgement or a pause
 * state. fileIndex carries an offset or a CRC.
 */
public final class TransferData implements Serializable {

	private static final long serialVersionUID = 1L;

	public int opcode;

	public long fileIndex;

	public byte[] data = null;

	public TransferData(int opcode, long fileIndex) {
		this.opcode = opcode;
		this.fileIndex = fileIndex;
	}
}
