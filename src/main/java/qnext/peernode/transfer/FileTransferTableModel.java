package qnext.peernode.transfer;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

/**
 * One column of FileEventCellValues over the panel's FileEventList. An empty list shows one
 * drag-hint row.
 */
public final class FileTransferTableModel extends AbstractTableModel
{
   private FileTransferPanel panel;

   public FileTransferTableModel(FileTransferPanel panel)
   {
      this.panel = panel;
      panel.fileTableModel.setTableModel(this);
   } //FileTransferTableModel


   public int getRowCount()
   {
      return Math.max(1, panel.fileTableModel.size());
   } //getRowCount


   public int getColumnCount()
   {
      return 1;
   } //getColumnCount


   public Class getColumnClass(int column)
   {
      return FileEventCellValue.class;
   } //getColumnClass


   public Object getValueAt(int row, int column)
   {
      return new FileEventCellValue((FileEvent)panel.fileTableModel.get(row));
   } //getValueAt


   // fires a row insert or delete (TableModelEvent types); row -1 refreshes every row. The first
   // row replaces the drag-hint row and the last one gives it back.
   protected void rowChanged(int row, int type)
   {
      if (row < 0)
      {
         fireTableDataChanged();
      }
      else if (panel.fileTableModel.size() == (type == TableModelEvent.INSERT ? 1 : 0))
      {
         fireTableRowsUpdated(0, 0);
      }
      else
      {
         fireTableChanged(new TableModelEvent(this, row, row, TableModelEvent.ALL_COLUMNS, type));
      }
   } //rowChanged

} //end of FileTransferTableModel
