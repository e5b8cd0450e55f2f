// Stand-in for the host client's skin toolkit: the content pane of a skin frame.
package com.qnext.skin;

import java.awt.BorderLayout;
import java.util.Hashtable;

import javax.swing.JPanel;

/**
 * Holds the frame's parts and finds its named components by full name (frame name, '.',
 * component name), also after they were moved elsewhere.
 */
public class SkinContentPane extends JPanel {

	private Hashtable components = new Hashtable();

	SkinContentPane() {
		super(new BorderLayout());
	}

	void register(String name, InstanceQuery item) {
		components.put(name, item);
	}

	public InstanceQuery findComponent(String name) {
		return (InstanceQuery) components.get(name);
	}

	/** The component of that name when it is of that type, else null. */
	public InstanceQuery findComponent(String name, Class type) {
		InstanceQuery item = findComponent(name);
		return type.isInstance(item) ? item : null;
	}
}
