package qnext.peernode.transfer;

import com.qnext.utility.Toolbox;

/**
 * <p>Title: FileListLog.java</p>
 * <p>Description: an internal aid that composes the text
 * filelist into a compact notation that saves on bytes.</p>
 */

public final class FileListLog {

  /**
   * buffers the path and number of each entry.
   */

  StringBuffer pathBuffer = new StringBuffer();

  /**
   * buffers the destination path of each entry.
   */

  StringBuffer destPathBuffer = new StringBuffer();

  /**
   * the last directory.
   */

  String lastDirectory = "";

  /**
   * the last value that was written.
   */

  String lastValue = "";

  /**
   * <p>Cut down on repeats of the same elements to save on network traffic.</p>
   *
   * @param path <code>String</code>
   * @param destPath <code>String</code>
   * @param size <code>long</code>
   */

  protected void appendEntry(String path, String destPath, long size) {
    String newDir = "";
    int lastPathIndex = path.lastIndexOf("/");
    if (lastPathIndex >= 0){
      // The directory keeps its trailing slash, e.g. "a/b/c.txt" gives "a/b/".
      newDir = path.substring(0,lastPathIndex+1);
    } else {
      newDir = "";
    } //end else
    String newPath = path;
    // A path in the same directory as the last one is shortened to "*" plus its file name, e.g.
    // "a/b/d.txt" becomes "*d.txt"; paths without a directory are never shortened.
    if(newDir.equals(lastDirectory) && lastDirectory.length() > 0){
      newPath = "*" + path.substring(lastDirectory.length());
    } //end if

    // Newlines inside a value are escaped so each entry stays on its own lines: path, then size.
    pathBuffer.append(Toolbox.replaceAll(newPath, "\n", "&#x0A;") +
                      "\n" + size + "\n");
    lastDirectory = newDir;
    // A null destination is written as "&null;", so it differs from the empty string.
    String currentValue = destPath == null ? FileTransferPanel.NULL_MARKER : Toolbox.replaceAll(destPath, "\n", "&#x0A;");
    // A destination equal to the previous one is written as a single "*".
    String writeValue = currentValue.equals(lastValue) ? "*" : currentValue;
    destPathBuffer.append(writeValue + "\n");
    lastValue = currentValue;
  } // end appendEntry

  /**
   * <p>Accesses the generated path text.</p>
   *
   * @return String
   */

  protected String getPathText(){
    return pathBuffer.toString();
  } // end getPathText

  /**
   * <p>Accesses the generated destination path text.</p>
   *
   * @return String
   */

  protected String getDestPathText(){
    return destPathBuffer.toString();
  } // end getDestPathText

} // end FileListLog
