package qnext.peernode.transfer;

import com.qnext.utility.Toolbox;

/**
 * <p>Title: FileListParser.java</p>
 * <p>Description: reads back the compact file list notation that FileListLog writes.</p>
 */

public final class FileListParser {

  protected int count = 0;

  protected String[] filenames;

  protected String[] destPaths;

  protected long[] sizes;

  /**
   * <p>Construct a <code>FileListParser</code>.</p>
   *
   * @param pathText <code>String</code> the path lines: a path, then its number
   * @param destPathText <code>String</code> the destination path lines
   */

  protected FileListParser(String pathText, String destPathText) {
    String[] pathLines = pathText.split("\n");
    String[] valueLines = destPathText == null ? new String[0] : destPathText.split("\n", -1);
    count = pathText.length() == 0 ? 0 : pathLines.length / 2;
    filenames = new String[count];
    destPaths = new String[count];
    sizes = new long[count];
    String lastDirectory = "";
    String lastValue = "";
    for (int i = 0; i < count; i++) {
      String path = Toolbox.replaceAll(pathLines[i * 2], "&#x0A;", "\n");
      // "*name" stands for a file in the same directory as the previous path.
      if (path.startsWith("*") && lastDirectory.length() > 0) {
        path = lastDirectory + path.substring(1);
      } //end if
      lastDirectory = path.substring(0, path.lastIndexOf("/") + 1);
      filenames[i] = path;
      sizes[i] = Long.parseLong(pathLines[i * 2 + 1].trim());
      // "*" repeats the previous value.
      String value = i < valueLines.length ? valueLines[i] : FileTransferPanel.NULL_MARKER;
      if (!value.equals("*")) {
        lastValue = value;
      } //end if
      destPaths[i] = lastValue.equals(FileTransferPanel.NULL_MARKER) ? null
          : Toolbox.replaceAll(lastValue, "&#x0A;", "\n");
    } //end for
  } // end constructor

} // end FileListParser
