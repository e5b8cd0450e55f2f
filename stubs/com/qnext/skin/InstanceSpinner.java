// Stand-in for the host client's skin toolkit: a number spinner of a skin frame.
package com.qnext.skin;

import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class InstanceSpinner extends JSpinner implements InstanceQuery {

	public InstanceSpinner(int min, int max) {
		super(new SpinnerNumberModel(min, min, max, 1));
	}

	public JComponent getBaseComponent() {
		return this;
	}
}
