/*
 * Stand-in for the host client's interface of another network's plug-in that receives files
 * for its contacts.
 */
package qnext.services.api;

import qnext.peernode.transfer.FileEvent;

public interface ExternalFileHandler {

	String getUniqueIdentifier(int uid);

	String getTitle(int uid);

	boolean isSecure();

	void dispose();

	void acceptReceiveFile(int uid, FileEvent event);

	void declineReceiveFile(int uid, FileEvent event);

	void cancelReceiveFile(int uid, FileEvent event);
}
