package qnext.peernode.transfer;

import java.io.Serializable;

/**
 * The saved transfer tab settings of one external contact.
 */
public final class TransferEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The auto-accept state.
	 */
	public boolean sender = false;

	public int replacePolicy = 2;

	public String destPath = null;
}
