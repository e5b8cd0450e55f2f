/*
 * Checks each way a transfer can be stopped or held, and how the peer's row follows. The helpers
 * do what the tab's links and keys do: stop optionally sets a reason and calls sendEvent, pause
 * calls setPaused, and both run on the EDT. awaitGone and awaitFailed poll until the peer has
 * reacted. Several tests start a transfer of several megabytes so it is still moving when it is
 * stopped or paused. The queued-row test lowers the concurrency limit, and the base class restores
 * it after each test.
 */
package qnext.peernode.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.concurrent.Callable;

import javax.swing.JTable;

import org.junit.Test;

import qnext.client.host.HostClient;

/** Stop (decline, cancel, remove, clean, Delete, FileEvent.cancel) and pause / resume. */
public class StopPauseTest extends TransferTestBase {

	/** alice sends a several-MB file, bob accepts; answers bob's row once both rows are moving. */
	protected FileEvent running(String name) throws Exception {
		// 6,000,000 bytes keeps the transfer going while both rows are checked and then stopped or
		// paused.
		FileEvent in = offer(newFile(name, 6000000));
		accept(in);
		// Alice's row is awaited first, so by the time bob's row is returned both sides have been
		// seen moving.
		awaitRow(alice, bob, name, true, FileEvent.STATUS_SENDING);
		return awaitRow(bob, alice, name, false, FileEvent.STATUS_RECEIVING);
	}

	/** What the decline / cancel / remove links do: the reason (0: none), then sendEvent. */
	protected static void stop(final HostClient client, final HostClient other, final FileEvent event,
			final int reason, final boolean remove) {
		onEdt(new Callable() {
			public Object call() {
				// A reason of 0 keeps the event's present reason, as the remove link does.
				if (reason != 0)
					event.setReason(reason);
				pane(client, other).sendEvent(event, remove);
				return null;
			}
		});
	}

	protected static void pause(final HostClient client, final HostClient other, final FileEvent event,
			final boolean pause) {
		onEdt(new Callable() {
			public Object call() {
				pane(client, other).setPaused(new FileEvent[] { event }, pause);
				return null;
			}
		});
	}

	protected static void awaitGone(final HostClient client, final HostClient other, final String name,
			final boolean sender) throws Exception {
		waitFor(name + " gone from " + client.getName() + "'s tab", new Condition() {
			public boolean holds() {
				// Polls until row finds no row with this name and side in the client's tab.
				return row(client, other, name, sender) == null;
			}
		});
	}

	protected static void awaitFailed(final FileEvent event, final int reason) throws Exception {
		waitFor(event.getFilename() + " failed with reason " + reason, new Condition() {
			public boolean holds() {
				// Both the failed status and the exact reason must match; a failure for another
				// reason keeps the wait going until it times out.
				return event.getStatus() == FileEvent.STATUS_FAILED && event.getReason() == reason;
			}
		});
	}

	@Test
	public void declineShowsDeclinedOnBothSidesAndLeavesOtherDirectionAlone() throws Exception {
		// bob offers alice a file of the same name: the stop from bob must only reach alice's send
		final File back = new File(folder.newFolder("bobs"), "same.bin");
		// Moving the file into bobs keeps bob's file of this name from being overwritten by the
		// next newFile for alice's offer.
		newFile("same.bin", 1000).renameTo(back);
		onEdt(new Callable() {
			public Object call() {
				return Boolean.valueOf(pane(bob, alice).addFile(back.getPath(), back.getParent(), null, false, 0, null));
			}
		});
		// Alice's incoming row for bob's offer, which the stop must leave in the receive-request
		// status.
		FileEvent fromBob = awaitRow(alice, bob, "same.bin", false, FileEvent.STATUS_RECEIEVE_REQUEST);
		FileEvent offered = offer(newFile("same.bin", 2000));
		stop(bob, alice, offered, FileEvent.FAIL_LOCAL_DECLINE, false);
		awaitRow(alice, bob, "same.bin", true, FileEvent.STATUS_DECLINED);
		awaitFailed(offered, FileEvent.FAIL_LOCAL_DECLINE);
		// Bob's declined row stays in his own tab as the same object.
		assertTrue(row(bob, alice, "same.bin", false) == offered);
		assertEquals(FileEvent.STATUS_RECEIEVE_REQUEST, fromBob.getStatus());
	}

	@Test
	public void cancelledPendingOfferLeavesThePeerNoInvitation() throws Exception {
		offer(newFile("draft.txt", 500));
		FileEvent out = row(alice, bob, "draft.txt", true);
		// Alice cancels before bob has answered: bob's invitation row disappears and alice's row
		// shows declined rather than failed.
		stop(alice, bob, out, FileEvent.FAIL_LOCAL_CANCEL, false);
		awaitGone(bob, alice, "draft.txt", false);
		assertEquals(FileEvent.STATUS_DECLINED, out.getStatus());
	}

	@Test
	public void cancelOfRunningTransferOnEitherSide() throws Exception {
		FileEvent in = running("one.bin");
		// The receiver cancels: its row fails with the local-cancel reason and the sender's row is
		// removed.
		stop(bob, alice, in, FileEvent.FAIL_LOCAL_CANCEL, false);
		awaitFailed(in, FileEvent.FAIL_LOCAL_CANCEL);
		awaitGone(alice, bob, "one.bin", true);

		running("two.bin");
		FileEvent out = row(alice, bob, "two.bin", true);
		// Then the sender cancels a second transfer, with the same result in the other direction.
		stop(alice, bob, out, FileEvent.FAIL_LOCAL_CANCEL, false);
		awaitFailed(out, FileEvent.FAIL_LOCAL_CANCEL);
		awaitGone(bob, alice, "two.bin", false);
	}

	@Test
	public void queuedRowsCancelledByFileEventOnEitherSide() throws Exception {
		// With a limit of 1, the paused first transfer keeps the only slot, so the two later
		// accepted transfers stay queued on both sides.
		TransferConfiguration.setMaxConcurrentTransfers(1);
		FileEvent first = running("first.bin");
		pause(bob, alice, first, true);
		FileEvent second = offer(newFile("second.bin", 1000));
		accept(second);
		FileEvent third = offer(newFile("third.bin", 1000));
		accept(third);
		awaitRow(alice, bob, "second.bin", true, FileEvent.STATUS_QUEUED);
		FileEvent thirdOut = awaitRow(alice, bob, "third.bin", true, FileEvent.STATUS_QUEUED);
		assertEquals(FileEvent.STATUS_QUEUED, second.getStatus());

		// FileEvent.cancel on a queued row fails it and removes the matching row on the other
		// side, whichever side it is called on.
		second.cancel(); // receiver's side
		awaitGone(alice, bob, "second.bin", true);
		assertEquals(FileEvent.STATUS_FAILED, second.getStatus());
		thirdOut.cancel(); // sender's side
		awaitGone(bob, alice, "third.bin", false);
		assertEquals(FileEvent.STATUS_FAILED, thirdOut.getStatus());

		// Once resumed, the first transfer still completes after the queued rows were cancelled.
		pause(bob, alice, first, false);
		awaitRow(bob, alice, "first.bin", false, FileEvent.STATUS_COMPLETE);
	}

	@Test
	public void cancelOnAMonitorsSnapshotStopsTheLiveRow() throws Exception {
		final FileEvent[] snapshot = new FileEvent[1];
		final File file = newFile("watched.bin", 6000000);
		// The monitor keeps the last event it was given in the sending status. It accepts every
		// receive.
		final FileTransferAPI.FileTransferMonitor monitor = new FileTransferAPI.FileTransferMonitor() {
			public void updateEvent(FileEvent event, boolean progress) {
				if (event.getStatus() == FileEvent.STATUS_SENDING)
					snapshot[0] = event;
			}

			public boolean confirmReceive(FileEvent event) {
				return true;
			}
		};
		onEdt(new Callable() {
			public Object call() {
				return Boolean.valueOf(pane(alice, bob).addFile(file.getPath(), file.getParent(), null, false, 0, monitor));
			}
		});
		accept(awaitRow(bob, alice, "watched.bin", false, FileEvent.STATUS_RECEIEVE_REQUEST));
		waitFor("a snapshot of the sending row", new Condition() {
			public boolean holds() {
				// The slot is read through onEdt, so the read happens after any EDT task already
				// queued.
				return onEdt(new Callable() {
					public Object call() {
						return snapshot[0];
					}
				}) != null;
			}
		});
		FileEvent live = row(alice, bob, "watched.bin", true);
		// The event given to the monitor is a different object from the row in alice's tab.
		assertTrue(snapshot[0] != live);
		// Cancelling that copy still stops the live row, which fails with the generic reason, and
		// bob's row goes away.
		snapshot[0].cancel();
		awaitFailed(live, FileEvent.FAIL_GENERIC);
		awaitGone(bob, alice, "watched.bin", false);
	}

	@Test
	public void removeCleanAndDeleteKey() throws Exception {
		FileEvent done = offer(newFile("done.bin", 1000));
		accept(done);
		FileEvent doneOut = awaitRow(alice, bob, "done.bin", true, FileEvent.STATUS_COMPLETE);
		awaitRow(bob, alice, "done.bin", false, FileEvent.STATUS_COMPLETE);
		// Sets up four rows: done.bin complete, no.bin declined by bob, and open.bin and key.bin
		// still waiting for bob's answer.
		stop(bob, alice, offer(newFile("no.bin", 1000)), FileEvent.FAIL_LOCAL_DECLINE, false);
		awaitRow(alice, bob, "no.bin", true, FileEvent.STATUS_DECLINED);
		offer(newFile("open.bin", 1000));
		offer(newFile("key.bin", 1000));

		// remove link: this side only
		stop(alice, bob, doneOut, 0, true);
		awaitGone(alice, bob, "done.bin", true);
		// clean: every inactive row, active ones stay
		onEdt(new Callable() {
			public Object call() {
				// Sends the tab the same action arguments as its clean link, with 3 as the count
				// of arguments.
				pane(bob, alice).parseAction(null, new String[] { "action", "PN_FILE_TRANSFER", "clean" }, 3);
				return null;
			}
		});
		awaitGone(bob, alice, "no.bin", false);
		awaitGone(bob, alice, "done.bin", false);
		// Bob keeps only the two open offers, open.bin and key.bin.
		assertEquals(2, rows(bob, alice).length);

		// Delete key on alice's selected active and inactive rows; the peer drops the active one
		final FileEvent[] chosen = { row(alice, bob, "key.bin", true), row(alice, bob, "no.bin", true) };
		onEdt(new Callable() {
			public Object call() {
				// Selects the chosen rows by matching each table row's event by identity, since
				// row order is not fixed here.
				JTable table = (JTable) find(pane(alice, bob).getTabComponent(), JTable.class);
				table.clearSelection();
				for (int i = 0; i < table.getRowCount(); i++)
					for (int j = 0; j < chosen.length; j++)
						if (((FileEventCellValue) table.getValueAt(i, 0)).getEvent() == chosen[j])
							table.addRowSelectionInterval(i, i);
				// The Delete key press is passed straight to every key listener of the table, not
				// posted through the event queue.
				KeyListener[] keys = table.getKeyListeners();
				for (int i = 0; i < keys.length; i++)
					keys[i].keyPressed(new KeyEvent(table, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DELETE,
							KeyEvent.CHAR_UNDEFINED));
				return null;
			}
		});
		awaitGone(bob, alice, "key.bin", false);
		awaitGone(alice, bob, "key.bin", true);
		awaitGone(alice, bob, "no.bin", true);
		// Alice's only row left is open.bin, which bob can still answer.
		assertEquals(1, rows(alice, bob).length);
		assertEquals(FileEvent.STATUS_RECEIEVE_REQUEST, row(bob, alice, "open.bin", false).getStatus());
	}

	@Test
	public void pauseOnEitherSideShowsPausedByPeerAndResumes() throws Exception {
		final FileEvent in = running("movie.bin");
		final FileEvent out = row(alice, bob, "movie.bin", true);
		// Bob's pause marks his row as locally paused and alice's as paused by the peer.
		pause(bob, alice, in, true);
		waitFor("alice's row paused by peer", new Condition() {
			public boolean holds() {
				return out.getRemotePause() && out.getStatus() == FileEvent.STATUS_PAUSED;
			}
		});
		assertTrue(in.getLocalPause());
		pause(alice, bob, out, true);
		waitFor("bob's row paused by peer", new Condition() {
			public boolean holds() {
				return in.getRemotePause();
			}
		});
		// bob resumes, alice's own pause still holds the transfer
		pause(bob, alice, in, false);
		waitFor("alice's peer pause lifted", new Condition() {
			public boolean holds() {
				return !out.getRemotePause();
			}
		});
		assertEquals(FileEvent.STATUS_PAUSED, in.getStatus());
		pause(alice, bob, out, false);
		awaitRow(bob, alice, "movie.bin", false, FileEvent.STATUS_COMPLETE);
		awaitRow(alice, bob, "movie.bin", true, FileEvent.STATUS_COMPLETE);
		// newFile wrote the source to outbox/movie.bin, so the received copy is compared with
		// that.
		assertTrue(sameContent(new File(folder.getRoot(), "outbox/movie.bin"), received(bob, alice, "movie.bin")));
	}
}
