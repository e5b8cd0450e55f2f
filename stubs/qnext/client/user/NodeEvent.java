/*
 * Stand-in for the host client's node event: a pending notice of a plug-in (the handler) for one
 * contact, shown in the contact list until handled.
 */
package qnext.client.user;

public class NodeEvent {

	private Object handler;

	private Object data;

	private int uid;

	private boolean processed = false;

	public NodeEvent(Object handler, Object data, int uid) {
		this.handler = handler;
		this.data = data;
		this.uid = uid;
	}

	public Object getData() {
		return data;
	}

	public boolean getProcessed() {
		return processed;
	}

	public void setProcessed(boolean processed) {
		this.processed = processed;
	}

	public Object getHandler() {
		return handler;
	}

	public int getUID() {
		return uid;
	}
}
