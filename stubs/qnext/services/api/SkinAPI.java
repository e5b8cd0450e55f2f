/*
 * Stand-in for the host client's skin service: one Skin per client, its skin extensions, file
 * dialogs and the client's main window.
 */
package qnext.services.api;

import com.qnext.skin.Skin;
import com.qnext.skin.SkinApplication;

import java.io.IOException;
import java.io.InputStream;

import javax.swing.JFrame;

public class SkinAPI {

	private Skin skin = new Skin();

	private SkinUtility utility = new SkinUtility(skin);

	private String title;

	private SkinApplication mainWindow = null;

	public SkinAPI(String title) {
		this.title = title;
	}

	public Skin getSkin() {
		return skin;
	}

	public SkinUtility getUtility() {
		return utility;
	}

	/**
	 * Reads the skin file at resourcePath with the owner's class loader into the skin.
	 */
	public void loadSkinExtension(Object owner, String resourcePath, String basePath)
			throws Exception {
		InputStream in = owner.getClass().getClassLoader().getResourceAsStream(resourcePath);
		if (in == null)
			throw new IOException("Skin resource not found: " + resourcePath);
		try {
			skin.load(in);
		} finally {
			in.close();
		}
	}

	/**
	 * The client's main window for any index.
	 */
	public synchronized SkinApplication getSkinFrame(int index) {
		if (mainWindow == null)
			mainWindow = new SkinApplication(skin, title);
		return mainWindow;
	}

	public JFrame getFrame(int index) {
		return getSkinFrame(index).getFrame();
	}

	public int getWindowReference(SkinApplication app) {
		return 0;
	}
}
