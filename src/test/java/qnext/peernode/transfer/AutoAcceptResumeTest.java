/*
 * Tests bob's receive decisions for files alice sends. These cover the tab's auto-accept with its
 * duplicate option (1 overwrite, 2 skip, 3 rename), the sender's own auto-accept with
 * AUTO_REPLACE, and the overwrite prompt shown when nothing is automatic. Other tests resume from
 * an existing copy that is a prefix of the offer and restart from zero otherwise. The last two use
 * a concurrency limit of 1 to check that a skipped receive frees its slot and that a second
 * receive waits queued. The existing helper writes bob's local copy before a send so that each
 * case meets a file already present.
 */
package qnext.peernode.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * Auto-accept, duplicates, resumed partial files and the limit of concurrent receives.
 */
public class AutoAcceptResumeTest extends TransferTestBase {

	/** Sets bob's auto-accept box and duplicate option for alice. */
	private void bobAutoAccepts(final boolean on, final int option) {
		// The tab's settings are changed on the event thread, as the UI would change them.
		onEdt(new Callable() {
			public Object call() {
				pane(bob, alice).setAutoAccept(on);
				pane(bob, alice).setAutoOption(option);
				return null;
			}
		});
	}

	/** alice sends the file from her tab, for bob's default folder, without waiting. */
	private void send(final File file) {
		onEdt(new Callable() {
			public Object call() {
				return Boolean.valueOf(pane(alice, bob).addFile(file.getAbsolutePath(),
						file.getParent(), null, false, FileTransferAPI.QUERY_REPLACE, null));
			}
		});
	}

	/** Writes data as bob's local copy of name (in his default folder for alice). */
	private File existing(String name, byte[] data) throws Exception {
		File file = received(bob, alice, name);
		// Bob's default folder may not exist before the first receive.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
		return file;
	}

	private static byte[] bytes(File file) throws Exception {
		return Files.readAllBytes(file.toPath());
	}

	private static byte[] noise(int size) {
		byte[] data = new byte[size];
		// Seeded by the size, so a given size always yields the same bytes.
		new Random(-size).nextBytes(data);
		return data;
	}

	@Test
	public void autoAcceptOnTheTabDownloadsAtOnce() throws Exception {
		bobAutoAccepts(true, 2);
		File file = newFile("auto.bin", 200000);
		send(file);
		awaitRow(bob, alice, "auto.bin", false, FileEvent.STATUS_COMPLETE);
		awaitRow(alice, bob, "auto.bin", true, FileEvent.STATUS_COMPLETE);
		assertTrue(sameContent(file, received(bob, alice, "auto.bin")));
	}

	@Test
	public void duplicateOptionOverwritesSkipsOrRenamesALongerFile() throws Exception {
		File over = newFile("over.bin", 100000);
		File skip = newFile("skip.bin", 100000);
		File rename = newFile("rename.txt", 100000);
		// At 150000 bytes each existing copy is longer than the 100000-byte offers, so it cannot
		// be resumed as a partial file and counts as a duplicate.
		byte[] longer = noise(150000);
		existing("over.bin", longer);
		existing("skip.bin", longer);
		existing("rename.txt", longer);

		bobAutoAccepts(true, 1);
		send(over);
		awaitRow(bob, alice, "over.bin", false, FileEvent.STATUS_COMPLETE);
		assertTrue(sameContent(over, received(bob, alice, "over.bin")));

		// Skip fails bob's row with FAIL_AUTOACCEPT_SKIP, keeps the old bytes and fails alice's
		// row as well.
		bobAutoAccepts(true, 2);
		send(skip);
		FileEvent skipped = awaitRow(bob, alice, "skip.bin", false, FileEvent.STATUS_FAILED);
		assertEquals(FileEvent.FAIL_AUTOACCEPT_SKIP, skipped.getReason());
		assertArrayEquals(longer, bytes(received(bob, alice, "skip.bin")));
		awaitRow(alice, bob, "skip.bin", true, FileEvent.STATUS_FAILED);

		// Rename inserts "(2)" before the extension, e.g. rename.txt becomes rename(2).txt, and
		// leaves the old copy as it was.
		bobAutoAccepts(true, 3);
		send(rename);
		FileEvent renamed = awaitRow(bob, alice, "rename.txt", false, FileEvent.STATUS_COMPLETE);
		assertEquals("rename(2).txt", renamed.getDisplayFilename());
		assertTrue(sameContent(rename, received(bob, alice, "rename(2).txt")));
		assertArrayEquals(longer, bytes(received(bob, alice, "rename.txt")));
	}

	@Test
	public void sendersAutoAcceptAndAutoReplaceNeedNoAnswer() throws Exception {
		// The tab's auto-accept is off here. Only the sender's autoAccept argument (true) and
		// AUTO_REPLACE let the file in without an answer.
		bobAutoAccepts(false, 2);
		File file = newFile("api.bin", 120000);
		File target = existing("api.bin", noise(200000));
		// The receive path is alice's choice, so bob registers the target first. A sender-chosen
		// path that bob never registered or accepted fails.
		api(bob).registerFile(target.getPath(), null);
		assertTrue(api(alice).sendFile(uid(alice, bob), file.getAbsolutePath(), file.getParent(),
				target.getParent(), null, true, FileTransferAPI.AUTO_REPLACE));
		awaitRow(bob, alice, "api.bin", false, FileEvent.STATUS_COMPLETE);
		assertTrue(sameContent(file, target));
	}

	@Test
	public void withoutAutoAcceptTheUserIsAskedToOverwrite() throws Exception {
		// The dialog buttons are picked by their skin texts.
		String overwrite = alice.getApi().skin.getSkin().findStringTableEntry("alert.overwrite");
		String cancel = alice.getApi().skin.getSkin().findStringTableEntry("alert.cancel");
		File yes = newFile("yes.bin", 100000);
		File no = newFile("no.bin", 100000);
		byte[] longer = noise(150000);
		existing("yes.bin", longer);
		existing("no.bin", longer);

		accept(offer(yes));
		answerDialog(overwrite);
		awaitRow(bob, alice, "yes.bin", false, FileEvent.STATUS_COMPLETE);
		assertTrue(sameContent(yes, received(bob, alice, "yes.bin")));

		accept(offer(no));
		// Cancel fails bob's row with FAIL_LOCAL_CANCEL, keeps the old file and fails alice's row
		// too.
		answerDialog(cancel);
		FileEvent cancelled = awaitRow(bob, alice, "no.bin", false, FileEvent.STATUS_FAILED);
		assertEquals(FileEvent.FAIL_LOCAL_CANCEL, cancelled.getReason());
		assertArrayEquals(longer, bytes(received(bob, alice, "no.bin")));
		awaitRow(alice, bob, "no.bin", true, FileEvent.STATUS_FAILED);
	}

	@Test
	public void aShorterFileWithTheSendersPrefixIsResumed() throws Exception {
		File file = newFile("part.bin", 300000);
		File whole = newFile("whole.bin", 100000);
		byte[] data = bytes(file);
		// The existing copy is the first 120000 of the 300000 bytes.
		existing("part.bin", Arrays.copyOf(data, 120000));
		existing("whole.bin", bytes(whole));

		accept(offer(file));
		FileEvent resumed = awaitRow(bob, alice, "part.bin", false, FileEvent.STATUS_COMPLETE);
		// Both sides report 120000 existing bytes, so the transfer continued after them instead of
		// sending the whole file.
		assertEquals(120000, resumed.getBytesExisting());
		assertEquals(120000, awaitRow(alice, bob, "part.bin", true, FileEvent.STATUS_COMPLETE)
				.getBytesExisting());
		assertTrue(sameContent(file, received(bob, alice, "part.bin")));

		// a copy as long as the offer is not longer: nothing is left to send
		accept(offer(whole));
		// All 100000 bytes count as existing, so nothing more is sent.
		assertEquals(100000, awaitRow(bob, alice, "whole.bin", false, FileEvent.STATUS_COMPLETE)
				.getBytesExisting());
		assertTrue(sameContent(whole, received(bob, alice, "whole.bin")));
	}

	@Test
	public void aShorterFileWithAnotherPrefixRestartsFromTheStart() throws Exception {
		File file = newFile("other.bin", 300000);
		// These 120000 random bytes are not a prefix of the offer, so bob is asked to overwrite,
		// and the receive starts at byte 0.
		existing("other.bin", noise(120000));
		accept(offer(file));
		answerDialog(alice.getApi().skin.getSkin().findStringTableEntry("alert.overwrite"));
		FileEvent restarted = awaitRow(bob, alice, "other.bin", false, FileEvent.STATUS_COMPLETE);
		assertEquals(0, restarted.getBytesExisting());
		assertTrue(sameContent(file, received(bob, alice, "other.bin")));
	}

	@Test
	public void aRefusedRestartFailsTheSenderAndFreesTheSlot() throws Exception {
		// The limit is static and is set to 1 here. The second send can then complete only if the
		// skipped receive released its slot.
		TransferConfiguration.setMaxConcurrentTransfers(1);
		// With auto-accept option 2, the non-prefix copy is skipped instead of prompting.
		bobAutoAccepts(true, 2);
		File file = newFile("refused.bin", 300000);
		File next = newFile("next.bin", 100000);
		byte[] other = noise(120000);
		existing("refused.bin", other);
		send(file);
		FileEvent skipped = awaitRow(bob, alice, "refused.bin", false, FileEvent.STATUS_FAILED);
		assertEquals(FileEvent.FAIL_AUTOACCEPT_SKIP, skipped.getReason());
		awaitRow(alice, bob, "refused.bin", true, FileEvent.STATUS_FAILED);
		assertArrayEquals(other, bytes(received(bob, alice, "refused.bin")));
		send(next);
		awaitRow(bob, alice, "next.bin", false, FileEvent.STATUS_COMPLETE);
		assertTrue(sameContent(next, received(bob, alice, "next.bin")));
	}

	@Test
	public void aSecondReceiveWaitsQueuedForTheOnlySlot() throws Exception {
		TransferConfiguration.setMaxConcurrentTransfers(1);
		File big = newFile("first.bin", 2000000);
		File small = newFile("second.bin", 100000);
		final FileEvent first = offer(big);
		final FileEvent second = offer(small);
		onEdt(new Callable() {
			public Object call() {
				// Both rows are accepted in one call, so they compete for the single slot.
				pane(bob, alice).startDownload(new FileEvent[] { first, second });
				return null;
			}
		});
		final boolean[] sawQueued = { false };
		waitFor("both receives to complete", new Condition() {
			public boolean holds() {
				int status = second.getAbsoluteStatus();
				boolean firstDone = first.getBytesProcessed() == 2000000;
				// Until the first file has all 2000000 bytes, the second may only wait, either
				// still offered or queued.
				assertTrue("second in status " + status + " while the first runs", firstDone
						|| status == FileEvent.STATUS_RECEIEVE_REQUEST || status == FileEvent.STATUS_QUEUED);
				// Records that the queued state was seen while the first receive was actually
				// running.
				sawQueued[0] |= status == FileEvent.STATUS_QUEUED && first.isProcessing() && !firstDone;
				return first.getStatus() == FileEvent.STATUS_COMPLETE
						&& second.getStatus() == FileEvent.STATUS_COMPLETE;
			}
		});
		assertTrue(sawQueued[0]);
		assertTrue(sameContent(big, received(bob, alice, "first.bin")));
		assertTrue(sameContent(small, received(bob, alice, "second.bin")));
	}
}
