// Stand-in for the host client's skin toolkit: a label of a skin frame.
package com.qnext.skin;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class InstanceLabel extends JLabel implements InstanceQuery {

	public JComponent getBaseComponent() {
		return this;
	}
}
