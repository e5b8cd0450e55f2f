// Stand-in for the host client's skin toolkit: a named component of a skin frame.
package com.qnext.skin;

import javax.swing.JComponent;

public interface InstanceQuery {

	JComponent getBaseComponent();
}
