package qnext.peernode.transfer;

import com.qnext.skin.ApplicationCallback;
import com.qnext.skin.InstanceButton;
import com.qnext.skin.InstanceCheckBox;
import com.qnext.skin.InstanceComboBox;
import com.qnext.skin.InstancePanel;
import com.qnext.skin.InstanceQuery;
import com.qnext.skin.InstanceTable;
import com.qnext.skin.SWOP;
import com.qnext.skin.Skin;
import com.qnext.skin.SkinApplication;
import com.qnext.skin.SkinFrameListener;
import com.qnext.skin.SkinWindow;
import com.qnext.utility.BackgroundTask;
import com.qnext.utility.LockObject;
import com.qnext.utility.Toolbox;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

import qnext.client.events.FriendEvent;
import qnext.client.events.PeerEvent;
import qnext.client.events.PeerEventListener;
import qnext.client.user.NodeEvent;
import qnext.services.api.BroadcastNode;
import qnext.services.api.ExternalFileHandler;
import qnext.services.api.ExternalFileInvitation;
import qnext.services.api.Flasher;
import qnext.services.api.PeerMenuAPI;
import qnext.services.api.SkinAPI;
import qnext.services.cpanel.ContactPane;
import qnext.services.cpanel.ContactSubscriber;
import qnext.services.cpanel.ContactWindow;
import qnext.services.peernode.PeerNodeWrapper;

/**
 * Contact pane used to transfer files to and from a peer.
 */
public final class FileTransferPanel implements ApplicationCallback, ContactPane, PeerEventListener, SkinFrameListener, WindowFocusListener, ItemListener
{
   protected static final int OP_NEW = 1;
   protected static final int MODE_NEW_FILE = 2;
   protected static final int MODE_QUEUE = 3;
   protected static final String NULL_MARKER = "&null;";

   protected static final int MODE_ACCEPT = 0;
   protected static final int MODE_STOP = 1;
   protected static final int MODE_NEW_BATCH = 4;

   private InstanceTable table = null;
   private InstanceButton downloadButton = null;
   private InstanceQuery sendFileItem = null;
   private InstanceQuery remoteAudioItem = null;
   private InstanceQuery gamesItem = null;
   private InstanceQuery remoteVideoItem = null;
   private InstanceCheckBox autoAcceptBox = null;
   private InstanceComboBox autoOptionsBox = null;
   private PathHelper pathHelper = new PathHelper();
   private TransferController transferController = new TransferController(this);
   protected FileEventList fileTableModel = null;
   private boolean autoAccept = false;
   private int autoOptionIndex = 2;
   private String downloadPath = null;
   private SkinAPI skinApi = null;
   private int[] transferStats = new int[4];
   private LockObject statsLock = new LockObject();
   private int busyCount = 0;
   private JPanel panel;
   private Flasher tabFlasher = null;
   private TransferNode transferNode;
   private PeerNodeWrapper peerNode;
   private ContactWindow contactWindow;
   private ExternalFileHandler externalFileHandler = null;
   private FileSendQueue sendQueue = new FileSendQueue(this);
   private String uniqueId = null;

   // -----------------------------------------------------------------------------
   // Constructor
   // -----------------------------------------------------------------------------

   public FileTransferPanel(TransferNode transferNode, ContactWindow contactWindow, PeerNodeWrapper peerNode)
   {
      Skin.validateThread();
      this.transferNode = transferNode;
      this.contactWindow = contactWindow;
      this.peerNode = peerNode;

      // get the external file handler for this peer, if there is one
      externalFileHandler = transferNode.getPeerMenuAPI().getFileHandler(peerNode.getUID());

      // zero out transfer stats
      for (int i = 0; i < transferStats.length; i++)
      {
         transferStats[i] = 0;
      }

      // create the FileEventList for this panel
      skinApi = transferNode.getPeerMenuAPI().skin;
      fileTableModel = new FileEventList(this);

      // create main panel
      panel = new JPanel(new BorderLayout());
      panel.setOpaque(false);

      // initialize the skin file
      try
      {
         // initSkin needs skinApi and fileTableModel, so it must run after they are set. If it
         // throws, the trace is printed and construction continues with whatever widgets were
         // found.
         initSkin();
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }

      // add ourself as a skin frame listener
      getSkinApplication().addSkinFrameListener(this);
      getSkinApplication().getWindow().addWindowFocusListener(this);

      // restore the external handler's saved options if present
      if (externalFileHandler != null)
      {
         uniqueId = externalFileHandler.getUniqueIdentifier(peerNode.getUID());
         TransferEntry entry = transferNode.getExternalClientManager().options.getOrCreate(uniqueId);
         setAutoAccept(entry.sender);
         setAutoOption(entry.replacePolicy);
         setDownloadPath(entry.destPath);
      }

      // register ourself to receive peer events
      getPeerMenuAPI().addEventListener(this);

   } //FileTransferPanel

   //*******************************************************************************
   // PeerEventListener Methods
   //*******************************************************************************

   public void updateEvent(PeerEvent pe)
   {
      Skin.validateThread();
      if (pe instanceof FriendEvent && ((FriendEvent)pe).getReason() == 2)
      {
         // The default download path embeds the peer's name, so the button label is rebuilt here.
         refreshDownloadLabel();
      }
   } //updateEvent

   //*******************************************************************************
   // Instance Methods
   //*******************************************************************************

   // returns the drop handler for adding files to this contact pane
   protected FileSendQueue getSendQueue()
   {
      return sendQueue;
   } //getSendQueue


   // returns the external file handler if this file transfer panel is attached to one
   protected ExternalFileHandler getExternalFileHandler()
   {
      return externalFileHandler;
   } //getExternalFileHandler


   // saves the state of an external connection for the next time the user connects to them
   protected void saveExternalState()
   {
      // findEntry can return null, and then nothing is saved. The constructor used getOrCreate, so
      // an entry normally exists for uniqueId.
      TransferEntry entry = transferNode.getExternalClientManager().options.findEntry(uniqueId);
      if (entry != null)
      {
         entry.sender = isAutoAccept();
         entry.replacePolicy = getAutoOption();
         entry.destPath = getDownloadPath();
      }
   } //saveExternalState


   // disposes of this transfer panel and shuts down all of its threads
   public void dispose()
   {
      Skin.validateThread();
      // Threads are stopped before the controller is released. State is saved before the external
      // handler is disposed.
      transferController.stopThreads();
      transferController.release();
      if (externalFileHandler != null)
      {
         saveExternalState();
         externalFileHandler.dispose();
      }
   } //dispose


   /**
    * Returns the contact subscriber for this contact pane
    */
   public ContactSubscriber getContactSubscriber()
   {
      return transferNode;
   } //getContactSubscriber


   public void activateContactPane(ContactWindow contactWindow, JComponent oldPane)
   {
      Skin.validateThread();

      updateTitle();

      updateStatsMessage();

      // Lock image 2 is used only when an external handler reports it is not secure; every other
      // case uses 1.
      contactWindow.setLockImage(
         (externalFileHandler != null && !externalFileHandler.isSecure()) ? 2 : 1);

      contactWindow.setOptionsButton(true);
   } //activateContactPane


   //*******************************************************************************
   // ApplicationCallback Methods
   //*******************************************************************************

   // enables or disables the skin items when a feature property changes
   public void propertyChange(String property, Object value)
   {
      Skin.validateThread();
      // The value must be a Boolean or the cast throws. A missing skin item just skips its
      // property.
      if (property.equals("audio") && remoteAudioItem != null)
      {
         remoteAudioItem.getBaseComponent().setEnabled(((Boolean)value).booleanValue());
      }

      if (property.equals("video") && remoteVideoItem != null)
      {
         remoteVideoItem.getBaseComponent().setEnabled(((Boolean)value).booleanValue());
      }

      if (property.equals("games") && gamesItem != null)
      {
         gamesItem.getBaseComponent().setEnabled(((Boolean)value).booleanValue());
      }

      if (property.equals("files") && sendFileItem != null)
      {
         sendFileItem.getBaseComponent().setEnabled(((Boolean)value).booleanValue());
      }
   } //propertyChange


  public void displayOptions()
  {
	 Skin.validateThread();
     new TransferOptionsDialog(transferNode, getSkinApplication()).show();
  } //displayOptions


   public boolean windowShow()
   {
      return true;
   } //windowShow


   public void windowShown()
   {
   } //windowShown


   public void windowHidden()
   {
      Skin.validateThread();
      stopFlasher();
   } //windowHidden


   public boolean windowHide()
   {
      return true;
   } //windowHide


   public void windowGainedFocus(WindowEvent we)
   {
      stopFlasher();
   } //windowGainedFocus


   public void windowLostFocus(WindowEvent we)
   {
   } //windowLostFocus


   //*******************************************************************************
   // Internal Methods
   //*******************************************************************************


   // updates the tab state after an update
   protected void updateTabState()
   {
      Skin.validateThread();
      SkinWindow.updateSizedWindow(getSkinApplication(), true, false);
      PeerNodeWrapper node = getPeerNode();
      contactWindow.setTabState(getTabComponent(), (node.isQnextClient() ||
         externalFileHandler != null));
   } //updateTabState


   // returns this object's tab component
   protected JComponent getTabComponent()
   {
      return panel;
   } //getTabComponent


   private boolean isTabSelected()
   {
      Skin.validateThread();
      return contactWindow.isComponentSelected(getTabComponent());
   } //isTabSelected


   protected PathHelper getPathHelper()
   {
      return pathHelper;
   } //getPathHelper


   protected PeerMenuAPI getPeerMenuAPI()
   {
      return transferNode.getPeerMenuAPI();
   } //getPeerMenuAPI


   protected SkinApplication getSkinApplication()
   {
      return contactWindow.getSkinFrame();
   } //getSkinApplication


   protected JFrame getFrame()
   {
      return contactWindow.getSkinFrame().getFrame();
   } //getFrame


   protected int getUID()
   {
      return peerNode.getUID();
   } //getUID


   // updates the tab flash state
   protected void updateTabFlash()
   {
      // The check runs later on the UI thread, so callers on any thread may request it. The tab
      // flashes only while handler events are pending for this peer.
      Toolbox.invokeLater(new Runnable()
                          {
                             public void run()
                             {
                                if (getPeerMenuAPI().getHandlerEventCount(
                                   getUID(), TransferNode.class) == 0)
                                {
                                   contactWindow.endTabFlash(getTabComponent());
                                }
                                else
                                {
                                   contactWindow.startTabFlash(getTabComponent());
                                }
                             }
                          });
   } //updateTabFlash


   // stops any current tab flashing we have going on
   private void stopFlasher()
   {
      Skin.validateThread();
      if (tabFlasher != null)
      {
         tabFlasher.end();
         tabFlasher = null;
      }
   } //stopFlasher


   /**
    * Checks the node event queue for events dealing with this file transfer panel.
    */
   public void checkPendingTransfers(PeerNodeWrapper node, boolean waitForEvents)
   {
      Skin.validateThread();
      // cancel active transfers if the peer is offline
      Object[] items = fileTableModel.snapshot();
      if (!node.isOnline())
      {
         // After each stop the scan restarts at the first element, because stopping one event can
         // change others. The loop ends only when a full pass over the snapshot finds nothing
         // active.
         for (int i = 0; i < items.length; i++)
         {
            FileEvent event = (FileEvent)items[i];
            if (event.isActive())
            {
               event.setReason(FileEvent.FAIL_CONNECT);
               event.setStatus(FileEvent.STATUS_FAILED);
               stopEvent(event, false, false, false);
               i = -1;
            }
         }
      }

      // Only one queued message is handled per call.
      Object eventData = transferNode.getNextMessage(getUID());
      if (eventData == null && waitForEvents)
      {
         // wait for a message to arrive for up to 1-1/2 seconds or until we have one
         for (int i = 0; eventData == null && waitForEvents && i < 50; i++)
         {
            synchronized (this)
            {
               try
               {
                  this.wait(30);
               }
               catch (InterruptedException ie)
               {
               }
            }
            eventData = transferNode.getNextMessage(getUID());
            if (eventData != null)
            {
               break;
            }
         }
      }

      // if we have pending updates and the skin frame is inactive, make it flash
      if (waitForEvents && !getSkinApplication().isActive() && tabFlasher == null)
      {
         tabFlasher = getPeerMenuAPI().createFlasher(getSkinApplication().getTitle(), 0);
      }
      if (eventData == null)
      {
         return;
      }
      else if (eventData instanceof TransferWrapper)
      {
         handleTransfer(null, (TransferWrapper)eventData, null);
      }
      else if (eventData instanceof ExternalFileInvitation)
      {
         // handle the results of the external file invitation
         ExternalFileInvitation invite = (ExternalFileInvitation)eventData;
         // An external invitation is handled as an opcode 1 single-file invitation with no
         // destination path and the sender flag set.
         handleTransfer(null, new TransferWrapper(invite.getDisplayName(), null,
            invite.getSize(), OP_NEW, true), invite);
      }
   } //checkPendingTransfers


   public void itemStateChanged(ItemEvent ie)
   {
      // Combo boxes also report deselection of the old item, and that event is ignored.
      if (ie.getStateChange() == ie.SELECTED)
      {
         setAutoOption(autoOptionsBox.getFrameItemSelected(getAutoOption()));
      }
   } //itemStateChanged


   // changes the auto accept state for this client
   public void setAutoAccept(boolean auto)
   {
      autoAccept = auto;
      if (autoAcceptBox != null)
      {
         autoAcceptBox.setSelected(autoAccept);
         // The options box is enabled only while auto-accept is on.
         autoOptionsBox.setEnabled(autoAccept);
      }
   } //setAutoAccept


   public boolean isAutoAccept()
   {
      return autoAccept;
   } //isAutoAccept


   // changes the auto option state for this client
   public void setAutoOption(int i)
   {
      // The index is kept even before the skin exists; initSkin applies it to the combo box when
      // it is created.
      autoOptionIndex = i;
      if (autoOptionsBox != null)
      {
         autoOptionsBox.setFrameItemSelected(autoOptionIndex);
      }
   } //setAutoOption


   public int getAutoOption()
   {
      return autoOptionIndex;
   } //getAutoOption


   // changes the path all downloaded files will be stored to
   public void setDownloadPath(String path)
   {
      downloadPath = path;
      refreshDownloadLabel();
   } //setDownloadPath


   public String getDownloadPath()
   {
      return downloadPath;
   } //getDownloadPath


   protected Icon getFileIcon(String path, boolean multiple, boolean small)
   {
      return transferNode.getPeerMenuAPI().getIconAPI().getFileIcon(path, multiple, small);
   } //getFileIcon


   private void chooseDownloadFolder()
   {
      int windowRef = skinApi.getWindowReference(getSkinApplication());
      String dir = skinApi.getUtility().browseForFolder(windowRef, getFrame(),
         skinApi.getSkin().findStringTableEntry("ft.browse"), getDownloadPath(getPeerNode()));
      if (dir != null)
      {
         setDownloadPath(dir);
      }
   } //chooseDownloadFolder


   private void chooseFilesToSend()
   {
      int windowRef = skinApi.getWindowReference(getSkinApplication());
      String[] fileTypes = {skinApi.getSkin().findStringTableEntry("ft.all.files"), "*.*"};
      String[] names = skinApi.getUtility().getOpenFileName(windowRef, getFrame(),
         skinApi.getSkin().findStringTableEntry("ft.select.files"), transferNode.getFileSelectPath(),
         "", fileTypes, 0, true, true);
      // A null result means cancel. An empty selection changes nothing.
      if (names == null)
      {
         // user cancelled operation
         return;
      }

      // if the user selected at least one file, show a wait cursor while we add the files
      if (names.length > 0) try
      {
         getSkinApplication().setCursor(getPeerMenuAPI().getCursorWait());

         // save the last used directory
         String path = "";
         // Every file uses the first file's folder as its input path, and that folder is saved for
         // the next dialog. A bare name with no parent saves "".
         File dir = new File(names[0]).getParentFile();
         if (dir != null)
         {
            path = dir.getAbsolutePath();
         }
         transferNode.setFileSelectPath(path); // save the last directory we were in

         // setup the event queue and add all the files to it
         FileRegisterSend queue = new FileRegisterSend(this);
         for (int i = 0; i < names.length; i++)
         {
            queue.add(names[i], path);
         }

         // begin the background process
         queue.commit();
      }
      finally
      {
         // The cursor is restored even if adding or committing throws.
         getSkinApplication().setCursor(getPeerMenuAPI().getCursorNormal());
      }
   } //chooseFilesToSend


   // starts the specified events downloading
   protected void startDownload(FileEvent[] fileList)
   {
      if (fileList == null)
      {
         return;
      }

      PeerNodeWrapper pnw = getPeerNode();
      if (pnw == null)
      {
         return;
      }

      // assign monitors and paths to all files to be downloaded and create our log
      FileListLog log = new FileListLog();
      for (int i = 0; i < fileList.length; i++)
      {
         // Null entries, and entries whose absolute status is not 2, get no monitor or path here,
         // but they are still part of the queued request.
         if (fileList[i] == null)
         {
            continue;
         }
         else if (fileList[i].getAbsoluteStatus() == FileEvent.STATUS_RECEIEVE_REQUEST)
         {
            fileList[i].setMonitor(FileRegistry.findMonitor(fileList[i].getReceivePath()));
            // A path is registered only when the event has no explicit destination.
            if (fileList[i].getDestinationPath() == null)
            {
               FileRegistry.registerPath(computeLocalPath(fileList[i], pnw), null);
            }
            log.appendEntry(fileList[i].getFilename(), fileList[i].getDestinationPath(), 0);
         }
      }

      // queue up the transfer
      TransferWrapper twp = new TransferWrapper(log.getPathText(), log.getDestPathText(), 0,
         3, false);
      transferController.getEventThread().enqueue(new TransferRequest2(fileList, twp, MODE_ACCEPT));
   } //startDownload


   private void transferSelectedRows()
   {
      int[] selection = table.getSelectedRows();
      FileEvent[] selectedEvents = new FileEvent[selection.length];
      for (int i = 0; i < selection.length; i++)
      {
         // Rows outside the model become null entries, which startDownload skips.
         if (selection[i] >= 0 && selection[i] < fileTableModel.size())
         {
            selectedEvents[i] = (FileEvent)fileTableModel.get(selection[i]);
         }
         else
         {
            selectedEvents[i] = null;
         }
      }

      // start the download event
      startDownload(selectedEvents);
      table.clearSelection();
   } //transferSelectedRows


   private void sendTransferRequests(FileEvent[] eventList)
   {
      if (eventList == null)
      {
         return;
      }

      // add all file events to our file list
      FileListLog log = new FileListLog();
      for (int i = 0; i < eventList.length; i++)
      {
         // Every element must be non-null, because getFilename is called on each one.
         log.appendEntry(eventList[i].getFilename(), eventList[i].getDestinationPath(), 0);
      }

      // queue up the transfer
      TransferWrapper twp = new TransferWrapper(log.getPathText(), log.getDestPathText(), 0,
         4, false);
      transferController.getEventThread().enqueue(new TransferRequest2(eventList, twp, MODE_QUEUE));
   } //sendTransferRequests


   // sets the paused state for a file list
   protected void setPaused(final FileEvent[] events, final boolean doPause)
   {
      BackgroundTask task = new BackgroundTask("Process Pause", true)
                            {
                               public void performTask()
                               {
                                  for (int i = 0; i < events.length; i++)
                                  {
                                     if (events[i] == null)
                                     {
                                        continue;
                                     }
                                     // Only events whose local pause state differs from the
                                     // request are toggled, so repeating a call changes nothing.
                                     if (events[i].getLocalPause())
                                     {
                                        if (!doPause)
                                        {
                                           events[i].unpause();
                                        }
                                     }
                                     else
                                     {
                                      if (doPause)
                                      {
                                         events[i].pause();
                                      }
                                   }
                                }
                             }
      };
      task.start();
   } //setPaused


   /**
    * Sender and receiver events go out as separate requests because each TransferWrapper carries
    * one sender flag. A side with no non-null events sends nothing. fileList itself must not be
    * null.
    */
   protected void dispatchEvents(FileEvent[] fileList, int requestMode, boolean remove)
   {
      // dispatch the sender files first, then the receiver files
      ArrayList senderList = new ArrayList();
      for (int i = 0; i < fileList.length; i++)
      {
         if (fileList[i] != null && fileList[i].isSender())
         {
            senderList.add(fileList[i]);
         }
      }
      // dispatchList copies the list into its own array before enqueueing, so clearing and
      // refilling senderList for the receiver pass cannot change the request already queued.
      dispatchList(senderList, requestMode, remove, true);
      senderList.clear();

      for (int i = 0; i < fileList.length; i++)
      {
         if (fileList[i] != null && !fileList[i].isSender())
         {
            senderList.add(fileList[i]);
         }
      }
      dispatchList(senderList, requestMode, remove, false);
   } //dispatchEvents


   // dispatches all file events in a list (assumes different list based on sender flag)
   private void dispatchList(ArrayList fileList, int requestMode, boolean remove, boolean sender)
   {
      // This synchronizes on the panel, the same monitor used by addFile, addFiles and the wait in
      // checkPendingTransfers, so building a request never overlaps those.
      synchronized (this)
      {
         FileEvent[] events = new FileEvent[fileList.size()];
         fileList.toArray(events);

         // build the list of items to send
         FileListLog log = new FileListLog();
         boolean nonNull = false;
         for (int i = 0; i < events.length; i++)
         {
            if (events[i] != null)
            {
               // Only active events (or every event in mode 5) are listed in the log text, but the
               // request still carries the whole array, inactive events included.
               if (events[i].isActive() || requestMode == 5)
               {
                  log.appendEntry(events[i].getFilename(), events[i].getDestinationPath(), 0);
               }
               nonNull = true;
            }
         }

         // send the event through the controller to get things kicked off
         if (nonNull)
         {
            TransferWrapper wrapper = new TransferWrapper(log.getPathText(), log.getDestPathText(),
               0, (requestMode == MODE_STOP ? 2 : 7), sender);
            TransferRequest2 request = new TransferRequest2(events, wrapper, requestMode);
            request.remove = remove;
            transferController.getEventThread().enqueue(request);
         }
      }
   } //dispatchList


   // dispatches a single file event
   public void sendEvent(FileEvent fe, boolean remove)
   {
      if (fe != null)
      {
         dispatchEvents(new FileEvent[]{fe}, MODE_STOP, remove);
      }
   }

   // dispatches a single file event in mode 5, which logs the event even if it is inactive
   protected void sendEventNow(FileEvent fe)
   {
      if (fe != null)
      {
         dispatchEvents(new FileEvent[]{fe}, 5, false);
      }
   }


   private void removeSelectedRows()
   {
      Skin.validateThread();
      int[] selection = table.getSelectedRows();
      FileEvent[] selectedEvents = new FileEvent[selection.length];
      boolean nonNull = false;
      for (int i = 0; i < selection.length; i++)
      {
         // Selected rows past the model's end become nulls, and the request is sent only if at
         // least one row was valid.
         if (selection[i] >= 0 && selection[i] < fileTableModel.size())
         {
            selectedEvents[i] = (FileEvent)fileTableModel.get(selection[i]);
            nonNull = true;
         }
         else
         {
            selectedEvents[i] = null;
         }
      }

      // only dispatch the selected files if there's a value that's not null
      if (nonNull)
      {
         dispatchEvents(selectedEvents, MODE_STOP, true);
      }

      table.clearSelection();
   } //removeSelectedRows


   // returns the download path for a peer
   private String getDownloadPath(PeerNodeWrapper pnw)
   {
      String downloadPath = getDownloadPath();

      // if the download path isn't set, build one from the peer's identifier or name
      if (downloadPath == null && pnw != null)
      {
         if (externalFileHandler != null)
         {
            String peerId = externalFileHandler.getUniqueIdentifier(pnw.getUID());
            if (peerId != null)
            {
               downloadPath = getPeerMenuAPI().getAccountPath() + "File Transfer" +
                  "/received/" + peerId;
            }
         }
         if (downloadPath == null)
         {
            downloadPath = getPeerMenuAPI().getAccountPath() + "File Transfer" +
               "/received/" + pnw.getName() + "[" + pnw.getUID() + "]";
         }
      }
      return downloadPath;
   } //getDownloadPath


   // returns the local path for a transfer event and peer node wrapper.  If the local path is
   // known, it is returned.
   protected String getLocalPath(FileEvent fe, PeerNodeWrapper pnw)
   {
      return (fe.getLocalPath() != null) ? fe.getLocalPath() : computeLocalPath(fe, pnw);
   } //getLocalPath


   // returns the path the event FE would be downloaded to or null if no download path is available for FE
   protected String computeLocalPath(FileEvent fe, PeerNodeWrapper pnw)
   {
      // The result must come out the same for the same event and destination, because
      // startDownload registers this path with FileRegistry and stopEventInternal releases it by
      // recomputing it.
      String filename = fe.getFilename();
      String path = "";
      File file = new File(filename);
      File parent = file.getParentFile();
      if (parent != null)
      {
         path = parent.getPath().replace('\\', '/');
         // The replace above keeps the string's length, so this cuts exactly the parent part. A
         // leading backslash left here is removed by stripDotSegments on Windows, which also
         // splits on '\\'.
         filename = filename.substring(path.length());
         if (filename.startsWith("/"))
         {
            filename = filename.substring(1);
         }
      }

      // keep the relative part of the path inside the destination folder
      path = stripDotSegments(path);
      filename = stripDotSegments(filename);

      String destPath = fe.getDestinationPath();
      // This falls back to the panel default. It is null only when no download path is set and
      // there is no peer node, and the caller then gets null.
      if (destPath == null)
      {
         destPath = getDownloadPath(pnw);
         if (destPath == null)
         {
            return null;
         }
      }

      // verify the destination path ends with a trailing slash
      if (!destPath.endsWith("/"))
      {
         destPath = destPath + "/";
      }

      if (path.length() > 0)
      {
         destPath = destPath + path + "/";
      }
      destPath = destPath + filename;

      // remove any inner slashes, preserving the UNC path if there is one
      destPath = pathHelper.normalizePath(destPath);
      boolean uncPath = destPath.startsWith("//");
      if (uncPath)
      {
         destPath = destPath.substring(2); // strip the unc prefix so we can safely filter the rest
      }
      // After each splice the scan restarts from the start, so "a///b" takes two passes to become
      // "a/b".
      for (int i = destPath.indexOf("//"); i >= 0;)
      {
         destPath = destPath.substring(0, i) + "/" + destPath.substring(i + 2);
         i = destPath.indexOf("//");
      }

      // re-add the unc prefix to the front of the path if this is to be a unc path
      if (uncPath)
      {
         destPath = "//" + destPath;
      }

      return destPath;

   } //computeLocalPath


   // removes empty, "." and ".." segments from a relative path
   private static String stripDotSegments(String path)
   {
      // On Windows both separators split segments. Elsewhere only '/' does, and a backslash stays
      // inside a segment name. "a/./b//../c" becomes "a/b/c", and "" gives "".
      String[] segments = path.split(File.separatorChar == '\\' ? "[/\\\\]" : "/");
      StringBuffer result = new StringBuffer();
      for (int i = 0; i < segments.length; i++)
      {
         String segment = segments[i];
         if (segment.length() == 0 || segment.equals(".") || segment.equals(".."))
         {
            continue;
         }
         if (result.length() > 0)
         {
            result.append('/');
         }
         result.append(segment);
      }
      return result.toString();
   } //stripDotSegments


   // opens the folder we download files to
   public void openDownloadFolder()
   {
      Skin.validateThread();
      PeerNodeWrapper pnw = getPeerNode();
      if (pnw == null)
      {
         // If the live lookup finds no node, the node given at construction is used. A folder that
         // cannot be created is silently not opened.
         pnw = peerNode; // use our value if the node doesn't have it
      }
      String downloadPath = getDownloadPath(pnw);
      if (downloadPath == null)
      {
         return;
      }

      // create the download directory if it doesn't exist
      File downloadFolder = new File(downloadPath);
      if (!downloadFolder.exists())
      {
         if (!downloadFolder.mkdirs())
         {
            return;
         }
      }

      // if we can access the download folder, let the user view it
      getPeerMenuAPI().exploreDirectory(downloadPath);
   } //openDownloadFolder


   // opens the folder that contains the local version of a file
   protected void openContainingFolder(FileEvent fe)
   {
      Skin.validateThread();

      // verify the item can be viewed
      if (fe.getAbsoluteStatus() == FileEvent.STATUS_COMPLETE || fe.isSender())
      {
         File file = null;
         if (fe.isSender())
         {
            file = new File(fe.getSendPath());
         }
         else
         {
            PeerNodeWrapper wrapper = getPeerNode();
            if (wrapper != null)
            {
               file = new File(getLocalPath(fe, wrapper));
            }
         }

         // try to open the containing folder
         if (file != null)
         {
            getPeerMenuAPI().exploreDirectory(file.getParent());
         }
      }
   } //openContainingFolder


   protected void openFile(FileEvent selectedEvent)
   {
      Skin.validateThread();

      // verify we can open this file
      if (selectedEvent.getAbsoluteStatus() == FileEvent.STATUS_COMPLETE ||
         selectedEvent.isSender())
      {
         File openPath = null;
         if (selectedEvent.isSender())
         {
            openPath = new File(selectedEvent.getSendPath());
         }
         else
         {
            PeerNodeWrapper wrapper = getPeerNode();
            if (wrapper != null)
            {
               openPath = new File(getLocalPath(selectedEvent, wrapper));
            }
         }

         if (openPath != null)
         {
            new FileViewLauncher(getPeerMenuAPI(),
               getFrame(), openPath.getAbsolutePath()).launch();
         }
      }
   } //openFile


   // opens the selected file
   private void openSelected(boolean doubleClick)
   {
      Skin.validateThread();
      if (table.getSelectedRow() >= 0)
      {
         FileEvent selectedEvent = (FileEvent)fileTableModel.get(table.getSelectedRow());
         if (selectedEvent == null)
         {
            return;
         }
         else if (!selectedEvent.isSender() && doubleClick &&
            selectedEvent.getStatus() == FileEvent.STATUS_RECEIEVE_REQUEST)
         {
            transferSelectedRows();
         }
         else
         {
            openFile(selectedEvent);
         }
      }
   } //openSelected


   public void parseAction(InstanceQuery item, String[] tokens, int tokenCount)
   {
      Skin.validateThread();

      // Fewer than three tokens, a different frame name, or an unknown action does nothing. The
      // action word is matched ignoring case.
      if (tokenCount >= 3 && tokens[1].equals("PN_FILE_TRANSFER"))
      {
         // file transfer specific actions
         if (tokens[2].equalsIgnoreCase("add"))
         {
            chooseFilesToSend();
         }
         else if (tokens[2].equalsIgnoreCase("download"))
         {
            openDownloadFolder();
         }
         else if (tokens[2].equalsIgnoreCase("setdownload"))
         {
            chooseDownloadFolder();
         }
         else if (tokens[2].equalsIgnoreCase("resetdownload"))
         {
            // A null path makes getDownloadPath derive the default again.
            setDownloadPath(null);
         }
         else if (tokens[2].equalsIgnoreCase("clean"))
         {
            cleanCompleted();
         }
         else if (tokens[2].equalsIgnoreCase("autoaccept"))
         {
            setAutoAccept(!isAutoAccept());
         }
      } //End if multiple token name
   } //parseAction


   // cleans up all items that aren't active anymore
   private void cleanCompleted()
   {
      Skin.validateThread();
      FileEvent[] fileList = new FileEvent[table.getRowCount()];
      ArrayList rowList = new ArrayList();

      // build the list of inactive items
      for (int i = 0; i < fileList.length; i++)
      {
         // The table's row count and the model's size can differ, so rows past the model are
         // skipped.
         if (i >= fileTableModel.size())
         {
            continue;
         }
         fileList[i] = (FileEvent)fileTableModel.get(i);
         if (!fileList[i].isActive())
         {
            rowList.add(fileList[i]);
         }
      }

      // if there are inactive items, dispatch them for removal
      if (rowList.size() > 0)
      {
         fileList = new FileEvent[rowList.size()];
         rowList.toArray(fileList);

         dispatchEvents(fileList, MODE_STOP, true);
      }

      table.clearSelection();
   } //cleanCompleted


   // downloads the file to the specified path
   protected void saveAs(FileEvent fe)
   {
      int windowRef = skinApi.getWindowReference(getSkinApplication());
      String[] fileTypes = {skinApi.getSkin().findStringTableEntry("ft.all.files"), "*.*"};
      String result = skinApi.getUtility().getSaveFileName(windowRef, getFrame(),
         skinApi.getSkin().findStringTableEntry("ft.saveas.file"), getDownloadPath(getPeerNode()),
         fe.getFilename(), fileTypes, 0);
      if (result != null)
      {
         // The chosen path becomes the event's local path, so getLocalPath returns it instead of
         // computing one.
         fe.setLocalPath(result);
         startDownload(new FileEvent[]{fe});
      }
   } //saveAs


   // updates the title for this pane
   protected void updateTitle()
   {
      Skin.validateThread();
      PeerNodeWrapper peerNode = getPeerNode();
      if (peerNode == null)
      {
         return;
      }
      String title;
      if (externalFileHandler != null)
      {
         title = externalFileHandler.getTitle(peerNode.getUID());
      }
      else
      {
         title = skinApi.getSkin().findStringTableEntry("ft.qnext.title");
         // The string table entry uses %1 for the peer name and %2 for the UID. A template "%1
         // (%2)" with name "x" and UID 42 gives "x (42)".
         title = Toolbox.replaceAll(title, "%1", peerNode.getName());
         title = Toolbox.replaceAll(title, "%2", Integer.toString(peerNode.getUID()));
      }
      contactWindow.setTitle(title);
   } //updateTitle


   // sets the label for the download button
   private void refreshDownloadLabel()
   {
      Skin.validateThread();
      String path = getDownloadPath(getPeerNode());
      File downloadDir = new File(path);
      // Refreshing the label creates the folder on disk as a side effect.
      downloadDir.mkdirs();
      String name = downloadDir.getName();
      // A root path has an empty name, e.g. "/", so the full path is shown instead.
      if (name.length() == 0)
      {
         name = downloadDir.getAbsolutePath();
      }
      downloadButton.setText(name);
      downloadButton.setToolTipText(path);

      // set the icon to the folder icon for the path
      downloadButton.setIcon(getFileIcon(path, false, true));
   } //refreshDownloadLabel


   // initialize the table's properties
   private void setupTable(SkinApplication frame)
   {
      if (table != null)
      {
         final FileTransferCellRenderer renderer = new FileTransferCellRenderer(this, table);
         // The renderer listens to the event list so it can repaint rows as events change.
         fileTableModel.addListener(renderer);
         table.setModel(new FileTransferTableModel(this));
         table.setTableHeader(null);
         table.setShowGrid(false);
         table.setShowHorizontalLines(false);
         table.setIntercellSpacing(new Dimension(0, 0));
         table.setDefaultRenderer(FileEventCellValue.class, renderer);
         table.setDropTarget(new FileDropTarget(this));

         // get the row height of our renderer
         Graphics g = frame.getGraphics();
         // The row height is measured once with the frame's graphics, which are disposed right
         // after.
         table.setRowHeight(renderer.computeRowHeight(g));
         g.dispose();

         // when the user double-clicks on a line, open the selected item
         table.addMouseListener(new MouseAdapter()
                                {
                                   public void mouseClicked(MouseEvent me)
                                   {
                                      if (me.getClickCount() == 2 && !me.isConsumed())
                                      {
                                         openSelected(true);
                                      }
                                   }
                                });

         // when the user presses delete, the selected items are deleted
         table.addKeyListener(new KeyAdapter()
                              {
                                 public void keyPressed(KeyEvent ke)
                                 {
                                    if (ke.getKeyCode() == ke.VK_DELETE)
                                    {
                                       removeSelectedRows();
                                    }
                                 }
                              });
      }
   } //setupTable


   // initializes the skin this object displays
   private void initSkin() throws Exception
   {
      // create our application frame
      SkinApplication frame = new SkinApplication();
      frame.initializeSkin(skinApi.getSkin(), this,
         "PN_FILE_TRANSFER", true, true);

      // setup our drop zone for files
      InstancePanel skinPanel = (InstancePanel)
         frame.getSkinContentPane().findComponent("PN_FILE_TRANSFER.container", InstancePanel.class);
      skinPanel.setDropTarget(new FileDropTarget(this));

      table = (InstanceTable)
         frame.getSkinContentPane().findComponent("PN_FILE_TRANSFER.table", InstanceTable.class);
      downloadButton = (InstanceButton)
         frame.getSkinContentPane().findComponent("PN_FILE_TRANSFER.download", InstanceButton.class);
      // 2 is SwingConstants.LEFT.
      downloadButton.setHorizontalAlignment(2);

      // handle updates to the PN_FILE_TRANSFER.remote.audio frame node
      remoteAudioItem = frame.getSkinContentPane().findComponent("PN_FILE_TRANSFER.remote.audio");

      // handle updates to the PN_FILE_TRANSFER.remote.video frame node
      remoteVideoItem = frame.getSkinContentPane().findComponent("PN_FILE_TRANSFER.remote.video");

      // handle updates to the PN_FILE_TRANSFER.games frame node
      gamesItem = frame.getSkinContentPane().findComponent("PN_FILE_TRANSFER.games");

      sendFileItem = frame.getSkinContentPane().findComponent("PN_FILE_TRANSFER.send.file");

      gamesItem.getBaseComponent().addMouseListener(new MouseAdapter()
      {
         public void mousePressed(MouseEvent me)
         {
            if (me.getClickCount() == 1)
            {
               // The menu opens only while the games item is enabled, which
               // propertyChange("games") controls.
               if (gamesItem.getBaseComponent().isEnabled())
               {
                  // display the menu
                  getPeerMenuAPI().showGameMenu(gamesItem.getBaseComponent(),
                     peerNode.getUID());
               }
            }
         } //mousePressed
      });

      // set up our auto accept boxes
      autoAcceptBox = (InstanceCheckBox)
         frame.getSkinContentPane().findComponent("PN_FILE_TRANSFER.autoaccept",
         InstanceCheckBox.class);
      autoOptionsBox = (InstanceComboBox)
         frame.getSkinContentPane().findComponent("PN_FILE_TRANSFER.autooptions",
         InstanceComboBox.class);
      if (autoOptionsBox != null)
      {
         if (externalFileHandler != null)
         {
            autoOptionsBox.removeFrameItem(3);
         }
         autoOptionsBox.setFrameItemSelected(getAutoOption());
         autoOptionsBox.addItemListener(this);
      }

      updateStatsMessage();

      refreshDownloadLabel();

      // This reapplies the stored flag to the widgets that now exist.
      setAutoAccept(autoAccept);

      setupTable(frame);

      // move the skin panel from the frame into our own panel
      frame.getSkinContentPane().remove(skinPanel);
      panel.add(skinPanel, BorderLayout.CENTER);

      // dispose of the frame now that we've pulled the skin components we need from it
      frame.dispose();

      // check for pending file transfer events
      checkPendingTransfers(peerNode, false);

   } //initSkin

   //*******************************************************************************
   // Accessor Methods
   //*******************************************************************************


   // returns the node we are linked to
   protected PeerNodeWrapper getPeerNode()
   {
      return getPeerMenuAPI().getNode(getUID());
   } //getPeerNode


   // adds to the transfer stats
   protected void addStats(int total, int finished, int waiting, int active)
   {
      // All four counters are updated under one lock, so concurrent callers cannot interleave
      // partial updates.
      statsLock.waitForLock();
      transferStats[0] += total;
      transferStats[1] += finished;
      transferStats[2] += waiting;
      transferStats[3] += active;
      updateStatsMessage();
      statsLock.releaseLock();
   } //addStats

   // displays the current busy state
   private void updateBusy(boolean busy)
   {
      busyCount += (busy ? 1 : -1);
      // The stats message is refreshed only when the outermost busy section ends.
      if (busyCount == 0)
      {
         updateStatsMessage();
      }
   } //updateBusy


   // updates the label with the current peer stats
   private void updateStatsMessage()
   {
      Toolbox.invokeLater(new Runnable()
                          {
                             public void run()
                             {
                                // Nothing is shown while the tab is hidden, and
                                // activateContactPane refreshes it on selection. %1 through %4
                                // take transferStats[0] through [3].
                                if (!isTabSelected())
                                {
                                   return;
                                }
                                if (busyCount == 0)
                                {
                                   String message = skinApi.getSkin().findStringTableEntry("ft.stats");
                                   message = Toolbox.replaceAll(message, "%1", Integer.toString(transferStats[0]));
                                   message = Toolbox.replaceAll(message, "%2", Integer.toString(transferStats[1]));
                                   message = Toolbox.replaceAll(message, "%3", Integer.toString(transferStats[2]));
                                   message = Toolbox.replaceAll(message, "%4", Integer.toString(transferStats[3]));
                                   contactWindow.setMessage(message);
                                }
                             }
                          });
   } //updateStatsMessage

   //*******************************************************************************
   // TransferWrapper Methods
   //*******************************************************************************

   // handles user file transfer invitation
   private void handleInvitation(TransferWrapper tw, ExternalFileInvitation invite, boolean batch)
   {
      Skin.validateThread();

      // create a file event for the entry received
      FileEvent fe = new  FileEvent(this,
         tw.filename, null, tw.destPath, tw.size, FileEvent.STATUS_RECEIEVE_REQUEST,
         false, tw.replacePolicy, null, batch);
      fe.setExternalFileInvitation(invite);

      FileEvent[] entries;
      if (batch)
      {
         // explode the transfer contained within the event
         removeHandlerEvent(fe);
         FileListParser parser = new FileListParser(tw.filename, tw.destPath);
         entries = new FileEvent[parser.count];
         TransferWrapper[] wrappers = new TransferWrapper[parser.count];
         for (int i = 0; i < parser.count; i++)
         {
            entries[i] = new FileEvent(this, parser.filenames[i], null,
               parser.destPaths[i], parser.sizes[i], FileEvent.STATUS_RECEIEVE_REQUEST, false,
               tw.replacePolicy, null, false);
            entries[i].setExternalFileInvitation(invite);
            // With auto-accept on the wrapper, these slots stay null, and the node events below
            // are created with null data.
            if (!tw.autoAccept)
            {
               wrappers[i] = new TransferWrapper(parser.filenames[i], parser.destPaths[i],
                  parser.sizes[i], OP_NEW, tw.sender);
            }
         }

         // create a node event for each wrapper
         NodeEvent[] nodeEvents = new NodeEvent[wrappers.length];
         for (int i = 0; i < wrappers.length; i++)
         {
            nodeEvents[i] = new NodeEvent(transferNode, wrappers[i], getUID());
         }
         getPeerMenuAPI().addEvent(nodeEvents); // add all the events to the queue
         for (int i = 0; i < wrappers.length; i++)
         {
            // Each node event is marked processed right after being added to the queue.
            nodeEvents[i].setProcessed(true);
         }
         updateTabFlash();
      }
      else
      {
         entries = new FileEvent[1];
         entries[0] = fe;
      }

      PeerNodeWrapper pnw = getPeerMenuAPI().getNode(getUID());
      if (pnw != null)
      {
         for (int i = 0; i < entries.length; i++)
         {
            FileEvent event = entries[i];
            // An existing transfer monitor registered for the computed local path is attached, so
            // progress on the same target reaches it.
            String targetFilePath = computeLocalPath(event, pnw);
            FileTransferAPI.FileTransferMonitor ftm = FileRegistry.findMonitor(targetFilePath);
            if (FileRegistry.isDebugEnabled())
            {
               System.out.println("Receive: " + targetFilePath + " initial monitor: " + ftm);
            }
            if (ftm != null)
            {
               event.addListener(ftm);
            }
         }
      }

      // add the file events to the file table and select them
      setEvents(entries, true);
      for (int i = 0; i < entries.length; i++)
      {
         entries[i].fireUpdate(true);
      }

      // if the peer is auto-accept, then start the file download
      if (autoAccept || tw.autoAccept)
      {
         startDownload(entries);
      }
   } //handleInvitation

   // accepts a file transfer we've been waiting on
   private void acceptReceived(TransferWrapper tw)
   {
      FileListParser parser = new FileListParser(tw.filename, tw.destPath);
      ArrayList acceptList = new ArrayList();
      for (int i = 0; i < parser.count; i++)
      {
         FileEvent fe = getEventByPaths(parser.filenames[i], parser.destPaths[i], true);
         // Only events found on the opposite side whose absolute status is 1 are accepted. Any
         // other file named in the wrapper is skipped.
         if (fe != null && fe.getAbsoluteStatus() == FileEvent.STATUS_SEND_REQUEST)
         {
            acceptList.add(fe);
         }
      }

      // now that we've built our queue, register all the files
      FileEvent[] events = new FileEvent[acceptList.size()];
      for (int i = 0; i < events.length; i++)
      {
         events[i] = (FileEvent)acceptList.get(i);
      }
      transferController.getFileManager().registerEvents(events);

      // now start the sender side transferring
      sendTransferRequests(events);
   } //acceptReceived

   // Queue the files - file just added to file list
   private void queueFiles(TransferWrapper tw)
   {
      FileListParser parser = new FileListParser(tw.filename, tw.destPath);
      ArrayList queueList = new ArrayList();
      for (int i = 0; i < parser.count; i++)
      {
         FileEvent fe = getEventByPaths(parser.filenames[i], parser.destPaths[i], false);
         if (fe != null)
         {
            queueList.add(fe);
         }
      }

      // transfer the queued file list to the thread pool for processing
      FileEvent[] events = new FileEvent[queueList.size()];
      for (int i = 0; i < events.length; i++)
      {
         events[i] = (FileEvent)queueList.get(i);
      }
      transferController.getFileManager().registerEvents(events);
   } //queueFiles


   // stops the transfers listed in the wrapper
   private void stopFiles(TransferWrapper tw)
   {
      FileListParser parser = new FileListParser(tw.filename, tw.destPath);
      ArrayList stopList = new ArrayList();
      for (int i = 0; i < parser.count; i++)
      {
         // The match side follows the wrapper: a wrapper from a sender is matched against receiver
         // events.
         FileEvent fe = getEventByPaths(parser.filenames[i], parser.destPaths[i], !tw.sender);
         if (fe != null)
         {
            stopList.add(fe);
         }
      }

      // now stop the file events
      FileEvent[] events = new FileEvent[stopList.size()];
      for (int i = 0; i < events.length; i++)
      {
         events[i] = (FileEvent)stopList.get(i);
      }
      // Only opcode 2 passes the delete flag. Opcode 7 stops the files without it.
      stopEvents(events, false, tw.opcode == 2, false);
   } //stopFiles


   // handles a transfer event from the node's queue
   public void handleTransfer(BroadcastNode nodeRef, TransferWrapper tw, ExternalFileInvitation efi)
   {
      switch (tw.opcode)
      {
         case OP_NEW:
            // a single file invitation
            handleInvitation(tw, efi, false);
            break;

         case 2:
         case 7:
            stopFiles(tw);
            break;

         case 3:
            acceptReceived(tw);
            break;

         case 4:
            queueFiles(tw);
            break;

         case 5:
            {
               // nodeRef is used only in this case. The other opcodes accept null, as
               // checkPendingTransfers passes. When no matching event exists, the node is
               // terminated.
               FileEvent fe = getEventFor(tw, true);
               if(fe == null)
               {
                  nodeRef.terminate();
               } 
               else 
               {
                  transferController.getFileManager().handleEvent(nodeRef, fe, 0);
               }
            }
            break;

         case 6:
            // a batch invitation
            handleInvitation(tw, efi, true);
            break;

         // Unknown opcodes are ignored.
         default:
            break;
      }
   } //handleTransfer(TransferWrapper)


   // ensure we don't add the same file transfer event twice
   public boolean canTransfer(TransferWrapper tw)
   {
      // Duplicates are refused only for opcode 1 invitations. Every other opcode is always
      // accepted.
      if (tw.opcode == OP_NEW && getEventFor(tw, false) != null)
      {
         return false;
      }

      return true;
   } //canTransfer


   // builds a transfer instance for a single file
   // returns a transfer wrapper if a transfer was created
   private TransferWrapper buildTransfer(String filename, String inputPath, String targetPath,
         boolean autoAccept, int replacePolicy, FileTransferAPI.FileTransferMonitor ftm, boolean sendNow)
   {
      filename = (filename == null ? null : filename.replace('\\', '/'));
      inputPath = (inputPath == null ? null : inputPath.replace('\\', '/'));
      targetPath = (targetPath == null ? null : targetPath.replace('\\', '/'));

      // get the length of the file
      File file = new File(filename);
      long size = file.length();
      // The check below rejects what is not a regular file, so both missing files and
      // directories (whose length need not be 0). Empty regular files are still accepted.
      if (size < 0)
      {
         return null;
      }
      else if (!file.isFile())
      {
         // don't allow directories to be added
         return null;
      }

      // the relative path can only be built when both paths are known
      if (filename != null && inputPath != null)
      {
         // strip the input path and any leading slash for the relative output
         String relativePath = filename.substring(inputPath.length());
         if (relativePath.startsWith(File.separator))
         {
            relativePath = relativePath.substring(File.separator.length());
         }
         if (relativePath.startsWith("/"))
         {
            relativePath = relativePath.substring(1);
         }

         // create a wrapper instance for the request we are sending out
         TransferWrapper twp = new TransferWrapper(relativePath, targetPath, size, OP_NEW, true);
         twp.autoAccept = autoAccept;
         twp.replacePolicy = replacePolicy;

         // ensure we don't add this exact file twice
         if (getEventFor(twp, true) != null)
         {
            return null;
         }

         // send the file off
         if (sendNow)
         {
            transferController.getEventThread().enqueue(new TransferRequest2(file, twp, MODE_NEW_FILE, ftm));
         }
         return twp;
      }

      return null;
   } //buildTransfer


   // adds a single file to the file queue
   public synchronized boolean addFile(String filename, String inputPath, String targetPath,
         boolean autoAccept, int replacePolicy, FileTransferAPI.FileTransferMonitor ftm)
   {
      return (buildTransfer(filename, inputPath, targetPath, autoAccept, replacePolicy, ftm, true) != null);
   } //addFile


   // adds multiple files to the file queue as a single batch; files that can't be added are skipped
   public synchronized void addFiles(String[] filenames, String[] inputPaths,
         String[] targetPaths, boolean autoAccept, int replacePolicy, FileTransferAPI.FileTransferMonitor ftm)
   {
      ArrayList fileList = new ArrayList();
      ArrayList wrapperList = new ArrayList();
      FileListLog log = new FileListLog();

      // The three arrays are read in parallel and must be at least as long as filenames. Files
      // rejected by buildTransfer are dropped from the batch without notice.
      for (int i = 0; i < filenames.length; i++)
      {
         TransferWrapper wrapper = buildTransfer(filenames[i], inputPaths[i], targetPaths[i],
            autoAccept, replacePolicy, ftm, false);
         if (wrapper != null)
         {
            fileList.add(new File(filenames[i].replace('\\', '/')));
            wrapperList.add(wrapper);
            log.appendEntry(wrapper.filename, wrapper.destPath, wrapper.size);
         }
      }

      String path = log.getPathText();
      // If no file could be added, nothing is enqueued.
      if (path.length() == 0)
      {
         return;
      }
      String destPath = log.getDestPathText();

      // create a single wrapper instance for the entire batch we are sending out
      TransferWrapper batchWrapper = new TransferWrapper(path, destPath, 0, 6, true);

      // send the files off
      transferController.getEventThread().enqueue(new TransferRequest2(fileList.toArray(),
         wrapperList.toArray(), batchWrapper, MODE_NEW_BATCH, ftm));
   } //addFiles


   // refreshes the contents of this file transfer event
   protected void refreshRow(FileEvent fe)
   {
      Skin.validateThread();
      if (fe != null)
      {
         int row = fileTableModel.indexOf(fe);
         if (row >= 0)
         {
            // Only the first column's cell is repainted. Events not in the model are ignored.
            table.repaint(table.getCellRect(row, 0, false));
         }
      }
   } //refreshRow


   //*******************************************************************************
   // Event Handling Methods
   //*******************************************************************************

   // returns a FileEvent instance from the fileTableModel instance matching the filenames
   public FileEvent getEventByPaths(String filename, String destPath, boolean sender)
   {
      return fileTableModel.findByFilename(filename, destPath, sender);
   } //getEventByPaths


   // returns the event for this transfer wrapper
   private FileEvent getEventFor(TransferWrapper tw, boolean sender)
   {
      return getEventByPaths(tw.filename, tw.destPath, sender);
   } //getEventFor


   public FileEvent findEventByPath(String path, boolean sender)
   {
      return fileTableModel.findByPeerPath(getPeerNode(), path, sender);
   } //findEventByPath


   // returns all the files in the table
   public FileEvent[] getAllEvents()
   {
      Object[] items = fileTableModel.snapshot();
      FileEvent[] fileList = new FileEvent[items.length];
      for (int i = 0; i < items.length; i++)
      {
         fileList[i] = (FileEvent)items[i];
      }
      return fileList;
   } //getAllEvents


   /**
    *  Adds a group of file events to the transfer queue (and all visual displays)
    *
    * @param fileList The collection of events to add
    * @param selectAll Indicates whether all items should be selected or not
    */
   protected void setEvents(FileEvent[] fileList, boolean selectAll)
   {
      Skin.validateThread();

      // clear the selection if the table is empty
      if (fileTableModel.size() == 0)
      {
         table.clearSelection();
      }

      ListSelectionModel selection = table.getSelectionModel();
      int[] oldRows = table.getSelectedRows();

      if (fileList != null)
      {
         for (int i = 0; i < fileList.length; i++)
         {
            fileTableModel.add(fileList[i]);
         }

         // repaint the table so sizing takes place properly
         table.revalidate();

         // add items to the selection model to indicate the newly added events are selected
         selection.setValueIsAdjusting(true);
         selection.clearSelection();

         // mark the selected values
         if (selectAll)
         {
            // The selection math treats the added events as rows 0..n-1 and moves every earlier
            // selected row down by n. With two events added, an old row 3 is reselected as row 5.
            selection.addSelectionInterval(0, fileList.length - 1);
         }

         // refresh the old selection
         for (int i = 0; i < oldRows.length; i++)
         {
            selection.addSelectionInterval(oldRows[i] + fileList.length, oldRows[i] + fileList.length);
         }
         selection.setValueIsAdjusting(false);

         table.repaint();
      }
   } //setEvents


   /**
    *  Removes the handler events queued for a single file event.
    *
    * @param fe the FileEvent instance whose handler events are removed
    */
   protected void removeHandlerEvent(FileEvent fe)
   {
      if (fe != null)
      {
         removeHandlerEvents(new FileEvent[]{fe});
      }
   } //removeHandlerEvent


   // removes a handler event
   protected void removeHandlerEvents(FileEvent[] events)
   {
      // find our event in the queue
      NodeEvent[] peq = getPeerMenuAPI().getHandlerEvents(getUID(), TransferNode.class);

      ArrayList removeList = new ArrayList();
      for (int i = 0; i < events.length; i++)
      {
         if (events[i] == null)
         {
            continue;
         }
         NodeEvent nodeEvent = null;
         for (int j = 0; j < peq.length; j++)
         {
            // Only the first queued event that matches each file is removed, matched by filename.
            // An external invitation with an empty name is matched by equality instead.
            if (peq[j].getData() instanceof TransferWrapper)
            {
               if (Toolbox.filenameEquals(((TransferWrapper)peq[j].getData()).filename, events[i].getFilename()))
               {
                  nodeEvent = peq[j];
                  break;
               }
            }
            else if (peq[j].getData() instanceof ExternalFileInvitation)
            {
               ExternalFileInvitation efi = (ExternalFileInvitation)peq[j].getData();
               if (efi.getName().length() == 0)
               {
                  if (efi.equals(events[i].getExternalFileInvitation()))
                  {
                     nodeEvent = peq[j];
                     break;
                  }
               }
               else if (Toolbox.filenameEquals(efi.getName(), events[i].getFilename()))
               {
                  nodeEvent = peq[j];
                  break;
               }
            }
         } // End for all peer queue events

         // if we found the item in our list then remove it from the PeerEventQueue
         if (nodeEvent != null)
         {
            removeList.add(nodeEvent);
         }
      } // End for all passed events
      NodeEvent[] removeEvents = new NodeEvent[removeList.size()];
      for (int i = 0; i < removeEvents.length; i++) 
      {
         removeEvents[i] = (NodeEvent)removeList.get(i);
      }
      // The remove call and the flash update run even when nothing matched.
      getPeerMenuAPI().removeEvent(removeEvents);
      updateTabFlash();
   } //removeHandlerEvents


   /**
    *  Runs through a group of events and stops their transfer, then removes the
    *  inactive events from the table.
    *
    * @param fe the files to stop
    */
   protected void stopEvents(FileEvent[] fe, boolean forceRemove, boolean delete, boolean removeNow)
   {
      // ignore the transfer if we have no fe's to stop
      if (fe == null)
      {
         return;
      }
      else if (fe.length == 0)
      {
         return;
      }

      // remove all handler events for this event
      removeHandlerEvents(fe);

      // stop each event
      updateBusy(true);
      for (int i = 0; i < fe.length; i++)
      {
         stopEventInternal(fe[i], forceRemove, delete, removeNow, false);
      }
      fileTableModel.removeInactive();

      // animate the table entirely if it exists
      SWOP.go(new SWOP[]{new SWOP(15, table, null),
                         new SWOP(9, table, null)}, false);

      updateBusy(false);
   } //stopEvents


   /**
    * Stops the transfer of a single event.
    *
    * @param fe the file to stop
    */
   protected void stopEvent(FileEvent fe, boolean forceRemove, boolean delete, boolean removeNow)
   {
      if (fe == null)
      {
         return;
      }

      // remove any handler events for this file event
      if (!fe.isSender())
      {
         removeHandlerEvent(fe);
      }

      // stop an individual event
      stopEventInternal(fe, forceRemove, delete, removeNow, true);
   } //stopEvent


   // internal method for stopping and event (one instance)
   private void stopEventInternal(FileEvent event, boolean forceRemove,
         boolean delete, boolean removeNow, boolean single)
   {
      if (event != null)
      {
         // Active state is captured before stopping because stopping can change it. The registry
         // path below is released only for receivers that were active at entry.
         boolean wasActive = event.isActive();
         // forceRemove removes the event from the start; without it, only an event whose absolute
         // status is 2 is removed.
         boolean remove = forceRemove; // remove the object from the table

         if (delete)
         {
            event.setReason(FileEvent.FAIL_CANCEL);
         }
         // Without an external handler, the local file manager stops the transfer. With one,
         // receivers are declined or cancelled through the handler, and senders are only marked.
         if (getExternalFileHandler() == null)
         {
            transferController.getFileManager().stopLocalEvent(event, true);
         }
         else
         {
            // notify the external handler that the transfer has been cancelled/closed
            if (!event.isSender())
            {
               if (event.getAbsoluteStatus() == FileEvent.STATUS_RECEIEVE_REQUEST)
               {
                  externalFileHandler.declineReceiveFile(getUID(), event);
               }
               else
               {
                  externalFileHandler.cancelReceiveFile(getUID(), event);
               }
            }
            else
            {
               event.setReason(FileEvent.FAIL_LOST_CONNECT);
               event.setStatus(FileEvent.STATUS_FAILED);
            }
         }

         // events with absolute status 14 are marked as cancelled
         if (event.getAbsoluteStatus() == FileEvent.STATUS_RECONNECTING)
         {
            event.setReason(FileEvent.FAIL_CONNECT);
            event.setStatus(FileEvent.STATUS_FAILED);
         }

         if (event.getAbsoluteStatus() == FileEvent.STATUS_SEND_REQUEST && !forceRemove)
         {
            event.setStatus(FileEvent.STATUS_DECLINED);
         }
         else if (event.getAbsoluteStatus() == FileEvent.STATUS_RECEIEVE_REQUEST && !forceRemove)
         {
            remove = true;
         }

         // remove the file event from the table
         if (remove)
         {
            // Without removeNow, the event stays in the table marked with reason 3 and status 10,
            // and stopEvents later clears it with removeInactive.
            if (removeNow)
            {
               fileTableModel.removeEvent(event, single);
            }
            else
            {
               event.setReason(FileEvent.FAIL_CANCEL);
               event.setStatus(FileEvent.STATUS_FAILED);
            }
         }

         // inform the table we're doing a removal (animated or otherwise) if this is an individual event
         if (single)
         {
            new SWOP(15, table, null, true).go();
            if (!remove)
            {
               new SWOP(9, table, null, true).go();
            }
         }

         // unregister this event if it is on the local client
         if (!event.isSender() && wasActive)
         {
            // This must resolve to the same path startDownload registered, or the registry entry
            // is never released.
            FileRegistry.releasePath(computeLocalPath(event, getPeerNode()));
         }
      }
   } //stopEventInternal


} //end of FileTransferPanel
