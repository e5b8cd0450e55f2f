/*
 * Stand-in for the host client's offer of a file from another network.
 */
package qnext.services.api;

public class ExternalFileInvitation {

	private String name;

	private String displayName;

	private long size;

	private String sourcePath;

	private boolean multipleSend;

	public ExternalFileInvitation(String name, String displayName, long size, String sourcePath,
			boolean multipleSend) {
		this.name = name;
		this.displayName = displayName;
		this.size = size;
		this.sourcePath = sourcePath;
		this.multipleSend = multipleSend;
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public long getSize() {
		return size;
	}

	public String getSourcePath() {
		return sourcePath;
	}

	public boolean isMultipleSend() {
		return multipleSend;
	}
}
