/*
 * Stand-in for the host client's file icon service: the system icon of an existing file, else a
 * blank placeholder.
 */
package qnext.services.api;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.filechooser.FileSystemView;

public class IconAPI {

	private static Icon blank = new ImageIcon(new BufferedImage(16, 16,
			BufferedImage.TYPE_INT_ARGB));

	/**
	 * Never null.
	 */
	public Icon getFileIcon(String path, boolean multiple, boolean small) {
		Icon icon = null;
		if (path != null) {
			File file = new File(path);
			if (file.exists())
				icon = FileSystemView.getFileSystemView().getSystemIcon(file);
		}
		return icon != null ? icon : blank;
	}
}
