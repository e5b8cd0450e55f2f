/*
 * Checks the in-process network between two test clients. Twenty-five invitations sent by alice
 * must all appear as rows on bob's side, in order. A thread-pool allocation for a contact marked
 * offline must call back with no node and a false result.
 */
package qnext.client.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import qnext.peernode.transfer.FileEvent;
import qnext.peernode.transfer.FileTransferAPI;
import qnext.peernode.transfer.TransferTestBase;
import qnext.services.threadpool.ThreadConnector;
import qnext.services.threadpool.ThreadListener;

/**
 * The in-process network as the plug-in uses it.
 */
public class NetworkTest extends TransferTestBase {

	/**
	 * Sends through alice's API to receive path "in" with QUERY_REPLACE, and answers whether
	 * sendFile took the request.
	 */
	private boolean send(File file) {
		return api(alice).sendFile(uid(alice, bob), file.getAbsolutePath(), file.getParent(), "in",
				null, false, FileTransferAPI.QUERY_REPLACE);
	}

	@Test
	public void invitationsReachTheOtherClientInOrder() throws Exception {
		final int n = 25;
		for (int i = 0; i < n; i++)
			assertTrue(send(newFile("f" + i + ".bin", 10)));
		waitFor("bob's " + n + " rows", new Condition() {
			public boolean holds() {
				return rows(bob, alice).length == n;
			}
		});
		FileEvent[] rows = rows(bob, alice);
		// Rows are listed newest first. With n = 25, rows[0] must be f24.bin and rows[24] f0.bin,
		// so reversed order proves the sending order was kept.
		for (int i = 0; i < n; i++)
			assertEquals("f" + (n - 1 - i) + ".bin", rows[i].getFilename());
	}

	@Test
	public void aNodeAllocatedToAnOfflineContactAnswersFalse() throws Exception {
		alice.setOnline(uid(alice, bob), false);
		// The one-slot queue hands the callback's answer from whichever thread runs it to the
		// waiting test.
		final BlockingQueue answers = new ArrayBlockingQueue(1);
		alice.getApi().getThreadPool(uid(alice, bob)).allocate(new ThreadListener() {
			public void connectCallback(ThreadConnector connector, boolean success) {
				answers.add(new Object[] { connector.getNode(), Boolean.valueOf(success) });
			}
		});
		Object[] answer = (Object[]) answers.poll(20, TimeUnit.SECONDS);
		assertNull(answer[0]);
		assertEquals(Boolean.FALSE, answer[1]);
	}
}
