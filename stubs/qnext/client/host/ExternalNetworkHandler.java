/*
 * Stand-in for another network's plug-in: it offers files of its contacts to the transfer tab
 * and, on accept, copies the offered file to the event's receive path, reporting on the event.
 */
package qnext.client.host;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Vector;

import qnext.peernode.transfer.FileEvent;
import qnext.peernode.transfer.FileTransferAPI;
import qnext.peernode.transfer.TransferNode;
import qnext.services.DefaultPeerNodeMenu;
import qnext.services.api.ExternalFileHandler;
import qnext.services.api.ExternalFileInvitation;

public class ExternalNetworkHandler implements ExternalFileHandler {

	/**
	 * The events handed to declineReceiveFile and cancelReceiveFile.
	 */
	public List declined = new Vector();

	public List cancelled = new Vector();

	/**
	 * The client whose contacts this handler serves, set by addExternalContact.
	 */
	HostClient client = null;

	private String title;

	private boolean secure;

	public ExternalNetworkHandler(String title, boolean secure) {
		this.title = title;
		this.secure = secure;
	}

	private String getName(int uid) {
		return client.getNode(uid).getName();
	}

	/**
	 * For example "carol@othernetwork".
	 */
	public String getUniqueIdentifier(int uid) {
		return getName(uid) + "@" + title.replace(" ", "").toLowerCase();
	}

	/**
	 * For example "carol (Other network)".
	 */
	public String getTitle(int uid) {
		return getName(uid) + " (" + title + ")";
	}

	public boolean isSecure() {
		return secure;
	}

	public void dispose() {
	}

	/**
	 * Offers the file to the client's transfer plug-in as coming from contact uid.
	 */
	public ExternalFileInvitation offerFile(HostClient client, int uid, File file) {
		ExternalFileInvitation invitation = new ExternalFileInvitation(file.getName(),
				file.getName(), file.length(), file.getAbsolutePath(), false);
		getTransferAPI(client).addIncomingExternalFile(client.getApi().getNode(uid), invitation);
		return invitation;
	}

	public void cancelOffer(HostClient client, int uid, ExternalFileInvitation invitation) {
		getTransferAPI(client).cancelIncomingExternalFile(client.getApi().getNode(uid),
				invitation);
	}

	private FileTransferAPI getTransferAPI(HostClient client) {
		List plugins = client.getPlugins();
		for (int i = 0; i < plugins.size(); i++)
			if (plugins.get(i) instanceof TransferNode)
				return (FileTransferAPI) ((DefaultPeerNodeMenu) plugins.get(i)).getPeerNodeAPI();
		return null;
	}

	/**
	 * Copies the offered file to the receive path on a thread of its own.
	 */
	public void acceptReceiveFile(int uid, final FileEvent event) {
		final String source = event.getExternalFileInvitation().getSourcePath();
		Thread thread = new Thread("External receive " + event.getFilename()) {
			public void run() {
				copy(source, event);
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	private void copy(String source, FileEvent event) {
		File target = new File(event.getReceivePath());
		InputStream in = null;
		OutputStream out = null;
		event.setStatus(5);
		try {
			if (target.getParentFile() != null)
				target.getParentFile().mkdirs();
			in = new FileInputStream(source);
			out = new FileOutputStream(target);
			byte[] buffer = new byte[8192];
			long done = 0;
			int n;
			while ((n = in.read(buffer)) >= 0) {
				// A cancelled receive stops here; the plug-in only tells this handler, so the handler
				// ends the event below, also when the cancel came before the copy started.
				if (cancelled.contains(event))
					break;
				out.write(buffer, 0, n);
				done += n;
				event.setProcessed(done);
			}
			out.close();
			out = null;
			if (cancelled.contains(event)) {
				event.setReason(7);
				event.setStatus(10);
			} else
				event.setStatus(11);
		} catch (IOException e) {
			e.printStackTrace();
			event.setReason(1);
			event.setStatus(10);
		} finally {
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (IOException e) {
			}
		}
	}

	public void declineReceiveFile(int uid, FileEvent event) {
		declined.add(event);
	}

	public void cancelReceiveFile(int uid, FileEvent event) {
		cancelled.add(event);
	}
}
