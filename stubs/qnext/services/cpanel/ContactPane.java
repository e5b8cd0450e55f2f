/*
 * Stand-in for the host client's contact pane: one tab of a contact window.
 */
package qnext.services.cpanel;

import javax.swing.JComponent;

public interface ContactPane {

	public ContactSubscriber getContactSubscriber();

	/**
	 * Called when the pane's tab becomes the selected one; oldPane is the tab component selected
	 * before (or null).
	 */
	public void activateContactPane(ContactWindow window, JComponent oldPane);

	public void displayOptions();

	public void dispose();
}
