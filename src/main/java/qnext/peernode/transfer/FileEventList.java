package qnext.peernode.transfer;

import com.qnext.utility.Toolbox;

import java.util.ArrayList;

import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;

import qnext.services.peernode.PeerNodeWrapper;

/**
 * The rows of a FileTransferPanel, newest at the top. A row in the list is ready and counted in
 * the panel's stats (rows, finished, waiting, active); removal takes it out of both.
 */
public final class FileEventList
{
   private FileTransferPanel panel;
   private ArrayList events = new ArrayList();
   private ArrayList listeners = new ArrayList();
   private FileTransferTableModel tableModel = null;

   public FileEventList(FileTransferPanel panel)
   {
      this.panel = panel;
   } //FileEventList


   // the table model told of every change
   synchronized void setTableModel(FileTransferTableModel tableModel)
   {
      this.tableModel = tableModel;
   } //setTableModel


   public synchronized void addListener(TransferCellStyle listener)
   {
      listeners.add(listener);
   } //addListener


   public synchronized Object get(int index)
   {
      // out of range (the drag-hint row) answers null
      return (index >= 0 && index < events.size()) ? events.get(index) : null;
   } //get


   public synchronized int size()
   {
      return events.size();
   } //size


   public synchronized int indexOf(FileEvent event)
   {
      return events.indexOf(event);
   } //indexOf


   public synchronized Object[] snapshot()
   {
      return events.toArray();
   } //snapshot


   // adds an event at the top
   public synchronized void add(FileEvent event)
   {
      events.add(0, event);
      count(event, 1);
      fireChanged(null, 0, TableModelEvent.INSERT);
   } //add


   // removes an event; rows go at once, animated or not
   public synchronized void removeEvent(FileEvent event, boolean animate)
   {
      int row = events.indexOf(event);
      if (row >= 0)
      {
         events.remove(row);
         count(event, -1);
         fireChanged(event, row, TableModelEvent.DELETE);
      }
   } //removeEvent


   // removes the rows a stop left for removal (failed with reason 3)
   public synchronized void removeInactive()
   {
      for (int i = events.size() - 1; i >= 0; i--)
      {
         FileEvent event = (FileEvent)events.get(i);
         if (event.getAbsoluteStatus() == FileEvent.STATUS_FAILED && event.getReason() == FileEvent.FAIL_CANCEL)
         {
            removeEvent(event, false);
         }
      }
   } //removeInactive


   // returns the newest active row for the file, else the newest one
   public FileEvent findByFilename(String filename, String destPath, boolean sender)
   {
      Object[] items = snapshot();
      FileEvent found = null;
      for (int i = 0; i < items.length; i++)
      {
         FileEvent event = (FileEvent)items[i];
         if (event.isSender() == sender && Toolbox.filenameEquals(event.getFilename(), filename) &&
            Toolbox.filenameEquals(event.getDestinationPath(), destPath))
         {
            if (event.isActive())
            {
               return event;
            }
            if (found == null)
            {
               found = event;
            }
         }
      }
      return found;
   } //findByFilename


   // returns the newest row whose local file is path (senders: the send path)
   public FileEvent findByPeerPath(PeerNodeWrapper peer, String path, boolean sender)
   {
      Object[] items = snapshot();
      for (int i = 0; i < items.length; i++)
      {
         FileEvent event = (FileEvent)items[i];
         if (event.isSender() == sender && Toolbox.filenameEquals(path,
            sender ? event.getSendPath() : panel.getLocalPath(event, peer)))
         {
            return event;
         }
      }
      return null;
   } //findByPeerPath


   // counts an event in (1) or out (-1) of the panel's stats; only counted events take status
   private void count(FileEvent event, int sign)
   {
      synchronized (event)
      {
         event.setReady(sign > 0);
         boolean active = event.isActive();
         boolean processing = event.isProcessing();
         panel.addStats(sign, active ? 0 : sign, (active && !processing) ? sign : 0,
            processing ? sign : 0);
      }
   } //count


   // tells the listeners (of a removal) and the table on the UI thread; off it the row may have
   // moved by then, so the whole table is refreshed
   private void fireChanged(final FileEvent removed, int row, final int type)
   {
      final Object[] targets = listeners.toArray();
      final FileTransferTableModel model = tableModel;
      final int first = SwingUtilities.isEventDispatchThread() ? row : -1;
      Runnable r = new Runnable()
                   {
                      public void run()
                      {
                         for (int i = 0; removed != null && i < targets.length; i++)
                         {
                            ((TransferCellStyle)targets[i]).clearHyperlinks(removed, false);
                         }
                         if (model != null)
                         {
                            model.rowChanged(first, type);
                         }
                      }
                   };
      if (first >= 0)
      {
         r.run();
      }
      else
      {
         Toolbox.invokeLater(r);
      }
   } //fireChanged

} //end of FileEventList
