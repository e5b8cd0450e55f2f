/*
 * Accepts drags that carry a file list, as copies, and rejects all others. On drop it reads the
 * dropped files and passes them, with the panel's UID, to the object panel.getContactSubscriber()
 * returns (cast to TransferNode) through dropData. It then reports to the drag source whether the
 * drop completed.
 */
package qnext.peernode.transfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.util.List;

/**
 * Takes files dropped on the transfer tab and sends them like a drop on the contact.
 */
public final class FileDropTarget extends DropTarget
{
   private FileTransferPanel panel;

   public FileDropTarget(FileTransferPanel panel)
   {
      this.panel = panel;
   } //FileDropTarget


   public void dragEnter(DropTargetDragEvent dtde)
   {
      // Entering uses the same flavor test as every later move, so a drag is judged the same way
      // from its first event.
      dragOver(dtde);
   } //dragEnter


   public void dragOver(DropTargetDragEvent dtde)
   {
      if (dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
      {
         dtde.acceptDrag(DnDConstants.ACTION_COPY);
      }
      else
      {
         dtde.rejectDrag();
      }
   } //dragOver


   public void drop(DropTargetDropEvent dtde)
   {
      if (!dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
      {
         dtde.rejectDrop();
         return;
      }
      // The drop is accepted before the transferable's data is read, as AWT drag and drop
      // requires.
      dtde.acceptDrop(DnDConstants.ACTION_COPY);
      try
      {
         List files = (List)dtde.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
         ((TransferNode)panel.getContactSubscriber()).dropData(panel.getUID(), files);
         dtde.dropComplete(true);
      }
      catch (Exception e)
      {
         e.printStackTrace();
         // A failure while reading the data or handing it on marks the drop as not completed.
         dtde.dropComplete(false);
      }
   } //drop

} //end of FileDropTarget
