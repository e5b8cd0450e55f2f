// Stand-in for the host client's skin toolkit: a panel of a skin frame.
package com.qnext.skin;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class InstancePanel extends JPanel implements InstanceQuery {

	public JComponent getBaseComponent() {
		return this;
	}
}
