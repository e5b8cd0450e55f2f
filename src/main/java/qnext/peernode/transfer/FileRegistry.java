package qnext.peernode.transfer;

import java.util.HashMap;

/**
 * The local paths a receive may write to: paths accepted on this side (default folder, Save As)
 * and paths registered through FileTransferAPI, each with an optional monitor.
 */
public final class FileRegistry {

	/** API registrations: path -> monitor (may be null). */
	private static HashMap registered = new HashMap();

	/** Accepted paths: path -> monitor (may be null). */
	private static HashMap accepted = new HashMap();

	private static String normalize(String path) {
		return path == null ? null : path.replace('\\', '/');
	}

	protected static synchronized void register(String filename,
			FileTransferAPI.FileTransferMonitor monitor) {
		registered.put(normalize(filename), monitor);
	}

	protected static synchronized void unregister(String filename) {
		registered.remove(normalize(filename));
	}

	protected static synchronized boolean isRegistered(String filename) {
		return registered.containsKey(normalize(filename));
	}

	/**
	 * A path accepted on this side.
	 */
	protected static synchronized void registerPath(String path,
			FileTransferAPI.FileTransferMonitor monitor) {
		if (path != null)
			accepted.put(normalize(path), monitor);
	}

	/**
	 * Keeps an allowed path registered while it is written.
	 */
	protected static synchronized void registerFile(String path) {
		if (!accepted.containsKey(normalize(path)))
			accepted.put(normalize(path), null);
	}

	/**
	 * Forgets an accepted path; API registrations stay.
	 */
	protected static synchronized void releasePath(String path) {
		accepted.remove(normalize(path));
	}

	protected static synchronized boolean isAllowed(String path) {
		path = normalize(path);
		return path != null && (accepted.containsKey(path) || registered.containsKey(path));
	}

	/**
	 * The monitor registered for the path (the API's first), else null.
	 */
	protected static synchronized FileTransferAPI.FileTransferMonitor getMonitor(String path) {
		path = normalize(path);
		Object monitor = registered.get(path);
		if (monitor == null)
			monitor = accepted.get(path);
		return (FileTransferAPI.FileTransferMonitor) monitor;
	}

	protected static FileTransferAPI.FileTransferMonitor findMonitor(String path) {
		return getMonitor(path);
	}

	protected static boolean isDebugEnabled() {
		return Boolean.getBoolean("qnext.transfer.debug");
	}
}
