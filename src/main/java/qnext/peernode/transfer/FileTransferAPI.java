package qnext.peernode.transfer;

import com.qnext.utility.QnextPermission;
import com.qnext.utility.Toolbox;

import java.io.File;

import qnext.client.implement.PeerNodeAPI;
import qnext.client.implement.PeerNodeMenu;
import qnext.services.api.ExternalFileInvitation;
import qnext.services.api.PeerMenuAPI;
import qnext.services.peernode.PeerNodeWrapper;

/**
 * Public API for file transfers with peer nodes.
 */
public final class FileTransferAPI extends PeerNodeAPI {

    /**
     * Query the user when a file would be replaced.
     */
    public static final int QUERY_REPLACE = 0;

    /**
     * Automatically replace the target resource without user-interaction.
     */
    public static final int AUTO_REPLACE = 1;


	public FileTransferAPI(PeerNodeMenu menu) {
		super(menu);
		// The permission is checked here, and each public method checks its own permission again
		// on every call. System.getSecurityManager returns null when no security manager is
		// installed.
		System.getSecurityManager().checkPermission(new QnextPermission("fileTransferAPI"));
	}

	/**
	 * Add a single-file send request to the queue.
	 * 
	 * @param nodeId		receiving node
	 * 
	 * @param localPath		Local path to send.
	 * 
	 * @param receivePath	path on the receiving node
	 * 
	 */
	public boolean sendFile(final int nodeId, final String localPath, final String sendPath, final String receivePath, final FileTransferMonitor monitor, final boolean autoAccept, final int replacePolicy) {
		System.getSecurityManager().checkPermission(new QnextPermission("fileTransferAPI"));
		// A one-element array carries the result out of the Runnable, because the anonymous class
		// can only read final locals.
		final Boolean[] added={Boolean.FALSE};
		// The work runs on the UI thread, and the caller blocks until it finishes.
		Toolbox.invokeAndWait(new Runnable() {
			public void run() {
				PeerNodeWrapper node=((TransferNode)parent).getPeerMenuAPI().getNode(nodeId);
				String sendPath2,receivePath2;
				// Only Qnext clients can be sent to. For any other node the call returns false.
				if(node.isQnextClient()) {
					sendPath2=sendPath;
					// One trailing slash is removed. For example, "docs/" becomes "docs", and
					// "docs//" becomes "docs/". Both paths must be non-null here.
					if(sendPath2.endsWith("/")) sendPath2=sendPath2.substring(0,sendPath2.length()-1);
					receivePath2=receivePath;
					if(receivePath2.endsWith("/")) receivePath2=receivePath2.substring(0,receivePath2.length()-1);
					FileTransferPanel transfer=((TransferNode)parent).processFileTransfer(node,false);
					if(transfer!=null) added[0]=transfer.addFile(localPath,sendPath2,receivePath2,autoAccept,replacePolicy,monitor);
				}
			}
		});
		return added[0].booleanValue();
	}
	
	/**
	 * Add an external incoming file for viewing/finalizing via the peer's file transfer panel.
	 * 
	 * @param peerNode
	 * 
	 * @param invitation
	 */
	public void addIncomingExternalFile(final PeerNodeWrapper peerNode, final ExternalFileInvitation invitation) {
		System.getSecurityManager().checkPermission(new QnextPermission("addIncomingExternalFile"));
		// The work is asynchronous, so the invitation is not yet on the panel when this returns.
		Toolbox.invokeLater(new Runnable() {
			public void run() {
				((TransferNode)parent).addIncomingExternalFile(peerNode,invitation);
			}
		});
	}
	
	/**
	 * Cancel an incoming external file transfer.
	 * 
	 * @param peerNode
	 * @param invitation
	 * 
	 * @see	#addIncomingExternalFile(PeerNodeWrapper, ExternalFileInvitation)
	 */
	public void cancelIncomingExternalFile(final PeerNodeWrapper peerNode, final ExternalFileInvitation invitation) {
		System.getSecurityManager().checkPermission(new QnextPermission("cancelIncomingExternalFile"));
		Toolbox.invokeLater(new Runnable() {
			public void run() {
				((TransferNode)parent).removeIncomingExternalFile(peerNode,invitation);
			}
		});
	}

	/**
	 * Finds an existing event for the specified criteria.
	 * 
	 * @param nodeId		Id of the node to search.
	 * @param sendPath		The destination file
	 * @param receivePath	Optional.
	 * @param sender		True for send event, false for receive
	 * 
	 * @return	Requested event.
	 */
	public FileEvent findEvent(final int nodeId, final String sendPath, final String receivePath, final boolean sender) {
		System.getSecurityManager().checkPermission(new QnextPermission("fileTransferAPI"));
		final FileEvent[] events=new FileEvent[1];
		Toolbox.invokeAndWait(new Runnable() {
			public void run() {
				PeerNodeWrapper node=((TransferNode)parent).getPeerMenuAPI().getNode(nodeId);
				// Unlike sendFile, the lookups also accept external nodes.
				if(node.isQnextClient()||node.isExternalNode()) {
					FileTransferPanel transfer=((TransferNode)parent).processFileTransfer(node,false);
					if(transfer!=null) events[0]=transfer.getEventByPaths(sendPath,receivePath,sender);
				}
			}
		});
		// Null when the node has no panel or no event matches.
		return events[0];
	}

	/**
	 * Searches by only the absolute path of the event.
	 * 
	 * @param nodeId	Id of the peer node to search in that user's local file transfer panel.
	 * @param path		Absolute path
	 * @param sender	true for sends, false for receives
	 */
	public FileEvent findAbsoluteEvent(final int nodeId, final String path, final boolean sender) {
		System.getSecurityManager().checkPermission(new QnextPermission("fileTransferAPI"));
		final FileEvent[] result=new FileEvent[1];
		Toolbox.invokeAndWait(new Runnable() {
			public void run() {
				PeerNodeWrapper node=((TransferNode)parent).getPeerMenuAPI().getNode(nodeId);
				if(node.isQnextClient()||node.isExternalNode()) {
					FileTransferPanel transfer=((TransferNode)parent).processFileTransfer(node,false);
					if(transfer!=null) result[0]=transfer.findEventByPath(path,sender);
				}
			}
		});
		return result[0];
	}

	/**
	 * Returns all events of the node's file transfer panel, or an empty array.
	 * 
	 * @param nodeId
	 */
	public FileEvent[] getEvents(final int nodeId) {
		System.getSecurityManager().checkPermission(new QnextPermission("fileTransferAPI"));
		final FileEvent[][] result=new FileEvent[1][];
		// Preset so callers get an empty array rather than null when the node does not qualify.
		result[0]=new FileEvent[0];
		Toolbox.invokeAndWait(new Runnable() {
			public void run() {
				PeerNodeWrapper node=((TransferNode)parent).getPeerMenuAPI().getNode(nodeId);
				if(node.isQnextClient()||node.isExternalNode()) {
					FileTransferPanel transfer=((TransferNode)parent).processFileTransfer(node,false);
					if(transfer!=null) result[0]=transfer.getAllEvents();
				}
			}
		});
		return result[0];
	}

	/**
	 * Registers a filename with callback notification.
	 * 
	 * @param filename		Registered filename
	 */
	public void registerFile(String filename, final FileTransferAPI.FileTransferMonitor monitor) {
		System.getSecurityManager().checkPermission(new QnextPermission("fileTransferAPI"));
		FileRegistry.register(filename,monitor);
	}

	/**
	 * Unregisters a previously registered filename.
	 * 
	 * @param filename
	 */
	public void unregisterFile(String filename) {
		System.getSecurityManager().checkPermission(new QnextPermission("fileTransferAPI"));
		FileRegistry.unregister(filename);
	}

	/**
	 * Answers whether a registration exists.
	 * 
	 * @param filename	as registered
	 */
	public boolean hasRegisteredFile(String filename) {
		System.getSecurityManager().checkPermission(new QnextPermission("fileTransferAPI"));
		return FileRegistry.isRegistered(filename);
	}

	/**
	 * Assign a virtual path name:pair on the given node's transfer panel.
	 * 
	 * @param name	Name
	 * 
	 * @param data	Path or data for assignment
	 */
	public void addVirtual(final int nodeId, final String name, final String data) {
		System.getSecurityManager().checkPermission(new QnextPermission("fileTransferAPI"));
		Toolbox.invokeAndWait(new Runnable() {
			public void run() {
				PeerNodeWrapper node=((TransferNode)parent).getPeerMenuAPI().getNode(nodeId);
				// The virtual name methods act only on Qnext clients. Other nodes are ignored.
				if(node.isQnextClient()) {
					FileTransferPanel transfer=((TransferNode)parent).processFileTransfer(node,false);
					if(transfer!=null) transfer.getPathHelper().setVirtual(name,data);
				}
			}
		});
	}

	/**
	 * Remove a virtual name added by addVirtual().
	 * 
	 * @param nodeId	Target node to operate on.
	 * 
	 * @param name		virtual name
	 * 
	 */
	public void removeVirtual(final int nodeId, final String name) {
		System.getSecurityManager().checkPermission(new QnextPermission("fileTransferAPI"));
		Toolbox.invokeAndWait(new Runnable() {
			public void run() {
				PeerNodeWrapper node=((TransferNode)parent).getPeerMenuAPI().getNode(nodeId);
				if(node.isQnextClient()) {
					FileTransferPanel transfer=((TransferNode)parent).processFileTransfer(node,false);
					if(transfer!=null) transfer.getPathHelper().removeVirtual(name);
				}
			}
		});
	}

	/**
	 * Retrieve the target setting for the specified virtual path pair.
	 * 
	 * @param nodeId	Target node to operate on.
	 * 
	 * @param name		virtual name
	 */
	public String getVirtual(final int nodeId, final String name) {
		System.getSecurityManager().checkPermission(new QnextPermission("fileTransferAPI"));
		final String[] values=new String[1];
		Toolbox.invokeAndWait(new Runnable() {
			public void run() {
				PeerNodeWrapper node=((TransferNode)parent).getPeerMenuAPI().getNode(nodeId);
				if(node.isQnextClient()) {
					FileTransferPanel transfer=((TransferNode)parent).processFileTransfer(node,false);
					if(transfer!=null) values[0]=transfer.getPathHelper().getVirtual(name);
				}
			}
		});
		// Null for non-Qnext nodes and nodes without a panel.
		return values[0];
	}

	/**
	 * Returns a collector for sending several files to the node in one batch.
	 * 
	 * @param nodeId
	 */
	public FileRegisterSend getMultiFileCollector(final int nodeId) {
		System.getSecurityManager().checkPermission(new QnextPermission("fileTransferAPI"));
		final FileRegisterSend[] collectors=new FileRegisterSend[1];
		Toolbox.invokeAndWait(new Runnable() {
			public void run() {
				PeerNodeWrapper node=((TransferNode)parent).getPeerMenuAPI().getNode(nodeId);
				// There is no node-type check here. A collector built with a null panel commits
				// nothing.
				FileTransferPanel transfer=((TransferNode)parent).processFileTransfer(node,false);
				collectors[0]=new FileRegisterSend(transfer);
			}
		});
		return collectors[0];
	}

	/**
	 * Confirms permission to launch a locally accessible file.
	 * 
	 * @param file
	 */
	public void confirmView(File file) {
		System.getSecurityManager().checkPermission(new QnextPermission("fileTransferAPI"));
		PeerMenuAPI peerMenuAPI=((TransferNode)parent).getPeerMenuAPI();
		// The launcher is shown over frame 0 with the file's absolute path.
		new FileViewLauncher(peerMenuAPI,peerMenuAPI.skin.getFrame(0),file.getAbsolutePath()).show();
	}

	/**
	 * updateEvent is called on the UI thread with a snapshot. Changes made to the snapshot's
	 * fields do not reach the live event, except for pause, unpause, cancel and listener changes,
	 * which forward to it.
	 */
	public interface FileTransferMonitor {

		/**
		 * Called for event state changes and progress updates.
		 * 
		 * @param event			snapshot of the file event
		 * 
		 * @param progress		true if this call is a result of a progress update, false if a change
		 * 						of event state.
		 */
		void updateEvent(FileEvent event, boolean progress);

		/**
		 * Queries the client for acceptance of an incoming send event.
		 * 
		 * @param event
		 */
		boolean confirmReceive(FileEvent event);
	}
}
