// Stand-in for the host client's skin toolkit: a popup menu.
package com.qnext.skin;

import javax.swing.JPopupMenu;

public class SkinPopupMenu extends JPopupMenu {
}
