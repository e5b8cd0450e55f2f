/*
 * Stand-in for the host client's contact record: a native client of this process (client) or
 * a contact of another network (handler).
 */
package qnext.services.peernode;

import qnext.client.host.HostClient;
import qnext.services.api.ExternalFileHandler;

public class PeerNodeWrapper {

	private int uid;

	private String name;

	private HostClient client;

	private ExternalFileHandler handler;

	private boolean online = true;

	private boolean known = true;

	public PeerNodeWrapper(int uid, String name, HostClient client, ExternalFileHandler handler) {
		this.uid = uid;
		this.name = name;
		this.client = client;
		this.handler = handler;
	}

	public int getUID() {
		return uid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isQnextClient() {
		return client != null;
	}

	public boolean isExternalNode() {
		return handler != null;
	}

	public boolean isOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}

	public boolean isKnown() {
		return known;
	}

	/**
	 * A contact that is not known is a visitor.
	 */
	public void setKnown(boolean known) {
		this.known = known;
	}

	/**
	 * The contact's client in this process, null for an external contact.
	 */
	public HostClient getClient() {
		return client;
	}

	public ExternalFileHandler getFileHandler() {
		return handler;
	}
}
