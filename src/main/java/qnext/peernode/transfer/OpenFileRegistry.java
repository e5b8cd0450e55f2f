package qnext.peernode.transfer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * <p>Title: OpenFileRegistry.java</p>
 * <p>Description: records the files that are currently open for writing. A
 * second stream on any of these files is refused.</p>
 */

public final class OpenFileRegistry {

  /**
   * The list of open files for the entire session.
   */

  private static final List openFiles = Collections.synchronizedList(new ArrayList());

  /**
   * <p>Opens a <code>BufferedOutputStream</code> on the given File, or returns null
   * if another stream has open writes on the file.</p>
   *
   * @param file <code>File</code>
   * @return BufferedOutputStream
   * @exception Exception <code>SecurityException</code> or <code>IOException</code>
   */

  protected static BufferedOutputStream openFileStream(File file) throws Exception {
    try {
      // The check and the add are done under the list's lock, so two threads cannot both open the
      // same file.
      synchronized(openFiles){
        // Backslashes become slashes so one file always matches the same registry entry.
        String filePath = file.getAbsolutePath().replace('\\', '/');
        if (openFiles.contains(filePath)) {
          return null;
        } else {
          // Opened for appending, so a resumed transfer writes after the existing bytes.
          BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file, true));
          openFiles.add(filePath);
          return out;
        }
      }
    } //end try
    catch (Exception e){
      // A failed open also returns null, the same as a file that is already open.
      e.printStackTrace();
    } //end catch
    return null;
  } // end openFileStream

  /**
   * removes an open file from the list of open files
   *
   * @param absolutePath a String with the absolute path of the file
   */

  protected static void unregisterOpenFile(String absolutePath) {
    // A null path is ignored; the path is normalised the same way as in openFileStream.
    if(absolutePath != null){
      String filePath = absolutePath.replace('\\', '/');
      try{
        openFiles.remove(filePath);
      }
      catch(Exception e){
        e.printStackTrace(); //No reason to stop other processing if needed.
      }
    }
  } // end unregisterOpenFile

} // end OpenFileRegistry
