package qnext.peernode.transfer;

import com.qnext.skin.Skin;
import com.qnext.utility.BackgroundTask;
import com.qnext.utility.FileTools;
import com.qnext.utility.LockObject;
import com.qnext.utility.Toolbox;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.CRC32;

import javax.swing.JFrame;

import qnext.services.api.BroadcastNode;
import qnext.services.api.BroadcastNodeListener;
import qnext.services.api.SkinAPI;
import qnext.services.cpanel.ContactWindow;
import qnext.services.peernode.PeerNodeWrapper;
import qnext.services.threadpool.ThreadConnector;
import qnext.services.threadpool.ThreadListener;

/**
 * <p>Title: FileTransferHandler.java</p>
 * <p>Description: the primary logic for handling the actively connected node, sending
 * a local file to the remote user or receiving one from it.</p>
 */

public class FileTransferHandler implements BroadcastNodeListener, ThreadListener {

  /**
   * Reference to the queue that owns this <code>FileTransferHandler</code>.
   */

  private FileTransferQueue owner = null;

  /**
   * the existing local <code>File</code> that the received data is written to.
   */

  private File targetFile = null;

  /**
   * the output stream of the file being received.
   */

  private BufferedOutputStream outputStream = null;

  /**
   * the transfer input, a file local to this end.
   */

  private BufferedInputStream inputStream = null;

  /**
   * the file read/write buffer amount.
   */

  private int bufferSize = DEFAULT_BUFFER_SIZE;

  /**
   * the default buffer size.
   */

  private static final int DEFAULT_BUFFER_SIZE = 8192;

  /**
   * the minimum optimal file transfer buffer size.
   */

  private static final int MIN_BUFFER_SIZE = 2048;

  /**
   * the maximum optimum file transfer buffer size.
   */

  private static final int MAX_BUFFER_SIZE = 32768;

  /**
   * the socket send buffer size.
   */

  static protected final int SOCKET_SEND_BUFFER_SIZE = 24 * 1024;

  /**
   * the socket receive buffer size.
   */

  static protected final int SOCKET_RECEIVE_BUFFER_SIZE = 24 * 1024;

  /**
   * the path of the currently open receive file.
   *
   */

  private String currentFilePath = null;

  /**
   * the start offset of the received file, used when the transfer is restarting
   * without restarting the file.
   */

  private long startOffset = 0;

  /**
   * the current send state of the file (1 before the first chunk, 2 afterwards).
   */

  private int transferState = 1;

  /**
   * the offset in the destination file of the file being received.
   */

  private long bytesReceived = 0;

  /**
   * the offset in the source file of the file being sent.
   */

  private long bytesSent = 0;

  /**
   * the node that carries this connection.
   */

  private BroadcastNode node = null;

  /**
   * the index of the peer node.
   */

  private int peerIndex = 0;

  /**
   * <code>FileEvent</code> that is currently being processed.
   */

  protected FileEvent fileEvent = null;

  /**
   * <code>true</code> once this transfer has finished.
   */

  private boolean finished = false;

  /**
   * <code>LockObject</code> that is used to serialize I/O to the currently
   * open file.
   */

  private LockObject ioLock = new LockObject();

  /**
   * <code>true</code> when files are being resumed, false otherwise.
   */

  private boolean resumeExisting = false;

  /** Conflict action that overwrites the existing file. */

  private static final int ACTION_OVERWRITE = 1;

  /** Conflict action constant 2. */

  private static final int ACTION_SKIP = 2;

  /** <code>true</code> when conflicts are resolved by renaming on duplicates. */

  private boolean renameOnConflict = false;

  /**
   * used to lock the display of dialogs so that only one thread can interactively
   * query the user.
   */

  private static LockObject dialogLock = new LockObject();

  /**
   * the time in milliseconds per second.
   */

  private static final int MILLIS_PER_SECOND = 1000;

  /**
   * the crc of the existing local file, compared with the sender's crc during
   * resumed transfers.
   */

  private long localCrc = 0;

  /**
   * <code>FileTransferHandler</code> constructor.
   *
   * @param queue <code>FileTransferQueue</code>
   * @param index int
   */

  public FileTransferHandler(FileTransferQueue queue, int index) {
    // The index selects the peer through getServices().getNode() when a receive file is opened;
    // this constructor only stores it.
    owner = queue;
    peerIndex = index;
  } // end constructor

  /**
   * used for the receive processing of the file transfer data.
   *
   * @param data <code>TransferData</code>
   * @param wrap <code>BroadcastNode</code>
   */

  static protected void decryptPayload(TransferData data, BroadcastNode wrap) {
    // Without a node the payload stays as it is; if decryption throws, the bytes are dropped, so
    // handleData fails the transfer instead of writing them.
    if (wrap == null) {
      return;
    } //end if
    try {
      if (data.data != null) {
        data.data = wrap.decryptToBytes(data.data);
      } //end if
    } // end try
    catch (Exception e) {
      e.printStackTrace();
      data.data = null;
    } // end catch
  } // end decryptPayload

  /**
   * used for the send side network processing of the file transfer data.
   *
   * @param data <code>TransferData</code>
   * @param wrap <code>BroadcastNode</code>
   */

  private void encryptAndBroadcast(TransferData data, BroadcastNode wrap) {
    // With no node nothing is encrypted or sent.
    if (wrap == null) {
      return;
    } //end if
    if (data.data != null) {
      try {
        data.data = wrap.encryptToBytes(data.data);
      } // end try
      catch (Exception e) {
        // Nothing goes out unencrypted: the caller's error handling ends the transfer.
        throw new IllegalStateException(e);
      } // end catch
    } //end if
    wrap.broadcast(data);
  } // end encryptAndBroadcast

  /**
   * terminates the attached node.
   */

  protected void terminateNode() {
    if (node != null) {
      node.terminate();
    } //end if
  } // end terminateNode

  /**
   * set the node that is the target of this connection.
   *
   * @param wrap <code>BroadcastNode</code>
   */

  protected void attachNode(BroadcastNode wrap) {
    node = wrap;
    if (wrap != null) {
      // Pings are switched off on every node that carries a transfer.
      node.setPingEnabled(false);
    } //end if
  } // end attachNode

  /**
   * closes the output stream under the I/O lock.
   */

  private void closeOutput() {
    try {
      // Taken so closing cannot overlap other I/O on the open file that uses ioLock.
      ioLock.waitForLock();
      if (outputStream != null) {
        outputStream.close();
      } //end if
    } // end try
    catch (Throwable thrown) {
    } // end catch
    finally {
      // Cleared even when close() throws, so later calls never reuse a half-closed stream.
      outputStream = null;
      ioLock.releaseLock();
    } //end finally
    return;
  } // end closeOutput

  /**
   * <p>performs finalization of the file transfer, and releases the streams
   * of the given transfer or file event.</p>
   *
   * @param active <code>FileEvent</code>
   */

  private void finishTransfer(FileEvent active) {
    // Cleared first, so later pause, progress and pump calls find no node and send nothing.
    node = null;
    if (fileEvent != null) {
      fileEvent.setListener(null);
    } //end if
    try {
      if (fileEvent != null) {
        // Frees the path in OpenFileRegistry; while it is listed, openFileStream returns null for
        // it.
        OpenFileRegistry.unregisterOpenFile(currentFilePath); //allow reallocation
      } //end if
      closeOutput();
    } // end try
    catch (Exception e) {
      e.printStackTrace();
    } // end catch
    fileEvent = null;
    if (inputStream != null) {
      try {
        inputStream.close();
      } // end try
      catch (IOException e) {
        e.printStackTrace();
      } // end catch
      inputStream = null;
    } //end if
    finished = true;
    if (active != null) {
      owner.transferFinished(active);
    } //end if
    else {
      owner.handlerFinished();
    } //end else
  } // end finishTransfer

  /**
   * Returns <code>true</code> if the transfer has finished, or false otherwise.
   *
   * @return boolean
   */

  protected boolean isFinished() {
    return finished;
  } // end isFinished

  /**
   * enables the caller to abort the current active file thread.
   *
   * @param active <code>FileEvent</code>
   */

  protected void abortTransfer(FileEvent active) {
    if (active == null) {
      return;
    } //end if
    if (node != null) {
      owner.threadPool.kill(node);
    } //end if
    // Runs the cleanup before the status change, so the event is already detached when status 10
    // is set.
    finishTransfer(null);
    active.setStatus(FileEvent.STATUS_FAILED);
    return;
  } // end abortTransfer

  /**
   * will be called when the underlying socket at the given node is terminated (either
   * locally or remotely).
   *
   * @param wrap <code>BroadcastNode</code>
   */

  public void  broadcastNodeClosing(BroadcastNode wrap) {
		// Ignores other nodes and a handler whose transfer has already ended (fileEvent is null
		// after finishTransfer).
		if (wrap != node) {
			return;
		} //end if
    synchronized (this) {
      if (fileEvent == null) {
        return;
      } //end if
      fileEvent.setStatus(FileEvent.STATUS_RECONNECTING);
      finishTransfer(fileEvent);
    } //end synchronized
	} // end broadcastNodeClosing

  /**
   * Will be called when the connection attempt for <code>connector</code> has finished.
   *
   * @param connector <code>ThreadConnector</code>
   * @param success boolean
   */

  public void connectCallback(ThreadConnector connector, boolean success) {
    // A failed connect or a missing node ends the event with reason 2 and status 10.
    if (! (success && connector.getNode() != null)) {
      fileEvent.setReason(FileEvent.FAIL_CONNECT);
      fileEvent.setStatus(FileEvent.STATUS_FAILED);
      finishTransfer(null);
      return;
    } //end if
    connector.getNode().addListener(this);
    connector.getNode().setUserObject(this);
    attachNode(connector.getNode());
    // If the owner refuses to start, reason 3 is set and the transfer is aborted on the connected
    // node.
    if (!owner.canStart(fileEvent)) {
      fileEvent.setReason(FileEvent.FAIL_CANCEL);
      abortTransfer(fileEvent);
    } //end if
    else {
      startNodeTransfer(fileEvent, connector.getNode());
    } //end else
    return;
  } // end connectCallback

  /**
   * <p>Performs the initialialization required to kick off the <code>FileEvent</code> </p>
   *
   * @param active <code>FileEvent</code>
   */

  protected void startTransfer(FileEvent active) {
    fileEvent = active;
    // Status 7 is set before the pool request; the pool is handed this handler as its
    // ThreadListener.
    fileEvent.setStatus(FileEvent.STATUS_CONNECTING);
    owner.threadPool.allocate(this);
    return;
  } // end startTransfer

  /**
   * Returns the frame that serves as the parent for all dialogs
   * associated with the user interface.
   *
   * @return JFrame
   */

  private JFrame getParentFrame() {
    // Defaults to frame 0 of the skin; a visible contact window for the same contact takes its
    // place.
    JFrame parent = owner.getController().getServices().skin.getFrame(0);
    ContactWindow window = owner.getController().getServices().getContactWindowManager()
        .getExistingContactWindow(owner.getController().getContact());
    if (window != null && window.isVisible()) {
      parent = owner.getController().getContactFrame();
    } //end if
    return parent;
  } // end getParentFrame

  /**
   * <p>Determines if the target file of this transfer should be overwritten.</p>
   *
   * @return boolean <code>true</code> if it should be or false if not.
   */

  private boolean confirmOverwrite() {
    // The static dialogLock lets only one handler show a dialog at a time; button 0 means
    // overwrite.
    if (!owner.getController().hasDefaultConflictAction()) {
      SkinAPI api = owner.getController().getServices().skin;
      String[  ] buttonNames = new String[  ] {
        api.getSkin().findStringTableEntry("alert.overwrite"),
        api.getSkin().findStringTableEntry("alert.cancel")
      };
      try {
        dialogLock.waitForLock();
        return owner.getController().getServices().doAlertDialog(
            getParentFrame(),
            Skin.findImage("Common.Question"),
            "question",
            api.getSkin().findStringTableEntry("alert.the.file.already"),
            fileEvent.getDisplayFilename(),
            buttonNames,
            1) == 0;
      } //end try
      finally {
        dialogLock.releaseLock();
      } //end finally
    } //end if
    // Default action 1 overwrites and 3 renames; any other value, ACTION_SKIP included, refuses
    // with reason 8.
    switch (owner.getController().getDefaultConflictAction()) {
      case ACTION_OVERWRITE: {
        return true;
      } //end case
      case 3: {
        renameOnConflict = true;
        return true;
      } //end case
    } //end switch
    fileEvent.setReason(FileEvent.FAIL_AUTOACCEPT_SKIP);
    return false;
  } // end confirmOverwrite

  /**
   * <p>Determines the next available name that can be used as the local filepath.</p>
   *
   * @param targetFile <code>File</code>
   * @return File
   */

  private File nextAvailableName(File targetFile) {
    String extension = FileTools.getExtension(targetFile);
    String dotExtension = extension == null ? "" : "." + extension;
    String pathAsString = targetFile.getAbsolutePath();
    // Cuts the extension off the path, e.g. "/d/a.txt" gives base "/d/a"; with no extension the
    // whole path is the base.
    String basePath = pathAsString.substring(0, pathAsString.length() - dotExtension.length());
    String filePath = basePath + "(2)" + dotExtension;
    int renameCount = 2;
    File renamedFile = null;
    // Tries "(2)", "(3)", ... until a name is free, e.g. "/d/a(2).txt", then "/d/a(3).txt".
    for (; ; ) {
      renamedFile = new File(filePath);
      if (! (renamedFile.exists())) {
        break;
      } //end if
      filePath = basePath + "(" + ++renameCount + ")" + dotExtension;
    } //end for
    // The event takes the new path, so listeners see the renamed file.
    fileEvent.setLocalPath(renamedFile.getAbsolutePath());
    fileEvent.fireStatusChanged();
    return renamedFile;
  } // end nextAvailableName

  /**
   * Reopens the output stream required to save the incoming data to the
   * local file system from the start.
   */

  private boolean prepareOutput() {
    try {
      // The stream opened for appending is closed before the file is deleted or renamed.
      outputStream.close();
    } // end try
    catch (IOException ignore) {
    } // end catch
    try {
      if (fileEvent.getReplacePolicy() == FileTransferAPI.QUERY_REPLACE) {
        if (! (confirmOverwrite())) {
          OpenFileRegistry.unregisterOpenFile(currentFilePath); //allow reallocation
          owner.getController().updateEvent(fileEvent, false);
          outputStream = null;
          fileEvent.setReason(FileEvent.FAIL_LOCAL_CANCEL);
          fileEvent.setStatus(FileEvent.STATUS_FAILED);
          return false;
        } // end if
      } // end if
      if (renameOnConflict) {
        targetFile = nextAvailableName(targetFile);
      } else {
        targetFile.delete();
      } // end else
      // The restart begins at byte 0, so offset, count and existing bytes are all reset together.
      startOffset = bytesReceived = 0;
      fileEvent.setBytesExisting(0);
      // The old path must leave the registry first, or openFileStream would return null for the
      // same file.
      OpenFileRegistry.unregisterOpenFile(currentFilePath); //allow reallocation
      outputStream = OpenFileRegistry.openFileStream(targetFile);
      currentFilePath = targetFile.getAbsolutePath();
      if (outputStream == null) {
        fileEvent.setReason(FileEvent.FAIL_FILE);
        fileEvent.setStatus(FileEvent.STATUS_FAILED);
        return false;
      } // end if
      fileEvent.setReceiveFileOpened(true);
    } // end try
    catch (Exception e) {
      if (fileEvent != null) {
        e.printStackTrace();
        fileEvent.setReason(FileEvent.FAIL_FILE);
        fileEvent.setStatus(FileEvent.STATUS_FAILED);
      } // end if
      return false;
    } // end catch
    return true;
  } // end prepareOutput

  /**
   * Queries the underlying path, and determines the start point of the transfer
   * (or -1 to cancel).
   *
   * @param file <code>File</code>
   * @return long
   */

  private long checkExistingFile(File file) {
    if (! (file.exists())) {
      return 0;
    } //end if
    if (! (file.canWrite())) {
      fileEvent.setReason(FileEvent.FAIL_FILE);
      fileEvent.setStatus(FileEvent.STATUS_FAILED);
      return -1;
    } //end if
    int action = 0;
    // An existing file no longer than the incoming size is resumed from its length; a longer one
    // is a conflict.
    if (file.length() <= fileEvent.getSize()) {
      action = 1;
      resumeExisting = true;
      targetFile = file;
    } // end if
    else if (fileEvent.getReplacePolicy() == FileTransferAPI.QUERY_REPLACE) {
      action = confirmOverwrite() ? 0 : 2;
    } // end if
    // Checked after the dialog; the event may have stopped being active while the user was asked.
    if (!fileEvent.isActive()) {
      return -1;
    } //end if
    // Renaming keeps the existing file and starts the new one at 0.
    if (renameOnConflict) {
      return 0;
    } //end if
    switch (action) {
      case 0: {
        file.delete();
        return 0;
      } // end case
      case 1: {
        return file.length();
      } // end case
    } // end switch
    // Reached only for action 2 (overwrite declined).
    fileEvent.setReason(FileEvent.FAIL_LOCAL_CANCEL);
    return -1;
  } // end checkExistingFile

  /**
   * Ensures that the parent directory of the specified file exists.
   *
   * @param active <code>FileEvent</code>
   * @param path <code>String</code>
   * @return File
   */

  static private File ensureParentDirectory(FileEvent active, String path) {
    if (active.getLocalPath() != null) {
      path = active.getLocalPath();
    } //end if
    File file = new File(path);
    File parent = file.getParentFile();
    // Missing parent directories are created (or were just made by a concurrent receive); if that
    // fails the event ends with reason 1.
    if (!parent.exists()) {
      if (!parent.mkdirs() && !parent.isDirectory()) {
        active.setReason(FileEvent.FAIL_FILE);
        active.setStatus(FileEvent.STATUS_FAILED);
        return null;
      } //end if
    } //end if
    return file;
  } // end ensureParentDirectory

  /**
   * <p>For the given event, resolves the local receive path and runs the security
   * checks. Optionally, an extended security requestor is invoked to further filter
   * the inbound file.</p>
   *
   * @param active the event in question.
   * @param peer the sending peer.
   * @return File
   */

  private File resolveReceivePath(FileEvent active, PeerNodeWrapper peer) {
    // The path is checked against FileRegistry before anything is created on disk.
    String filePath = owner.getController().getReceivePath(active, peer);
    if (FileRegistry.isDebugEnabled()) {
      System.out.println("Testing file register for: " + filePath);
    } //end if
    if (! (FileRegistry.isAllowed(filePath))) {
      if (FileRegistry.isDebugEnabled()) {
        System.out.println("File: " + filePath + " has failed security check");
      } //end if
      // The warning dialog is queued only for an event that is still active; the event fails with
      // reason 4 either way.
      if (active.isActive()) {
        Toolbox.invokeLater(new FileWarningTask(filePath, peer.getUID()));
      } //end if
      active.setReason(FileEvent.FAIL_SECURITY);
      active.setStatus(FileEvent.STATUS_FAILED);
      return null;
    } //end if
   	final FileTransferAPI.FileTransferMonitor monitor = FileRegistry.getMonitor(filePath);
    // A one-element array, because the anonymous Runnable cannot assign a local variable; it stays
    // false when there is no monitor.
    final Boolean[] denied = new Boolean[] {false};
    final FileEvent event = active;
    FileRegistry.registerFile(filePath);
    if (monitor != null) {
      // Blocks until the monitor has answered, so denied[0] is final when read below.
      Toolbox.invokeAndWait(new Runnable() {
        public void run() {
          denied[0] = !monitor.confirmReceive(event);
        } //end run
      } //end Runnable
           );
    } //end if
    if (denied[0].booleanValue()) {
      if (FileRegistry.isDebugEnabled()) {
        System.out.println("File: " + filePath + " failed extended security check");
      } //end if
      active.setReason(FileEvent.FAIL_SECURITY);
      active.setStatus(FileEvent.STATUS_FAILED);
      return null;
    } //end if
    else {
      if (FileRegistry.isDebugEnabled()) {
        System.out.println("File: " + filePath + " has passed security check");
      } //end if
      return ensureParentDirectory(active, filePath);
    } //end else
  } // end resolveReceivePath

  /**
   * <p>Prepares the receive file for access, and appropriately handles the replace policy
   * and rename options to resolve name conflicts in the <code>FileEvent</code>.</p>
   *
   * @return boolean
   */

  private boolean openReceiveFile() {
    try {
      PeerNodeWrapper peer = owner.getController().getServices().getNode(peerIndex);
      if (peer == null) {
        return false;
      } //end if
      File testFile = resolveReceivePath(fileEvent, peer);
      if (testFile == null) {
        return false;
      } //end if
      // A negative start offset means checkExistingFile has cancelled; a non-negative one is the
      // resume point.
      if ( (startOffset = checkExistingFile(testFile)) < 0) {
        return false;
      } //end if
      File targetFile = testFile;
      if (renameOnConflict) {
        targetFile = nextAvailableName(targetFile);
      } //end if
      outputStream = OpenFileRegistry.openFileStream(targetFile);
      currentFilePath = targetFile.getAbsolutePath();
      if (outputStream == null) {
        fileEvent.setReason(FileEvent.FAIL_FILE);
        fileEvent.setStatus(FileEvent.STATUS_FAILED);
        return false;
      } // end if
      fileEvent.setReceiveFileOpened(true);
    } // end try
    catch (Exception e) {
      if (fileEvent != null) {
        e.printStackTrace();
        fileEvent.setReason(FileEvent.FAIL_FILE);
        fileEvent.setStatus(FileEvent.STATUS_FAILED);
      } // end if
      return false;
    } // end catch
    return true;
  } // end openReceiveFile

  /**
   * Opens the source location of this transfer, and verifies integrity locally.
   *
   * @return boolean
   */

  private boolean openSendFile() {
    try {
      File inputFile = new File(fileEvent.getSendPath());
      // Directories and missing paths fail with reason 1 before any stream is opened.
      if (!inputFile.isFile()) {
        fileEvent.setReason(FileEvent.FAIL_FILE);
        fileEvent.setStatus(FileEvent.STATUS_FAILED);
        return false;
      } // end if
      inputStream = new BufferedInputStream(new FileInputStream(inputFile));
    } // end try
    catch (Exception e) {
      if (fileEvent != null) {
        e.printStackTrace();
        fileEvent.setReason(FileEvent.FAIL_FILE);
        fileEvent.setStatus(FileEvent.STATUS_FAILED);
      } // end if
      return false;
    } // end catch
    return true;
  } // end openSendFile

  /**
   * <p>Reads from the underlying file input stream the next portion of the buffered
   * data, and submits it to the peer. If the end of the file
   * has been reached, notification is sent over to inform the receiver that the
   * transfer has completed.</p>
   *
   * @exception IOException is generated when the underlying input file cannot be
   * read.
   */

  private void sendNextChunk() throws IOException {
    TransferData out = null;
    byte[  ] buffer = new byte[bufferSize];
    int amount = inputStream.read(buffer);
    // End of file: opcode 4 tells the receiver the file is complete, and this side ends with
    // status 11.
    if (amount < 0) {
      encryptAndBroadcast(new TransferData(4, 0), node);
      fileEvent.setStatus(FileEvent.STATUS_COMPLETE);
      finishTransfer(null);
    } //end if
    else {
      // From here pumpTransfer also adapts the buffer size after each chunk.
      transferState = 2;
      out = new TransferData(3, 0);
      // Only the bytes read are sent, e.g. 3000 bytes left with an 8192 buffer gives a 3000-byte
      // chunk.
      out.data = new byte[amount];
      System.arraycopy(buffer, 0, out.data, 0, amount);
      encryptAndBroadcast(out, node);
      bytesSent += amount;
    } //end else
  } // end sendNextChunk

  /**
   * <p>Sends the local pause state and wakes the waiting thread once the data
   * event has completed.</p>
   */

  private synchronized void sendProgressNotify() {
    try {
      if (node != null && fileEvent != null) {
        TransferData out = null;
        if (fileEvent.getLocalPause()) {
          out = new TransferData(5, 0);
        } else {
          out = new TransferData(6, 0);
        } //end else
        encryptAndBroadcast(out, node);
      } // end if
    } // end try
    finally {
      // Wakes sendProgressAndWait as soon as the message is out, without waiting for its 300 ms
      // timeout.
      notifyAll();
    } // end finally
  } // end sendProgressNotify

  /**
   * <p>Performs the data notification on another thread, to avoid any possible
   * network congestion barriers from choking the GUI update thread.</p>
   */

  protected synchronized void sendProgressAndWait() {
    BackgroundTask task = new BackgroundTask("File Transfer Background Notify",
                                             true) {
      public void performTask() {
        sendProgressNotify();
      } // end performTask
    };
    // wait() releases this monitor, so the background thread can enter the synchronized
    // sendProgressNotify; blocking without releasing it would deadlock.
    task.start();
    while (task.isAlive()) {
      try {
        wait(300);
      } // end try
      catch (InterruptedException ignore) {
      } // end catch
    } // end while
  } // end sendProgressAndWait

  /**
   * If applicable, transmits the current (local) pause state from this file transfer.
   */

  protected synchronized void sendPauseState(boolean localPause) {
    if (node != null && fileEvent != null) {
      TransferData out = null;
      if (localPause) {
        // Opcode 7 means a local pause and 8 a resume; the peer starts or stops its active timing
        // on them.
        out = new TransferData(7, 0);
      } else {
        out = new TransferData(8, 0);
      } //end else
      encryptAndBroadcast(out, node);
    } //end if
  } // end sendPauseState


  /**
   * <p>Pumps any data related to the current file being transferred.</p>
   */

  protected synchronized void pumpTransfer() {
    try {
      if (fileEvent == null) {
        return;
      } // end if
      try {
        // Only the sending side pushes chunks; on a receiver this just wakes waiters.
        if (!fileEvent.isSender()) {
          return;
        } // end if
        switch (transferState) {
          // The first chunk uses the default 8192-byte buffer; only later chunks resize it.
          case 1: {
            fileEvent.stopActiveTiming();
            sendNextChunk();
            fileEvent.setProcessed(bytesSent);
            break;
          } // end case
          case 2: {
            fileEvent.stopActiveTiming();
            sendNextChunk();
            fileEvent.setProcessed(bytesSent);
            updateBufferSize();
            break;
          } // end case
        } // end switch
      } // end try
      catch (Exception e) {
        if (fileEvent != null) {
          e.printStackTrace();
          fileEvent.setReason(FileEvent.FAIL_FILE);
          fileEvent.setStatus(FileEvent.STATUS_FAILED);
          // Any read or send failure ends the transfer with reason 1.
          abortTransfer(fileEvent);
        } // end if
      } // end catch
    } // end try
    finally {
      notifyAll();
    } // end finally
  } // end pumpTransfer

  /**
   * <p>Runs <code>pumpTransfer</code> on another thread and waits for it to
   * complete.</p>
   */

  protected synchronized void pumpTransferAndWait() {
    BackgroundTask task = new BackgroundTask("File Transfer Background Notify",
                                             true) {
      public void performTask() {
        pumpTransfer();
      } // end performTask
    };
    // As in sendProgressAndWait, wait() gives up the monitor so pumpTransfer can run; its
    // notifyAll ends the wait early.
    task.start();
    while (task.isAlive()) {
      try {
        wait(1000);
      } // end try
      catch (InterruptedException ignore) {
      } // end catch
    } // end while
  } // end pumpTransferAndWait

  /**
   * <p>Updates the buffer size according to the observed network speed, within
   * the minimum and maximum buffer sizes.</p>
   */

  private void updateBufferSize() {
    if (fileEvent == null) {
      return;
    } // end if
    // Multiplying and dividing by 1000 leaves the rate unchanged, so the chunk size is about one
    // second of data: 10000 B/s gives 10000, 1000 B/s rises to 2048 and 100000 B/s is capped at
    // 32768.
    bufferSize = ( (fileEvent.getBPS() * MILLIS_PER_SECOND) /
                        MILLIS_PER_SECOND);
    bufferSize = Math.max(bufferSize, MIN_BUFFER_SIZE);
    bufferSize = Math.min(bufferSize, MAX_BUFFER_SIZE);
  } // end updateBufferSize

  /**
   * <p>Called when new event data has arrived.</p>
   *
   * @param data <code>TransferData</code>
   */

  public synchronized void handleData(TransferData data) {
    TransferData out = null;
    if (fileEvent == null) {
      return;
    } //end if
    try {
      switch (data.opcode) {
        case 1: {
          // The receiver asks for this offset; skip() may skip fewer bytes, and bytesSent holds
          // the count it returns.
          bytesSent = inputStream.skip(data.fileIndex);
          fileEvent.setBytesExisting(data.fileIndex);
          fileEvent.setStartTime(System.currentTimeMillis());
          fileEvent.setProcessed(bytesSent);
          if (!fileEvent.isPaused()) {
            sendNextChunk();
            if (fileEvent != null) {
              fileEvent.setProcessed(bytesSent);
            } // end if
          } // end if
          else {
            fileEvent.startActiveTiming();
          } // end else
          break;
        } // end case
        // Each acknowledgement of a chunk releases the next one, so only one chunk is in flight;
        // while paused none is sent.
        case 2: {
          if (!fileEvent.isPaused()) {
            sendNextChunk();
            if (fileEvent != null) {
              fileEvent.setProcessed(bytesSent);
              updateBufferSize();
            } // end if
          } // end if
          else {
            fileEvent.startActiveTiming();
          } // end else
          break;
        } // end case
        case 3: {
          // The first data chunk moves the event from status 13 to 5; chunks are written only in
          // status 5.
          if (fileEvent.getAbsoluteStatus() == FileEvent.STATUS_NEGOTIATING) {
            fileEvent.setStatus(FileEvent.STATUS_RECEIVING);
          } // end if
          if (fileEvent.getAbsoluteStatus() == FileEvent.STATUS_RECEIVING) {
            try {
              outputStream.write(data.data);
            } // end try
            catch (IOException e) {
              // A failed write fails the transfer (below) instead of acknowledging the chunk.
              throw e;
            } // end catch
            bytesReceived += data.data.length;
            fileEvent.setProcessed(bytesReceived);
            // Opcode 2 acknowledges the chunk and makes the sender send the next one.
            out = new TransferData(2, 0);
            encryptAndBroadcast(out, node);
          } // end if
          break;
        } // end case
        case 4: {
          // The buffered tail is written first, so a failed write fails the transfer (below).
          outputStream.flush();
          // Detached and released before finishTransfer, which clears node and fileEvent.
          node.removeListener(this);
          owner.threadPool.release(node);
          // Kept in a local because finishTransfer sets fileEvent to null before status 11 is set.
          FileEvent active = fileEvent;
          finishTransfer(null); //shutdown thread
          active.setStatus(FileEvent.STATUS_COMPLETE);
          break;
        } // end case
        case 5:
        case 6: {
          fileEvent.setRemotePause(data.opcode == 5);
          break;
        } // end case
        case 7: {
          fileEvent.startActiveTiming();
          break;
        } // end case
        case 8: {
          fileEvent.stopActiveTiming();
          break;
        } // end case
        case 9: {
          // The sender hashes the same prefix length the receiver already has and answers with
          // opcode 10.
          long crcValue = computeCrc(new File(fileEvent.getSendPath()),
                                     data.fileIndex);
          out = new TransferData(10, crcValue);
          encryptAndBroadcast(out, node);
          break;
        } //end case
        case 10: {
          // Matching CRCs resume at bytesReceived; otherwise prepareOutput restarts at 0. If that
          // fails, the peer is told and the transfer ends.
          if (localCrc == data.fileIndex || prepareOutput()) {
            fileEvent.setStartTime(System.currentTimeMillis());
            out = new TransferData(1, bytesReceived);
            encryptAndBroadcast(out, node);
            break;
          } //end if
          owner.getController().reportOpenFailure(fileEvent);
          abortTransfer(fileEvent);
        } //end case
      } // end switch
    } // end try
    catch (Exception e) {
      if (fileEvent != null) {
        e.printStackTrace();
        fileEvent.setReason(FileEvent.FAIL_FILE);
        fileEvent.setStatus(FileEvent.STATUS_FAILED);
        abortTransfer(fileEvent);
      }
    } // end catch
  } // end handleData

  /**
   * returns the crc of the first bytes of the given file (at most 4 MB).
   *
   * @param file <code>File</code>
   * @param bytes <code>long</code>
   * @return long
   */

  private long computeCrc(File file, long bytes) {
    BufferedInputStream testStream = null;
    final int CRC_CEILING = 4 * 1024 * 1024;
    final int CRC_BLOCK_SIZE = 1024 * 1024;
    byte[  ] buffer = null;
    CRC32 crc = null;
    int read = 0;
    // At most 4 MB is hashed in 1 MB blocks, e.g. 2.5 MB gives blocks of 1, 1 and 0.5 MB; a
    // shorter file stops at end of file.
    long remaining = Math.min(bytes, CRC_CEILING);
    try {
      testStream = new BufferedInputStream(new FileInputStream(file));
      crc = new CRC32();
      buffer = new byte[CRC_BLOCK_SIZE];
      while (remaining > 0) {
        if ( (read = testStream.read(buffer)) >= 0) {
          crc.update(buffer, 0, (int) Math.min(read, remaining));
          remaining -= read;
        } //end if
        else {
          break;
        } //end else
      } //end while
      testStream.close();
      testStream = null;
      return crc.getValue();
    } //end try
    catch (Throwable thrown) {
      thrown.printStackTrace();
    } //end catch
    // Any read failure returns 0.
    return 0;
  } // end computeCrc

  /**
   * <p>Performs any initialization required to notify the destination node that
   * data is forth coming.</p>
   *
   * @param event <code>FileEvent</code>
   */

  protected void startNodeTransfer(FileEvent event, BroadcastNode wrap) {
    if (wrap != null) {
      wrap.setSendBufferSize(SOCKET_SEND_BUFFER_SIZE);
    } //end if
    if (wrap != null) {
      wrap.setReceiveBufferSize(SOCKET_RECEIVE_BUFFER_SIZE);
    } //end if
    if (wrap == null) {
      return;
    } //end if
    synchronized (this) {
      fileEvent = event;
      event.setListener(this);
      owner.updateEvent(event, false);
      if (event.isSender()) {
        // Status 4 is set before the source is opened; with a local pause the state is sent before
        // any chunk.
        event.setStatus(FileEvent.STATUS_SENDING);
        if (!openSendFile()) {
          owner.getController().reportOpenFailure(event);
          abortTransfer(event);
        } // end if
        else if (event.getLocalPause()) {
          sendProgressAndWait();
        } //end else
      } // end if
      else {
        try {
          wrap.setName(Toolbox.replaceAll(owner.getController().getServices().skin.getSkin().
                                          findStringTableEntry(
              "status.receive.file.thread"), "%1", event.getFilename()));
          // Status 13 until the first data chunk arrives.
          event.setStatus(FileEvent.STATUS_NEGOTIATING);
          if (openReceiveFile()) {
            TransferData out = null;
            TransferHelper.sendTransferInfo(new TransferWrapper(event.getFilename(),
                                                 event.getDestinationPath(),
                                                 event.getSize(),
                                                 5, false),
                                                 wrap);
            // Counting starts at the resume point, so progress includes bytes already on disk.
            bytesReceived = startOffset;
            event.setBytesExisting(startOffset);
            event.setStartTime(System.currentTimeMillis());
            if (event.getLocalPause()) {
              sendProgressAndWait();
            } //end if
            // For a resumed file, opcode 9 asks the sender for the CRC of the first startOffset
            // bytes; both sides cap it at 4 MB, so the prefixes match.
            if(resumeExisting){
              out = new TransferData(9, startOffset);
              encryptAndBroadcast(out, wrap);
              localCrc = computeCrc(targetFile, targetFile.length());
            } //end if
            else{
              // A fresh file requests data from startOffset straight away.
              out = new TransferData(1, startOffset);
              encryptAndBroadcast(out, wrap);
            } //end else
          } // end if
          else {
            owner.getController().reportOpenFailure(event);
            abortTransfer(event);
          } // end else
        } // end try
        catch (Exception e) {
          abortTransfer(event);
        } // end catch
      } // end else
    } //end synchronized
  } // end startNodeTransfer

/**
 * <p>Displays a notification that a given file has been rejected for transmission.</p>
 */

private class FileWarningTask implements Runnable {

	/**
	 * the associated filepath.
	 */

	private String filePath = "";

  private int peerUid = 0;

	/**
	 * Construct a <code>FileWarningTask</code>.
	 *
	 * @param filePath the path in question.
	 */

	public FileWarningTask(String filePath, int peerUid) {
		this.filePath = filePath;
    // The value substituted for "%1" in the warning body; resolveReceivePath passes the peer UID.
    this.peerUid = peerUid;
	} //end constructor

	/**
	 * <p>Pops the warning window.</p>
	 */

	public void run() {
		String body = null;
		File file = new File(filePath);
		SkinAPI skin = owner.getController().getServices().skin;
		String[  ] buttonLabel = new String[  ] {
			skin.getSkin().findStringTableEntry("file.warn.Ok")
		};
		body = Toolbox.replaceAll(skin.getSkin().findStringTableEntry("file.warn.Body"), "%1", Integer.toString(peerUid));
		body = Toolbox.replaceAll(body, "%2", file.getName());

		owner.getController().getServices().doAlertDialog(
			getParentFrame(),
			Skin.findImage("Common.Warning"),
			"notify",
			body,
			skin.getSkin().findStringTableEntry("file.warn.Title"),
			buttonLabel,
			0);
		return;
	} //end run

} //end FileWarningTask
  
} // end FileTransferHandler
