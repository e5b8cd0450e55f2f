/*
 * Stand-in for the host client's network connection: one end of a two-ended connection between
 * two clients of this process. A payload is serialised on broadcast and delivered, in order, on
 * the other end's own thread to its client's PeerDataRegistry entry.
 */
package qnext.services.api;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Random;

import qnext.services.peernode.PeerDataCallback;
import qnext.services.peernode.PeerDataRegistry;

public class BroadcastNode implements Runnable {

	private static Random random = new Random();

	/**
	 * The client this end delivers to.
	 */
	private PeerMenuAPI api;

	/**
	 * The uid under which that client knows the other end's client.
	 */
	private int activeThreadID;

	private BroadcastNode peer;

	private byte key;

	private LinkedList queue = new LinkedList();

	private boolean closing = false;

	private volatile boolean closed = false;

	private boolean notified = false;

	private ArrayList listeners = new ArrayList();

	private Object userObject = null;

	private Thread thread;

	private BroadcastNode(PeerMenuAPI api, int activeThreadID, byte key) {
		this.api = api;
		this.activeThreadID = activeThreadID;
		this.key = key;
		thread = new Thread(this, "BroadcastNode " + activeThreadID);
		thread.setDaemon(true);
	}

	/**
	 * Opens a connection; remoteUID is the remote client's uid on local, localUID the local
	 * client's uid on remote. Answers the local end.
	 */
	public static BroadcastNode connect(PeerMenuAPI local, int remoteUID, PeerMenuAPI remote,
			int localUID) {
		byte key = (byte) (1 + random.nextInt(255));
		BroadcastNode a = new BroadcastNode(local, remoteUID, key);
		BroadcastNode b = new BroadcastNode(remote, localUID, key);
		a.peer = b;
		b.peer = a;
		a.thread.start();
		b.thread.start();
		return a;
	}

	/**
	 * Serialises the payload and queues it at the other end; nothing is sent once closed.
	 */
	public void broadcast(Object payload) {
		byte[] bytes;
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(buffer);
			out.writeObject(payload);
			out.close();
			bytes = buffer.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		synchronized (peer.queue) {
			if (peer.closing)
				return;
			peer.queue.add(bytes);
			peer.queue.notifyAll();
		}
	}

	/**
	 * Delivers the queued payloads; once closing and empty, tells the listeners.
	 */
	public void run() {
		while (true) {
			byte[] bytes;
			synchronized (queue) {
				while (queue.isEmpty() && !closing) {
					try {
						queue.wait();
					} catch (InterruptedException e) {
					}
				}
				if (queue.isEmpty())
					break;
				bytes = (byte[]) queue.removeFirst();
			}
			try {
				Object payload = new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject();
				PeerDataCallback callback = PeerDataRegistry.findCallback(api, payload);
				if (callback != null)
					callback.parseData(this, payload);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		closed = true;
		notifyClosing();
	}

	/**
	 * Tells this end's listeners, once.
	 */
	private void notifyClosing() {
		Object[] list;
		synchronized (listeners) {
			if (notified)
				return;
			notified = true;
			list = listeners.toArray();
		}
		for (int i = 0; i < list.length; i++)
			((BroadcastNodeListener) list[i]).broadcastNodeClosing(this);
	}

	/**
	 * Closes both ends: this end drops what it has not delivered yet and tells its listeners at
	 * once; the other end delivers what was already sent to it, then tells its listeners on its
	 * own thread.
	 */
	public void terminate() {
		synchronized (queue) {
			closing = true;
			closed = true;
			queue.clear();
			queue.notifyAll();
		}
		synchronized (peer.queue) {
			peer.closing = true;
			peer.queue.notifyAll();
		}
		notifyClosing();
	}

	public boolean isClosed() {
		return closed;
	}

	/**
	 * XOR with the connection's key: a reversible transform, not a cipher.
	 */
	public byte[] encryptToBytes(byte[] data) {
		byte[] result = new byte[data.length];
		for (int i = 0; i < data.length; i++)
			result[i] = (byte) (data[i] ^ key);
		return result;
	}

	public byte[] decryptToBytes(byte[] data) {
		return encryptToBytes(data);
	}

	public int getActiveThreadID() {
		return activeThreadID;
	}

	public Object getUserObject() {
		return userObject;
	}

	public void setUserObject(Object userObject) {
		this.userObject = userObject;
	}

	public void addListener(BroadcastNodeListener listener) {
		synchronized (listeners) {
			if (!listeners.contains(listener))
				listeners.add(listener);
		}
	}

	public void removeListener(BroadcastNodeListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	/**
	 * Nothing to ping in process.
	 */
	public void setPingEnabled(boolean enabled) {
	}

	/**
	 * Nothing to size in process.
	 */
	public void setSendBufferSize(int size) {
	}

	public void setReceiveBufferSize(int size) {
	}

	public void setName(String name) {
		thread.setName(name);
	}
}
