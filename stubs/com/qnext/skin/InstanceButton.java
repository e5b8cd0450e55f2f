// Stand-in for the host client's skin toolkit: a button of a skin frame.
package com.qnext.skin;

import javax.swing.JComponent;
import javax.swing.JButton;

public class InstanceButton extends JButton implements InstanceQuery {

	public JComponent getBaseComponent() {
		return this;
	}
}
