/*
 * Stand-in for the host client's contact window: a plain Swing frame (from SkinApplication) with
 * one tab per contact pane, a status line, a lock image and an Options button.
 */
package qnext.services.cpanel;

import com.qnext.skin.SkinApplication;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import qnext.services.api.PeerMenuAPI;
import qnext.services.peernode.PeerNodeWrapper;

public class ContactWindow implements ChangeListener, ActionListener {

	private PeerMenuAPI api;

	private int uid;

	private SkinApplication skinFrame;

	private JTabbedPane tabs = new JTabbedPane();

	/**
	 * panes, components and titles are kept in tab order (tabs are only ever appended).
	 */
	private ArrayList panes = new ArrayList();

	private ArrayList components = new ArrayList();

	private ArrayList titles = new ArrayList();

	private JLabel messageLabel = new JLabel(" ");

	private JLabel lockLabel = new JLabel();

	private JButton optionsButton = new JButton("Options");

	/**
	 * The tab component whose pane was activated last. The first tab, selected by adding it, is
	 * activated when the window is shown.
	 */
	private JComponent activeComponent = null;

	private boolean adding = false;

	public ContactWindow(PeerMenuAPI api, int uid) {
		this.api = api;
		this.uid = uid;
		PeerNodeWrapper node = api.getNode(uid);
		skinFrame = new SkinApplication(api.skin.getSkin(), node != null ? node.getName()
				: Integer.toString(uid));
		JFrame frame = skinFrame.getFrame();
		Container content = frame.getContentPane();
		content.setLayout(new BorderLayout());
		content.add(tabs, BorderLayout.CENTER);
		JPanel status = new JPanel(new BorderLayout(6, 0));
		status.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
		status.add(lockLabel, BorderLayout.WEST);
		status.add(messageLabel, BorderLayout.CENTER);
		status.add(optionsButton, BorderLayout.EAST);
		content.add(status, BorderLayout.SOUTH);
		optionsButton.setVisible(false);
		optionsButton.addActionListener(this);
		tabs.addChangeListener(this);
		frame.setSize(600, 420);
	}

	public int getUID() {
		return uid;
	}

	public SkinApplication getSkinFrame() {
		return skinFrame;
	}

	public void addTab(ContactPane pane, JComponent comp, Icon icon,
			String title, String tooltip) {
		panes.add(pane);
		components.add(comp);
		titles.add(title);
		adding = true;
		tabs.addTab(title, icon, comp, tooltip);
		adding = false;
	}

	public void setTabDisabledIcon(JComponent comp, Icon icon) {
		int i = components.indexOf(comp);
		if (i >= 0)
			tabs.setDisabledIconAt(i, icon);
	}

	public void setTabState(JComponent comp, boolean enabled) {
		int i = components.indexOf(comp);
		if (i >= 0)
			tabs.setEnabledAt(i, enabled);
	}

	public void setActiveComponent(JComponent comp) {
		if (components.indexOf(comp) >= 0)
			tabs.setSelectedComponent(comp);
	}

	public boolean isComponentSelected(JComponent comp) {
		return tabs.getSelectedComponent() == comp;
	}

	public JComponent[] getTabComponents(ContactSubscriber subscriber) {
		ArrayList list = new ArrayList();
		for (int i = 0; i < panes.size(); i++)
			if (((ContactPane) panes.get(i)).getContactSubscriber() == subscriber)
				list.add(components.get(i));
		return (JComponent[]) list.toArray(new JComponent[list.size()]);
	}

	public ContactPane[] getTabContactPanes(ContactSubscriber subscriber) {
		ArrayList list = new ArrayList();
		for (int i = 0; i < panes.size(); i++)
			if (((ContactPane) panes.get(i)).getContactSubscriber() == subscriber)
				list.add(panes.get(i));
		return (ContactPane[]) list.toArray(new ContactPane[list.size()]);
	}

	/**
	 * Stand-in for the flashing tab: the title gets a "*" and turns red until endTabFlash.
	 */
	public void startTabFlash(JComponent comp) {
		int i = components.indexOf(comp);
		if (i >= 0) {
			tabs.setTitleAt(i, "* " + titles.get(i));
			tabs.setForegroundAt(i, Color.red);
		}
	}

	public void endTabFlash(JComponent comp) {
		int i = components.indexOf(comp);
		if (i >= 0) {
			tabs.setTitleAt(i, (String) titles.get(i));
			tabs.setForegroundAt(i, null);
		}
	}

	public void setTitle(String title) {
		skinFrame.getFrame().setTitle(title);
	}

	public void setMessage(String message) {
		messageLabel.setText(message == null || message.length() == 0 ? " " : message);
	}

	/**
	 * 1 = secure, 2 = not secure, anything else = blank.
	 */
	public void setLockImage(int type) {
		if (type == 1) {
			lockLabel.setText("Secure");
			lockLabel.setForeground(new Color(0, 128, 0));
		} else if (type == 2) {
			lockLabel.setText("Not secure");
			lockLabel.setForeground(Color.red);
		} else
			lockLabel.setText("");
	}

	public void setOptionsButton(boolean visible) {
		optionsButton.setVisible(visible);
	}

	public void show() {
		JFrame frame = skinFrame.getFrame();
		if ((frame.getExtendedState() & Frame.ICONIFIED) != 0)
			frame.setExtendedState(Frame.NORMAL);
		frame.setVisible(true);
		frame.toFront();
		activateSelected();
	}

	public void showMinimized(boolean minimized) {
		JFrame frame = skinFrame.getFrame();
		frame.setExtendedState(minimized ? Frame.ICONIFIED : Frame.NORMAL);
		frame.setVisible(true);
		activateSelected();
	}

	public boolean isVisible() {
		return skinFrame.getFrame().isVisible();
	}

	/**
	 * Disposes every pane, then the frame; the manager forgets the window.
	 */
	public void dispose() {
		for (int i = 0; i < panes.size(); i++)
			((ContactPane) panes.get(i)).dispose();
		skinFrame.dispose();
		api.getContactWindowManager().windowDisposed(this);
	}

	public void stateChanged(ChangeEvent e) {
		if (!adding)
			activateSelected();
	}

	/**
	 * Options button: the selected pane's options.
	 */
	public void actionPerformed(ActionEvent e) {
		int i = tabs.getSelectedIndex();
		if (i >= 0)
			((ContactPane) panes.get(i)).displayOptions();
	}

	private void activateSelected() {
		int i = tabs.getSelectedIndex();
		if (i < 0 || components.get(i) == activeComponent)
			return;
		JComponent old = activeComponent;
		activeComponent = (JComponent) components.get(i);
		// the new pane sets these again as it needs them
		setOptionsButton(false);
		setLockImage(0);
		((ContactPane) panes.get(i)).activateContactPane(this, old);
	}
}
