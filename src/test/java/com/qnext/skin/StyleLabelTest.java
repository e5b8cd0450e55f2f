/*
 * Drives alice's and bob's transfer tabs with synthesized mouse events and button clicks on the
 * event thread, as a user would, and checks the transfers that result. find reaches into a contact
 * window's tab. mouse dispatches events straight to a table. clickLink probes the top row's first
 * cell for hand-cursor spots and clicks one. The tests accept an offer through its link,
 * double-click Cancel on a sent row, and tick the auto-accept box.
 */
package com.qnext.skin;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;

import qnext.client.host.HostClient;
import qnext.peernode.transfer.FileEvent;
import qnext.peernode.transfer.FileTransferAPI;
import qnext.peernode.transfer.TransferTestBase;

/**
 * The skin's links and actions on bob's transfer tab, as the user drives them.
 */
public class StyleLabelTest extends TransferTestBase {

	/**
	 * Takes the first tab component of client's window for other and searches it for a component
	 * of the given type.
	 */
	private static Component find(HostClient client, HostClient other, Class type) {
		Container tab = (Container) client.getApi().getContactWindowManager()
				.getExistingContactWindow(uid(client, other)).getTabComponents(node(client))[0];
		return find(tab, type);
	}

	private static void mouse(InstanceTable table, int id, int x, int y) {
		mouse(table, id, x, y, 1);
	}

	private static void mouse(InstanceTable table, int id, int x, int y, int clicks) {
		// Only press and release carry button 1 and its down mask; enter and move events carry
		// none, so they act as plain hovering.
		int button = id == MouseEvent.MOUSE_PRESSED || id == MouseEvent.MOUSE_RELEASED ? MouseEvent.BUTTON1 : 0;
		table.dispatchEvent(new MouseEvent(table, id, System.currentTimeMillis(),
				button != 0 ? InputEvent.BUTTON1_DOWN_MASK : 0, x, y, clicks, false, button));
	}

	/** Clicks the first (or the last) link of the table's top row, in reading order; answers where. */
	private static Point clickLink(InstanceTable table, boolean last) {
		table.paintImmediately(table.getVisibleRect());
		Rectangle cell = table.getCellRect(0, 0, false);
		mouse(table, MouseEvent.MOUSE_ENTERED, cell.x, cell.y);
		Point link = null;
		// Probes every second pixel of cell (0,0), row by row. Without last the scan stops at the
		// first hand cursor. With last it keeps going, so the final hand-cursor spot in reading
		// order wins.
		for (int y = cell.y; y < cell.y + cell.height && (last || link == null); y += 2)
			for (int x = cell.x; x < cell.x + cell.width && (last || link == null); x += 2) {
				mouse(table, MouseEvent.MOUSE_MOVED, x, y);
				if (table.getCursor().getType() == Cursor.HAND_CURSOR)
					link = new Point(x, y);
			}
		if (link == null)
			throw new AssertionError("no link on the row");
		// With last the scan ends away from the link, so the pointer is moved back onto it before
		// pressing.
		mouse(table, MouseEvent.MOUSE_MOVED, link.x, link.y);
		mouse(table, MouseEvent.MOUSE_PRESSED, link.x, link.y);
		mouse(table, MouseEvent.MOUSE_RELEASED, link.x, link.y);
		return link;
	}

	@Test
	public void releaseOnTheAcceptLinkOfAnOfferedRowDownloadsIt() throws Exception {
		File file = newFile("linked.bin", 100000);
		offer(file);
		onEdt(new Callable() {
			public Object call() {
				// the first link of the row, in reading order, is Accept
				return clickLink((InstanceTable) find(bob, alice, InstanceTable.class), false);
			}
		});
		// Only a row that reaches complete shows that the link started the download, since bob
		// never calls accept.
		awaitRow(bob, alice, "linked.bin", false, FileEvent.STATUS_COMPLETE);
		assertTrue(sameContent(file, received(bob, alice, "linked.bin")));
	}

	@Test
	public void theSecondClickOfADoubleClickOnCancelDoesNotRemoveTheRow() throws Exception {
		offer(newFile("twice.bin", 1000));
		// The row object is taken before the click so that the later check can test identity.
		final FileEvent out = row(alice, bob, "twice.bin", true);
		final Point link = (Point) onEdt(new Callable() {
			public Object call() {
				// the last link of alice's row, in reading order, is Cancel; Remove takes its place
				return clickLink((InstanceTable) find(alice, bob, InstanceTable.class), true);
			}
		});
		// The declined status shows the cancel took effect and the row now shows Remove where
		// Cancel was.
		waitFor("the cancel", new Condition() {
			public boolean holds() {
				return out.getStatus() == FileEvent.STATUS_DECLINED;
			}
		});
		onEdt(new Callable() {
			public Object call() {
				InstanceTable table = (InstanceTable) find(alice, bob, InstanceTable.class);
				table.paintImmediately(table.getVisibleRect());
				// A click count of 2 makes these events the second click of a double click on the
				// same spot.
				mouse(table, MouseEvent.MOUSE_PRESSED, link.x, link.y, 2);
				mouse(table, MouseEvent.MOUSE_RELEASED, link.x, link.y, 2);
				return null;
			}
		});
		// alice's next send goes through the same request queue, after any removal
		offer(newFile("after.bin", 1000));
		// The same row object is still present, so the double click's second click removed
		// nothing.
		assertSame(out, row(alice, bob, "twice.bin", true));
	}

	@Test
	public void theAutoAcceptBoxReachesTheTab() throws Exception {
		onEdt(new Callable() {
			public Object call() {
				((InstanceCheckBox) find(bob, alice, InstanceCheckBox.class)).doClick();
				return null;
			}
		});
		assertTrue(pane(bob, alice).isAutoAccept());
		File file = newFile("auto.bin", 1000);
		onEdt(new Callable() {
			public Object call() {
				// Bob is never asked. Completion below therefore comes only from the tab's
				// auto-accept flag set above.
				return Boolean.valueOf(pane(alice, bob).addFile(file.getAbsolutePath(),
						file.getParent(), null, false, FileTransferAPI.QUERY_REPLACE, null));
			}
		});
		awaitRow(bob, alice, "auto.bin", false, FileEvent.STATUS_COMPLETE);
		assertTrue(sameContent(file, received(bob, alice, "auto.bin")));
	}
}
