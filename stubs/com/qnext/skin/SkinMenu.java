// Stand-in for the host client's skin toolkit: menus labelled from the skin's string table.
package com.qnext.skin;

import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

public class SkinMenu {

	private Skin skin;

	SkinMenu(Skin skin) {
		this.skin = skin;
	}

	private String label(String id, String defaultLabel) {
		return skin.hasStringTableEntry(id) ? skin.findStringTableEntry(id) : defaultLabel;
	}

	/**
	 * Builds an item labelled by the string table entry of id (else defaultLabel), tells l
	 * about its clicks, remembers itemId and adds it to parent.
	 */
	public InstanceMenuItem constructMenuItem(String id, String defaultLabel, ActionListener l, JComponent parent, int itemId) {
		InstanceMenuItem item = new InstanceMenuItem(label(id, defaultLabel));
		item.menuItemID = itemId;
		if (l != null)
			item.addActionListener(l);
		if (parent != null)
			parent.add(item);
		return item;
	}

	public int getMenuItemID(InstanceMenuItem item) {
		return item.menuItemID;
	}

	public InstanceMenu constructMenu(String id, String def) {
		return new InstanceMenu(label(id, def));
	}

	/** Nothing to prepare on plain Swing. */
	public void initializePopup(SkinPopupMenu popup) {
	}

	public void addSeparator(JComponent menu) {
		if (menu instanceof JMenu)
			((JMenu) menu).addSeparator();
		else if (menu instanceof JPopupMenu)
			((JPopupMenu) menu).addSeparator();
		else
			menu.add(new JSeparator());
	}
}
