/*
 * Stand-in for the host client: one signed-in user with an account folder, contacts and the
 * loaded plug-ins. Contact changes reach the plug-ins on the Swing thread.
 */
package qnext.client.host;

import com.qnext.utility.Toolbox;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import qnext.client.events.FriendEvent;
import qnext.services.DefaultPeerNodeMenu;
import qnext.services.api.ExternalFileHandler;
import qnext.services.api.PeerMenuAPI;
import qnext.services.peernode.PeerNodeWrapper;

public class HostClient {

	private String name;

	private PeerMenuAPI api;

	private ArrayList plugins = new ArrayList();

	private ArrayList contacts = new ArrayList();

	private ArrayList contactListeners = new ArrayList();

	private int nextUID = 100;

	public HostClient(String name, File accountDir) {
		HostSecurity.install();
		this.name = name;
		api = new PeerMenuAPI(this, accountDir);
	}

	public PeerMenuAPI getApi() {
		return api;
	}

	public String getName() {
		return name;
	}

	/**
	 * Hands the plug-in this client's API and initialises it on the Swing thread.
	 */
	public void loadPlugin(final DefaultPeerNodeMenu plugin) {
		plugin.api = api;
		synchronized (this) {
			plugins.add(plugin);
		}
		Toolbox.invokeAndWait(new Runnable() {
			public void run() {
				plugin.initialize();
			}
		});
	}

	public synchronized List getPlugins() {
		return new ArrayList(plugins);
	}

	/**
	 * Adds another client of this process as an online contact; answers its uid here.
	 */
	public int addContact(HostClient other) {
		return addNode(other.getName(), other, null);
	}

	/**
	 * Adds a contact of another network, whose files go through handler.
	 */
	public int addExternalContact(String name, ExternalFileHandler handler) {
		if (handler instanceof ExternalNetworkHandler)
			((ExternalNetworkHandler) handler).client = this;
		return addNode(name, null, handler);
	}

	private int addNode(String name, HostClient other, ExternalFileHandler handler) {
		final int uid;
		synchronized (this) {
			uid = nextUID++;
			contacts.add(new PeerNodeWrapper(uid, name, other, handler));
		}
		Toolbox.invokeAndWait(new Runnable() {
			public void run() {
				List list = getPlugins();
				for (int i = 0; i < list.size(); i++)
					((DefaultPeerNodeMenu) list.get(i)).nodeAdd(uid);
			}
		});
		fireContactsChanged();
		return uid;
	}

	/**
	 * The uid of a client of this process among the contacts, or -1.
	 */
	public synchronized int uidOf(HostClient other) {
		for (int i = 0; i < contacts.size(); i++) {
			PeerNodeWrapper node = (PeerNodeWrapper) contacts.get(i);
			if (node.getClient() == other)
				return node.getUID();
		}
		return -1;
	}

	public synchronized PeerNodeWrapper getNode(int uid) {
		for (int i = 0; i < contacts.size(); i++) {
			PeerNodeWrapper node = (PeerNodeWrapper) contacts.get(i);
			if (node.getUID() == uid)
				return node;
		}
		return null;
	}

	public synchronized PeerNodeWrapper[] getContacts() {
		return (PeerNodeWrapper[]) contacts.toArray(new PeerNodeWrapper[contacts.size()]);
	}

	/**
	 * The contact's client in this process then sees this client change too, once.
	 */
	public void setOnline(final int uid, final boolean online) {
		PeerNodeWrapper node = getNode(uid);
		if (node == null)
			return;
		node.setOnline(online);
		Toolbox.invokeAndWait(new Runnable() {
			public void run() {
				List list = getPlugins();
				for (int i = 0; i < list.size(); i++)
					((DefaultPeerNodeMenu) list.get(i)).nodeUpdate(uid, online);
			}
		});
		fireContactsChanged();
		HostClient other = node.getClient();
		PeerNodeWrapper back = other == null ? null : other.getNode(other.uidOf(this));
		if (back != null && back.isOnline() != online)
			other.setOnline(back.getUID(), online);
	}

	/**
	 * The plug-ins are told first, then the contact is forgotten.
	 */
	public void removeContact(final int uid) {
		final PeerNodeWrapper node = getNode(uid);
		if (node == null)
			return;
		Toolbox.invokeAndWait(new Runnable() {
			public void run() {
				List list = getPlugins();
				for (int i = 0; i < list.size(); i++)
					((DefaultPeerNodeMenu) list.get(i)).nodeRemove(uid);
			}
		});
		synchronized (this) {
			contacts.remove(node);
		}
		fireContactsChanged();
	}

	public void renameContact(final int uid, String name) {
		PeerNodeWrapper node = getNode(uid);
		if (node == null)
			return;
		node.setName(name);
		Toolbox.invokeAndWait(new Runnable() {
			public void run() {
				api.fireEvent(new FriendEvent(uid, 2));
				List list = getPlugins();
				for (int i = 0; i < list.size(); i++)
					((DefaultPeerNodeMenu) list.get(i)).nodeChanged(uid);
			}
		});
		fireContactsChanged();
	}

	/**
	 * Told, on the thread of the change, when contacts or pending events change.
	 */
	public synchronized void addContactListener(Runnable listener) {
		contactListeners.add(listener);
	}

	public void fireContactsChanged() {
		Object[] list;
		synchronized (this) {
			list = contactListeners.toArray();
		}
		for (int i = 0; i < list.length; i++)
			((Runnable) list[i]).run();
	}

	/**
	 * Closes every plug-in on the Swing thread.
	 */
	public void close() {
		Toolbox.invokeAndWait(new Runnable() {
			public void run() {
				List list = getPlugins();
				for (int i = 0; i < list.size(); i++)
					((DefaultPeerNodeMenu) list.get(i)).close();
			}
		});
	}
}
