package qnext.peernode.transfer;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * The saved transfer tab settings of external contacts, keyed by their unique identifier.
 */
public final class TransferEntryList implements Serializable {

	private static final long serialVersionUID = 1L;

	private Hashtable entries = new Hashtable();

	/**
	 * Takes over the entries of a list saved before; anything else is ignored.
	 */
	protected void loadFrom(Object saved) {
		if (saved instanceof TransferEntryList)
			entries.putAll(((TransferEntryList) saved).entries);
	}

	protected TransferEntry findEntry(String id) {
		return id == null ? null : (TransferEntry) entries.get(id);
	}

	protected TransferEntry getOrCreate(String id) {
		TransferEntry entry = findEntry(id);
		if (entry == null) {
			entry = new TransferEntry();
			entries.put(id, entry);
		}
		return entry;
	}
}
