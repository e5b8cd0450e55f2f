package qnext.peernode.transfer;

/**
 * The value of a transfer table cell: one FileEvent, or null for the drag-hint row of an empty
 * table.
 */
public final class FileEventCellValue
{
   private FileEvent event;

   public FileEventCellValue(FileEvent event)
   {
      this.event = event;
   } //FileEventCellValue


   public FileEvent getEvent()
   {
      return event;
   } //getEvent

} //end of FileEventCellValue
