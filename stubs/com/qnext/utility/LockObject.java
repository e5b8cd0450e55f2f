/*
 * Stand-in for the host client's utility library (com.qnext.utility.LockObject): a lock that the
 * thread holding it may take again (released after as many releases).
 */
package com.qnext.utility;

public class LockObject {

	private Thread owner;

	private int count;

	public synchronized void waitForLock() {
		Thread current = Thread.currentThread();
		while (owner != null && owner != current) {
			try {
				wait();
			} catch (InterruptedException ignore) {
			}
		}
		owner = current;
		count++;
	}

	/**
	 * Does nothing when called by a thread that does not hold the lock.
	 */
	public synchronized void releaseLock() {
		if (owner != Thread.currentThread())
			return;
		if (--count == 0) {
			owner = null;
			notifyAll();
		}
	}
}
