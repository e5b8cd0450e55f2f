// Stand-in for the host client's skin toolkit: listener of a skin frame being shown or hidden.
package com.qnext.skin;

public interface SkinFrameListener {

	boolean windowShow();

	void windowShown();

	boolean windowHide();

	void windowHidden();
}
