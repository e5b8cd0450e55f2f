// Stand-in for the host client's skin toolkit: a menu built by SkinMenu.
package com.qnext.skin;

import javax.swing.JMenu;

public class InstanceMenu extends JMenu {

	public InstanceMenu(String text) {
		super(text);
	}
}
