package qnext.peernode.transfer;

import qnext.services.api.PeerMenuAPI;

/**
 * <p>Title: FileTransferMenu.java</p>
 * <p>Description: a simple session based storage namespace.</p>
 */

public final class FileTransferMenu {

  /**
   * stores configuration type data.
   */

  private PeerMenuAPI menuApi = null;

  /**
   * the local file transfer options.
   */

  protected TransferEntryList options = null;

  /**
   * <p>Construct a <code>FileTransferMenu</code>.</p>
   *
   * @param menuApi <code>PeerMenuAPI</code>
   */

  public FileTransferMenu(PeerMenuAPI menuApi) {
    this.menuApi = menuApi;
    initOptions();
  } // end constructor

  /**
   * <p>Accesses the key used to store the options in the instance data of the peer
   * menu.</p>
   *
   * @return String the key of the options.
   */

	private String getOptionKey() {
		// A fixed key, so every instance reads and writes the same instance-data slot.
		return "External:Protocol:File:Local:Option";
	} // end getOptionKey

	/**
	 * <p>Stores the transfer options in the instance data of the peer menu.</p>
	 */

	public void saveOptions() {
		// Stores the current options object under the key.
		menuApi.setInstanceData(getOptionKey(), options, false);
	} // end saveOptions

  /**
   * <p>Loads the file transfer options from the saved instance data and stores
   * them back.</p>
   */

  private void initOptions() {
    options = new TransferEntryList();
    // Loaded from saved data, then stored straight back, so the key holds this instance's list
    // from construction on.
    options.loadFrom(menuApi.getInstanceData(getOptionKey()));
    menuApi.setInstanceData(getOptionKey(), options, false);
  } // end initOptions

} // end FileTransferMenu
