/*
 * Plain holder for one click on a hyperlink inside a file event's label: the event, its index, the
 * point and the link, with a consumed flag that starts false.
 */
package qnext.peernode.transfer;

import com.qnext.skin.StyleLabel;

import java.awt.Point;

/**
 * Hit on a file event's hyperlink at a point.
 */
public final class FileLinkHit {

	public FileEvent fileEvent;

	public Point location;

	public StyleLabel.HyperReference hyperlink;

	public int eventIndex;

	public boolean consumed = false;

	protected FileLinkHit(int eventIndex, FileEvent fileEvent, Point location,
                          StyleLabel.HyperReference hyperlink) {
		this.eventIndex = eventIndex;
		this.fileEvent = fileEvent;
		this.location = location;
		this.hyperlink = hyperlink;
	}
}
