package qnext.peernode.transfer;

/**
 * One transfer message between two peers: an invitation, accept, queue, stop or node request.
 * For a batch, filename holds the FileListLog path text and destPath its size text.
 */
public final class TransferWrapper {

	public String filename;

	public String destPath;

	public long size;

	public int opcode;

	public boolean sender;

	public boolean autoAccept;

	public int replacePolicy;

	public TransferWrapper(String filename, String destPath, long size, int opcode, boolean sender) {
		this.filename = filename;
		this.destPath = destPath;
		this.size = size;
		this.opcode = opcode;
		this.sender = sender;
	}
}
