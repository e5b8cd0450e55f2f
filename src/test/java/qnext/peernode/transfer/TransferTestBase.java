/*
 * Shared fixture for the transfer tests: each test gets fresh alice and bob clients in its own
 * temporary folder, and after the test every window is disposed and the concurrency limit is
 * reset. The static helpers reach into a client's transfer node and the tab it has open for the
 * other client. Most of them do their Swing work through onEdt, and waitFor polls until another
 * thread's effect shows. offer and accept run alice's send and bob's accept as the tab's own
 * actions do. awaitRow, find and findDialog let the tests locate rows, components and modal
 * dialogs without knowing the layout.
 */
package qnext.peernode.transfer;

import static org.junit.Assert.assertTrue;

import com.qnext.utility.Toolbox;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import qnext.client.host.ExampleHost;
import qnext.client.host.HostClient;

/**
 * Starts the example's two clients, alice and bob, as the program joins them.
 */
public abstract class TransferTestBase {

	/**
	 * A new folder per test holds the accounts and the outbox, and JUnit deletes it after the
	 * test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	protected HostClient alice;

	protected HostClient bob;

	@Before
	public void startClients() throws Exception {
		// ExampleHost.start returns the clients in order: alice first, then bob.
		HostClient[] clients = ExampleHost.start(folder.newFolder("accounts"));
		alice = clients[0];
		bob = clients[1];
	}

	/**
	 * Disposes every window on the EDT and puts the concurrency limit back to 6, which
	 * queuedRowsCancelledByFileEventOnEitherSide lowers to 1.
	 */
	@After
	public void stopClients() {
		Toolbox.invokeAndWait(new Runnable() {
			public void run() {
				Window[] windows = Window.getWindows();
				for (int i = 0; i < windows.length; i++)
					windows[i].dispose();
			}
		});
		TransferConfiguration.setMaxConcurrentTransfers(6);
	}

	protected static TransferNode node(HostClient client) {
		// The transfer node is the client's first plugin.
		return (TransferNode) client.getPlugins().get(0);
	}

	protected static FileTransferAPI api(HostClient client) {
		return (FileTransferAPI) node(client).getPeerNodeAPI();
	}

	/** The uid under which the client knows the other one. */
	protected static int uid(HostClient client, HostClient other) {
		return client.uidOf(other);
	}

	protected static FileTransferPanel pane(final HostClient client, final HostClient other) {
		return (FileTransferPanel) onEdt(new Callable() {
			public Object call() {
				// Asks the node for the transfer panel of the other client's contact node. The
				// call runs on the EDT because it works with Swing components.
				return node(client).processFileTransfer(client.getApi().getNode(uid(client, other)), false);
			}
		});
	}

	/**
	 * Runs task on the EDT and waits for it. The result travels through a one-element array
	 * because the anonymous Runnable cannot assign a local variable. A checked exception from the
	 * task is rethrown wrapped in a RuntimeException.
	 */
	protected static Object onEdt(final Callable task) {
		final Object[] result = new Object[1];
		Toolbox.invokeAndWait(new Runnable() {
			public void run() {
				try {
					result[0] = task.call();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		return result[0];
	}

	protected interface Condition {
		boolean holds() throws Exception;
	}

	/**
	 * Checks the condition every 20 ms and fails with the given text once 20,000 ms have passed
	 * without it holding. A condition that already holds returns at once, without sleeping.
	 */
	protected static void waitFor(String what, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/**
	 * Writes size random bytes to outbox/path under the test folder. The generator is seeded with
	 * the size, so two files of the same size get the same content.
	 */
	protected File newFile(String path, int size) throws Exception {
		File file = new File(folder.getRoot(), "outbox/" + path);
		file.getParentFile().mkdirs();
		byte[] data = new byte[size];
		new Random(size).nextBytes(data);
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
		return file;
	}

	/**
	 * False when either file is missing, otherwise a byte-by-byte comparison of both contents.
	 */
	protected static boolean sameContent(File a, File b) throws Exception {
		return a.exists() && b.exists()
				&& java.util.Arrays.equals(Files.readAllBytes(a.toPath()), Files.readAllBytes(b.toPath()));
	}

	/** The rows of the client's tab for the other, newest first. */
	protected static FileEvent[] rows(HostClient client, HostClient other) {
		return pane(client, other).getAllEvents();
	}

	/** The newest row of the client's tab for the other with this file name and side. */
	protected static FileEvent row(HostClient client, HostClient other, String filename, boolean sender) {
		// Takes the first match in getAllEvents order, so when several rows share the name and
		// side the newest one is returned.
		FileEvent[] events = rows(client, other);
		for (int i = 0; i < events.length; i++)
			if (events[i].getFilename().equals(filename) && events[i].isSender() == sender)
				return events[i];
		return null;
	}

	/** The client's default download folder for the other. */
	protected static File received(HostClient client, HostClient other, String name) {
		// The account path is joined without a separator, so it must already end with one.
		return new File(client.getApi().getAccountPath() + "File Transfer/received/" + other.getName()
				+ "[" + uid(client, other) + "]/" + name);
	}

	/** alice offers the file to bob from her tab, for bob's default folder; answers bob's row. */
	protected FileEvent offer(final File file) throws Exception {
		onEdt(new Callable() {
			public Object call() {
				// Alice adds the file to her tab for bob, passing the file's folder and
				// QUERY_REPLACE; bob then sees a receive request.
				return Boolean.valueOf(pane(alice, bob).addFile(file.getAbsolutePath(),
						file.getParent(), null, false, FileTransferAPI.QUERY_REPLACE, null));
			}
		});
		return awaitRow(bob, alice, file.getName(), false, FileEvent.STATUS_RECEIEVE_REQUEST);
	}

	protected static FileEvent awaitRow(final HostClient client, final HostClient other,
			final String filename, final boolean sender, final int status) throws Exception {
		final FileEvent[] found = new FileEvent[1];
		waitFor(client.getName() + "'s row " + filename + " in status " + status, new Condition() {
			public boolean holds() {
				// The row is looked up again on each poll, since a newer row with the same name
				// replaces an older one as the answer.
				found[0] = row(client, other, filename, sender);
				return found[0] != null && found[0].getStatus() == status;
			}
		});
		return found[0];
	}

	/** Accepts bob's offered row as the Accept link does. */
	protected void accept(final FileEvent event) {
		onEdt(new Callable() {
			public Object call() {
				// startDownload on bob's tab with a one-element array, the same call the Accept
				// link makes for its rows.
				pane(bob, alice).startDownload(new FileEvent[] { event });
				return null;
			}
		});
	}

	/** Clicks the button with the text on the next modal dialog. */
	protected static void answerDialog(final String buttonText) throws Exception {
		waitFor("a dialog", new Condition() {
			public boolean holds() {
				return findDialog() != null;
			}
		});
		// The click is queued on the EDT and not waited for; closeDialog does its own waiting for
		// the dialog to go.
		Toolbox.invokeLater(new Runnable() {
			public void run() {
				AbstractButton button = findButton(findDialog(), buttonText);
				button.doClick();
			}
		});
	}

	/** Runs task later (it shows a modal dialog) and waits for the dialog. */
	protected static void openDialog(Runnable task) throws Exception {
		// A modal dialog shown inside invokeAndWait would block the test thread until it closed,
		// so the task is only queued and the dialog is awaited here.
		Toolbox.invokeLater(task);
		waitFor("a dialog", new Condition() {
			public boolean holds() {
				return findDialog() != null;
			}
		});
	}

	protected static void closeDialog(String button) throws Exception {
		answerDialog(button);
		waitFor("the dialog to close", new Condition() {
			public boolean holds() {
				return findDialog() == null;
			}
		});
	}

	/** The n-th component of that type under c, depth first. */
	protected static Component find(Container c, Class type, int[] n) {
		Component[] children = c.getComponents();
		for (int i = 0; i < children.length; i++) {
			if (type.isInstance(children[i]) && n[0]-- == 0)
				return children[i];
			Component found = children[i] instanceof Container ? find((Container) children[i], type, n) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	protected static Component find(Container c, Class type) {
		return find(c, type, new int[1]);
	}

	protected static JDialog findDialog() {
		// The first JDialog in Window.getWindows order that is showing; disposed or hidden dialogs
		// are skipped.
		Window[] windows = Window.getWindows();
		for (int i = 0; i < windows.length; i++)
			if (windows[i] instanceof JDialog && windows[i].isShowing())
				return (JDialog) windows[i];
		return null;
	}

	/**
	 * Depth first, and the first button whose text equals the given text exactly is returned; null
	 * when none matches.
	 */
	protected static AbstractButton findButton(Container container, String text) {
		Component[] children = container.getComponents();
		for (int i = 0; i < children.length; i++) {
			if (children[i] instanceof AbstractButton && text.equals(((AbstractButton) children[i]).getText()))
				return (AbstractButton) children[i];
			if (children[i] instanceof Container) {
				AbstractButton found = findButton((Container) children[i], text);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
