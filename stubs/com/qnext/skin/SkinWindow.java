// Stand-in for the host client's skin toolkit: sizing of skin windows.
package com.qnext.skin;

public class SkinWindow {

	/** Lays out the frame's content again after its parts changed. */
	public static void updateSizedWindow(SkinApplication app, boolean b1, boolean b2) {
		app.getSkinContentPane().revalidate();
		app.getSkinContentPane().repaint();
	}
}
