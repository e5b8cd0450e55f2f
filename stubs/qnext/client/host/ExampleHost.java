/*
 * Stand-in for the host client's start: two clients, alice and bob, in one process, each with its
 * own account folder and the file-transfer plug-in loaded, contacts of each other (and each of an
 * external contact, carol); saved plug-in data is restored at the start and written on exit.
 */
package qnext.client.host;

import com.qnext.utility.Toolbox;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JComponent;

import qnext.peernode.transfer.TransferNode;
import qnext.services.DefaultPeerNodeMenu;
import qnext.services.api.PeerMenuAPI;
import qnext.services.cpanel.ContactWindow;
import qnext.services.peernode.PeerNodeWrapper;

public class ExampleHost {

	private static final String[] NAMES = { "alice", "bob" };

	public static void main(String[] args) {
		final File folder = new File(args.length > 0 ? args[0] : "accounts");
		final HostClient[] clients = start(folder);
		for (int i = 0; i < clients.length; i++)
			clients[i].getApi().skin.getSkinFrame(0).getFrame().addWindowListener(
					new WindowAdapter() {
						public void windowClosing(WindowEvent e) {
							save(clients, folder);
							System.exit(0);
						}
					});
	}

	/**
	 * Starts both clients and opens their contact lists and their contact windows for each other.
	 */
	public static HostClient[] start(final File folder) {
		HostSecurity.install();
		final HostClient[] clients = new HostClient[NAMES.length];
		Toolbox.invokeAndWait(new Runnable() {
			public void run() {
				TransferNode[] nodes = new TransferNode[clients.length];
				for (int i = 0; i < clients.length; i++) {
					clients[i] = new HostClient(NAMES[i], new File(folder, NAMES[i]));
					nodes[i] = new TransferNode();
					clients[i].loadPlugin(nodes[i]);
				}
				clients[0].addContact(clients[1]);
				clients[1].addContact(clients[0]);
				for (int i = 0; i < clients.length; i++)
					clients[i].addExternalContact("carol", new ExternalNetworkHandler(
							"Other network", false));
				// saved data goes in before any contact window opens
				for (int i = 0; i < clients.length; i++) {
					File dir = new File(folder, NAMES[i]);
					String config = readText(new File(dir, "config.xml"));
					if (config != null)
						nodes[i].setConfigurationData(clients[i].getApi().getClientThreadID(), config);
					PeerNodeWrapper[] contacts = clients[i].getContacts();
					for (int j = 0; j < contacts.length; j++) {
						String data = readText(new File(dir, "node-" + contacts[j].getName() + ".xml"));
						if (data != null)
							nodes[i].setNodeData(contacts[j].getUID(), data);
					}
				}
				for (int i = 0; i < clients.length; i++) {
					ContactListWindow list = new ContactListWindow(clients[i]);
					clients[i].getApi().skin.getSkinFrame(0).getFrame().setLocation(40 + i * 640, 480);
					list.show();
					ContactWindow window = clients[i].getApi().getContactWindowManager()
							.getContactWindow(clients[i].uidOf(clients[1 - i]));
					JComponent[] tabs = window.getTabComponents(nodes[i]);
					if (tabs.length > 0)
						window.setActiveComponent(tabs[0]);
					window.getSkinFrame().getFrame().setLocation(40 + i * 640, 40);
					window.show();
				}
			}
		});
		return clients;
	}

	/**
	 * Writes each client's configuration and per-contact data, then closes the client.
	 */
	public static void save(final HostClient[] clients, final File folder) {
		Toolbox.invokeAndWait(new Runnable() {
			public void run() {
				for (int i = 0; i < clients.length; i++) {
					PeerMenuAPI api = clients[i].getApi();
					DefaultPeerNodeMenu plugin = (DefaultPeerNodeMenu) clients[i].getPlugins().get(0);
					File dir = new File(folder, clients[i].getName());
					dir.mkdirs();
					writeText(new File(dir, "config.xml"),
							plugin.getConfigurationData(api.getClientThreadID()));
					PeerNodeWrapper[] contacts = clients[i].getContacts();
					for (int j = 0; j < contacts.length; j++) {
						String data = plugin.getNodeData(contacts[j].getUID());
						if (data != null)
							writeText(new File(dir, "node-" + contacts[j].getName() + ".xml"), data);
					}
					clients[i].close();
				}
			}
		});
	}

	private static String readText(File file) {
		if (!file.isFile())
			return null;
		try {
			return new String(Files.readAllBytes(file.toPath()), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static void writeText(File file, String text) {
		if (text == null)
			return;
		try {
			Files.write(file.toPath(), text.getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
