/*
 * Checks the sending and receiving path: an accepted file arrives with the same bytes and both
 * rows end complete, and a write error on the receiving side fails the transfer. The write error
 * comes from pointing the receiver's target file at /dev/full, which rejects every write with a
 * no-space error.
 */
package qnext.peernode.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Assume;
import org.junit.Test;

public class SendAcceptTest extends TransferTestBase {

	@Test
	public void acceptedFileArrivesByteIdenticalAndBothRowsComplete() throws Exception {
		File file = newFile("report.bin", 300000);
		FileEvent offered = offer(file);
		// Before bob accepts, alice's sending row waits in the send-request status.
		assertEquals(FileEvent.STATUS_SEND_REQUEST, row(alice, bob, "report.bin", true).getStatus());
		accept(offered);
		awaitRow(bob, alice, "report.bin", false, FileEvent.STATUS_COMPLETE);
		awaitRow(alice, bob, "report.bin", true, FileEvent.STATUS_COMPLETE);
		assertTrue(sameContent(file, received(bob, alice, "report.bin")));
	}

	@Test
	public void aWriteErrorFailsTheReceiveInsteadOfCompletingIt() throws Exception {
		// The test is skipped where /dev/full does not exist.
		Assume.assumeTrue(new File("/dev/full").exists());
		// 1000 bytes wait in the stream's buffer until the end; the first 8192-byte chunk of a larger
		// file is written at once and fails before it counts
		assertEquals(FileEvent.FAIL_FILE, receivedOnFullDisk("tail.bin", 1000).getReason());
		assertEquals(0, receivedOnFullDisk("chunk.bin", 100000).getBytesProcessed());
	}

	/**
	 * Creates the receive folder and a symbolic link at the target path, so the receiver opens
	 * /dev/full, then offers and accepts a file of the given size. Returns bob's row once it has
	 * failed.
	 */
	private FileEvent receivedOnFullDisk(String name, int size) throws Exception {
		File target = received(bob, alice, name);
		target.getParentFile().mkdirs();
		Files.createSymbolicLink(target.toPath(), new File("/dev/full").toPath());
		accept(offer(newFile(name, size)));
		return awaitRow(bob, alice, name, false, FileEvent.STATUS_FAILED);
	}
}
