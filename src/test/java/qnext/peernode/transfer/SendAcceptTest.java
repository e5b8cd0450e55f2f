package qnext.peernode.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class SendAcceptTest extends TransferTestBase {

	@Test
	public void acceptedFileArrivesByteIdenticalAndBothRowsComplete() throws Exception {
		File file = newFile("report.bin", 300000);
		FileEvent offered = offer(file);
		assertEquals(FileEvent.STATUS_SEND_REQUEST, row(alice, bob, "report.bin", true).getStatus());
		accept(offered);
		awaitRow(bob, alice, "report.bin", false, FileEvent.STATUS_COMPLETE);
		awaitRow(alice, bob, "report.bin", true, FileEvent.STATUS_COMPLETE);
		assertTrue(sameContent(file, received(bob, alice, "report.bin")));
	}
}
