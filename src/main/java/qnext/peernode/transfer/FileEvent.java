package qnext.peernode.transfer;

import com.qnext.skin.Skin;
import com.qnext.utility.Toolbox;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;

import qnext.services.api.ExternalFileInvitation;
import qnext.services.peernode.PeerNodeWrapper;

/**
 * A FileEvent object represents the transfer of a single file between two
 * machines.  The remote machine can be a QNXT peer or a non-QNXT external node.
 * A FileEvent object is used to populate the info for a FileTransferPanel's
 * row.
 */
public final class FileEvent implements Comparable, Cloneable {

	//
	//Status constants
	//
	public static final int STATUS_NONE=0x0;
	public static final int STATUS_SEND_REQUEST=0x1;
	public static final int STATUS_RECEIEVE_REQUEST=0x2;
	public static final int STATUS_DECLINED=0x3;
	public static final int STATUS_SENDING=0x4;
	public static final int STATUS_RECEIVING=0x5;
	public static final int STATUS_QUEUED=0x6;
	public static final int STATUS_CONNECTING=0x7;
	public static final int STATUS_FAILED=10;
	public static final int STATUS_COMPLETE=11;
	public static final int STATUS_PAUSED=12;
	public static final int STATUS_NEGOTIATING=13;
	public static final int STATUS_RECONNECTING=14;

	/**
	 * Unspecified failure.
	 */
	public static final int FAIL_GENERIC = 0;
	/**
	 * File/path specification failure, for reads or writes.
	 */
	public static final int FAIL_FILE = 1;
	/**
	 * Connection failure.
	 */
	public static final int FAIL_CONNECT = 2;
	/**
	 * Cancelled by remote node.
	 */
	public static final int FAIL_CANCEL = 3;
	/**
	 * Protection error caused by a local security policy.
	 */
	public static final int FAIL_SECURITY = 4;
	/**
	 * Connection lost mid-transmission.
	 */
	public static final int FAIL_LOST_CONNECT = 5;
	/**
	 * Local decline of a file transfer.
	 */
	public static final int FAIL_LOCAL_DECLINE = 6;
	/**
	 * Local cancel of an event.
	 */
	public static final int FAIL_LOCAL_CANCEL = 7;
	/*
	 * AutoAccept skipped this file.
	 */
	public static final int FAIL_AUTOACCEPT_SKIP = 8;

	
	//File data members
	private String filename=""; //no-path, display-only name
	private String sendPath=""; //base send path for the destination receiver
	private String destinationPath=null; //specific destination path
	private String receivePath=null; //local receive path, if applicable
	private long size=0; //bytes
	private int status=STATUS_NONE;  //general status, like whether accepted, declined, etc.
	private int reason=FAIL_GENERIC; //specific reasons we cannot continue the transmission.  Relevant for
		//failure cases.
	private long bytesProcessed=0; //processed, not absolute position
	private long bytesExisting=0; //bytes already present locally before this transfer
	private boolean sender=false; //indicated whether a send or receive (relative to the local node)
	private int percent=0; //0-100
	private int bps=0;  //bytes per second
	private FileTransferPanel peerTransfer=null;
	private Icon icon=null;
	private long startTime=0; //for bps
	private int replacePolicy=0; //selected policy when receiving a send offer
	private java.util.List monitors=null; //1..N
	private boolean localPause=false;
	private boolean remotePause=false;
	private FileTransferHandler listener=null; //an available sender or receiver thread
	private long activeStartTime=0; //start of the currently timed interval, zero if none
	private long activeTime=0; //sum of all timed intervals
	private boolean ready=false;  //gates status changes in setStatus()
	private static final int SPEED_SAMPLE_MS=6000; //length of a speed sample
	private long measuredSpeed=0;  //bytes per sec, changed every SPEED_SAMPLE_MS
	private long sampleStartTime=0; //start of measuring bytesProcessed.  If zero, a new sample is started.
	private long sampleActiveTime=0; //allows for pause detection if changed
	private long sampleBytes=0; //bytesProcessed at the start of measuring
	private FileTransferAPI.FileTransferMonitor monitor=null; //custom state handling for file transfer API clients
	private boolean receiveFileOpened=false; //indicates if we opened a receive file yet for this event
    private String sortKey=""; //internal name for sorting
    private FileEvent original=null; //only used for delegation on clones
	private ExternalFileInvitation externalInvitation=null;
	private String localPath=null; //local file path
	private String displayFilename=null; //file name of localPath, shown in place of filename
	private long timeRemaining=0; //seconds remaining at the current speed
	private int timeCode=0; //used for adjusting the granularity of the time to seconds/minutes
	private long elapsedMs=0; //milliseconds since startTime, less the timed intervals

	/**
	 * Slashes are normalized to '/' before anything else uses the paths. The filename must not be
	 * null, because sortKey lowercases it. The panel must not be null either. A null monitor is
	 * ignored by addListener.
	 */
	protected FileEvent(
			FileTransferPanel peerTransfer,
			String filename,
			String sendPath,
			String destinationPath,
			long size,
			int status,
			boolean sender,
			int replacePolicy,
			FileTransferAPI.FileTransferMonitor monitor,
			boolean skipIcon
			) {
		this.peerTransfer=peerTransfer;
		this.filename=filename==null?null:filename.replace('\\','/');
		this.sendPath=sendPath==null?null:sendPath.replace('\\','/');
		this.destinationPath=destinationPath==null?null:destinationPath.replace('\\','/');
		assert (this.filename!=null);
		// The key is lowercased once here, so compareTo orders events case-insensitively without
		// lowercasing on every comparison.
		sortKey=this.filename.toLowerCase(); //mostly for speed here
		this.size=size;
		this.status=status;
		this.sender=sender;
		this.replacePolicy=replacePolicy;

		// Only receivers get a receive path. Senders keep null, and their icon comes from sendPath
		// instead.
		receivePath=sender?null:peerTransfer.computeLocalPath(this,peerTransfer.getPeerNode());
		if(!skipIcon) icon=peerTransfer.getPeerMenuAPI().getIconAPI().getFileIcon(
				sender?this.sendPath:receivePath,true,false);

		addListener(monitor);
	}

	protected void setExternalFileInvitation(ExternalFileInvitation externalInvitation) {
		this.externalInvitation=externalInvitation;
	}

	public ExternalFileInvitation getExternalFileInvitation() {
		return externalInvitation;
	}

	/**
	 * Generate snapshot event for consistent state viewing.
	 */
	protected FileEvent copyEvent() {
		try {
			// Object.clone copies field by field, so the snapshot shares the monitors list and
			// listener with this event. Setting original makes pause, unpause, cancel and listener
			// changes on the snapshot act on the live event.
			FileEvent event=(FileEvent)clone();
			event.original=this;
			return event;
		} catch(CloneNotSupportedException e) {
			return null;
		}
	}

	protected String getSortKey() {
		return sortKey;
	}

	/**
	 * Throws ClassCastException if the argument is not a FileEvent.
	 */
	public int compareTo(Object o) {
		return sortKey.compareTo(((FileEvent)o).sortKey);
	}

	protected void setLocalPath(String localPath) {
		this.localPath=localPath;
		// localPath must not be null, because File rejects a null path.
		displayFilename=new File(localPath).getName();
	}

	protected String getLocalPath() {
		return localPath;
	}

	/**
	 * Resets the progress and pause state and detaches the listener.
	 */
	public void initialize() {
		// Status, reason and the speed sample fields are kept. Clearing the listener also zeroes
		// the timed intervals.
		bytesProcessed=0;
		bytesExisting=0;
		percent=0;
		bps=0;
		startTime=0;
		localPause=false;
		remotePause=false;
		timeRemaining=0;
		setListener(null);
	}

	public String getDisplayName() {
		if(externalInvitation!=null) return externalInvitation.getDisplayName();
		else return filename;
	}

	public String getDisplayFilename() {
		return displayFilename!=null?displayFilename:filename;
	}

	public String getFilename() {
		return filename;
	}

	public String getSendPath() {
		return sendPath;
	}

	public String getDestinationPath() {
		return destinationPath;
	}

	public String getReceivePath() {
		return receivePath;
	}

	public int getPercent() {
		return percent;
	}

	public int getUID() {
		return peerTransfer.getUID();
	}

	public int getBPS() {
		return bps;
	}

	public long getTimeRemaining() {
		return timeRemaining;
	}

	public int getTimeCode() {
		return timeCode;
	}

	public long getSize() {
		return size;
	}

	public Icon getIcon() {
		return icon;
	}

	public boolean isSender() {
		return sender;
	}

	/**
	 * Cancel the event while it is still active.
	 */
	public void cancel() {
		// A snapshot cancels through its original, so the panel always receives the live event.
		if(isActive()) peerTransfer.sendEvent(original==null?this:original,false);
	}

	protected void notifyListener() {
		if(listener!=null) {
			listener.terminateNode();
		}
	}

	/**	
	 * Set a custom resource handler for read/write client operations in process
	 * for the event.
	 */
	protected void setMonitor(FileTransferAPI.FileTransferMonitor monitor) {
		this.monitor=monitor;
	}

	protected FileTransferAPI.FileTransferMonitor getMonitor() {
		return monitor;
	}

	private void notifyMonitors(final FileEvent event, final boolean progress) {
		// Must run on the UI thread. Copying the list to an array lets a monitor add or remove
		// monitors during its callback.
		Skin.validateThread();
		if(monitors==null) return;
		Object[] items=monitors.toArray();
		for(int i=0; i<items.length; i++) {
			((FileTransferAPI.FileTransferMonitor)items[i]).updateEvent(event,progress);
		}
	}

	/**
	 * Notifies the monitors with a snapshot of this event.
	 * @param progress passed to the monitors as the progress flag
	 */
	protected void fireUpdate(final boolean progress) {
		// The snapshot is taken now, so monitors see the state at the time of the call, not at the
		// time of delivery.
		final FileEvent copy=copyEvent();
		Toolbox.invokeLater(new Runnable() {
			public void run() {
				notifyMonitors(copy,progress);
			}
		});
	}

	/**
	 * For any change in the status involving the local properties
	 * like the progress meter and status code, notify the local
	 * FileTransferPanel so the table refreshes
	 */
	protected void fireStatusChanged() {
		final FileEvent copy=copyEvent();
		Toolbox.invokeLater(new Runnable() {
			public void run() {
				// The table row is refreshed from the live event, while monitors get the snapshot.
				peerTransfer.refreshRow(FileEvent.this);
				notifyMonitors(copy,false);
			}
		});
	}

	protected void setBytesExisting(long bytes) {
		bytesExisting=bytes;
	}

	protected void setStartTime(long startTime) {
		this.startTime=startTime;
	}

	protected void startActiveTiming() {
		// A zero start time means no interval is running, so repeated calls do not restart it.
		if(activeStartTime==0) {
			activeStartTime=System.currentTimeMillis();
			if(isSender()&&listener!=null) {
				listener.sendPauseState(true);
			}
		}
	}

	protected void stopActiveTiming() {
		if(activeStartTime!=0) {
			// Intervals add up. For example, 2000 ms and then 500 ms give an activeTime of 2500.
			activeTime=activeTime+(System.currentTimeMillis()-activeStartTime);
			activeStartTime=0;
			if(isSender()&&listener!=null) {
				listener.sendPauseState(false);
			}
		}
	}

	private long getActiveElapsed() {
		if(activeStartTime!=0) return System.currentTimeMillis()-activeStartTime;
		else return 0;
	}

	protected void setReceiveFileOpened(boolean receiveFileOpened) {
		this.receiveFileOpened=receiveFileOpened;
	}

	public boolean getReceiveFileOpened() {
		return receiveFileOpened;
	}

	public long getBytesProcessed() {
		return bytesProcessed;
	}

	public long getBytesExisting() {
		return bytesExisting;
	}

	/**
	 * Percent is computed in double, which keeps bytes*100 from overflowing a long. For example,
	 * 512 of 2048 bytes gives 25. It stays 0 while size is 0.
	 */
	public void setProcessed(long bytesProcessed) {
		this.bytesProcessed=bytesProcessed;
		int percent=0;
		int bps=0;
		long activeMs;
		double diff;
		if(this.bytesProcessed!=0&&this.size!=0) {
			percent=(int)(((double)this.bytesProcessed/(double)size)*100d);
		}
		activeMs=activeTime+getActiveElapsed();
		// A timed interval started or ended since the sample began, so that sample is discarded
		// and a new one starts.
		if(sampleActiveTime!=activeMs) {
			sampleStartTime=0; //take a new sample
		}
		if(sampleStartTime>0) {
			long sampleMs=System.currentTimeMillis()-sampleStartTime;
			if(sampleMs>SPEED_SAMPLE_MS) {
				// For example, 3,000,000 bytes over 6000 ms gives 500,000 bytes per second. The
				// sample only counts after more than SPEED_SAMPLE_MS.
				measuredSpeed=(1000*(this.bytesProcessed-sampleBytes))/sampleMs;
				sampleStartTime=0;
			}
		}
		if(sampleStartTime==0) {
			sampleStartTime=System.currentTimeMillis();
			sampleActiveTime=activeMs;
			sampleBytes=this.bytesProcessed;
		}
		
		//bps, ignore the very first moments since they're too volatile
		diff=(System.currentTimeMillis()-startTime) - activeMs;
		diff/=1000;
		this.elapsedMs=(long)(diff*1000d);
		if(measuredSpeed>0) {
			bps=(int)measuredSpeed;
		} else {
			long received=this.bytesProcessed-bytesExisting;
			if(received>0&&diff>0.5) {
				bps=(int)(received/diff);
			} else {
				bps=0; //to avoid the noise that these near-zero numbers create
			}
		}
		boolean change=percent!=this.percent||bps!=this.bps;
		this.percent=percent;
		this.bps=bps;
		// Seconds left at the current rate. For example, 1,000,000 bytes left at 500,000 bytes per
		// second gives 2. It is 0 while the rate is unknown.
		timeRemaining=this.bps==0?0:(getSize()-this.bytesProcessed)/this.bps;
		//fixed time code for the first four seconds
		timeCode=this.elapsedMs<4*1000?4:Toolbox.timeToDisplay(timeRemaining, timeCode);
		// Listeners are only notified when the rounded percent or the rate changes, not on every
		// progress call.
		if(change) fireStatusChanged();
	}

	/**
	 * A non-active event is a completed/failed/declined event.  Pause state
	 * has no effect.
	 */
	public boolean isActive() {
		// Complete, failed and declined are terminal. After that, setStatus ignores all further
		// changes.
		return status!=STATUS_COMPLETE&&status!=STATUS_FAILED
				&&status!=STATUS_DECLINED;
	}

	/*
	 * Gate for status changes: setStatus() only applies them while ready.
	 */
	protected void setReady(boolean ready) {
		this.ready=ready;
	}

	protected boolean isReady() {
		return ready;
	}

	/**
	 * Should be called before setStatus(STATUS_FAILED) and will only succeed if the
	 * reason is still the default (FAIL_GENERIC).
	 * @param reason One of the reason code constants
	 */
	public void setReason(int reason) {
		// The first specific reason wins, and later calls cannot overwrite it.
		if(this.reason==FAIL_GENERIC) this.reason=reason;
	}

	/**
	 * Returns a non-zero constant only if the event has been set to a failed state.
	 * @return One of the reason code constants or zero (FAIL_GENERIC) if the event has not
	 * failed or the reason was not set.
	 */
	public int getReason() {
		// The stored reason is only exposed once the event has failed.
		if(status!=STATUS_FAILED) return FAIL_GENERIC; 
		else return reason;
	}

	public void setStatus(int status)
	{
		synchronized(this)
		{
			// Changes are dropped while not ready or once terminal. The listeners are still fired
			// below.
			if(isActive()&&isReady())
			{
				int changedFinished=0;
				int oldQueued=0;
				int oldProcessing=0;
				int newQueued=0;
				int newProcessing=0;
				// Every active status that is not processing counts as queued, including requests
				// and paused-but-queued events.
				if(isProcessing()) oldProcessing=-1;
				else oldQueued=-1;
				this.status=status;
				if(isActive())
				{
					if(isProcessing()) newProcessing=1;
					else newQueued=1;
				}
				else changedFinished=1;
				// The stats get deltas. For example, QUEUED to SENDING gives queued -1 and
				// processing +1. SENDING to COMPLETE gives processing -1 and finished +1.
				int changedQueued=newQueued+oldQueued;
				int changedProcessing=newProcessing+oldProcessing;
				if(changedFinished!=0||changedQueued!=0||changedProcessing!=0) {
				    peerTransfer.addStats(0,changedFinished,changedQueued,changedProcessing);
				}
				// This branch runs only on the transition into a terminal status, because later
				// calls fail the isActive check above. So the drop handler hears about each event
				// once.
				if(!isActive())
				{
					if(isSender())
					{
						peerTransfer.getSendQueue().sendCompleted(this);
					}
					else peerTransfer.getSendQueue().receiveCompleted(this);
				}
				if(status==STATUS_COMPLETE&&!isSender())
				{
					//set the icon now for the received file
					PeerNodeWrapper peerNode;

					if((peerNode=peerTransfer.getPeerNode())!=null)
					{
						icon=peerTransfer.getPeerMenuAPI().getIconAPI().getFileIcon(
								peerTransfer.getLocalPath(this,peerNode),true,false);
					}
				}
			}
		}
		// Fired outside the lock, so the UI hop never waits on this monitor.
		fireStatusChanged();
	}

	public boolean isProcessing() {
		if(isActive()) return status==STATUS_SENDING||status==STATUS_RECEIVING
                ||status==STATUS_NEGOTIATING||status==STATUS_CONNECTING;
		else return false;
	}

	public int getStatus() {
		// Pause is an overlay on active events. The stored status is unchanged.
		if(isActive()&&isPaused()) return STATUS_PAUSED;
		else return status;
	}
	
	/**
	 * Give us the true status without any paused overlays.
	 * 
	 * @return	The real status of the event.  A paused queue event will
	 * 			still shows STATUS_QUEUED.
	 */
	public int getAbsoluteStatus() {
		return status;
	}

	public int getReplacePolicy() {
		return replacePolicy;
	}

	protected void setListener(FileTransferHandler listener) {
		this.listener=listener;
		// A new handler starts with no timed intervals.
		activeStartTime=0;
		activeTime=0;
	}

	private void notifyPauseChanged(boolean oldPaused, boolean newPaused) {
		// Only a change to unpaused needs action, which is to resume the handler's transfer.
		if(oldPaused==newPaused) return; //nothing to do
		if(!newPaused) {
			//kick our listener back into action
			if(listener!=null) listener.pumpTransferAndWait();
		}
	}

	public void pause() {
		// Snapshots forward to the live event, so the pause flag lives in one place.
		if(original!=null) {
			original.pause();
		} else {
			boolean oldPaused=isPaused();
			if(!localPause) {
				localPause=true;
				notifyPauseChanged(oldPaused,isPaused());
				if(listener!=null) listener.sendProgressAndWait();
				fireStatusChanged();
			}
		}
	}

	public void unpause() {
		if(original!=null) {
			original.unpause();
		} else {
			boolean oldPaused=isPaused();
			if(localPause) {
				localPause=false;
				// The handler's progress is sent before the transfer is resumed.
				if(listener!=null) listener.sendProgressAndWait();
				notifyPauseChanged(oldPaused,isPaused());
				fireStatusChanged();
			}
		}
	}

	public boolean isPaused() {
		return getLocalPause()||getRemotePause();
	}

	public boolean getLocalPause() {
		return localPause;
	}

	public boolean getRemotePause() {
		return remotePause;
	}

	protected void setRemotePause(boolean remotePause) {
		boolean oldPaused=isPaused();
		this.remotePause=remotePause;
		fireStatusChanged();
		notifyPauseChanged(oldPaused,isPaused());
		// Only receivers time remote pauses. That time is subtracted from elapsed time in the rate
		// calculation.
		if(!isSender()) {
			if(remotePause) startActiveTiming();
			else stopActiveTiming();
		}
	}

	public boolean removeListener(FileTransferAPI.FileTransferMonitor monitor)
	{
		if(original!=null) return original.removeListener(monitor);
		else
		{
			if(monitors!=null) return monitors.remove(monitor);
			else return false;
		}
	}

	public boolean addListener(FileTransferAPI.FileTransferMonitor monitor)
	{
		if(original!=null) return original.addListener(monitor);
		else
		{
			if(monitor!=null)
			{
				// The list is created lazily and synchronized, because monitors are added from
				// callers while notification reads it on the UI thread.
				if(monitors==null) monitors=Collections.synchronizedList(new ArrayList());
				// Duplicates are kept. A monitor added twice is called twice, and remove takes out
				// one entry.
				monitors.add(monitor);
				return true;
			}
		}
		return false;
	}
}
