/*
 * Stand-in for the host client's payload registry. It is shared by every client in the
 * process, so a payload goes to the entry whose callback is a plug-in of the receiving client.
 */
package qnext.services.peernode;

import java.util.ArrayList;

import qnext.services.DefaultPeerNodeMenu;
import qnext.services.api.PeerMenuAPI;

public class PeerDataRegistry {

	private static ArrayList entries = new ArrayList();

	public static synchronized void addPeerDataRegistryEntry(PeerDataRegistryEntry entry) {
		entries.add(entry);
	}

	/**
	 * The callback of the receiving client (api) registered for the payload's class, or null.
	 */
	public static synchronized PeerDataCallback findCallback(PeerMenuAPI api, Object payload) {
		for (int i = 0; i < entries.size(); i++) {
			PeerDataRegistryEntry entry = (PeerDataRegistryEntry) entries.get(i);
			if (!(entry.callback instanceof DefaultPeerNodeMenu)
					|| ((DefaultPeerNodeMenu) entry.callback).api != api)
				continue;
			for (int j = 0; j < entry.classes.length; j++)
				if (entry.classes[j] == payload.getClass())
					return entry.callback;
		}
		return null;
	}
}
