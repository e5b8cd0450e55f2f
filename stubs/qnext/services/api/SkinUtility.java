/*
 * Stand-in for the host client's skin utilities: frame look-up and Swing file choosers (null on
 * cancel). Window references and file type filters are not used.
 */
package qnext.services.api;

import com.qnext.skin.Skin;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JFrame;

public class SkinUtility {

	private Skin skin;

	public SkinUtility(Skin skin) {
		this.skin = skin;
	}

	public boolean frameExists(String name) {
		return skin.hasFrame(name);
	}

	public String browseForFolder(int windowRef, JFrame parent, String title, String initialDir) {
		JFileChooser chooser = new JFileChooser(initialDir);
		chooser.setDialogTitle(title);
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION)
			return null;
		return chooser.getSelectedFile().getAbsolutePath();
	}

	public String[] getOpenFileName(int windowRef, JFrame parent, String title, String initialDir,
			String initialFile, String[] fileTypes, int filterIndex, boolean multiSelect, boolean b) {
		JFileChooser chooser = new JFileChooser(initialDir);
		chooser.setDialogTitle(title);
		chooser.setMultiSelectionEnabled(multiSelect);
		if (initialFile != null && initialFile.length() > 0)
			chooser.setSelectedFile(new File(initialDir, initialFile));
		if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION)
			return null;
		File[] files = multiSelect ? chooser.getSelectedFiles() : new File[0];
		if (files.length == 0)
			files = new File[] { chooser.getSelectedFile() };
		String[] names = new String[files.length];
		for (int i = 0; i < files.length; i++)
			names[i] = files[i].getAbsolutePath();
		return names;
	}

	public String getSaveFileName(int windowRef, JFrame parent, String title, String initialDir,
			String fileName, String[] fileTypes, int filterIndex) {
		JFileChooser chooser = new JFileChooser(initialDir);
		chooser.setDialogTitle(title);
		if (fileName != null)
			chooser.setSelectedFile(new File(initialDir, fileName));
		if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION)
			return null;
		return chooser.getSelectedFile().getAbsolutePath();
	}
}
