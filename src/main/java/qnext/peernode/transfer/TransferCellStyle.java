package qnext.peernode.transfer;

/**
 * Told by the FileEventList when a row goes, so the links painted for it are dropped.
 */
public interface TransferCellStyle
{
   public void clearHyperlinks(FileEvent event, boolean appending);
} //end of TransferCellStyle
