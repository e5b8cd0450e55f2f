// Stand-in for the host client's skin toolkit: a table operation run on the UI thread.
package com.qnext.skin;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

public class SWOP implements Runnable {

	/** Lays the table out again. */
	private static final int REVALIDATE = 15;

	/** Paints the table again. */
	private static final int REPAINT = 9;

	private int op;
	private JTable table;

	public SWOP(int op, JTable table, Object arg) {
		this.op = op;
		this.table = table;
	}

	public SWOP(int op, JTable table, Object arg, boolean b) {
		this(op, table, arg);
	}

	public void run() {
		if (table == null)
			return;
		if (op == REVALIDATE)
			table.revalidate();
		else if (op == REPAINT)
			table.repaint();
	}

	/** Runs the operation now on the UI thread, or later when called from another thread. */
	public void go() {
		if (SwingUtilities.isEventDispatchThread())
			run();
		else
			SwingUtilities.invokeLater(this);
	}

	public static void go(SWOP[] ops, boolean b) {
		for (int i = 0; i < ops.length; i++)
			ops[i].go();
	}
}
