// Stand-in for the host client's skin toolkit: a check box of a skin frame.
package com.qnext.skin;

import javax.swing.JComponent;
import javax.swing.JCheckBox;

public class InstanceCheckBox extends JCheckBox implements InstanceQuery {

	public JComponent getBaseComponent() {
		return this;
	}
}
