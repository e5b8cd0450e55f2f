/*
 * Stand-in for the host client's plug-in base class: the host sets api and calls the callbacks
 * below; each does nothing until a plug-in overrides it.
 */
package qnext.services;

import com.qnext.skin.SkinRegistry;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JComponent;

import qnext.client.implement.PeerNodeAPI;
import qnext.client.implement.PeerNodeMenu;
import qnext.client.user.NodeEvent;
import qnext.services.api.PeerMenuAPI;

public class DefaultPeerNodeMenu implements PeerNodeMenu, ActionListener {

	/**
	 * The host's API, set by the host before initialize.
	 */
	public PeerMenuAPI api;

	public DefaultPeerNodeMenu() {
	}

	public void close() {
	}

	public String getName() {
		return null;
	}

	public String getEventName(int uid, NodeEvent event) {
		return null;
	}

	public PeerNodeAPI getPeerNodeAPI() {
		return null;
	}

	public void initialize() {
	}

	public void nodeRemove(int uid) {
	}

	public void nodeAdd(int uid) {
	}

	public void nodeUpdate(int uid, boolean onLine) {
	}

	public void nodeChanged(int uid) {
	}

	public String getConfigurationData(int uid) {
		return null;
	}

	public void setConfigurationData(int uid, String data) {
	}

	public void actionPerformed(int uid, String actionCommand) {
	}

	public void actionPerformed(ActionEvent event) {
	}

	public void createNodeMenu(JComponent submenu, int uid) {
	}

	public boolean eventActivated(int uid, NodeEvent event) {
		return false;
	}

	public void initializeSkinRegistry(SkinRegistry registry) {
	}

	public Icon getTreeNodeImage(int uid, NodeEvent event) {
		return null;
	}

	public String getNodeData(int uid) {
		return null;
	}

	public void setNodeData(int uid, String data) {
	}

	public int getDropStatus(Object data) {
		return 0;
	}

	public void dropData(int uid, Object data) {
	}
}
