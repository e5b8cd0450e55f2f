// Stand-in for the host client's skin toolkit: a menu item built by SkinMenu.
package com.qnext.skin;

import javax.swing.JMenuItem;

public class InstanceMenuItem extends JMenuItem {

	/** The id given to SkinMenu.constructMenuItem. */
	int menuItemID;

	public InstanceMenuItem(String text) {
		super(text);
	}
}
