// Stand-in for the host client's skin toolkit: a table of a skin frame.
package com.qnext.skin;

import javax.swing.JComponent;
import javax.swing.JTable;

public class InstanceTable extends JTable implements InstanceQuery {

	public JComponent getBaseComponent() {
		return this;
	}
}
