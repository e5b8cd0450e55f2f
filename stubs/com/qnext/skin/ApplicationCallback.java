// Stand-in for the host client's skin toolkit: the callback of a skin frame.
package com.qnext.skin;

/**
 * Told about the actions of a frame's buttons, check boxes and combo boxes, and about feature
 * property changes.
 */
public interface ApplicationCallback {

	/** The action string of the item split on '.', e.g. {"action", "PN_FILE_TRANSFER", "add"}. */
	void parseAction(InstanceQuery item, String[] tokens, int tokenCount);

	void propertyChange(String property, Object value);
}
