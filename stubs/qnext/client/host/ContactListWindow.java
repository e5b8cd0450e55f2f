/*
 * Stand-in for the host client's contact list (its main window): the contacts with their online
 * state and pending node event, a contact menu built by the plug-ins, double click and file drops.
 */
package qnext.client.host;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.DropMode;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import qnext.client.user.NodeEvent;
import qnext.services.DefaultPeerNodeMenu;
import qnext.services.api.PeerMenuAPI;
import qnext.services.peernode.PeerNodeWrapper;

public class ContactListWindow {

	private HostClient client;

	private PeerMenuAPI api;

	private JFrame frame;

	private DefaultListModel model = new DefaultListModel();

	private JList list = new JList(model);

	public ContactListWindow(HostClient client) {
		this.client = client;
		this.api = client.getApi();
		frame = api.skin.getSkinFrame(0).getFrame();
		frame.setTitle(client.getName());
		frame.getContentPane().removeAll();
		frame.getContentPane().setLayout(new BorderLayout());
		frame.getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
		frame.setSize(260, 320);
		list.setCellRenderer(new ContactRenderer());
		list.addMouseListener(new ContactMouse());
		list.setDropMode(DropMode.ON);
		list.setTransferHandler(new ContactDrop());
		client.addContactListener(new Runnable() {
			public void run() {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						refresh();
					}
				});
			}
		});
		refresh();
	}

	public void show() {
		frame.setVisible(true);
	}

	private void refresh() {
		PeerNodeWrapper selected = (PeerNodeWrapper) list.getSelectedValue();
		int selectedUID = selected != null ? selected.getUID() : -1;
		model.clear();
		PeerNodeWrapper[] contacts = client.getContacts();
		for (int i = 0; i < contacts.length; i++) {
			model.addElement(contacts[i]);
			if (contacts[i].getUID() == selectedUID)
				list.setSelectedIndex(i);
		}
	}

	/**
	 * The first pending event of the contact and its plug-in, as {plugin, event}, or null.
	 */
	private Object[] findPendingEvent(int uid) {
		List plugins = client.getPlugins();
		for (int i = 0; i < plugins.size(); i++) {
			DefaultPeerNodeMenu plugin = (DefaultPeerNodeMenu) plugins.get(i);
			NodeEvent[] events = api.getHandlerEvents(uid, plugin.getClass());
			if (events != null && events.length > 0)
				return new Object[] { plugin, events[0] };
		}
		return null;
	}

	private void activate(PeerNodeWrapper node) {
		Object[] pending = findPendingEvent(node.getUID());
		if (pending == null || !((DefaultPeerNodeMenu) pending[0]).eventActivated(
				node.getUID(), (NodeEvent) pending[1]))
			api.getContactWindowManager().getContactWindow(node.getUID()).show();
	}

	private void showMenu(final PeerNodeWrapper node, int x, int y) {
		final int uid = node.getUID();
		JPopupMenu popup = new JPopupMenu();
		final List plugins = client.getPlugins();
		for (int i = 0; i < plugins.size(); i++)
			((DefaultPeerNodeMenu) plugins.get(i)).createNodeMenu(popup, uid);
		for (int i = 0; i < plugins.size(); i++) {
			final DefaultPeerNodeMenu plugin = (DefaultPeerNodeMenu) plugins.get(i);
			addItem(popup, "Options", new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					plugin.actionPerformed(uid, "properties");
				}
			});
		}
		popup.addSeparator();
		if (node.isExternalNode())
			addItem(popup, "Receive a file from " + node.getName() + "...", new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					JFileChooser chooser = new JFileChooser();
					if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION)
						((ExternalNetworkHandler) api.getFileHandler(uid)).offerFile(client, uid,
								chooser.getSelectedFile());
				}
			});
		final boolean online = node.isOnline();
		addItem(popup, online ? "Go offline" : "Go online", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				client.setOnline(uid, !online);
			}
		});
		addItem(popup, "Rename...", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String name = JOptionPane.showInputDialog(frame, "New name:", node.getName());
				if (name != null && name.trim().length() > 0)
					client.renameContact(uid, name.trim());
			}
		});
		addItem(popup, "Remove", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				client.removeContact(uid);
			}
		});
		popup.show(list, x, y);
	}

	private void addItem(JPopupMenu popup, String label, ActionListener l) {
		JMenuItem item = new JMenuItem(label);
		item.addActionListener(l);
		popup.add(item);
	}

	private PeerNodeWrapper nodeAt(MouseEvent e) {
		int i = list.locationToIndex(e.getPoint());
		if (i < 0 || !list.getCellBounds(i, i).contains(e.getPoint()))
			return null;
		return (PeerNodeWrapper) model.get(i);
	}

	private class ContactMouse extends MouseAdapter {
		public void mousePressed(MouseEvent e) {
			popup(e);
		}

		public void mouseReleased(MouseEvent e) {
			popup(e);
		}

		public void mouseClicked(MouseEvent e) {
			PeerNodeWrapper node = nodeAt(e);
			if (node != null && e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e))
				activate(node);
		}

		private void popup(MouseEvent e) {
			if (!e.isPopupTrigger())
				return;
			PeerNodeWrapper node = nodeAt(e);
			if (node != null) {
				list.setSelectedValue(node, false);
				showMenu(node, e.getX(), e.getY());
			}
		}
	}

	/**
	 * Name, online state and the pending event's image and name.
	 */
	private class ContactRenderer extends DefaultListCellRenderer {
		public Component getListCellRendererComponent(JList l, Object value, int index,
				boolean selected, boolean focus) {
			super.getListCellRendererComponent(l, value, index, selected, focus);
			PeerNodeWrapper node = (PeerNodeWrapper) value;
			String text = node.getName() + (node.isOnline() ? " (online)" : " (offline)");
			Object[] pending = findPendingEvent(node.getUID());
			if (pending != null) {
				DefaultPeerNodeMenu plugin = (DefaultPeerNodeMenu) pending[0];
				NodeEvent event = (NodeEvent) pending[1];
				setIcon(plugin.getTreeNodeImage(node.getUID(), event));
				text += " - " + plugin.getEventName(node.getUID(), event);
			} else
				setIcon(null);
			setText(text);
			if (!node.isOnline() && !selected)
				setForeground(Color.gray);
			return this;
		}
	}

	/**
	 * A file list dropped on a contact goes to each plug-in that takes it.
	 */
	private class ContactDrop extends TransferHandler {
		public boolean canImport(TransferHandler.TransferSupport support) {
			return support.isDrop() && support.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
		}

		public boolean importData(TransferHandler.TransferSupport support) {
			if (!canImport(support))
				return false;
			int index = ((JList.DropLocation) support.getDropLocation()).getIndex();
			if (index < 0)
				return false;
			int uid = ((PeerNodeWrapper) model.get(index)).getUID();
			List files;
			try {
				files = (List) support.getTransferable().getTransferData(
						DataFlavor.javaFileListFlavor);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			boolean taken = false;
			List plugins = client.getPlugins();
			for (int i = 0; i < plugins.size(); i++) {
				DefaultPeerNodeMenu plugin = (DefaultPeerNodeMenu) plugins.get(i);
				if (plugin.getDropStatus(files) == 1) {
					plugin.dropData(uid, files);
					taken = true;
				}
			}
			return taken;
		}
	}
}
