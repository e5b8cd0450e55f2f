package qnext.peernode.transfer;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The virtual names of one transfer panel: a receive path that starts with a virtual name is
 * written under the folder the name maps to.
 */
public final class PathHelper {

	/** virtual name -> folder */
	private Hashtable virtuals = new Hashtable();

	protected void setVirtual(String name, String folder) {
		virtuals.put(name, folder);
	}

	protected void removeVirtual(String name) {
		virtuals.remove(name);
	}

	protected String getVirtual(String name) {
		return (String) virtuals.get(name);
	}

	/**
	 * Slashes become '/'; a leading virtual name is replaced by its folder, e.g. "music/x.mp3"
	 * with music -> "/home/u/Music" gives "/home/u/Music/x.mp3".
	 */
	protected String normalizePath(String path) {
		path = path.replace('\\', '/');
		for (Enumeration e = virtuals.keys(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			if (path.equals(name) || path.startsWith(name + "/")) {
				return ((String) virtuals.get(name)).replace('\\', '/') + path.substring(name.length());
			}
		}
		return path;
	}
}
