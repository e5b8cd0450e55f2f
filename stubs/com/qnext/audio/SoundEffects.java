/*
 * Stand-in for the host client's sound effects (com.qnext.audio.SoundEffects): no sound device,
 * a beep, and the last effect played is recorded.
 */
package com.qnext.audio;

import java.awt.Toolkit;

public final class SoundEffects {

	public static String lastPlayed;

	public static int playCount;

	private SoundEffects() {
	}

	public static synchronized void play(String name) {
		lastPlayed = name;
		playCount++;
		try {
			Toolkit.getDefaultToolkit().beep();
		} catch (Throwable ignore) {
		}
	}
}
