/*
 * Checks the transfer plugin from loading to stored settings: the skin frames and single API it
 * adds, the contact tab's default contents, the options dialog opened from the contact menu and
 * from the tab, and the per-contact node data. Global options travel as XML through
 * getConfigurationData(1) and setConfigurationData, and the tests check how OK and Cancel affect
 * what is stored and how an out-of-range count is clamped. Per-contact data is XML through
 * setNodeData and getNodeData, checked here with a TransferSettingsParser. Dialogs are opened and
 * answered through the base class, which keeps the test thread from blocking on a modal dialog.
 */
package qnext.peernode.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.qnext.skin.InstanceCheckBox;
import com.qnext.skin.InstanceComboBox;
import com.qnext.skin.InstanceSpinner;
import com.qnext.skin.InstanceTable;
import com.qnext.utility.Toolbox;

import java.awt.Container;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.junit.Test;

import qnext.client.host.HostClient;
import qnext.services.cpanel.ContactWindow;

public class NodeSettingsTest extends TransferTestBase {

	/**
	 * Asks find for the n-th JLabel, counting from 0, and searches again from the top for each n
	 * until find returns null. The result is true as soon as one label's text equals the given
	 * text, and false once the labels run out.
	 */
	static boolean hasLabel(Container c, String text) {
		JLabel label = null;
		for (int n = 0; (label = (JLabel) find(c, JLabel.class, new int[] { n })) != null; n++)
			if (text.equals(label.getText()))
				return true;
		return false;
	}

	static ContactWindow window(HostClient client, int uid) {
		return client.getApi().getContactWindowManager().getExistingContactWindow(uid);
	}

	/**
	 * Runs r on the event dispatch thread and waits until it is done.
	 */
	static void run(final Runnable r) {
		Toolbox.invokeAndWait(r);
	}

	/**
	 * The three values are joined into one string, so a failing assertion shows all three expected
	 * and actual values together.
	 */
	static void assertSettings(String xml, boolean autoAccept, int mode, String path) {
		TransferSettingsParser.TransferSettings settings = new TransferSettingsParser().parse(xml);
		assertEquals(autoAccept + " " + mode + " " + path,
				settings.autoAccept + " " + settings.duplicateMode + " " + settings.path);
	}

	@Test
	public void loadAddsSkinFramesAndOneApi() {
		// Skin frames that loading the plugin must have registered with alice's skin.
		String[] frames = { "PN_FILE_TRANSFER", "PN_FILE_TRANSFER.PROPERTIES", "CONFIRM_VIEW" };
		for (int i = 0; i < frames.length; i++)
			assertTrue(alice.getApi().skin.getUtility().frameExists(frames[i]));
		assertEquals("File Transfer", node(alice).getName());
		assertTrue(node(alice).getPeerNodeAPI() instanceof FileTransferAPI);
		// Two calls return the same object, so the node keeps a single API instance.
		assertSame(node(alice).getPeerNodeAPI(), node(alice).getPeerNodeAPI());
		assertTrue(pane(alice, bob) != null);
	}

	@Test
	public void transferTabShowsTitleStatsFolderOptionsAndDragHint() throws Exception {
		final int uid = uid(alice, bob);
		final ContactWindow window = window(alice, uid);
		Container tab = pane(alice, bob).getTabComponent();
		assertEquals("bob (" + uid + ")", window.getSkinFrame().getFrame().getTitle());
		waitFor("the stats line", new Condition() {
			public boolean holds() {
				return hasLabel(window.getSkinFrame().getFrame(), "0 transfers: 0 finished, 0 waiting, 0 active");
			}
		});
		// The transfer tab is the selected component of the contact window.
		assertTrue(window.isComponentSelected((javax.swing.JComponent) tab));
		assertTrue(findButton(tab, "bob[" + uid + "]") != null);
		// Defaults of a new tab: the first check box is off, the duplicate combo box shows item 2
		// of its 3 items, and the table holds one row that carries no FileEvent.
		assertFalse(((InstanceCheckBox) find(tab, InstanceCheckBox.class)).isSelected());
		InstanceComboBox duplicates = (InstanceComboBox) find(tab, InstanceComboBox.class);
		assertEquals(2, duplicates.getFrameItemSelected(0));
		assertEquals(3, duplicates.getItemCount());
		InstanceTable table = (InstanceTable) find(tab, InstanceTable.class);
		assertEquals(1, table.getRowCount());
		assertNull(((FileEventCellValue) table.getValueAt(0, 0)).getEvent());
	}

	@Test
	public void contactMenuItemOpensAndSelectsTab() {
		final int uid = ExternalOpenTest.carol(alice);
		run(new Runnable() {
			public void run() {
				JPopupMenu menu = new JPopupMenu();
				// The menu is built and its first item clicked inside a single EDT task.
				node(alice).createNodeMenu(menu, uid);
				((JMenuItem) menu.getComponent(0)).doClick();
			}
		});
		ContactWindow window = window(alice, uid);
		assertTrue(window.isVisible());
		assertTrue(window.isComponentSelected(window.getTabComponents(node(alice))[0]));
	}

	@Test
	public void optionsFromContactMenuAreKept() throws Exception {
		// The properties action shows a modal dialog, so it is started through openDialog rather
		// than run and waited for.
		openDialog(new Runnable() {
			public void run() {
				node(alice).actionPerformed(uid(alice, bob), "properties");
			}
		});
		run(new Runnable() {
			public void run() {
				((InstanceCheckBox) find(findDialog(), InstanceCheckBox.class)).setSelected(false);
				((InstanceSpinner) find(findDialog(), InstanceSpinner.class)).setValue(Integer.valueOf(12));
			}
		});
		closeDialog("OK");
		// sound is false from the cleared box, visitors keeps its true value, and files is 12 from
		// the spinner, all saved by OK.
		assertEquals("<transfer><sound>false</sound><visitors>true</visitors><files>12</files></transfer>",
				node(alice).getConfigurationData(1));
	}

	@Test
	public void configurationReadsBackClampedAndTabOptionsCancelKeepsIt() throws Exception {
		String data = "<transfer><sound>false</sound><visitors>false</visitors><files>99</files></transfer>";
		// 150 is stored but read back as 99, both from getConfigurationData and from the dialog's
		// spinner, so the files count is clamped to 99.
		node(alice).setConfigurationData(1, data.replace("99", "150"));
		assertEquals(data, node(alice).getConfigurationData(1));
		final ContactWindow window = window(alice, uid(alice, bob));
		openDialog(new Runnable() {
			public void run() {
				findButton(window.getSkinFrame().getFrame().getContentPane(), "Options").doClick();
			}
		});
		final InstanceCheckBox sound = (InstanceCheckBox) find(findDialog(), InstanceCheckBox.class);
		// The int array {1} selects the second check box found depth first, the first being the
		// sound box.
		InstanceCheckBox visitors = (InstanceCheckBox) find(findDialog(), InstanceCheckBox.class, new int[] { 1 });
		assertFalse(sound.isSelected() || visitors.isSelected());
		assertEquals(Integer.valueOf(99), ((InstanceSpinner) find(findDialog(), InstanceSpinner.class)).getValue());
		run(new Runnable() {
			public void run() {
				sound.doClick();
			}
		});
		// Cancel discards the click on the sound box, so the stored data still matches the string
		// written above.
		closeDialog("Cancel");
		assertEquals(data, node(alice).getConfigurationData(1));
	}

	/**
	 * Disposes the contact window on the EDT. The node-data tests call it before setNodeData, so
	 * no open tab holds values for the contact while data is stored and read back.
	 */
	static void closeWindow(final HostClient client, final int uid) {
		run(new Runnable() {
			public void run() {
				window(client, uid).dispose();
			}
		});
	}

	@Test
	public void nodeDataComesBackAndOpensNewTabWithIt() {
		// The folder name holds & and <, so the path only round-trips if xmlEncode and the parser
		// handle XML escaping.
		String path = folder.getRoot().getAbsolutePath() + "/a&b<c";
		int uid = uid(bob, alice);
		closeWindow(bob, uid);
		node(bob).setNodeData(uid, "<data><autoaccept>true</autoaccept><auto><duplicate>rename</duplicate></auto><path>"
				+ com.qnext.sax.Utility.xmlEncode(path) + "</path></data>");
		// The duplicate value rename reads back as mode 3, and the newly opened tab's combo box
		// selects item 3.
		assertSettings(node(bob).getNodeData(uid), true, 3, path);
		final Container tab = pane(bob, alice).getTabComponent();
		assertEquals(3, ((InstanceComboBox) find(tab, InstanceComboBox.class)).getFrameItemSelected(0));
		assertEquals(path, pane(bob, alice).getDownloadPath());
		final InstanceCheckBox box = (InstanceCheckBox) find(tab, InstanceCheckBox.class);
		assertTrue(box.isSelected());
		// Clicking the box turns auto-accept off on the open tab, and getNodeData then reports
		// false although the stored data said true.
		run(new Runnable() {
			public void run() {
				box.doClick();
			}
		});
		// the open tab's values come first
		assertSettings(node(bob).getNodeData(uid), false, 3, path);
	}

	@Test
	public void malformedNodeDataKeepsEarlierSettings() {
		int uid = uid(bob, alice);
		closeWindow(bob, uid);
		node(bob).setNodeData(uid, "<data><autoaccept>true</autoaccept><path>/x</path></data>");
		// The second payload never closes its path element. Neither of its values is taken:
		// auto-accept stays true, the path stays /x, and the duplicate mode, never set, reads as
		// 2.
		node(bob).setNodeData(uid, "<data><autoaccept>false</autoaccept><path>/y</data>");
		assertSettings(node(bob).getNodeData(uid), true, 2, "/x");
	}
}
