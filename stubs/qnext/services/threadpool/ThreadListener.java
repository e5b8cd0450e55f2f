/*
 * Stand-in for the host client's connection pool callback.
 */
package qnext.services.threadpool;

public interface ThreadListener {

	void connectCallback(ThreadConnector connector, boolean success);
}
