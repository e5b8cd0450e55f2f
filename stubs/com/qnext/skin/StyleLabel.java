// Stand-in for the host client's skin toolkit: a painted text line with hyperlinks.
package com.qnext.skin;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;

import javax.swing.JComponent;

/**
 * Paints plain text in which links are written <a href="url">label</a>, and remembers where
 * the links of the last paint went so the caller can hit test them.
 */
public class StyleLabel {

	/** A link painted by the last paint. */
	public static class HyperReference {
		private Rectangle bounds;
		private int id;
		private String url;
		private Object userObject;

		HyperReference(Rectangle bounds, int id, String url, Object userObject) {
			this.bounds = bounds;
			this.id = id;
			this.url = url;
			this.userObject = userObject;
		}

		public Rectangle getBounds() {
			return bounds;
		}

		/** The link's number in its text (1 for the first), never 0. */
		public int getID() {
			return id;
		}

		public String getURL() {
			return url;
		}

		public Object getUserObject() {
			return userObject;
		}
	}

	private static final String LINK_START = "<a href=\"";
	private static final String LINK_END = "</a>";

	private String text = "";

	// the links of the last paint
	private ArrayList links = new ArrayList();

	public void setText(String text) {
		this.text = text == null ? "" : text;
	}

	/**
	 * Paints the text on one line from origin (inside pad), clipped to the size of rect. align 2
	 * centres it, anything else starts it on the left. Links use linkColors[0], the link whose
	 * id is hoverID linkColors[1] (linkColors[2] while pressed).
	 */
	public void paintStyledLabel(Graphics g, Rectangle rect, Point origin, Insets pad, Font f, Color fg, int align, boolean b1, boolean b2, int hoverID, boolean pressed, Color[] linkColors, boolean b3) {
		// split the text into runs: {text, url or null}
		ArrayList runs = new ArrayList();
		int pos = 0;
		while (pos < text.length()) {
			int start = text.indexOf(LINK_START, pos);
			int close = start < 0 ? -1 : text.indexOf("\">", start);
			int end = close < 0 ? -1 : text.indexOf(LINK_END, close);
			if (end < 0) {
				runs.add(new String[] {text.substring(pos), null});
				break;
			}
			if (start > pos)
				runs.add(new String[] {text.substring(pos, start), null});
			runs.add(new String[] {text.substring(close + 2, end), text.substring(start + LINK_START.length(), close)});
			pos = end + LINK_END.length();
		}

		Graphics g2 = g.create();
		g2.setFont(f);
		FontMetrics metrics = g2.getFontMetrics(f);
		int width = rect.width - pad.left - pad.right;
		int x = origin.x + pad.left;
		int top = origin.y + pad.top;
		int baseline = top + metrics.getAscent();
		if (align == 2) {
			int textWidth = 0;
			for (int i = 0; i < runs.size(); i++)
				textWidth += metrics.stringWidth(((String[]) runs.get(i))[0]);
			x += Math.max(0, (width - textWidth) / 2);
		}
		g2.clipRect(origin.x, origin.y, rect.width, rect.height);

		links.clear();
		for (int i = 0; i < runs.size(); i++) {
			String[] run = (String[]) runs.get(i);
			int runWidth = metrics.stringWidth(run[0]);
			if (run[1] == null)
				g2.setColor(fg);
			else {
				int id = links.size() + 1;
				int color = id != hoverID ? 0 : pressed ? 2 : 1;
				g2.setColor(linkColors[Math.min(color, linkColors.length - 1)]);
				g2.drawLine(x, baseline + 1, x + runWidth - 1, baseline + 1);
				links.add(new HyperReference(new Rectangle(x, top, runWidth, metrics.getHeight()), id, run[1], null));
			}
			g2.drawString(run[0], x, baseline);
			x += runWidth;
		}
		g2.dispose();
	}

	/** The links of the last paint, tagged with userObject (an empty array when it had none). */
	public HyperReference[] getHyperlinks(Object userObject) {
		HyperReference[] refs = new HyperReference[links.size()];
		for (int i = 0; i < refs.length; i++) {
			HyperReference link = (HyperReference) links.get(i);
			refs[i] = new HyperReference(link.bounds, link.id, link.url, userObject);
		}
		return refs;
	}

	/** Shows the hand cursor over c while a link (linkID != 0) is under the mouse. */
	public void processMovement(JComponent c, int linkID) {
		c.setCursor(Cursor.getPredefinedCursor(linkID != 0 ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
	}
}
