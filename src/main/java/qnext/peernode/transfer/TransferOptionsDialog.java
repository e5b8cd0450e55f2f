/*
 * Builds the file transfer options window from a skin frame and shows it as a modal dialog over
 * the application frame. The window's sound and visitor auto-accept boxes are filled from the
 * node's active configuration, and its file-count spinner from the static concurrency limit. The
 * skin reports button actions to parseAction, which reads the controls it finds through fields
 * that showDialog sets, so showDialog must run before any action arrives.
 */
package qnext.peernode.transfer;

import com.qnext.skin.ApplicationCallback;
import com.qnext.skin.InstanceCheckBox;
import com.qnext.skin.InstanceQuery;
import com.qnext.skin.InstanceSpinner;
import com.qnext.skin.Skin;
import com.qnext.skin.SkinApplication;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * The file transfer options (frame PN_FILE_TRANSFER.PROPERTIES): sound, auto-accept from
 * visitors and the number of files received at once.
 */
public final class TransferOptionsDialog implements ApplicationCallback
{
   private TransferNode node;
   private SkinApplication frame;
   /**
    * Set by showDialog and disposed by parseAction on "ok" or "cancel".
    */
   private JDialog dialog = null;
   private InstanceCheckBox soundBox = null;
   private InstanceCheckBox visitorsBox = null;
   private InstanceSpinner filesSpinner = null;

   public TransferOptionsDialog(TransferNode node, SkinApplication frame)
   {
      this.node = node;
      this.frame = frame;
   } //TransferOptionsDialog


   public void show()
   {
      showDialog();
   } //show


   // shows the options modally over the frame
   public void showDialog()
   {
      Skin.validateThread();
      SkinApplication app = new SkinApplication();
      try
      {
         // Passing this as the callback is how the skin's "ok" and "cancel" actions reach
         // parseAction.
         app.initializeSkin(node.getPeerMenuAPI().skin.getSkin(), this,
            "PN_FILE_TRANSFER.PROPERTIES", true, true);
      }
      catch (Exception e)
      {
         e.printStackTrace();
         // On a failed load no dialog is shown.
         return;
      }
      soundBox = (InstanceCheckBox)app.getSkinContentPane().findComponent(
         "PN_FILE_TRANSFER.PROPERTIES.sound", InstanceCheckBox.class);
      visitorsBox = (InstanceCheckBox)app.getSkinContentPane().findComponent(
         "PN_FILE_TRANSFER.PROPERTIES.visitors", InstanceCheckBox.class);
      filesSpinner = (InstanceSpinner)app.getSkinContentPane().findComponent(
         "PN_FILE_TRANSFER.PROPERTIES.files", InstanceSpinner.class);

      TransferConfiguration config = node.getActiveConfigurationParameters();
      soundBox.setSelected(config.isSoundEnabled());
      visitorsBox.setSelected(config.isAutoAccept());
      // The spinner shows the static limit, which is shared by every configuration rather than
      // stored on this node's.
      filesSpinner.setValue(Integer.valueOf(TransferConfiguration.getMaxConcurrentTransfers()));

      dialog = createDialog(frame.getFrame(), app);
      // A modal dialog's setVisible(true) returns only after parseAction disposes it.
      dialog.setVisible(true);
   } //showDialog


   // moves a skin frame's content into a modal dialog over owner and disposes the skin frame
   static JDialog createDialog(JFrame owner, SkinApplication app)
   {
      // The dialog is modal (third argument) and takes the skin frame's title.
      JDialog dialog = new JDialog(owner, app.getTitle(), true);
      // adding the content pane takes it out of the skin frame
      dialog.getContentPane().add(app.getSkinContentPane());
      // The skin frame is disposed only after its content has moved, so the controls found earlier
      // stay live inside the dialog.
      app.dispose();
      dialog.pack();
      dialog.setLocationRelativeTo(owner);
      return dialog;
   } //createDialog


   public void parseAction(InstanceQuery item, String[] tokens, int tokenCount)
   {
      // Only the last token names the action.
      String action = tokens[tokenCount - 1];
      if (action.equals("ok"))
      {
         TransferConfiguration config = node.getActiveConfigurationParameters();
         config.setSoundEnabled(soundBox.isSelected());
         config.setAutoAccept(visitorsBox.isSelected());
         // The spinner value is read as a Number, so any numeric model value is accepted; its
         // intValue becomes the new global limit.
         TransferConfiguration.setMaxConcurrentTransfers(((Number)filesSpinner.getValue()).intValue());
      }
      // Any other action leaves the dialog open.
      if (action.equals("ok") || action.equals("cancel"))
      {
         dialog.dispose();
      }
   } //parseAction


   public void propertyChange(String property, Object value)
   {
   } //propertyChange

} //end of TransferOptionsDialog
