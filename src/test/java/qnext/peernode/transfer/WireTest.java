/*
 * Hands bob's transfer node transport objects as they would arrive from alice over a BroadcastNode
 * connection, and checks which it accepts: parseData answers true only when the payload was taken.
 * Invitations are built by hand, with the filename encrypted by the connection end. A further test
 * round-trips entries through FileListLog and FileListParser.
 */
package qnext.peernode.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import qnext.services.api.BroadcastNode;

/**
 * The wire classes as bob's node meets alice's payloads.
 */
public class WireTest extends TransferTestBase {

	/** A connection between the two whose answered end is bob's. */
	private BroadcastNode bobsEnd() {
		// Connects bob's client, by his uid for alice, to alice's client, by her uid for bob; the
		// returned end is bob's.
		return BroadcastNode.connect(bob.getApi(), uid(bob, alice), alice.getApi(), uid(alice, bob));
	}

	private static TransferTransport invitation(BroadcastNode end, String filename, int opcode)
			throws Exception {
		TransferTransport transport = new TransferTransport();
		// The filename goes out as UTF-8 bytes encrypted by the end, the form in which parseData
		// reads it.
		transport.filename = end.encryptToBytes(filename.getBytes("utf-8"));
		transport.size = 10;
		transport.opcode = opcode;
		transport.sender = true;
		return transport;
	}

	private static int count(FileEvent[] events, String filename) {
		int n = 0;
		for (int i = 0; i < events.length; i++)
			if (events[i].getFilename().equals(filename))
				n++;
		return n;
	}

	@Test
	public void visitorsInvitationIsRefusedWhileAutoAcceptFromVisitorsIsOff() throws Exception {
		BroadcastNode end = bobsEnd();
		// Bob's node for alice is marked not known, and auto-accept is switched off before both
		// invitations are sent.
		bob.getApi().getNode(uid(bob, alice)).setKnown(false);
		node(bob).getActiveConfigurationParameters().setAutoAccept(false);
		assertFalse(node(bob).parseData(end, invitation(end, "a.bin", 1)));
		assertFalse(node(bob).parseData(end, invitation(end, "a.bin\n10\n", 6)));
		// Refused invitations leave no row in bob's tab.
		assertEquals(0, rows(bob, alice).length);

		node(bob).getActiveConfigurationParameters().setAutoAccept(true);
		// With auto-accept on, the same invitation is taken and shows as a receive request.
		assertTrue(node(bob).parseData(end, invitation(end, "a.bin", 1)));
		assertEquals(FileEvent.STATUS_RECEIEVE_REQUEST, row(bob, alice, "a.bin", false).getStatus());
	}

	@Test
	public void aRepeatedSingleInvitationAddsNoRow() throws Exception {
		BroadcastNode end = bobsEnd();
		assertTrue(node(bob).parseData(end, invitation(end, "same.bin", 1)));
		// A second identical invitation is refused, and the tab keeps one row for the name.
		assertFalse(node(bob).parseData(end, invitation(end, "same.bin", 1)));
		assertEquals(1, count(rows(bob, alice), "same.bin"));
	}

	@Test
	public void payloadsThatCannotBeRoutedAreRefused() throws Exception {
		BroadcastNode end = bobsEnd();
		TransferTransport malformed = invitation(end, "x.bin", 1);
		malformed.filename = null;
		// Without a filename no wrapper can be built, and parseData refuses the payload.
		assertNull(TransferHelper.createWrapper(malformed, end));
		assertFalse(node(bob).parseData(end, malformed));
		// file data on a node that carries no transfer
		assertFalse(node(bob).parseData(end, new TransferData(8, 0)));
		// After the end is terminated, even a well-formed invitation is refused.
		end.terminate();
		assertFalse(node(bob).parseData(end, invitation(end, "y.bin", 1)));
		assertEquals(0, rows(bob, alice).length);
	}

	@Test
	public void fileListLogTextParsesBackToTheSameLists() {
		// The entries cover a newline inside a name, null and empty destination paths, a size of
		// 0, and 70,000,000,000, which does not fit in an int.
		String[] names = { "top.txt", "docs/a.txt", "docs/b.txt", "docs/sub/c.txt", "pics/d.png",
				"pics/e\nline.png", "docs/f.txt" };
		String[] dests = { null, null, "in/box", "in/box", "in/box", null, "" };
		long[] sizes = { 1, 20, 300, 4000, 0, 6, 70000000000L };
		FileListLog log = new FileListLog();
		for (int i = 0; i < names.length; i++)
			log.appendEntry(names[i], dests[i], sizes[i]);
		// The parser rebuilds the entries from the two texts the log produces, one for paths and
		// one for destination paths.
		FileListParser parser = new FileListParser(log.getPathText(), log.getDestPathText());
		assertEquals(names.length, parser.count);
		assertArrayEquals(names, parser.filenames);
		assertArrayEquals(dests, parser.destPaths);
		assertArrayEquals(sizes, parser.sizes);
	}
}
