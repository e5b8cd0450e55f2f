package com.qnext.skin;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;

import qnext.peernode.transfer.FileEvent;
import qnext.peernode.transfer.FileTransferAPI;
import qnext.peernode.transfer.TransferTestBase;

/**
 * The skin's links and actions on bob's transfer tab, as the user drives them.
 */
public class StyleLabelTest extends TransferTestBase {

	private Component find(Class type) {
		Container tab = (Container) bob.getApi().getContactWindowManager()
				.getExistingContactWindow(uid(bob, alice)).getTabComponents(node(bob))[0];
		return find(tab, type);
	}

	private static void mouse(InstanceTable table, int id, int x, int y) {
		int button = id == MouseEvent.MOUSE_PRESSED || id == MouseEvent.MOUSE_RELEASED ? MouseEvent.BUTTON1 : 0;
		table.dispatchEvent(new MouseEvent(table, id, System.currentTimeMillis(),
				button != 0 ? InputEvent.BUTTON1_DOWN_MASK : 0, x, y, 1, false, button));
	}

	@Test
	public void releaseOnTheAcceptLinkOfAnOfferedRowDownloadsIt() throws Exception {
		File file = newFile("linked.bin", 100000);
		offer(file);
		onEdt(new Callable() {
			public Object call() {
				InstanceTable table = (InstanceTable) find(InstanceTable.class);
				table.paintImmediately(table.getVisibleRect());
				Rectangle cell = table.getCellRect(0, 0, false);
				mouse(table, MouseEvent.MOUSE_ENTERED, cell.x, cell.y);
				// the first link of the row, in reading order, is Accept
				for (int y = cell.y; y < cell.y + cell.height; y += 2)
					for (int x = cell.x; x < cell.x + cell.width; x += 2) {
						mouse(table, MouseEvent.MOUSE_MOVED, x, y);
						if (table.getCursor().getType() == Cursor.HAND_CURSOR) {
							mouse(table, MouseEvent.MOUSE_PRESSED, x, y);
							mouse(table, MouseEvent.MOUSE_RELEASED, x, y);
							return null;
						}
					}
				throw new AssertionError("no link on bob's row");
			}
		});
		awaitRow(bob, alice, "linked.bin", false, FileEvent.STATUS_COMPLETE);
		assertTrue(sameContent(file, received(bob, alice, "linked.bin")));
	}

	@Test
	public void theAutoAcceptBoxReachesTheTab() throws Exception {
		onEdt(new Callable() {
			public Object call() {
				((InstanceCheckBox) find(InstanceCheckBox.class)).doClick();
				return null;
			}
		});
		assertTrue(pane(bob, alice).isAutoAccept());
		File file = newFile("auto.bin", 1000);
		onEdt(new Callable() {
			public Object call() {
				return Boolean.valueOf(pane(alice, bob).addFile(file.getAbsolutePath(),
						file.getParent(), null, false, FileTransferAPI.QUERY_REPLACE, null));
			}
		});
		awaitRow(bob, alice, "auto.bin", false, FileEvent.STATUS_COMPLETE);
		assertTrue(sameContent(file, received(bob, alice, "auto.bin")));
	}
}
