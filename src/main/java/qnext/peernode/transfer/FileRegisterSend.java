package qnext.peernode.transfer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * FileRegisterSend collects files and sends them to a peer in one batch
 * on a separate thread when committed.
 * 
 * @see	FileTransferAPI
 */

public final class FileRegisterSend {
	private FileTransferPanel transfer;
	/**
	 * Synchronized because add and commit may run on different threads.
	 */
	private final List pending=Collections.synchronizedList(new ArrayList());

	protected FileRegisterSend(FileTransferPanel transfer) {
		this.transfer=transfer;
	}

	/**
	 * Add a file for queued transfer.
	 */
	public void add(String filename, String sendPath) {
		String[] pair=new String[2];
		pair[0]=filename;
		pair[1]=sendPath;
		pending.add(pair);
	}

	/**
	 * Commit the transfers.
	 */
	public void commit() {
		String[] filenames=null;
		String[] sendPaths=null;
		String[] receivePaths=null;
		
		if(transfer!=null) {
			// Iterating a synchronized list needs the list's own lock held by the caller.
			synchronized(pending) {
				filenames=new String[pending.size()];
				sendPaths=new String[pending.size()];
				receivePaths=new String[pending.size()];
				for(int i=0; i<pending.size(); i++) {
					String[] pair=(String[])pending.get(i);
					filenames[i]=pair[0];
					sendPaths[i]=pair[1];
					// Receive paths are always null in a batch.
					receivePaths[i]=null;
				}
				// The committed files leave the list now; files added meanwhile wait for the next commit.
				pending.clear();
			}
		}
		// The batch is always handed off to a new thread, so commit returns before any file is
		// added. With a null panel the arrays stay null and the thread does nothing.
		new SendThread(filenames,sendPaths,receivePaths).start();
	}

	private class SendThread extends Thread {
		private String[] filenames;
		private String[] sendPaths;
		private String[] receivePaths;
		public SendThread(String[] filenames, String[] sendPaths,
				String[] receivePaths) {
			this.filenames=filenames;
			this.sendPaths=sendPaths;
			this.receivePaths=receivePaths;
		}
		public void run() {
			if(transfer!=null) transfer.addFiles(filenames,sendPaths,receivePaths,false,
					FileTransferAPI.QUERY_REPLACE,null);
		}
	}
}
