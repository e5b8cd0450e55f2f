/*
 * Checks that bob's changes to his contact alice reach what bob's client shows and runs: going
 * offline ends transfers, removal closes alice's contact window, and renaming retitles the window
 * and the tab's folder button. Each test works on the two clients started by TransferTestBase and
 * uses its helpers to offer, accept and wait for rows. The offline test needs three transfers in
 * different states at the moment bob calls setOnline.
 */
package qnext.peernode.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.concurrent.Callable;

import javax.swing.JFrame;

import org.junit.Test;

import qnext.client.host.HostClient;
import qnext.services.cpanel.ContactWindowManager;

/** The host's contact changes reach the contact's window and transfers. */
public class ContactChangeTest extends TransferTestBase {

	/**
	 * The contact window manager of the given client, which tracks one window per contact uid.
	 */
	private static ContactWindowManager windows(HostClient client) {
		return client.getApi().getContactWindowManager();
	}

	@Test
	public void goingOfflineFailsActiveTransfersWithReason2() throws Exception {
		// A transfer that is already complete before going offline, to show that finished rows
		// keep their status.
		FileEvent done = offer(newFile("done.bin", 1000));
		accept(done);
		awaitRow(bob, alice, "done.bin", false, FileEvent.STATUS_COMPLETE);
		// 6,000,000 bytes keeps this transfer receiving long enough for bob to pause it before it
		// can complete.
		final FileEvent running = offer(newFile("big.bin", 6000000));
		accept(running);
		awaitRow(bob, alice, "big.bin", false, FileEvent.STATUS_RECEIVING);
		final FileEvent out = row(alice, bob, "big.bin", true);
		StopPauseTest.pause(bob, alice, running, true); // holds it running
		// Waits until the pause has reached alice's sending row, so the transfer is known to be
		// held when bob goes offline.
		waitFor("alice's row paused by bob", new Condition() {
			public boolean holds() {
				return out.getRemotePause();
			}
		});
		// A third offer that is still waiting for an answer when the contact goes offline.
		FileEvent pending = offer(newFile("later.bin", 1000));

		bob.setOnline(uid(bob, alice), false);
		// These assertions follow setOnline with no wait, so the failure must be applied during
		// that call itself.
		assertEquals(FileEvent.STATUS_FAILED, running.getStatus());
		assertEquals(FileEvent.FAIL_CONNECT, running.getReason());
		assertEquals(FileEvent.FAIL_CONNECT, pending.getReason());
		assertEquals(FileEvent.STATUS_COMPLETE, done.getStatus());
	}

	@Test
	public void removedContactsWindowCloses() throws Exception {
		int uid = uid(bob, alice);
		// The frame is captured first, because after removal the manager answers null for this
		// uid.
		JFrame frame = windows(bob).getExistingContactWindow(uid).getSkinFrame().getFrame();
		assertNotNull(windows(bob).findContactPane(node(bob), uid));
		bob.removeContact(uid);
		assertNull(windows(bob).getExistingContactWindow(uid));
		// A frame that is no longer displayable has been disposed.
		assertFalse(frame.isDisplayable());
	}

	@Test
	public void renamedContactRetitlesWindowAndDefaultFolder() throws Exception {
		final int uid = uid(bob, alice);
		bob.renameContact(uid, "alicia");
		// The title and the tab's button are read inside one EDT task, after the rename has
		// updated the Swing components.
		Object[] shown = (Object[]) onEdt(new Callable() {
			public Object call() {
				return new Object[] { windows(bob).getExistingContactWindow(uid).getSkinFrame().getFrame().getTitle(),
						findButton(pane(bob, alice).getTabComponent(), "alicia[" + uid + "]") };
			}
		});
		// The window title takes the form name (uid) and the folder button the form name[uid].
		assertEquals("alicia (" + uid + ")", shown[0]);
		assertNotNull(shown[1]);
	}
}
