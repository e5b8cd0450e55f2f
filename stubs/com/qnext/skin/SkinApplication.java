// Stand-in for the host client's skin toolkit: a frame built from a skin file, or an empty
// frame the host fills.
package com.qnext.skin;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JScrollPane;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The components of a frame definition, each with an optional name (found as frame name + '.' +
 * name) and pos (BorderLayout place in a "border" parent, default Center):
 * panel (layout border, flow or column), button (text, action), checkbox (text, action), combo
 * (action; items &lt;item value="1" text="..."/&gt;), table (shown in a scroll pane), label (text),
 * spinner (min, max). A text is a string table key or the text itself. An action string such as
 * "action.PN_FILE_TRANSFER.add" reaches the callback's parseAction split on '.'.
 * The JFrame itself is only made when first asked for.
 */
public class SkinApplication {

	private Skin skin;
	private String title = "";
	private int width = 0;
	private int height = 0;
	private JFrame frame = null;
	private SkinContentPane contentPane = new SkinContentPane();
	private ArrayList frameListeners = new ArrayList();

	public SkinApplication() {
	}

	/** An empty frame; the host fills getFrame().getContentPane(). */
	public SkinApplication(Skin skin, String title) {
		this.skin = skin;
		this.title = title;
	}

	/** Builds the named frame of the loaded skin files (not shown). */
	public void initializeSkin(Skin skin, ApplicationCallback callback, String frameName, boolean b1, boolean b2) throws Exception {
		this.skin = skin;
		Element def = skin.findFrame(frameName);
		if (def == null)
			throw new Exception("no skin frame " + frameName);
		title = skin.findStringTableEntry(def.getAttribute("title"));
		width = intAttribute(def, "width", 0);
		height = intAttribute(def, "height", 0);
		addChildren(def, contentPane, frameName, callback);
	}

	private static int intAttribute(Element e, String name, int def) {
		String value = e.getAttribute(name);
		return value.length() == 0 ? def : Integer.parseInt(value);
	}

	// builds the element children of def into parent
	private void addChildren(Element def, JComponent parent, String frameName, ApplicationCallback callback) {
		NodeList children = def.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (!(children.item(i) instanceof Element))
				continue;
			Element child = (Element) children.item(i);
			JComponent c = build(child, frameName, callback);
			if (parent.getLayout() instanceof BorderLayout)
				parent.add(c, child.getAttribute("pos").length() == 0 ? BorderLayout.CENTER : child.getAttribute("pos"));
			else {
				c.setAlignmentX(0f);
				parent.add(c);
			}
		}
	}

	// builds one component; answers what goes into the parent (a table's scroll pane)
	private JComponent build(Element def, String frameName, ApplicationCallback callback) {
		String tag = def.getTagName();
		String text = skin.findStringTableEntry(def.getAttribute("text"));
		JComponent item;
		JComponent added;
		if (tag.equals("panel")) {
			InstancePanel panel = new InstancePanel();
			String layout = def.getAttribute("layout");
			if (layout.equals("border"))
				panel.setLayout(new BorderLayout());
			else if (layout.equals("column"))
				panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
			else
				panel.setLayout(new FlowLayout(FlowLayout.LEFT));
			addChildren(def, panel, frameName, callback);
			item = panel;
		}
		else if (tag.equals("button")) {
			item = new InstanceButton();
			((InstanceButton) item).setText(text);
		}
		else if (tag.equals("checkbox")) {
			item = new InstanceCheckBox();
			((InstanceCheckBox) item).setText(text);
		}
		else if (tag.equals("label")) {
			item = new InstanceLabel();
			((InstanceLabel) item).setText(text);
		}
		else if (tag.equals("combo")) {
			InstanceComboBox combo = new InstanceComboBox();
			NodeList entries = def.getElementsByTagName("item");
			for (int i = 0; i < entries.getLength(); i++) {
				Element entry = (Element) entries.item(i);
				combo.addFrameItem(intAttribute(entry, "value", 0), skin.findStringTableEntry(entry.getAttribute("text")));
			}
			item = combo;
		}
		else if (tag.equals("table"))
			item = new InstanceTable();
		else if (tag.equals("spinner"))
			item = new InstanceSpinner(intAttribute(def, "min", 0), intAttribute(def, "max", 100));
		else
			throw new IllegalArgumentException("unknown skin component " + tag);

		added = item instanceof InstanceTable ? new JScrollPane(item) : item;
		if (def.getAttribute("name").length() > 0)
			contentPane.register(frameName + "." + def.getAttribute("name"), (InstanceQuery) item);
		if (def.getAttribute("action").length() > 0 && callback != null) {
			ActionListener l = new ActionWire(callback, (InstanceQuery) item, def.getAttribute("action"));
			if (item instanceof AbstractButton)
				((AbstractButton) item).addActionListener(l);
			else if (item instanceof JComboBox)
				((JComboBox) item).addActionListener(l);
		}
		return added;
	}

	/** Passes a component's action to the frame's callback (the frame itself is not needed). */
	private static class ActionWire implements ActionListener {
		private ApplicationCallback callback;
		private InstanceQuery item;
		private String[] tokens;

		ActionWire(ApplicationCallback callback, InstanceQuery item, String action) {
			this.callback = callback;
			this.item = item;
			this.tokens = action.split("\\.");
		}

		public void actionPerformed(ActionEvent e) {
			callback.parseAction(item, tokens, tokens.length);
		}
	}

	public SkinContentPane getSkinContentPane() {
		return contentPane;
	}

	public JFrame getFrame() {
		if (frame == null) {
			frame = new JFrame(title);
			frame.setContentPane(contentPane);
			if (width > 0 && height > 0)
				frame.setSize(width, height);
			frame.addComponentListener(new ComponentAdapter() {
				public void componentShown(ComponentEvent e) {
					Object[] items = frameListeners.toArray();
					for (int i = 0; i < items.length; i++) {
						((SkinFrameListener) items[i]).windowShow();
						((SkinFrameListener) items[i]).windowShown();
					}
				}

				public void componentHidden(ComponentEvent e) {
					Object[] items = frameListeners.toArray();
					for (int i = 0; i < items.length; i++) {
						((SkinFrameListener) items[i]).windowHide();
						((SkinFrameListener) items[i]).windowHidden();
					}
				}
			});
		}
		return frame;
	}

	public Window getWindow() {
		return getFrame();
	}

	/** The frame's graphics, or an image's graphics while the frame is not displayable. */
	public Graphics getGraphics() {
		Graphics g = frame != null && frame.isDisplayable() ? frame.getGraphics() : null;
		if (g == null)
			g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
		return g;
	}

	public boolean isActive() {
		return frame != null && frame.isActive();
	}

	public String getTitle() {
		return frame != null ? frame.getTitle() : title;
	}

	public void setCursor(Cursor cursor) {
		getFrame().setCursor(cursor);
	}

	/** The listener is told when the frame is shown or hidden. */
	public void addSkinFrameListener(SkinFrameListener l) {
		frameListeners.add(l);
	}

	public void dispose() {
		if (frame != null)
			frame.dispose();
	}

	public Skin getSkin() {
		return skin;
	}
}
