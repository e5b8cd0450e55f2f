/*
 * Opens a local file through PeerMenuAPI.openFile, either at once through launch or after a
 * skinned CONFIRM_VIEW dialog built by show. show fills the dialog's message from the
 * ft.confirm.view string and keeps the dialog. parseAction, the skin's action callback, later
 * closes that dialog and, on Open, launches the file. dialog is set only in show, so parseAction
 * relies on show having run first.
 */
package qnext.peernode.transfer;

import com.qnext.skin.ApplicationCallback;
import com.qnext.skin.InstanceLabel;
import com.qnext.skin.InstanceQuery;
import com.qnext.skin.Skin;
import com.qnext.skin.SkinApplication;
import com.qnext.utility.Toolbox;

import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFrame;

import qnext.services.api.PeerMenuAPI;

/**
 * Opens a local file through the host, after asking (frame CONFIRM_VIEW) when shown.
 */
public final class FileViewLauncher implements ApplicationCallback
{
   private PeerMenuAPI api;
   private JFrame frame;
   private String path;
   private JDialog dialog = null;

   public FileViewLauncher(PeerMenuAPI api, JFrame frame, String path)
   {
      this.api = api;
      this.frame = frame;
      this.path = path;
   } //FileViewLauncher


   // opens the file
   public void launch()
   {
      api.openFile(path);
   } //launch


   // asks first, then opens the file on Open
   public void show()
   {
      Skin.validateThread();
      Skin skin = api.skin.getSkin();
      SkinApplication app = new SkinApplication();
      try
      {
         // If the skin frame cannot be built, the error is printed and no dialog appears.
         app.initializeSkin(skin, this, "CONFIRM_VIEW", true, true);
      }
      catch (Exception e)
      {
         e.printStackTrace();
         return;
      }
      InstanceLabel message = (InstanceLabel)app.getSkinContentPane().findComponent(
         "CONFIRM_VIEW.message", InstanceLabel.class);
      // %1 is replaced by the file's name alone; for example, the path /tmp/a/report.pdf gives
      // report.pdf.
      message.setText(Toolbox.replaceAll(skin.findStringTableEntry("ft.confirm.view"), "%1",
         new File(path).getName()));

      dialog = TransferOptionsDialog.createDialog(frame, app);
      dialog.setVisible(true);
   } //show


   public void parseAction(InstanceQuery item, String[] tokens, int tokenCount)
   {
      // The action name is the last token.
      String action = tokens[tokenCount - 1];
      if (action.equals("open") || action.equals("cancel"))
      {
         // Both open and cancel close the dialog, and open closes it before the file is opened.
         dialog.dispose();
      }
      if (action.equals("open"))
      {
         launch();
      }
   } //parseAction


   /**
    * Property changes from the skin are ignored.
    */
   public void propertyChange(String property, Object value)
   {
   } //propertyChange

} //end of FileViewLauncher
