/*
 * Stand-in for the host client's contact-window subscriber: a plug-in that adds its tabs to
 * every new contact window.
 */
package qnext.services.cpanel;

public interface ContactSubscriber {

	/**
	 * Called once for each new contact window, before it is shown.
	 */
	public void initializeContactWindow(ContactWindow window);
}
