/*
 * Plugin node for peer file transfer: it registers transfer message classes and skin resources,
 * adds a file tab to contact windows, and routes incoming messages, external invitations, menu
 * actions and dropped files to each contact's FileTransferPanel, creating the window and tab when
 * needed. Per-user TransferConfiguration objects live in configurations and per-contact
 * TransferSettings in nodeData, both filled lazily with defaults and replaced from XML by the
 * set*Data methods. Incoming events rate-limit the notification sound through lastSoundTime.
 */
package qnext.peernode.transfer;

import com.qnext.audio.SoundEffects;
import com.qnext.skin.InstanceMenuItem;
import com.qnext.skin.Skin;
import com.qnext.skin.SkinRegistry;
import com.qnext.utility.Toolbox;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Hashtable;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;

import qnext.client.implement.PeerNodeAPI;
import qnext.client.user.NodeEvent;
import qnext.peernode.transfer.TransferSettingsParser.TransferSettings;
import qnext.services.DefaultPeerNodeMenu;
import qnext.services.api.BroadcastNode;
import qnext.services.api.ExternalFileInvitation;
import qnext.services.api.PeerMenuAPI;
import qnext.services.cpanel.ContactPane;
import qnext.services.cpanel.ContactSubscriber;
import qnext.services.cpanel.ContactWindow;
import qnext.services.peernode.PeerDataCallback;
import qnext.services.peernode.PeerDataRegistry;
import qnext.services.peernode.PeerDataRegistryEntry;
import qnext.services.peernode.PeerNodeWrapper;

public class TransferNode extends DefaultPeerNodeMenu implements
		PeerDataCallback, ContactSubscriber {

	private static final String RESOURCE_PATH = "qnext/peernode/transfer/resource";

	/**
	 * Each pair is a skin file under RESOURCE_PATH and the frame it defines; initialize loads a
	 * file only when its frame is missing.
	 */
	private static final String[][] RESOURCE_FILES = {
			{ "main.xml", "PN_FILE_TRANSFER" },
			{ "options.xml", "PN_FILE_TRANSFER.PROPERTIES" },
			{ "confirmview.xml", "CONFIRM_VIEW" } };

	private static final String EVENT_IMAGE_KEY = "Image.Event.File";

	private static final String MENU_ITEM_KEY = "Menu.Friend.Communication.FileTransfer";

	private static final String MENU_LABEL_KEY = "menu.file.transfers";

	public static final String NODE_NAME = "File Transfer";

	private static final int MENU_POSITION = 0;

	private static final String NODE_PROPERTY_KEY = "node";

	/**
	 * Minimum gap between sounds: an event 10 000 ms after the last sound stays silent, one 30 000
	 * ms after plays.
	 */
	private static final long SOUND_INTERVAL_MS = 25000;

	private ImageIcon eventIcon = null;

	private boolean iconLoaded = false;

	private TransferMessageHandler messageHandler;

	/**
	 * TransferConfiguration objects keyed by user ID, filled by loadConfiguration and
	 * setConfigurationData.
	 */
	private Hashtable configurations = new Hashtable();

	protected static ThreadGroup threadGroup = new ThreadGroup(
			"Qnext File Transfer - Plugin"); //$NON-NLS-1$

	/**
	 * Per-contact TransferSettings keyed by UID, used when no FileTransferPanel is open for that
	 * contact.
	 */
	private Hashtable nodeData = new Hashtable();

	/**
	 * Starting at zero lets the first event play its sound at once.
	 */
	private long lastSoundTime = 0;

	private FileTransferAPI peerNodeAPI = null;

	private String fileSelectPath = "";

	private boolean initialized = false;

	private FileTransferMenu externalClientManager = null;

	/**
	 * baseDirectory and currentPane are scratch state for one dropData call, reset at its start
	 * and filled by collectFiles.
	 */
	private String baseDirectory = "";

	private FileTransferPanel currentPane = null;

	public TransferNode() {
		super();
		messageHandler = new TransferMessageHandler(this);
	}

	protected FileTransferMenu getExternalClientManager() {
		return externalClientManager;
	}

	/**
	 * Each tab this node owns in every contact window saves its external state before the menu
	 * saves its options; nothing is saved if initialize never built the menu.
	 */
	public void close() {
		if (externalClientManager != null) {
			ContactWindow[] windows = api.getContactWindowManager()
					.getContactWindowList();
			for (int i = 0; i < windows.length; i++) {
				ContactPane[] panes = windows[i].getTabContactPanes(this);
				for (int j = 0; j < panes.length; j++) {
					// Assumes every pane registered for this node is a FileTransferPanel.
					FileTransferPanel fileTab = (FileTransferPanel) panes[j];
					fileTab.saveExternalState();
				}
			}
			externalClientManager.saveOptions();
		}
	}

	/**
	 * Only messages that dispatchTransfer leaves waiting get past the first check; they play the
	 * sound when enabled and the interval has passed, become a NodeEvent and refresh the pane.
	 */
	protected void parseDataOnSwingThread(BroadcastNode src,
			PeerNodeWrapper peer, TransferWrapper msg) {
		long eventTime = System.currentTimeMillis();
		if (dispatchTransfer(src, peer, msg))
			return;
		if (eventTime - lastSoundTime > SOUND_INTERVAL_MS) {
			if (getActiveConfigurationParameters().isSoundEnabled()) {
				SoundEffects.play("File Transfer");
				// The time advances only when a sound plays, so with sound off the next event
				// after enabling plays at once.
				lastSoundTime = eventTime;
			}
		}
		// The event keeps msg as its data, which getNextMessage and eventActivated read later.
		NodeEvent event = new NodeEvent(this, msg, peer.getUID());
		api.addEvent(event);
		refreshContactPane(peer);
	}

	/**
	 * Makes sure the contact's tab exists and raises the window, then treats the invitation like a
	 * waiting request: sound, event and refresh.
	 */
	protected void addIncomingExternalFile(PeerNodeWrapper node,
			ExternalFileInvitation invitation) {
		FileTransferPanel f = (FileTransferPanel) api.getContactWindowManager().findContactPane(
				this, node.getUID());
		if (f == null)
			f = getOrCreateContactPane(node);
		bringWindowToFront(node);
		long eventTime = System.currentTimeMillis();
		if (eventTime - lastSoundTime > SOUND_INTERVAL_MS) {
			if (getActiveConfigurationParameters().isSoundEnabled()) {
				SoundEffects.play("File Transfer");
				lastSoundTime = eventTime;
			}
		}
		NodeEvent event = new NodeEvent(this, invitation, node.getUID());
		api.addEvent(event);
		refreshContactPane(node);
	}

	protected void removeIncomingExternalFile(PeerNodeWrapper node,
			ExternalFileInvitation invitation) {
		// Matches events by identity with this invitation, so only events built from the same
		// object are removed.
		NodeEvent[] events = api.getHandlerEvents(node.getUID(), getClass());
		for (int i = 0; i < events.length; i++)
			if (events[i].getData() == invitation) {
				api.removeEvent(events[i]);
				FileTransferPanel f = (FileTransferPanel) api
						.getContactWindowManager().findContactPane(
								this, node.getUID());
				if (f != null)
					f.updateTabFlash();
			}
	}

	public boolean parseData(BroadcastNode src, Object msg) {
		return messageHandler.parseData(src, msg);
	}

	/**
	 * A window whose UID has no node gets no tab; stored settings for the contact are applied, or
	 * defaults are created and stored.
	 */
	public void initializeContactWindow(ContactWindow window) {
		PeerNodeWrapper peerNode = api.getNode(window.getUID());
		if (peerNode == null)
			return;
		FileTransferPanel pane = new FileTransferPanel(this, window,
				peerNode);
		TransferSettings settings = (TransferSettings) nodeData.get(new Integer(
				peerNode.getUID()));
		if (settings == null) {
			TransferSettingsParser parser = new TransferSettingsParser();
			settings = parser.settings;
			nodeData.put(peerNode.getUID(), settings);
		}
		if (settings != null) {
			pane.setAutoAccept(settings.autoAccept);
			pane.setAutoOption(settings.duplicateMode);
			pane.setDownloadPath(settings.path);
		}
		window.addTab(pane, pane.getTabComponent(), 								Skin.findImage("Image.Contact.Tab.File"),
				api.skin.getSkin().findStringTableEntry("ft.tab"), 
				api.skin.getSkin().findStringTableEntry("Tooltips.FT.Tab"));
		window.setTabDisabledIcon(pane.getTabComponent(), Skin.findImage("Image.Contact.Tab.File.Disabled"));
		pane.updateTabState();
	}

	protected String getFileSelectPath() {
		return fileSelectPath;
	}

	protected void setFileSelectPath(String path) {
		fileSelectPath = path;
	}

	/**
	 * Hands out the data of the first unprocessed event for the contact and marks it processed, so
	 * each event is returned once. The loop stops at the first null or unprocessed entry; if all
	 * are processed it ends on the last, which the check below rejects. Example: for [processed,
	 * unprocessed] the second is returned; with no events, event stays null.
	 */
	protected Object getNextMessage(int uid) {
		Skin.validateThread();
		PeerNodeWrapper peerNode = api.getNode(uid);
		if (peerNode == null)
			return null;
		NodeEvent[] events = api.getHandlerEvents(uid, TransferNode.class);
		NodeEvent event = null;
		for (int i = 0; i < events.length; i++) {
			event = events[i];
			if (event == null || !event.getProcessed())
				break;
		}
		if (event == null)
			return null;
		if (event.getProcessed())
			return null;

		event.setProcessed(true);
		return event.getData();
	}

	private void refreshContactPane(PeerNodeWrapper node) {
		FileTransferPanel f = (FileTransferPanel) api.getContactWindowManager().findContactPane(
				this, node.getUID());
		if (f != null) {
			f.checkPendingTransfers(node, true);
			f.updateTabFlash();
		}
	}

	/**
	 * Acts only when Toolbox.getOS() returns 1: a missing window is created with the file tab
	 * active, and a hidden window is shown minimized.
	 */
	private void bringWindowToFront(PeerNodeWrapper node) {
		if (Toolbox.getOS() == 1) {
			ContactWindow window = api.getContactWindowManager()
					.getExistingContactWindow(node.getUID());
			if (window == null) {
				getOrCreateContactPane(node);
				window = api.getContactWindowManager().getExistingContactWindow(
						node.getUID());
				window.setActiveComponent(((FileTransferPanel) api
						.getContactWindowManager().findContactPane(
								this, node.getUID()))
						.getTabComponent());
			}
			if (!window.isVisible())
				window.showMinimized(true);
		}
	}

	/**
	 * Ensures a pane exists; false tells parseDataOnSwingThread to queue an event, true means the
	 * pane took the message.
	 */
	private boolean dispatchTransfer(BroadcastNode src, PeerNodeWrapper peer,
			TransferWrapper msg) {
		FileTransferPanel c = (FileTransferPanel) api
				.getContactWindowManager().findContactPane(this,
						peer.getUID());
		if (c == null)
			c = getOrCreateContactPane(peer);
		// registration requests that are not auto-accepted wait for the user
		if ((msg.opcode == 1 || msg.opcode == 6)
				&& !msg.autoAccept) {
			bringWindowToFront(peer);
			return false;
		}
		c.handleTransfer(src, msg, null);
		return true;
	}

	public String getName() {
		return NODE_NAME;
	}

	public String getEventName(int uid, NodeEvent event) {
		return api.skin.getSkin().findStringTableEntry("event.file");
	}

	public String toString() {
		return getName();
	}

	public PeerNodeAPI getPeerNodeAPI() {
		if (peerNodeAPI == null)
			peerNodeAPI = new FileTransferAPI(this);
		return peerNodeAPI;
	}

	/**
	 * Registers this node for TransferTransport and TransferData, loads missing skin frames,
	 * builds the menu manager and registers the contact panel; initialized is set only if every
	 * step succeeds.
	 */
	public void initialize() {
		Skin.validateThread();
		try {
			Class[] classes = new Class[] { TransferTransport.class,
					TransferData.class };
			PeerDataRegistry.addPeerDataRegistryEntry(new PeerDataRegistryEntry(
					this, classes));
			for (int i = 0; i < RESOURCE_FILES.length; i++)
				if (!api.skin.getUtility().frameExists(RESOURCE_FILES[i][1]))
					api.skin.loadSkinExtension(this, RESOURCE_PATH + "/" + RESOURCE_FILES[i][0], RESOURCE_PATH); //$NON-NLS-1$
			externalClientManager = new FileTransferMenu(api);
			api.getContactWindowManager().registerContactPanel(this);
			initialized = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Disposes the whole contact window for the UID, not just this tab.
	 */
	public void nodeRemove(int uid) {
		ContactWindow cw = api.getContactWindowManager()
				.getExistingContactWindow(uid);
		if (cw != null)
			cw.dispose();
	}

	public void nodeAdd(int uid) {

	}

	public void nodeUpdate(int uid, boolean onLine) {
		FileTransferPanel pane = (FileTransferPanel) api.getContactWindowManager().findContactPane(
				this, uid);
		if (pane != null)
			pane.checkPendingTransfers(api.getNode(uid), false);
	}

	public void nodeChanged(int uid) {
		FileTransferPanel pane = (FileTransferPanel) api.getContactWindowManager().findContactPane(
				this, uid);
		if (pane != null)
			pane.updateTitle();
	}

	/**
	 * Checking for an existing window first means only a window opened by this call gets its first
	 * file tab made active; an open window keeps its current tab.
	 */
	private void selectFileTab(PeerNodeWrapper node) {
		Skin.validateThread();
		boolean newWindow = api.getContactWindowManager()
				.getExistingContactWindow(node.getUID()) == null;
		ContactWindow cd = api.getContactWindowManager()
				.getContactWindow(node.getUID());
		if (newWindow)
			cd.setActiveComponent(cd.getTabComponents(this)[0]);
	}

	/**
	 * Takes the first pane this node registered in the window that selectFileTab left for the UID.
	 */
	private FileTransferPanel getOrCreateContactPane(PeerNodeWrapper node) {
		Skin.validateThread();
		selectFileTab(node);
		return (FileTransferPanel) ((api
				.getContactWindowManager().getExistingContactWindow(
						node.getUID()).getTabContactPanes(this))[0]);
	}

	/**
	 * Returns null until initialize has succeeded; with select the file tab is made active and the
	 * window shown.
	 */
	public FileTransferPanel processFileTransfer(PeerNodeWrapper node, boolean select) {
		Skin.validateThread();
		if (!initialized)
			return null;
		FileTransferPanel pane = (FileTransferPanel) api
				.getContactWindowManager().findContactPane(this,
						node.getUID());
		if (pane == null)
			pane = getOrCreateContactPane(node);
		if (select) {
			ContactWindow cd = api.getContactWindowManager()
					.getExistingContactWindow(node.getUID());
			if (cd != null) {
				cd.setActiveComponent(pane.getTabComponent());
				cd.show();
			}
		}
		return pane;
	}

	protected PeerMenuAPI getPeerMenuAPI() {
		return api;
	}

	/**
	 * A user ID seen for the first time gets the defaults of a parser that never parsed; storing
	 * them makes later calls return the same object.
	 */
	private TransferConfiguration loadConfiguration(int uid) {
		TransferConfiguration params = (TransferConfiguration) configurations
				.get(uid);
		if (params == null) {
			ConfigurationParser parser = new ConfigurationParser();
			params = parser.getConfiguration();
			configurations.put(uid, params);
		}
		return params;
	}

	protected TransferConfiguration getActiveConfigurationParameters() {
		return loadConfiguration(api.getClientThreadID());
	}

	public String getConfigurationData(int uid) {
		return loadConfiguration(uid).toXml();
	}

	/**
	 * The result is stored even after a parse error, since ConfigurationParser.parse still returns
	 * its partly filled settings.
	 */
	public void setConfigurationData(int uid, String data) {
		ConfigurationParser parser = new ConfigurationParser();
		configurations.put(uid, parser.parse(data));
	}

	/**
	 * Other commands do nothing.
	 */
	public void actionPerformed(int uid, String actionCommand) {
		PeerNodeWrapper peer = api.getNode(uid);
		if (actionCommand.equals("perform")) {
			this.processFileTransfer(peer, true);
		} else if (actionCommand.equals("properties")) {
			TransferOptionsDialog window = new TransferOptionsDialog(this, api.skin.getSkinFrame(0));
			window.showDialog();
		}
	}

	/**
	 * Menu items carry the contact UID set by createNodeMenu.
	 */
	public void actionPerformed(ActionEvent event) {
		InstanceMenuItem item = (InstanceMenuItem) event.getSource();
		int uid = ((Integer) item.getClientProperty(NODE_PROPERTY_KEY))
				.intValue();
		this.actionPerformed(uid, "perform");
	}

	public void createNodeMenu(JComponent submenu, int uid) {
		Skin.validateThread();
		Skin skin = api.skin.getSkin();
		InstanceMenuItem item = skin.skinMenu.constructMenuItem(MENU_ITEM_KEY,
				skin.findStringTableEntry(MENU_LABEL_KEY), this, submenu, MENU_POSITION);
		item.putClientProperty(TransferNode.NODE_PROPERTY_KEY, new Integer(uid));
	}

	public boolean eventActivated(int uid, NodeEvent event) {
		Skin.validateThread();
		if (event.getData() instanceof TransferWrapper
				|| event.getData() instanceof ExternalFileInvitation) {
			this.processFileTransfer(api.getNode(uid), true);
			return true;
		}
		return false;
	}

	public void initializeSkinRegistry(SkinRegistry registry) {

	}

	/**
	 * A failed lookup is remembered as null and not retried.
	 */
	public Icon getTreeNodeImage(int uid, NodeEvent event) {
		if (!iconLoaded) {
			try {
				eventIcon = Skin.findImage(EVENT_IMAGE_KEY);
			} catch (Exception e) {
			}
			iconLoaded = true;
		}
		return eventIcon;
	}

	/**
	 * An open pane's live values win over stored settings; with neither, null.
	 */
	public String getNodeData(int uid) {
		FileTransferPanel pane = (FileTransferPanel) api.getContactWindowManager().findContactPane(
				this, uid);
		if (pane == null) {
			TransferSettings settings = (TransferSettings) nodeData
					.get(new Integer(uid));
			if (settings != null) {
				return settings.toXml();
			}
			return null;
		}
		TransferSettings settings = new TransferSettings();
		settings.autoAccept = pane.isAutoAccept();
		settings.duplicateMode = pane.getAutoOption();
		settings.path = pane.getDownloadPath();
		return settings.toXml();
	}

	/**
	 * A failed parse keeps the earlier settings.
	 */
	public void setNodeData(int uid, String data) {
		TransferSettingsParser parser = new TransferSettingsParser();
		if (parser.parse(data) != null) {
			nodeData.put(uid, parser.settings);
		}
	}

	/**
	 * Only List data gets status 1, matching dropData, which handles nothing else.
	 */
	public int getDropStatus(Object data) {
		if (data instanceof List) {
			return 1;
		}
		return 2;
	}

	/**
	 * Walks one dropped item depth-first; non-File items are skipped and only regular files reach
	 * the collector. baseDirectory is the parent of the first top-level item, so dropping
	 * /home/a/docs and /home/a/x.txt pairs every file with /home/a, and later items from other
	 * folders keep that base.
	 */
	private void collectFiles(PeerNodeWrapper node, Object data,
			boolean originalCall, FileRegisterSend collector) {
		if (!(data instanceof File))
			return;
		File fileData = (File) data;
		if (originalCall && baseDirectory.length() == 0) {
			File parentFile = fileData.getParentFile();
			if (parentFile != null)
				baseDirectory = parentFile.getAbsolutePath();
		}
		if (fileData.isDirectory()) {
			File[] list = fileData.listFiles();
			// listFiles gives null for an unreadable directory, which then adds nothing.
			if (list != null)
				for (int i = 0; i < list.length; i++)
					collectFiles(node, list[i], false, collector);
		}
		if (currentPane == null)
			currentPane = processFileTransfer(node, false);
		if (!fileData.isDirectory())
			collector.add(fileData.getAbsolutePath(), baseDirectory);
	}

	/**
	 * Resets the scratch state, gathers every file into one FileRegisterSend, shows the file tab,
	 * and commits the batch last, after the pane has checked pending transfers.
	 */
	public void dropData(int uid, Object data) {
		Skin.validateThread();
		PeerNodeWrapper node = api.getNode(uid);
		if (data instanceof List) {
			baseDirectory = "";
			currentPane = null;
			FileRegisterSend collector = new FileRegisterSend(processFileTransfer(node, false));
			List items = (List) data;
			for (int i = 0; i < items.size(); i++)
				collectFiles(node, items.get(i), true, collector);
			// currentPane is set by collectFiles on the first File it sees; without one there is
			// nothing to send.
			if (currentPane == null)
				return;
			currentPane.checkPendingTransfers(node, false);
			ContactWindow cd = api.getContactWindowManager()
					.getExistingContactWindow(uid);
			if (cd != null) {
				cd.setActiveComponent(currentPane.getTabComponent());
				cd.show();
			}
			collector.commit();
		}
	}
}
