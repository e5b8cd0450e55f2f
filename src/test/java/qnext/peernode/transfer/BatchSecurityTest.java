/*
 * Tests how whole batches are sent and what bob's side allows to be written. Batches come through
 * the multi-file collector and through a simulated drop on alice's tab. The receive-path tests
 * cover a sender-chosen path that was never accepted, registered paths with a monitor that
 * confirms or refuses, a relative path climbing out of the folder, and virtual folder names. The
 * last tests cover the API's row look-ups and Save As through the file chooser. acceptAll waits
 * until every named row is offered, then accepts them together, while sendTo lets alice pick the
 * receive path.
 */
package qnext.peernode.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.qnext.utility.Toolbox;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JFileChooser;

import org.junit.Test;

import qnext.client.host.HostClient;

/** Batch send, receive security, virtual paths, look-ups and Save As. */
public class BatchSecurityTest extends TransferTestBase {

	/** A monitor that answers confirmReceive with its verdict and keeps the statuses it saw. */
	static class Monitor implements FileTransferAPI.FileTransferMonitor {
		final boolean verdict;
		/**
		 * Written by whichever thread calls confirmReceive and read by the test thread.
		 */
		volatile int confirms;
		final List statuses = new ArrayList();

		Monitor(boolean verdict) {
			this.verdict = verdict;
		}

		/**
		 * Synchronized with saw, since both use the same list from different threads.
		 */
		public synchronized void updateEvent(FileEvent event, boolean progress) {
			statuses.add(Integer.valueOf(event.getStatus()));
		}

		public boolean confirmReceive(FileEvent event) {
			confirms++;
			return verdict;
		}

		synchronized boolean saw(int status) {
			return statuses.contains(Integer.valueOf(status));
		}
	}

	/** Accepts bob's offered rows with these names at once and waits until all are complete. */
	private void acceptAll(String[] names) throws Exception {
		FileEvent[] events = new FileEvent[names.length];
		for (int i = 0; i < names.length; i++)
			events[i] = awaitRow(bob, alice, names[i], false, FileEvent.STATUS_RECEIEVE_REQUEST);
		final FileEvent[] all = events;
		onEdt(new Callable() {
			public Object call() {
				pane(bob, alice).startDownload(all);
				return null;
			}
		});
		for (int i = 0; i < names.length; i++)
			awaitRow(bob, alice, names[i], false, FileEvent.STATUS_COMPLETE);
	}

	/** alice sends the file with a receive path she chose; answers bob's offered row. */
	private FileEvent sendTo(File file, String receivePath) throws Exception {
		assertTrue(api(alice).sendFile(uid(alice, bob), file.getAbsolutePath(), file.getParent(), receivePath,
				null, false, FileTransferAPI.QUERY_REPLACE));
		return awaitRow(bob, alice, file.getName(), false, FileEvent.STATUS_RECEIEVE_REQUEST);
	}

	private static String skinText(HostClient client, String key) {
		return client.getApi().skin.getSkin().findStringTableEntry(key);
	}

	@Test
	public void collectorBatchKeepsSubFolders() throws Exception {
		File a = newFile("set/a.bin", 120000);
		File b = newFile("set/sub/b.bin", 150000);
		File c = newFile("set/sub/c.bin", 90000);
		File d = newFile("set/d.bin", 1000);
		FileRegisterSend collector = api(alice).getMultiFileCollector(uid(alice, bob));
		// a's folder ("set") is the base path, so bob sees names relative to it, such as
		// "sub/b.bin".
		collector.add(a.getAbsolutePath(), a.getParent());
		collector.add(b.getAbsolutePath(), a.getParent());
		collector.add(c.getAbsolutePath(), a.getParent());
		// Adding the folder that already holds b and c must not add rows: bob ends with three, not
		// five.
		collector.add(c.getParent(), a.getParent());
		collector.commit();
		// added while that batch is on its way: it goes with the next commit
		collector.add(d.getAbsolutePath(), a.getParent());
		acceptAll(new String[] { "a.bin", "sub/b.bin", "sub/c.bin" });
		assertEquals(3, rows(bob, alice).length);
		assertEquals(150000, row(bob, alice, "sub/b.bin", false).getSize());
		assertTrue(sameContent(a, received(bob, alice, "a.bin")));
		assertTrue(sameContent(b, received(bob, alice, "sub/b.bin")));
		assertTrue(sameContent(c, received(bob, alice, "sub/c.bin")));
		awaitRow(alice, bob, "sub/c.bin", true, FileEvent.STATUS_COMPLETE);
		assertEquals(3, rows(alice, bob).length);
		// The second commit carries d.bin, which was added after the first.
		collector.commit();
		awaitRow(bob, alice, "d.bin", false, FileEvent.STATUS_RECEIEVE_REQUEST);
	}

	@Test
	public void dropOnTabWalksFoldersAsOneBatch() throws Exception {
		File x = newFile("drop/x.bin", 70000);
		File w = newFile("drop/w.bin", 60000);
		File y = newFile("drop/deep/y.bin", 110000);
		File z = newFile("z.bin", 50000);
		final List files = Arrays.asList(new File[] { x.getParentFile(), z });
		assertEquals(1, node(alice).getDropStatus(files));
		assertEquals(2, node(alice).getDropStatus("text"));
		final DropTarget target = findDropTarget(pane(alice, bob).getTabComponent());
		assertTrue(target != null);
		onEdt(new Callable() {
			public Object call() {
				// The event is overridden so the drop sees a Java file list without a real drag.
				target.drop(new DropTargetDropEvent(target.getDropTargetContext(), new Point(), DnDConstants.ACTION_COPY,
						DnDConstants.ACTION_COPY) {
					public boolean isDataFlavorSupported(DataFlavor flavor) {
						return DataFlavor.javaFileListFlavor.equals(flavor);
					}

					public Transferable getTransferable() {
						return new StringSelection("") {
							public Object getTransferData(DataFlavor flavor) {
								// The same list is returned for any flavor asked.
								return files;
							}
						};
					}
				});
				return null;
			}
		});
		// The dropped folder is walked to x, w and deep/y, and z is added. Names are relative to
		// the folder holding both drop and z.bin.
		acceptAll(new String[] { "drop/x.bin", "drop/w.bin", "drop/deep/y.bin", "z.bin" });
		assertEquals(4, rows(bob, alice).length);
		assertTrue(sameContent(w, received(bob, alice, "drop/w.bin")));
		assertTrue(sameContent(y, received(bob, alice, "drop/deep/y.bin")));
		assertTrue(sameContent(z, received(bob, alice, "z.bin")));
	}

	/**
	 * Depth-first search for the first component whose drop target is a FileDropTarget; null when
	 * there is none.
	 */
	private static DropTarget findDropTarget(Component c) {
		if (c.getDropTarget() instanceof FileDropTarget)
			return c.getDropTarget();
		Component[] children = c instanceof Container ? ((Container) c).getComponents() : new Component[0];
		DropTarget found = null;
		for (int i = 0; found == null && i < children.length; i++)
			found = findDropTarget(children[i]);
		return found;
	}

	@Test
	public void receiveToUnacceptedPathFailsWithWarning() throws Exception {
		File file = newFile("secret.bin", 100000);
		accept(offer(file));
		awaitRow(bob, alice, "secret.bin", false, FileEvent.STATUS_COMPLETE);
		// the accepted default path was for that receive only, not for one the sender picks
		accept(sendTo(file, received(bob, alice, "secret.bin").getParent()));
		// The second receive goes to the folder the first one used, but alice chose the path this
		// time, so it fails with FAIL_SECURITY.
		FileEvent failed = awaitRow(bob, alice, "secret.bin", false, FileEvent.STATUS_FAILED);
		assertEquals(FileEvent.FAIL_SECURITY, failed.getReason());
		waitFor("the warning", new Condition() {
			public boolean holds() {
				return findDialog() != null;
			}
		});
		assertEquals(skinText(bob, "file.warn.Title"), findDialog().getTitle());
		closeDialog(skinText(bob, "file.warn.Ok"));
		awaitRow(alice, bob, "secret.bin", true, FileEvent.STATUS_FAILED);
	}

	@Test
	public void registeredPathReceivesAndTellsItsMonitor() throws Exception {
		File file = newFile("wanted.bin", 200000);
		// A fresh folder whose only allowed file is the registered target.
		File target = new File(folder.newFolder("inbox"), "wanted.bin");
		Monitor monitor = new Monitor(true);
		api(bob).registerFile(target.getAbsolutePath(), monitor);
		assertTrue(api(bob).hasRegisteredFile(target.getAbsolutePath()));
		accept(sendTo(file, target.getParent()));
		awaitRow(bob, alice, "wanted.bin", false, FileEvent.STATUS_COMPLETE);
		assertTrue(sameContent(file, target));
		// The monitor is asked exactly once for the receive.
		assertEquals(1, monitor.confirms);
		final Monitor m = monitor;
		waitFor("the monitor to see completion", new Condition() {
			public boolean holds() {
				return m.saw(FileEvent.STATUS_COMPLETE);
			}
		});
		api(bob).unregisterFile(target.getAbsolutePath());
		assertFalse(api(bob).hasRegisteredFile(target.getAbsolutePath()));
	}

	@Test
	public void refusingMonitorFailsTheReceive() throws Exception {
		File file = newFile("refused.bin", 80000);
		File target = new File(folder.newFolder("inbox"), "refused.bin");
		Monitor monitor = new Monitor(false);
		api(bob).registerFile(target.getAbsolutePath(), monitor);
		accept(sendTo(file, target.getParent()));
		FileEvent failed = awaitRow(bob, alice, "refused.bin", false, FileEvent.STATUS_FAILED);
		assertEquals(FileEvent.FAIL_SECURITY, failed.getReason());
		assertEquals(1, monitor.confirms);
		// A refused receive leaves no file at the target.
		assertFalse(target.exists());
	}

	@Test
	public void relativePathCannotLeaveTheDownloadFolder() throws Exception {
		final File file = newFile("evil.bin", 40000);
		final File sub = new File(file.getParentFile(), "sub");
		sub.mkdirs();
		onEdt(new Callable() {
			public Object call() {
				// The source path climbs out of sub, so the offered name is "../evil.bin".
				return Boolean.valueOf(pane(alice, bob).addFile(sub.getPath() + "/../evil.bin", sub.getPath(), null,
						false, FileTransferAPI.QUERY_REPLACE, null));
			}
		});
		acceptAll(new String[] { "../evil.bin" });
		// The content lands as evil.bin directly inside bob's download folder.
		assertTrue(sameContent(file, received(bob, alice, "evil.bin")));
	}

	@Test
	public void virtualNameMapsReceivePathToItsFolder() throws Exception {
		File music = folder.newFolder("music");
		int u = uid(bob, alice);
		// The virtual name is kept per contact, here bob's id for alice.
		api(bob).addVirtual(u, "tunes", music.getAbsolutePath());
		assertEquals(music.getAbsolutePath(), api(bob).getVirtual(u, "tunes"));
		File target = new File(music, "rock/song.bin");
		api(bob).registerFile(target.getAbsolutePath(), null);
		File file = newFile("song.bin", 80000);
		// "tunes/rock" resolves through the virtual name to music/rock, where the registered
		// target lies.
		accept(sendTo(file, "tunes/rock"));
		awaitRow(bob, alice, "song.bin", false, FileEvent.STATUS_COMPLETE);
		assertTrue(sameContent(file, target));
		api(bob).removeVirtual(u, "tunes");
		assertNull(api(bob).getVirtual(u, "tunes"));
	}

	@Test
	public void lookUpsFindRowsByPathAndSide() throws Exception {
		File file = newFile("look.bin", 50000);
		FileEvent offered = offer(file);
		FileEvent sent = row(alice, bob, "look.bin", true);
		int a = uid(alice, bob), b = uid(bob, alice);
		// findEvent matches by name and side: true means the sending row, so bob has none.
		assertSame(sent, api(alice).findEvent(a, "look.bin", null, true));
		assertSame(offered, api(bob).findEvent(b, "look.bin", null, false));
		assertNull(api(bob).findEvent(b, "look.bin", null, true));
		// findAbsoluteEvent matches the full path: alice's source file, or bob's destination in
		// his default folder.
		assertSame(sent, api(alice).findAbsoluteEvent(a, file.getAbsolutePath(), true));
		assertSame(offered, api(bob).findAbsoluteEvent(b, received(bob, alice, "look.bin").getPath(), false));
		assertArrayEquals(new FileEvent[] { offered }, api(bob).getEvents(b));
	}

	@Test
	public void saveAsWritesWhereChosen() throws Exception {
		File file = newFile("pick.bin", 90000);
		final FileEvent offered = offer(file);
		final File chosen = new File(folder.newFolder("chosen"), "renamed.bin");
		final FileTransferPanel pane = pane(bob, alice);
		// saveAs opens a modal chooser, so it is queued on the event thread, not waited for, and
		// the test then drives the chooser.
		Toolbox.invokeLater(new Runnable() {
			public void run() {
				pane.saveAs(offered);
			}
		});
		waitFor("the save chooser", new Condition() {
			public boolean holds() {
				return findDialog() != null && (JFileChooser) find(findDialog(), JFileChooser.class) != null;
			}
		});
		onEdt(new Callable() {
			public Object call() {
				JFileChooser chooser = (JFileChooser) find(findDialog(), JFileChooser.class);
				chooser.setSelectedFile(chosen);
				chooser.approveSelection();
				return null;
			}
		});
		awaitRow(bob, alice, "pick.bin", false, FileEvent.STATUS_COMPLETE);
		assertTrue(sameContent(file, chosen));
		// The chosen path replaces the default one, so nothing is written to bob's default folder.
		assertFalse(received(bob, alice, "pick.bin").exists());
	}

}
