/*
 * Stand-in for the host client's contact-window manager: one ContactWindow per contact, filled
 * by the registered subscribers.
 */
package qnext.services.cpanel;

import java.util.ArrayList;

import qnext.services.api.PeerMenuAPI;

public class ContactWindowManager {

	private PeerMenuAPI api;

	private ArrayList subscribers = new ArrayList();

	private ArrayList windows = new ArrayList();

	public ContactWindowManager(PeerMenuAPI api) {
		this.api = api;
	}

	public void registerContactPanel(ContactSubscriber subscriber) {
		if (!subscribers.contains(subscriber))
			subscribers.add(subscriber);
	}

	/**
	 * Returns the contact's window, creating it (not shown) when there is none; a new window is
	 * handed to every subscriber.
	 */
	public ContactWindow getContactWindow(int uid) {
		ContactWindow window = getExistingContactWindow(uid);
		if (window == null) {
			window = new ContactWindow(api, uid);
			windows.add(window);
			for (int i = 0; i < subscribers.size(); i++)
				((ContactSubscriber) subscribers.get(i)).initializeContactWindow(window);
		}
		return window;
	}

	public ContactWindow getExistingContactWindow(int uid) {
		for (int i = 0; i < windows.size(); i++) {
			ContactWindow window = (ContactWindow) windows.get(i);
			if (window.getUID() == uid)
				return window;
		}
		return null;
	}

	/**
	 * The first pane of the subscriber in the contact's existing window, or null.
	 */
	public ContactPane findContactPane(ContactSubscriber subscriber, int uid) {
		ContactWindow window = getExistingContactWindow(uid);
		if (window == null)
			return null;
		ContactPane[] panes = window.getTabContactPanes(subscriber);
		return panes.length > 0 ? panes[0] : null;
	}

	public ContactWindow[] getContactWindowList() {
		return (ContactWindow[]) windows.toArray(new ContactWindow[windows.size()]);
	}

	void windowDisposed(ContactWindow window) {
		windows.remove(window);
	}
}
