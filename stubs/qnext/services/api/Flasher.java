/*
 * Stand-in for the host client's window flasher: it flashes nothing, it only records.
 */
package qnext.services.api;

public class Flasher {

	public String title;

	public boolean ended = false;

	public Flasher(String title) {
		this.title = title;
	}

	public void end() {
		ended = true;
	}
}
