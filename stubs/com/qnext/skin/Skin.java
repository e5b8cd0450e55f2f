// Stand-in for the host client's skin: frames, strings and colours read from skin files.
package com.qnext.skin;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.Hashtable;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A skin file is
 * <pre>
 * &lt;skin&gt;
 *   &lt;strings&gt;&lt;string key="..."&gt;text&lt;/string&gt;...&lt;/strings&gt;
 *   &lt;colors&gt;&lt;color key="..." value="#rrggbb"/&gt;...&lt;/colors&gt;
 *   &lt;frame name="..." title="..." width="..." height="..."&gt;components&lt;/frame&gt;
 * &lt;/skin&gt;
 * </pre>
 * (components: see SkinApplication).
 */
public class Skin {

	private static ImageIcon blankImage = null;

	private Hashtable frames = new Hashtable();
	private Hashtable strings = new Hashtable();
	private Hashtable colors = new Hashtable();

	public SkinMenu skinMenu = new SkinMenu(this);

	public Skin() {
	}

	/** Adds the frames, strings and colours of one skin file. */
	public void load(InputStream xml) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml).getDocumentElement();
		NodeList parts = root.getChildNodes();
		for (int i = 0; i < parts.getLength(); i++) {
			if (!(parts.item(i) instanceof Element))
				continue;
			Element part = (Element) parts.item(i);
			if (part.getTagName().equals("frame"))
				frames.put(part.getAttribute("name"), part);
			NodeList entries = part.getChildNodes();
			for (int j = 0; j < entries.getLength(); j++) {
				Node entry = entries.item(j);
				if (entry.getNodeName().equals("string"))
					strings.put(((Element) entry).getAttribute("key"), entry.getTextContent());
				else if (entry.getNodeName().equals("color"))
					colors.put(((Element) entry).getAttribute("key"), Color.decode(((Element) entry).getAttribute("value")));
			}
		}
	}

	public boolean hasFrame(String name) {
		return frames.containsKey(name);
	}

	Element findFrame(String name) {
		return (Element) frames.get(name);
	}

	boolean hasStringTableEntry(String key) {
		return strings.containsKey(key);
	}

	/** The string of that key, or the key itself when there is none. */
	public String findStringTableEntry(String key) {
		String value = (String) strings.get(key);
		return value == null ? key : value;
	}

	public Color resolveColor(String key, Color def) {
		Color color = (Color) colors.get(key);
		return color == null ? def : color;
	}

	/** Art is not part of the stand-in: every key gives the same blank 16x16 icon. */
	public static synchronized ImageIcon findImage(String key) {
		if (blankImage == null)
			blankImage = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
		return blankImage;
	}

	/** Warns when called off the UI thread. */
	public static void validateThread() {
		if (!SwingUtilities.isEventDispatchThread())
			System.err.println("Skin: UI call off the event thread in " + Thread.currentThread().getName());
	}

	/** Link colours: normal, hover, pressed. */
	public static Color[] getHyperlinkColors() {
		return new Color[] {new Color(0, 0, 204), new Color(204, 0, 0), new Color(128, 0, 128)};
	}
}
