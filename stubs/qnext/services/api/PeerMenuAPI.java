/*
 * Stand-in for the host client's API handed to plug-ins (one per client): contacts, pending node
 * events, contact windows, connection pools, instance data, account folder, icons, dialogs and
 * desktop calls.
 */
package qnext.services.api;

import com.qnext.utility.Toolbox;

import java.awt.Cursor;
import java.awt.Desktop;
import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

import qnext.client.events.PeerEvent;
import qnext.client.events.PeerEventListener;
import qnext.client.host.HostClient;
import qnext.client.user.NodeEvent;
import qnext.services.cpanel.ContactWindowManager;
import qnext.services.peernode.PeerNodeWrapper;
import qnext.services.threadpool.ThreadPool;

public class PeerMenuAPI {

	public SkinAPI skin;

	/**
	 * The last paths handed to exploreDirectory and openFile.
	 */
	public String exploredPath = null;

	public String openedPath = null;

	/**
	 * The last flasher made by createFlasher.
	 */
	public Flasher lastFlasher = null;

	private HostClient client;

	private File accountDir;

	private ContactWindowManager contactWindowManager = null;

	private IconAPI iconAPI = new IconAPI();

	private ArrayList events = new ArrayList();

	private ArrayList listeners = new ArrayList();

	private Hashtable instanceData = new Hashtable();

	private Hashtable pools = new Hashtable();

	public PeerMenuAPI(HostClient client, File accountDir) {
		this.client = client;
		this.accountDir = accountDir;
		skin = new SkinAPI(client.getName());
	}

	public PeerNodeWrapper getNode(int uid) {
		return client.getNode(uid);
	}

	/**
	 * This client's own id; contacts' uids start above it.
	 */
	public int getClientThreadID() {
		return 1;
	}

	public synchronized ContactWindowManager getContactWindowManager() {
		if (contactWindowManager == null)
			contactWindowManager = new ContactWindowManager(this);
		return contactWindowManager;
	}

	public void addEvent(NodeEvent event) {
		addEvent(new NodeEvent[] { event });
	}

	public void addEvent(NodeEvent[] list) {
		synchronized (this) {
			for (int i = 0; i < list.length; i++)
				events.add(list[i]);
		}
		client.fireContactsChanged();
	}

	public void removeEvent(NodeEvent event) {
		removeEvent(new NodeEvent[] { event });
	}

	public void removeEvent(NodeEvent[] list) {
		synchronized (this) {
			for (int i = 0; i < list.length; i++)
				events.remove(list[i]);
		}
		client.fireContactsChanged();
	}

	/**
	 * The contact's pending events, oldest first, whose handler is of exactly that class.
	 */
	public synchronized NodeEvent[] getHandlerEvents(int uid, Class handlerClass) {
		ArrayList found = new ArrayList();
		for (int i = 0; i < events.size(); i++) {
			NodeEvent event = (NodeEvent) events.get(i);
			if (event.getUID() == uid && event.getHandler() != null
					&& event.getHandler().getClass() == handlerClass)
				found.add(event);
		}
		return (NodeEvent[]) found.toArray(new NodeEvent[found.size()]);
	}

	public int getHandlerEventCount(int uid, Class handlerClass) {
		return getHandlerEvents(uid, handlerClass).length;
	}

	public ExternalFileHandler getFileHandler(int uid) {
		PeerNodeWrapper node = getNode(uid);
		return node != null ? node.getFileHandler() : null;
	}

	public IconAPI getIconAPI() {
		return iconAPI;
	}

	/**
	 * The account folder's absolute path, ending with '/'.
	 */
	public String getAccountPath() {
		String path = accountDir.getAbsolutePath().replace('\\', '/');
		return path.endsWith("/") ? path : path + "/";
	}

	public void exploreDirectory(String path) {
		exploredPath = path;
		openOnDesktop(path);
	}

	public void openFile(String path) {
		openedPath = path;
		openOnDesktop(path);
	}

	private void openOnDesktop(String path) {
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN))
				Desktop.getDesktop().open(new File(path));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Flasher createFlasher(String title, int n) {
		lastFlasher = new Flasher(title);
		return lastFlasher;
	}

	/**
	 * No games in the stand-in.
	 */
	public void showGameMenu(JComponent c, int uid) {
		JPopupMenu popup = new JPopupMenu();
		JMenuItem item = new JMenuItem("No games");
		item.setEnabled(false);
		popup.add(item);
		if (c.isShowing())
			popup.show(c, 0, c.getHeight());
	}

	public Cursor getCursorWait() {
		return Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
	}

	public Cursor getCursorNormal() {
		return Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
	}

	public synchronized void addEventListener(PeerEventListener listener) {
		listeners.add(listener);
	}

	/**
	 * Tells every listener; the host calls it on the Swing thread.
	 */
	public void fireEvent(PeerEvent event) {
		Object[] list;
		synchronized (this) {
			list = listeners.toArray();
		}
		for (int i = 0; i < list.length; i++)
			((PeerEventListener) list[i]).updateEvent(event);
	}

	/**
	 * A Swing option dialog, on the Swing thread; answers the button index, -1 when closed.
	 */
	public int doAlertDialog(final JFrame parent, final Icon icon, String type, final String body,
			final String title, final String[] buttons, final int defaultButton) {
		final int[] answer = { -1 };
		Toolbox.invokeAndWait(new Runnable() {
			public void run() {
				answer[0] = JOptionPane.showOptionDialog(parent, body, title,
						JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, icon, buttons,
						buttons[defaultButton]);
			}
		});
		return answer[0];
	}

	/**
	 * Kept for this run only; persist is not used.
	 */
	public void setInstanceData(String key, Object value, boolean persist) {
		if (value == null)
			instanceData.remove(key);
		else
			instanceData.put(key, value);
	}

	public Object getInstanceData(String key) {
		return instanceData.get(key);
	}

	/**
	 * One pool per contact.
	 */
	public synchronized ThreadPool getThreadPool(int uid) {
		ThreadPool pool = (ThreadPool) pools.get(Integer.valueOf(uid));
		if (pool == null) {
			pool = new ThreadPool(client, uid);
			pools.put(Integer.valueOf(uid), pool);
		}
		return pool;
	}
}
