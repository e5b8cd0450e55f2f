/*
 * Stand-in for the host client's utility library (com.qnext.utility.BackgroundTask): a named
 * thread that runs performTask once.
 */
package com.qnext.utility;

public abstract class BackgroundTask extends Thread {

	public BackgroundTask(String name, boolean daemon) {
		super(name);
		setDaemon(daemon);
	}

	public abstract void performTask();

	public void run() {
		performTask();
	}
}
