/*
 * Paints each row of a file-transfer table as a custom cell with an icon, status text lines, a
 * progress bar and clickable text links, and turns link clicks and right-click menus into transfer
 * actions on the owning panel. getTableCellRendererComponent stores the row's value, and
 * paintComponent then picks a row painter by the event's status. Each painter draws its lines
 * through one shared StyleLabel and records that line's link rectangles for the event in
 * hyperlinkMap. The mouse handlers hit-test those stored rectangles to track hover and press
 * state, repaint the affected cell and run the link's action word. Popup menu items carry their
 * events as a client property for actionPerformed, and computeRowHeight must run before painting
 * because it sets the width of the link column.
 */
package qnext.peernode.transfer;

import com.qnext.skin.InstanceMenu;
import com.qnext.skin.InstanceMenuItem;
import com.qnext.skin.InstanceTable;
import com.qnext.skin.Skin;
import com.qnext.skin.SkinMenu;
import com.qnext.skin.SkinPopupMenu;
import com.qnext.skin.StyleLabel;
import com.qnext.utility.Toolbox;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Hashtable;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Cell renderer for the table.
 */
public final class FileTransferCellRenderer extends DefaultTableCellRenderer implements TransferCellStyle, MouseListener, MouseMotionListener, ActionListener {
    //================================================================================
    // constants
    //--------------------------------------------------------------------------------

    protected static final String FILE_EVENT_LIST_KEY = "FileEventList";

    /**
     * Menu item IDs handed to the skin menu when items are built and read back in actionPerformed
     * to pick the action. Items for one event use 100 to 108 and items for the whole selection use
     * 110 to 115; each value must stay distinct.
     */
    private static final int MENU_ACCEPT_SINGLE = 100;
    private static final int MENU_DECLINE_SINGLE = 101;
    private static final int MENU_SAVE_AS_SINGLE = 102;
    private static final int MENU_PAUSE_SINGLE = 103;
    private static final int MENU_RESUME_SINGLE = 104;
    private static final int MENU_REMOVE_SINGLE = 105;
    private static final int MENU_CANCEL_SINGLE = 106;
    private static final int MENU_OPEN_SINGLE = 107;
    private static final int MENU_OPEN_FOLDER_SINGLE = 108;
    private static final int MENU_ACCEPT_ALL = 110;
    private static final int MENU_DECLINE_ALL = 111;
    private static final int MENU_PAUSE_ALL = 112;
    private static final int MENU_RESUME_ALL = 113;
    private static final int MENU_REMOVE_ALL = 114;
    private static final int MENU_CANCEL_ALL = 115;

    // column placements
    private static final int ICON_DIM = 32;
    /**
     * LINE_ONE to LINE_THREE are the user objects that tag a painted line's hyperlinks, with 0
     * meaning a line whose links are not hit-tested; hover matching compares them with the hovered
     * link's user object.
     */
    private static final int LINE_THREE = 3;
    private static final int LINE_TWO = 2;
    /**
     * Horizontal gap in pixels between the end of the text column and the start of the right-hand
     * link column.
     */
    private static final int LINK_COLUMN_GAP = 32;
    /**
     * Model column read for a row's cell value in hit tests and popup selection, and the column
     * whose cell rectangle is repainted.
     */
    private static final int EVENT_COLUMN = 0;
    /**
     * Y_TOP to Y_LOWER are indices 3 to 7 into the points array built in paintComponent, after the
     * x positions at indices 0 to 2; they are indices, not pixel values.
     */
    private static final int Y_TOP = 3;
    private static final int Y_MIDDLE = 4;
    private static final int Y_BOTTOM = 5;
    private static final int Y_UPPER = 6;
    private static final int Y_LOWER = 7;
    private static final int LINE_ONE = 1;

    //================================================================================
    // members
    //--------------------------------------------------------------------------------

    private FileEventCellValue cellValue;
    /**
     * One label reused to paint every line of every row; storeHyperlinks reads back the links it
     * last painted, so each paint must be followed by its store before the next setText.
     */
    private StyleLabel styledLabel = new StyleLabel();
    /**
     * Width of the localized action template in the current font, set by computeRowHeight and used
     * to reserve room for the link column; it stays 0 until that method runs.
     */
    private int linkWidth = 0;
    /**
     * Static insets shared by all instances: cellPadding pads the drag hint and noPadding is used
     * for every status line.
     */
    private static Insets cellPadding = new Insets(1, 6, 1, 6);
    private static Insets noPadding = new Insets(0, 0, 0, 0);

    /**
     * Localized texts loaded once in the constructor; many carry %1, %2 or %3 placeholders that
     * are filled with file names, sizes, rates or times when a row is painted.
     */
    private String dragHint;
    private String bytesUnit;
    private String kbUnit;
    private String mbUnit;
    private String bpsUnit;
    private String kbpsUnit;
    private String mbpsUnit;
    private String actionTemplate;
    private String openAction;
    private String cancelAction;
    private String removeAction;
    private String acceptFilename;
    private String acceptOptions;
    private String acceptOptionsEim;
    private String sendFilename;
    private String sendOptions;
    private String declineOptions;
    private String failedSendFilename;
    private String failedReceiveFilename;
    private String failedGeneric;
    private String failedFile;
    private String failedConnection;
    private String failedSecurity;
    private String failedLostConnect;
    private String failedDeclined;
    private String failedCancelled;
    private String failedLocalCancel;
    private String failedAutoacceptSkip;
    private String completeSendFilename;
    private String completeReceiveFilename;
    private String completeOptions;
    private String statusSendFilename;
    private String statusReceiveFilename;
    private String statusConnectingOptions;
    private String statusNegotiatingOptions;
    private String statusQueuedOptions;
    private String statusReconnectingOptions;
    private String sendingFilename;
    private String sendingOptions;
    private String sendingOptionsEim;
    private String receivingFilename;
    private String receivingOptions;
    private String receivingOptionsEim;
    private String sendingPausedFilename;
    private String sendingPausedOptions;
    private String receivingPausedFilename;
    private String receivingPausedOptions;
    private String sendingRemotePausedFilename;
    private String sendingRemotePausedOptions;
    private String receivingRemotePausedFilename;
    private String receivingRemotePausedOptions;
    private String timeRemainingLabel;
    private String timeLt10s;
    private String timeLt30s;
    private String timeLt1m;
    private String time1m;
    private String timeXm;
    private String timeHm;
    private String timeCalculating;
    private Color progressLineColor;
    private Color progressFillColor;
    private Color progressBarColor;

    // maps each file event to the hyperlinks painted for it, for hit testing
    private Hashtable hyperlinkMap = new Hashtable();

    /**
     * Link currently under the pointer, or null; it is rebuilt by every hit test and also holds
     * the row index and cell-relative point used for repaints and double-click checks.
     */
    private FileLinkHit hoverHit = null;
    /**
     * Link whose action ran on the last release; a following release of a double-click on the same
     * event and point is compared against it and runs nothing.
     */
    private FileLinkHit pressedHit = null;
    /**
     * Set by mouseEntered and cleared by mouseExited; updateHover does nothing while it is false.
     */
    private boolean mouseInside = false;
    /**
     * True between a left press on a link and the next release; painters pass it to the label so
     * the hovered link can be drawn in its pressed state.
     */
    private boolean pressed = false;
    /**
     * Table this renderer paints for and listens on; its rows, cell rectangles and selection are
     * read throughout the mouse and menu code.
     */
    private InstanceTable table;
    private FileTransferPanel parent;
    
    //================================================================================
    // constructor
    //--------------------------------------------------------------------------------
    
    protected FileTransferCellRenderer(FileTransferPanel parent, InstanceTable table) {
        // Both references are set first because every localized string and color below is read
        // through the parent's skin and the listener setup at the end works on the table.
        this.parent = parent;
        this.table = table;
        
        // get internationalized strings
        dragHint = parent.getSkinApplication().getSkin().findStringTableEntry("ft.drag");
        bytesUnit = parent.getSkinApplication().getSkin().findStringTableEntry("ft.B");
        kbUnit = parent.getSkinApplication().getSkin().findStringTableEntry("ft.KB");
        mbUnit = parent.getSkinApplication().getSkin().findStringTableEntry("ft.MB");
        bpsUnit = parent.getSkinApplication().getSkin().findStringTableEntry("ft.Bps");
        kbpsUnit = parent.getSkinApplication().getSkin().findStringTableEntry("ft.KBps");
        mbpsUnit = parent.getSkinApplication().getSkin().findStringTableEntry("ft.MBps");
        actionTemplate = parent.getSkinApplication().getSkin().findStringTableEntry("ft.action.template");
        openAction = parent.getSkinApplication().getSkin().findStringTableEntry("ft.action.open");
        cancelAction = parent.getSkinApplication().getSkin().findStringTableEntry("ft.action.cancel");
        removeAction = parent.getSkinApplication().getSkin().findStringTableEntry("ft.action.remove");
        acceptFilename = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.accept.filename");
        acceptOptions = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.accept.options");
        acceptOptionsEim = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.accept.options.eim");
        sendFilename = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.send.filename");
        sendOptions = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.send.options");
        declineOptions = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.decline.options");
        failedSendFilename = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.failed.filename.sending");
        failedReceiveFilename = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.failed.filename.receiving");
        failedGeneric = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.failed.generic");
        failedFile = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.failed.file");
        failedConnection = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.failed.connection");
        failedSecurity = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.failed.security");
        failedLostConnect = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.failed.lost.connect");
        failedDeclined = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.failed.declined");
        failedCancelled = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.failed.cancelled");
        failedLocalCancel = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.failed.local.cancel");
        failedAutoacceptSkip = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.failed.autoaccept.skip");
        completeSendFilename = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.complete.send.filename");
        completeReceiveFilename = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.complete.receive.filename");
        completeOptions = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.complete.options");
        statusSendFilename = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.status.send.filename");
        statusReceiveFilename = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.status.receive.filename");
        statusConnectingOptions = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.status.connecting.options");
        statusNegotiatingOptions = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.status.negotiating.options");
        statusQueuedOptions = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.status.queued.options");
        statusReconnectingOptions = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.status.reconnecting.options");
        sendingFilename = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.sending.filename");
        sendingOptions = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.sending.options");
        sendingOptionsEim = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.sending.options.eim");
        receivingFilename = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.receiving.filename");
        receivingOptions = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.receiving.options");
        receivingOptionsEim = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.receiving.options.eim");
        sendingPausedFilename = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.sending.paused.filename");
        sendingPausedOptions = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.sending.paused.options");
        receivingPausedFilename = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.receiving.paused.filename");
        receivingPausedOptions = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.receiving.paused.options");
        sendingRemotePausedFilename = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.sending.remote.paused.filename");
        sendingRemotePausedOptions = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.sending.remote.paused.options");
        receivingRemotePausedFilename = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.receiving.remote.paused.filename");
        receivingRemotePausedOptions = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.receiving.remote.paused.options");
        timeRemainingLabel = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.time.remaining");
        timeLt10s = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.time.lt10s");
        timeLt30s = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.time.lt30s");
        timeLt1m = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.time.lt1m");
        time1m = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.time.1m");
        timeXm = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.time.xm");
        timeHm = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.time.hm");
        timeCalculating = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.time.calculating");

        // set up progress bar colors
        progressLineColor = parent.getSkinApplication().getSkin().resolveColor("Contact.Progress.Line.Color", Color.BLACK);
        // Black is the fallback when the skin defines no such color.
        progressFillColor = parent.getSkinApplication().getSkin().resolveColor("Contact.Progress.Fill.Color", Color.BLACK);
        progressBarColor = parent.getSkinApplication().getSkin().resolveColor("Contact.Progress.Bar.Color", Color.BLACK);

        // add mouse listeners
        MouseListener[] mouseListeners = table.getMouseListeners();

        // The table's existing mouse listeners are removed, this one is added, and they are added
        // back, so this renderer is notified first; a left press on a link is then already marked
        // consumed when the other listeners receive it.
        for (int i = 0; i < mouseListeners.length; i++)
            table.removeMouseListener(mouseListeners[i]);
        table.addMouseListener(this);
        for (int i = 0; i < mouseListeners.length; i++)
            table.addMouseListener(mouseListeners[i]);

        // Motion events drive hover tracking through mouseMoved and mouseDragged.
        table.addMouseMotionListener(this);
    }

    //================================================================================
    // methods
    //--------------------------------------------------------------------------------

    private void handleMenuAction(FileEvent event, String action) {
        // Action words come from the URLs of the painted hyperlinks; a word not listed here does
        // nothing. Decline and cancel set the failure reason before sending the event, and
        // paintFailedRow later reads that reason to choose its text; remove sends with the flag
        // true, decline and cancel with false.
        if (action.equals("decline")) {
            event.setReason(FileEvent.FAIL_LOCAL_DECLINE);
            parent.sendEvent(event, false);
        }
        else if (action.equals("accept"))
            parent.startDownload(new FileEvent[] {event});
        else if (action.equals("open"))
            parent.openFile(event);
        else if (action.equals("cancel")) {
            event.setReason(FileEvent.FAIL_LOCAL_CANCEL);
            parent.sendEvent(event, false);
        }
        else if (action.equals("remove"))
            parent.sendEvent(event, true);
        else if (action.equals("pause"))
            parent.setPaused(new FileEvent[] {event}, true);
        else if (action.equals("resume"))
            parent.setPaused(new FileEvent[] {event}, false);
        else if (action.equals("saveas"))
            parent.saveAs(event);
    }

    /**
     * paintImmediately paints synchronously instead of queuing a repaint; a null rectangle from a
     * missing hit is skipped, so callers can pass a conditional result directly.
     */
    private void repaintRect(Rectangle rect) {
        // repaint area around item
        if (rect != null)
            table.paintImmediately(rect);
    }

    /**
     * Finds the stored hyperlink under the pointer: takes the row under the point, reads its value
     * from column 0, shifts the point into that cell's coordinates because link bounds are
     * recorded in cell space while painting, and returns the first stored link whose bounds
     * contain it. Returns null off every row, on a row without an event, or when no links have
     * been stored for that event. Each call builds a new FileLinkHit.
     */
    private FileLinkHit hitTest(MouseEvent e) {
        Point p;
        Rectangle rect;
        StyleLabel.HyperReference[] links;
        FileLinkHit hit = null;
        int eventIndex = table.rowAtPoint(e.getPoint());

        if (eventIndex >= 0) {
            Object item = table.getModel().getValueAt(eventIndex, EVENT_COLUMN);
            FileEvent event = item instanceof FileEventCellValue ? ((FileEventCellValue)item).getEvent() : null;

            if (event != null) {
                p = e.getPoint();
                rect = table.getCellRect(eventIndex, EVENT_COLUMN, false);
                // For example, a press at table point (120, 75) in a cell whose rectangle starts
                // at (0, 60) is tested as (120, 15).
                p.x -= rect.x;
                p.y -= rect.y;
                // These are the links stored when the event's row was last painted.
                links = (StyleLabel.HyperReference[]) hyperlinkMap.get(event);
                if (links != null) {
                    for (int i = 0; i < links.length; i++) {
                        if (links[i].getBounds().contains(p)) {
                            hit = new FileLinkHit(eventIndex, event, p, links[i]);
                            break;
                        }
                    }
                }
            }
        }
        return(hit);
    }
    
    /**
     * Refreshes the label's hover state and hoverHit. Because hitTest returns a fresh object, the
     * inequality below holds on every move over a link and fails only when both are null, so the
     * hovered cell repaints on each such move; when the hover moves between rows, both the new and
     * the old cell are repainted. The old rectangle is taken before hoverHit is replaced, since
     * its row index is lost afterwards.
     */
    private void updateHover(MouseEvent e) {
        FileLinkHit hit;
        Rectangle rect;
        Rectangle prevRect;

        if (mouseInside) {
            hit = hitTest(e);
            // The label gets the hovered link's ID, or 0 when no link is under the pointer.
            styledLabel.processMovement(table, hit == null ? 0 : hit.hyperlink.getID());
            if (hoverHit != hit) {
                rect = hit == null ? null : table.getCellRect(hit.eventIndex, EVENT_COLUMN, false);
                prevRect = hoverHit == null ? null : table.getCellRect(hoverHit.eventIndex, EVENT_COLUMN, false);
                hoverHit = hit;
                repaintRect(rect);
                repaintRect(prevRect);
            }
        }
    }
    
    /**
     * Runs a link's action on a left release that follows a left press made while a link was
     * hovered. The action word is the link's URL and goes to handleMenuAction; the hit is then
     * kept in pressedHit so the second release of a double-click can be recognized.
     */
    private void handleMouseRelease(MouseEvent e) {
        if (SwingUtilities.isLeftMouseButton(e)) {
            if (pressed && (hoverHit != null)) {
                String actionURL;
                int clickCount = e.getClickCount();

                // A double-click without moving yields a second release with click count 2 on the
                // row and at the point stored in pressedHit, even when the first click's action put
                // another link there. That release sets no action, so only the first click acts.
                // Any other release counts as a single click.
                if (pressedHit == null || pressedHit.fileEvent != hoverHit.fileEvent
                        || !pressedHit.location.equals(hoverHit.location))
                    clickCount = 1;
                // For example, the first release has click count 1 and acts; the second release of
                // a double-click on the same event and point keeps count 2, so actionURL is null
                // and nothing runs.
                actionURL = clickCount == 1 ? hoverHit.hyperlink.getURL() : null;
                pressed = false;
                // pressed is already false here, so this repaint draws the link without its
                // pressed look before the action runs.
                repaintRect(table.getCellRect(hoverHit.eventIndex, EVENT_COLUMN, false));
                if (actionURL != null) {
                    handleMenuAction(hoverHit.fileEvent, actionURL);
                    pressedHit = hoverHit;
                }
            }
        }
    
        // Cleared for every button and outcome, so a press never carries over to a later release.
        pressed = false;
    }
    
    /**
     * Handles every popup menu item. The event array travels on the item as a client property and
     * is removed right after the read, so the item holds no events afterwards. The filtering cases
     * set to null the entries the action does not apply to and pass the array on with those null
     * slots; for example, cancelling a selection of one sending and one completed transfer nulls
     * the completed one and gives the sending one the local-cancel reason.
     */
    public void actionPerformed(ActionEvent e) {
        InstanceMenuItem menuItem = (InstanceMenuItem)e.getSource();
        FileEvent[] events = (FileEvent[])menuItem.getClientProperty(FILE_EVENT_LIST_KEY);
        menuItem.putClientProperty(FILE_EVENT_LIST_KEY, null);

        // determine what callback this is and handle it
        int menuItemID = parent.getSkinApplication().getSkin().skinMenu.getMenuItemID(menuItem);

        // The ID is looked up by the skin menu for this item and matches the constant given to
        // constructMenuItem in createMenuItem or createEventMenuItem.
        switch (menuItemID) {
            // Removal applies only to inactive transfers: active entries are nulled and the rest
            // are dispatched in stop mode with the flag true, while cancel and decline pass false.
            case MENU_REMOVE_ALL:
                for (int e2 = 0; e2 < events.length; e2++)
                    if (events[e2].isActive())
                        events[e2] = null;
                parent.dispatchEvents(events, FileTransferPanel.MODE_STOP, true);
                break;

            // Each entry is tested alone by wrapping it in a one-element array, reusing the
            // predicates written for whole selections.
            case MENU_CANCEL_ALL:
                for (int e2 = 0; e2 < events.length; e2++)
                    if (!hasCancellable(new FileEvent[] {events[e2]}))
                        events[e2] = null;
                    else
                        events[e2].setReason(FileEvent.FAIL_LOCAL_CANCEL);
                parent.dispatchEvents(events, FileTransferPanel.MODE_STOP, false);
                break;

            // Only entries still waiting for acceptance are downloaded; the table selection is
            // cleared afterwards, as it also is after a decline.
            case MENU_ACCEPT_ALL:
                for (int e2 = 0; e2 < events.length; e2++)
                    if (!hasPendingOffers(new FileEvent[] {events[e2]}))
                        events[e2] = null;
                parent.startDownload(events);
                table.clearSelection();
                break;

            case MENU_DECLINE_ALL:
                for (int e2 = 0; e2 < events.length; e2++)
                    if (!hasPendingOffers(new FileEvent[] {events[e2]}))
                        events[e2] = null;
                    else
                        events[e2].setReason(FileEvent.FAIL_LOCAL_DECLINE);
                parent.dispatchEvents(events, FileTransferPanel.MODE_STOP, false);
                table.clearSelection();
                break;

            // Pause and resume share one branch: the flag is true only for the two pause IDs, and
            // the array is passed on unfiltered.
            case MENU_PAUSE_ALL:
            case MENU_PAUSE_SINGLE:
            case MENU_RESUME_ALL:
            case MENU_RESUME_SINGLE:
                parent.setPaused(events, menuItemID == MENU_PAUSE_ALL || menuItemID == MENU_PAUSE_SINGLE);
                break;

            // The single-event cases apply the same filtering as the selection cases to a
            // one-element array.
            case MENU_REMOVE_SINGLE:
                for (int e2 = 0; e2 < events.length; e2++)
                    if (events[e2].isActive())
                        events[e2] = null;
                parent.dispatchEvents(events, FileTransferPanel.MODE_STOP, true);
                break;

            case MENU_CANCEL_SINGLE:
                for (int e2 = 0; e2 < events.length; e2++)
                    if (!hasCancellable(new FileEvent[] {events[e2]}))
                        events[e2] = null;
                    else
                        events[e2].setReason(FileEvent.FAIL_LOCAL_CANCEL);
                parent.dispatchEvents(events, FileTransferPanel.MODE_STOP, false);
                break;

            case MENU_ACCEPT_SINGLE:
                for (int e2 = 0; e2 < events.length; e2++)
                    if (!hasPendingOffers(new FileEvent[] {events[e2]}))
                        events[e2] = null;
                parent.startDownload(events);
                table.clearSelection();
                break;

            case MENU_DECLINE_SINGLE:
                for (int e2 = 0; e2 < events.length; e2++)
                    if (!hasPendingOffers(new FileEvent[] {events[e2]}))
                        events[e2] = null;
                    else
                        events[e2].setReason(FileEvent.FAIL_LOCAL_DECLINE);
                parent.dispatchEvents(events, FileTransferPanel.MODE_STOP, false);
                table.clearSelection();
                break;

            // Save as, open and open folder act on the first entry, which is the single event the
            // popup was built for.
            case MENU_SAVE_AS_SINGLE:
                parent.saveAs(events[0]);
                break;

            case MENU_OPEN_SINGLE:
                parent.openFile(events[0]);
                break;

            case MENU_OPEN_FOLDER_SINGLE:
                parent.openContainingFolder(events[0]);
        }
    }

    /**
     * Builds a skin menu item wired back to this listener under actionID and attaches the events
     * it will act on, read back in actionPerformed.
     */
    private InstanceMenuItem createMenuItem(String resourceID, String defaultValue, JComponent menu, int actionID, FileEvent[] eventList) {
        InstanceMenuItem menuItem = parent.getSkinApplication().getSkin().skinMenu.constructMenuItem(resourceID, defaultValue, this, menu, actionID);

        menuItem.putClientProperty(FILE_EVENT_LIST_KEY, eventList);
        return(menuItem);
    }

    /**
     * Same as createMenuItem except that %1 in the item's text is replaced with the event's file
     * name, so the entry names the file it acts on.
     */
    private InstanceMenuItem createEventMenuItem(String resourceID, String defaultValue, JComponent menu, int actionID, FileEvent event, FileEvent[] eventList) {
        InstanceMenuItem menuItem = parent.getSkinApplication().getSkin().skinMenu.constructMenuItem(resourceID, defaultValue, this, menu, actionID);

        menuItem.setText(Toolbox.replaceAll(menuItem.getText(), "%1", event.getFilename()));
        menuItem.putClientProperty(FILE_EVENT_LIST_KEY, eventList);
        return(menuItem);
    }

    /**
     * Pattern shared by the predicates below: each returns true as soon as one non-null entry
     * qualifies, skips null entries, and returns false for an empty array or one holding only
     * nulls. Here an entry qualifies when it is an incoming offer still waiting for acceptance.
     */
    private boolean hasPendingOffers(FileEvent events[]) {
        for (int e = 0; e < events.length; e++)
            if (events[e] != null && events[e].getStatus() == FileEvent.STATUS_RECEIEVE_REQUEST)
                return(true);
        return(false);
    }

    /**
     * Pausing is offered only while the panel has no external file handler; with one set this
     * returns false for any input.
     */
    private boolean hasPausable(FileEvent events[]) {
        if (parent.getExternalFileHandler() == null)
            for (int e = 0; e < events.length; e++)
                if (events[e] != null && (events[e].getStatus() == FileEvent.STATUS_SENDING || events[e].getStatus() == FileEvent.STATUS_RECEIVING))
                    return(true);
        return(false);
    }

    /**
     * An entry qualifies when its transfer is not active.
     */
    private boolean hasRemovable(FileEvent events[]) {
        for (int e = 0; e < events.length; e++)
            if (events[e] != null && !events[e].isActive())
                return(true);
        return(false);
    }

    /**
     * An entry qualifies when its status is paused, whichever side set the pause.
     */
    private boolean hasResumable(FileEvent events[]) {
        for (int e = 0; e < events.length; e++)
            if (events[e] != null && events[e].getStatus() == FileEvent.STATUS_PAUSED)
                return(true);
        return(false);
    }

    /**
     * An entry qualifies when it is an outgoing offer not yet answered or a transfer in progress
     * in either direction.
     */
    private boolean hasCancellable(FileEvent events[]) {
        for (int e = 0; e < events.length; e++)
            if (events[e] != null && (events[e].getStatus() == FileEvent.STATUS_SEND_REQUEST
                                           || events[e].getStatus() == FileEvent.STATUS_SENDING
                                           || events[e].getStatus() == FileEvent.STATUS_RECEIVING
                                           ))
                return(true);
        return(false);
    }

    /**
     * An entry qualifies when it is complete or sent from this side and has no invitation marked
     * as a multiple send; for example, a completed receive with no invitation qualifies.
     */
    private boolean hasOpenable(FileEvent events[]) {
        for (int e = 0; e < events.length; e++)
            if (events[e] != null && (events[e].getStatus() == FileEvent.STATUS_COMPLETE || events[e].isSender())
                                        && (events[e].getExternalFileInvitation() == null || !events[e].getExternalFileInvitation().isMultipleSend()))
                return(true);
        return(false);
    }

    /**
     * Same test as hasOpenable without the invitation check, so a completed multiple send still
     * qualifies here.
     */
    private boolean hasFolderOpenable(FileEvent events[]) {
        for (int e = 0; e < events.length; e++)
            if (events[e] != null && (events[e].getStatus() == FileEvent.STATUS_COMPLETE || events[e].isSender()))
                return(true);
        return(false);
    }

    /**
     * Builds the right-click menu for the clicked event: when more than one row is selected, a
     * submenu for the whole selection comes first, then items for the clicked event alone. Each
     * group shows only the actions its predicates allow, with separators between groups. Returns
     * null when nothing was added, and showPopup then shows no menu.
     */
    private SkinPopupMenu buildPopupMenu(FileEvent event) {
        SkinMenu skinMenu = parent.getSkinApplication().getSkin().skinMenu;
        SkinPopupMenu popupMenu = new SkinPopupMenu();
        skinMenu.initializePopup(popupMenu);

        // if several rows are selected, add actions for the whole selection
        if (table.getRowCount() > 1 && table.getSelectedRowCount() > 1) {
            InstanceMenu selMenu = skinMenu.constructMenu("Menu.FT.All.Selected", "???");
            popupMenu.add(selMenu);
            skinMenu.addSeparator(popupMenu);
            int indices[] = table.getSelectedRows();
            FileEvent[] events = new FileEvent[indices.length];
            for (int e = 0; e < indices.length; e++)
                events[e] = (FileEvent)parent.fileTableModel.get(indices[e]);

            if (hasPendingOffers(events)) {
                createMenuItem("Menu.FT.Accept", "???", selMenu, MENU_ACCEPT_ALL, events);
                createMenuItem("Menu.FT.Decline", "???", selMenu, MENU_DECLINE_ALL, events);
                skinMenu.addSeparator(selMenu);
            }
            // needSep adds one separator after the pause and resume group only when that group
            // produced an item.
            boolean needSep = false;
            if (hasPausable(events)) {
                createMenuItem("Menu.FT.Pause", "???", selMenu, MENU_PAUSE_ALL, events);
                needSep = true;
            }
            if (hasResumable(events)) {
                createMenuItem("Menu.FT.Resume", "???", selMenu, MENU_RESUME_ALL, events);
                needSep = true;
            }
            if (needSep)
                skinMenu.addSeparator(selMenu);
            if (hasCancellable(events))
                createMenuItem("Menu.FT.Cancel", "???", selMenu, MENU_CANCEL_ALL, events);
            if (hasRemovable(events))
                createMenuItem("Menu.FT.Remove", "???", selMenu, MENU_REMOVE_ALL, events);
        }

        // add actions for the single event
        FileEvent[] events = new FileEvent[] {event};
        if (hasPendingOffers(events)) {
            createEventMenuItem("Menu.FT.Accept.Single", "???", popupMenu, MENU_ACCEPT_SINGLE, event, events);
            createEventMenuItem("Menu.FT.Decline.Single", "???", popupMenu, MENU_DECLINE_SINGLE, event, events);
            // Save-as is offered only when no external file handler is set, the same condition
            // hasPausable uses.
            if (parent.getExternalFileHandler() == null)
                createEventMenuItem("Menu.FT.SaveAs.Single", "???", popupMenu, MENU_SAVE_AS_SINGLE, event, events);
            skinMenu.addSeparator(popupMenu);
        }
        if (hasOpenable(events)) {
            createEventMenuItem("Menu.FT.Open.Single", "???", popupMenu, MENU_OPEN_SINGLE, event, events);
            // The folder item is built with createMenuItem, so its text gets no file name.
            createMenuItem("Menu.FT.Open.Folder.Single", "???", popupMenu, MENU_OPEN_FOLDER_SINGLE, events);
            skinMenu.addSeparator(popupMenu);
        }
        else if (hasFolderOpenable(events)) {
            createMenuItem("Menu.FT.Open.Folder.Single", "???", popupMenu, MENU_OPEN_FOLDER_SINGLE, events);
            skinMenu.addSeparator(popupMenu);
        }
        boolean needSep = false;
        if (hasPausable(events)) {
            createEventMenuItem("Menu.FT.Pause.Single", "???", popupMenu, MENU_PAUSE_SINGLE, event, events);
            needSep = true;
        }
        if (hasResumable(events)) {
            createEventMenuItem("Menu.FT.Resume.Single", "???", popupMenu, MENU_RESUME_SINGLE, event, events);
            needSep = true;
        }
        if (needSep)
            skinMenu.addSeparator(popupMenu);
        if (hasCancellable(events))
            createEventMenuItem("Menu.FT.Cancel.Single", "???", popupMenu, MENU_CANCEL_SINGLE, event, events);
        if (hasRemovable(events))
            createEventMenuItem("Menu.FT.Remove.Single", "???", popupMenu, MENU_REMOVE_SINGLE, event, events);
        return(popupMenu.getComponentCount() > 0 ? popupMenu : null);
    }

    /**
     * Builds the menu and shows it at the pointer only while the source component is visible; an
     * exception while building or showing is printed and not rethrown out of the mouse handler.
     */
    private void showPopup(MouseEvent e, FileEvent event) {
        try 	{
            SkinPopupMenu popupMenu = buildPopupMenu(event);
            if (popupMenu != null && e.getComponent().isVisible())
                popupMenu.show(e.getComponent(), e.getX(), e.getY());
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Adjusts the selection under the pointer before showing the popup, so the selection submenu
     * covers the right-clicked row. An unselected row is joined to the range from the lead row
     * with Shift, added alone with Ctrl, or selected alone otherwise; an already selected row
     * keeps the selection and becomes the lead. Nothing happens off every row.
     */
    private void selectRowForPopup(MouseEvent e) {
        Object item;
        int eventIndex = table.rowAtPoint(e.getPoint());

        if (eventIndex >= 0) {
            item = table.getModel().getValueAt(eventIndex, EVENT_COLUMN);
            FileEvent event = item instanceof FileEventCellValue ? ((FileEventCellValue)item).getEvent() : null;

            if (event != null) {
                if (!table.isRowSelected(eventIndex)) {
                    if (e.isShiftDown()) {
                        int leadIndex = table.getSelectionModel().getLeadSelectionIndex();
                        table.getSelectionModel().addSelectionInterval(leadIndex, eventIndex);
                        table.getSelectionModel().setLeadSelectionIndex(eventIndex);
                    }
                    else {
                        if (e.isControlDown()) {
                            table.getSelectionModel().addSelectionInterval(eventIndex, eventIndex);
                            table.getSelectionModel().setLeadSelectionIndex(eventIndex);
                        }
                        else
                            table.setRowSelectionInterval(eventIndex, eventIndex);
                    }
                }
                else {
                    table.getSelectionModel().addSelectionInterval(eventIndex, eventIndex);
                    table.getSelectionModel().setLeadSelectionIndex(eventIndex);
                }
            }
            // The popup is requested for any row under the pointer, even one whose value carries
            // no event; the single-event predicates all test false for it.
            showPopup(e, event);
        }
    }
    
    /**
     * The popup trigger is checked on both press and release because platforms differ in which one
     * reports it. A left press while a link is hovered is consumed and marked pressed, the hover
     * is refreshed at the press point and the cell repainted to show the pressed link; any other
     * button over a link clears pressed.
     */
    public void mousePressed(MouseEvent e) {
        if (e.isPopupTrigger()) {
            selectRowForPopup(e);
            return;
        }

        if (hoverHit != null) {
            pressed = SwingUtilities.isLeftMouseButton(e);
            if (pressed) {
                e.consume();
                updateHover(e);
                if (hoverHit != null)
                    repaintRect(table.getCellRect(hoverHit.eventIndex, EVENT_COLUMN, false));
            }
        }
    }
    
    public void mouseReleased(MouseEvent e) {
        if (e.isPopupTrigger()) {
            selectRowForPopup(e);
            return;
        }

        handleMouseRelease(e);
    }
    
    /**
     * Clicks are ignored because link actions run on release in handleMouseRelease.
     */
    public void mouseClicked(MouseEvent e) {
    }
    
    public void mouseEntered(MouseEvent e) {
        mouseInside = true;
    }
    
    /**
     * Leaving the table clears the hover and repaints the cell that showed it; the rectangle is
     * taken before hoverHit is cleared because it needs the old row index.
     */
    public void mouseExited(MouseEvent e) {
        Rectangle rect;

        mouseInside = false;
        if (hoverHit != null) {
            rect = table.getCellRect(hoverHit.eventIndex, EVENT_COLUMN, false);
            hoverHit = null;
            repaintRect(rect);
        }
    }
    
    /**
     * A drag updates the hover like plain movement, so a release after dragging off every link
     * runs no action.
     */
    public void mouseDragged(MouseEvent e) {
        updateHover(e);
    }

    public void mouseMoved(MouseEvent e) {
        updateHover(e);
    }

    /**
     * Drops the stored links of an event unless appending, the same rule storeHyperlinks follows
     * for a line tagged 0.
     */
    public void clearHyperlinks(FileEvent event, boolean appending) {
        if (!appending)
            hyperlinkMap.remove(event);
    }

    /**
     * Returns a row height of at least 52 pixels, or three text lines plus 12 pixels if that is
     * taller; for example, a 16-pixel font gives 48 + 12 = 60. It also measures the action
     * template into linkWidth, so it must run before painting or the text and link columns are
     * placed as if the links had no width.
     */
    protected int computeRowHeight(Graphics graphics) {
        int rowHeight = 52;
        FontMetrics metrics = graphics.getFontMetrics(getFont());
        int baseHeight = metrics.getHeight() * 3 + 6 + 4 + 1 + 1;

        linkWidth = (int)metrics.getStringBounds(actionTemplate, graphics).getWidth();
        return(Math.max(rowHeight, baseHeight));
    }

    /**
     * Records the links the shared label just painted for the line tagged userObject. Without
     * appending the event's entry is replaced; with appending the new links are placed after the
     * stored ones, and when nothing is stored yet they are stored alone. Every row painter begins
     * with a line tagged 0 that does not append, which removes the entry, so each paint rebuilds
     * the event's links from empty.
     */
    private void storeHyperlinks(FileEvent event, int userObject, boolean appending) {
        StyleLabel.HyperReference[] merged;
        StyleLabel.HyperReference[] newLinks;
        StyleLabel.HyperReference[] storedLinks;

        if (userObject == 0) {
            // clear hyperlink table for this item
            if (!appending)
                hyperlinkMap.remove(event);
        }
        else {
            newLinks = styledLabel.getHyperlinks(userObject);
            if (appending) {
                storedLinks = (StyleLabel.HyperReference[])hyperlinkMap.get(event);
                if (storedLinks != null) {
                    // For example, two stored links plus one new link give an array of three with
                    // the new link last.
                    merged = new StyleLabel.HyperReference[newLinks.length + storedLinks.length];

                    System.arraycopy(storedLinks, 0, merged, 0, storedLinks.length);
                    System.arraycopy(newLinks, 0, merged, storedLinks.length, newLinks.length);
                    newLinks = merged;
                }
            }
            hyperlinkMap.put(event, newLinks);
        }
    }

    /**
     * Paints one label in the text column, between x positions points[0] and points[1], at the y
     * chosen by lineIndex, then stores its links. The hovered link is highlighted only when it
     * belongs to this event and carries this line's nonzero user object.
     */
    private void paintLine(Graphics graphics, FileEvent event, int[] points, String label, int lineIndex, int userObject, boolean appending) {
        FontMetrics metrics = graphics.getFontMetrics(getFont());
        Rectangle rect = new Rectangle(0, 0, points[1] - points[0], metrics.getHeight());
        int hoverID = 0;

        if (userObject != 0 && hoverHit != null && hoverHit.fileEvent == event && (Integer)hoverHit.hyperlink.getUserObject() == userObject)
            hoverID = hoverHit.hyperlink.getID();

        styledLabel.setText(label);
        styledLabel.paintStyledLabel(graphics, rect, new Point(points[0], points[lineIndex]), noPadding, getFont(), getForeground(), 0, false, true, hoverID, pressed, Skin.getHyperlinkColors(), true);
        storeHyperlinks(event, userObject, appending);
    }

    /**
     * Paints a label in the link column, from points[2] to the table's right edge, with the same
     * hover matching as paintLine except that userObject is not checked against 0; every caller
     * here passes a nonzero tag.
     */
    private void paintRightLine(Graphics graphics, FileEvent event, int[] points, String label, int lineIndex, int userObject, boolean appending) {
        FontMetrics metrics = graphics.getFontMetrics(getFont());
        Rectangle rect = new Rectangle(0, 0, table.getBounds().width - points[2], metrics.getHeight());
        int hoverID = 0;

        if (hoverHit != null && hoverHit.fileEvent == event && (Integer)hoverHit.hyperlink.getUserObject() == userObject)
            hoverID = hoverHit.hyperlink.getID();

        styledLabel.setText(label);
        styledLabel.paintStyledLabel(graphics, rect, new Point(points[2], points[lineIndex]), noPadding, getFont(), getForeground(), 0, false, true, hoverID, pressed, Skin.getHyperlinkColors(), true);
        storeHyperlinks(event, userObject, appending);
    }

    /**
     * Incoming offer: file name on the upper line and size on the lower one, which is tagged
     * LINE_ONE so its links are hit-tested; the lower text differs when an external file handler
     * is set.
     */
    private void paintAcceptRow(Graphics graphics, FileEvent event, int[] points) {
        paintLine(graphics, event, points, Toolbox.replaceAll(acceptFilename, "%1", event.getDisplayFilename()), Y_UPPER, 0, false);
        String fileSize = Toolbox.bytesToDisplay(event.getSize(), bytesUnit, kbUnit, mbUnit).trim();
        paintLine(graphics, event, points, Toolbox.replaceAll(parent.getExternalFileHandler() != null ? acceptOptionsEim : acceptOptions, "%1", fileSize), Y_LOWER, LINE_ONE, false);
    }

    /**
     * Outgoing offer: name and size in the text column with open and cancel links on the right.
     * The open line replaces the entry and the cancel line appends, so both links stay
     * hit-testable.
     */
    private void paintSendRow(Graphics graphics, FileEvent event, int[] points) {
        paintLine(graphics, event, points, Toolbox.replaceAll(sendFilename, "%1", event.getDisplayFilename()), Y_UPPER, 0, false);

        String fileSize = Toolbox.bytesToDisplay(event.getSize(), bytesUnit, kbUnit, mbUnit).trim();
        paintLine(graphics, event, points, Toolbox.replaceAll(sendOptions, "%1", fileSize), Y_LOWER, 0, false);
        paintRightLine(graphics, event, points, openAction, Y_UPPER, LINE_ONE, false);
        paintRightLine(graphics, event, points, cancelAction, Y_LOWER, LINE_TWO, true);
    }

    /**
     * Declined outgoing offer: same layout as a send row, with the decline text and a remove link
     * in place of cancel.
     */
    private void paintSendDeclineRow(Graphics graphics, FileEvent event, int[] points) {
        paintLine(graphics, event, points, Toolbox.replaceAll(sendFilename, "%1", event.getDisplayFilename()), Y_UPPER, 0, false);

        String fileSize = Toolbox.bytesToDisplay(event.getSize(), bytesUnit, kbUnit, mbUnit).trim();
        paintLine(graphics, event, points, Toolbox.replaceAll(declineOptions, "%1", fileSize), Y_LOWER, 0, false);
        paintRightLine(graphics, event, points, openAction, Y_UPPER, LINE_ONE, false);
        paintRightLine(graphics, event, points, removeAction, Y_LOWER, LINE_TWO, true);
    }

    /**
     * The failure reason picks the lower text, with the generic text for any reason not listed,
     * and %1 in it becomes the file size. Open is linked only on the sending side; remove is
     * always linked and appends, which stores it alone when no open link was painted.
     */
    private void paintFailedRow(Graphics graphics, FileEvent event, int[] points) {
        paintLine(graphics, event, points, Toolbox.replaceAll(event.isSender() ? failedSendFilename : failedReceiveFilename, "%1", event.getDisplayFilename()), Y_UPPER, 0, false);

        String label = failedGeneric;

        switch (event.getReason()) {
            case FileEvent.FAIL_FILE:
                label = failedFile;
                break;

            case FileEvent.FAIL_CONNECT:
                label = failedConnection;
                break;

            case FileEvent.FAIL_CANCEL:
                label = failedCancelled;
                break;

            case FileEvent.FAIL_SECURITY:
                label = failedSecurity;
                break;

            case FileEvent.FAIL_LOST_CONNECT:
                label = failedLostConnect;
                break;

            case FileEvent.FAIL_LOCAL_DECLINE:
                label = failedDeclined;
                break;

            case FileEvent.FAIL_LOCAL_CANCEL:
                label = failedLocalCancel;
                break;

            case FileEvent.FAIL_AUTOACCEPT_SKIP:
                label = failedAutoacceptSkip;
        }
        paintLine(graphics, event, points, Toolbox.replaceAll(label, "%1", Toolbox.bytesToDisplay(event.getSize(), bytesUnit, kbUnit, mbUnit).trim()), Y_LOWER, 0, false);
        if (event.isSender())
            paintRightLine(graphics, event, points, openAction, Y_UPPER, LINE_ONE, false);
        paintRightLine(graphics, event, points, removeAction, Y_LOWER, LINE_TWO, true);
    }

    /**
     * For an invitation marked as a multiple send only a remove link is shown, stored without
     * appending; otherwise open and remove are both linked.
     */
    private void paintCompleteRow(Graphics graphics, FileEvent event, int[] points) {
        paintLine(graphics, event, points, Toolbox.replaceAll(event.isSender() ? completeSendFilename : completeReceiveFilename, "%1", event.getDisplayFilename()), Y_UPPER, 0, false);

        String fileSize = Toolbox.bytesToDisplay(event.getSize(), bytesUnit, kbUnit, mbUnit).trim();
        paintLine(graphics, event, points, Toolbox.replaceAll(completeOptions, "%1", fileSize), Y_LOWER, 0, false);
        if (event.getExternalFileInvitation() != null && event.getExternalFileInvitation().isMultipleSend())
            paintRightLine(graphics, event, points, removeAction, Y_LOWER, LINE_TWO, false);
        else {
            paintRightLine(graphics, event, points, openAction, Y_UPPER, LINE_ONE, false);
            paintRightLine(graphics, event, points, removeAction, Y_LOWER, LINE_TWO, true);
        }
    }

    /**
     * Rows still being set up; the connecting text is the default, so STATUS_CONNECTING and any
     * other status routed here show it.
     */
    private void paintStatusRow(Graphics graphics, FileEvent event, int[] points) {
        paintLine(graphics, event, points, Toolbox.replaceAll(event.isSender() ? statusSendFilename : statusReceiveFilename, "%1", event.getDisplayFilename()), Y_UPPER, 0, false);

        String label = statusConnectingOptions;

        switch (event.getStatus()) {
            case FileEvent.STATUS_QUEUED:
                label = statusQueuedOptions;
                break;

            case FileEvent.STATUS_NEGOTIATING:
                label = statusNegotiatingOptions;
                break;

            case FileEvent.STATUS_RECONNECTING:
                label = statusReconnectingOptions;
        }
        paintLine(graphics, event, points, Toolbox.replaceAll(label, "%1", Toolbox.bytesToDisplay(event.getSize(), bytesUnit, kbUnit, mbUnit).trim()), Y_LOWER, 0, false);
        if (event.isSender())
            paintRightLine(graphics, event, points, openAction, Y_UPPER, LINE_ONE, false);
        paintRightLine(graphics, event, points, removeAction, Y_LOWER, LINE_TWO, true);
    }

    /**
     * Draws a segmented bar between the middle and bottom lines. The box width is rounded down to
     * 3 plus a multiple of 6 and the lit segment count scales with the percent; for example, a
     * 200-pixel column gives (197 / 6) * 6 + 3 = 195, room for 32 segments, and 50 percent lights
     * 16 of them, each 5 pixels wide at a 6-pixel step. The height equals one font height, so a
     * 16-pixel font gives an outline 12 pixels high.
     */
    private void paintProgressBar(Graphics graphics, FileEvent event, int[] points) {
        int boxWidth = 3 + (((points[1] - points[0] - 3) / 6) * 6);
        // Integer division truncates before scaling; for example, 32 segments at 99 percent give
        // 3168 / 100 = 31 lit segments.
        int indicator = ((boxWidth - 3) / 6) * event.getPercent() / 100;
        int boxHeight = points[Y_BOTTOM] - points[Y_MIDDLE] - 2;

        graphics.setColor(progressLineColor);
        graphics.drawRect(points[0], points[Y_MIDDLE] + 2, boxWidth, boxHeight - 4);
        graphics.setColor(progressFillColor);
        graphics.fillRect(points[0] + 1, points[Y_MIDDLE] + 3, boxWidth - 2, boxHeight - 6);
        graphics.setColor(progressBarColor);
        for (int bar = 0; bar < indicator; bar++)
            graphics.fillRect(points[0] + 2 + (bar * 6), points[Y_MIDDLE] + 4, 5, boxHeight - 7);
    }

    /**
     * Builds the time-remaining suffix from the event's time code, or returns an empty string when
     * no time remains. Codes 1 to 3 pick fixed short-interval texts and code 4 shows the
     * calculating text.
     */
    private String timeRemainingText(FileEvent event) {
        String label = "";

        if (event.getTimeRemaining() > 0) {
            int timeCode = event.getTimeCode();

            switch (timeCode) {
                case 1:
                    label = Toolbox.replaceAll(timeRemainingLabel, "%1", timeLt10s);
                    break;

                case 2:
                    label = Toolbox.replaceAll(timeRemainingLabel, "%1", timeLt30s);
                    break;

                case 3:
                    label = Toolbox.replaceAll(timeRemainingLabel, "%1", timeLt1m);
                    break;

                case 4:
                    label = timeCalculating;
                    break;

                default:
                    // other codes carry the number of minutes offset by 10
                    if ((timeCode - 10) < 2)
                        label = Toolbox.replaceAll(timeRemainingLabel, "%1", time1m);
                    else if ((timeCode - 10) > 60) {
                        String hminute = Toolbox.replaceAll(timeHm, "%1", Integer.toString((timeCode - 10) / 60));

                        hminute = Toolbox.replaceAll(hminute, "%2", Integer.toString((timeCode - 10) % 60));
                        label = Toolbox.replaceAll(timeRemainingLabel, "%1", hminute);
                    }
                    else {
                        String minute = Toolbox.replaceAll(timeXm, "%1", Integer.toString(timeCode - 10));

                        label = Toolbox.replaceAll(timeRemainingLabel, "%1", minute);
                    }
            }
        }
        return(label);
    }

    /**
     * Transfer in progress: file name on the top line, progress bar between the middle and bottom
     * lines, and the info text on the bottom line. The info text gets bytes done in %1, total size
     * in %2 and the rate in per-second units in %3, followed by the time text. The info line
     * starts the link list without appending; open, on the sending side, and cancel are appended
     * after it.
     */
    private void paintActiveRow(Graphics graphics, FileEvent event, int[] points) {
        paintLine(graphics, event, points, Toolbox.replaceAll(event.isSender() ? sendingFilename : receivingFilename, "%1", event.getDisplayFilename()), Y_TOP, 0, false);

        String amtSent = Toolbox.bytesToDisplay(event.getBytesProcessed(), bytesUnit, kbUnit, mbUnit).trim();
        String amtTotal = Toolbox.bytesToDisplay(event.getSize(), bytesUnit, kbUnit, mbUnit).trim();
        String rate = Toolbox.bytesToDisplay(event.getBPS(), bpsUnit, kbpsUnit, mbpsUnit).trim();
        String info = parent.getExternalFileHandler() != null
                              ? event.isSender() ? sendingOptionsEim : receivingOptionsEim
                              : event.isSender() ? sendingOptions : receivingOptions;

        info = Toolbox.replaceAll(info, "%1", amtSent);
        info = Toolbox.replaceAll(info, "%2", amtTotal);
        info = Toolbox.replaceAll(info, "%3", rate);
        info += timeRemainingText(event);
        paintLine(graphics, event, points, info, Y_BOTTOM, LINE_ONE, false);
        if (event.isSender())
            paintRightLine(graphics, event, points, openAction, Y_UPPER, LINE_TWO, true);
        paintRightLine(graphics, event, points, cancelAction, Y_LOWER, LINE_THREE, true);
        paintProgressBar(graphics, event, points);
    }

    /**
     * Paused on this side: the same right-hand links as an active row but no progress bar, and the
     * info line shows only bytes done and total size.
     */
    private void paintPausedRow(Graphics graphics, FileEvent event, int[] points) {
        paintLine(graphics, event, points, Toolbox.replaceAll(event.isSender() ? sendingPausedFilename : receivingPausedFilename, "%1", event.getDisplayFilename()), Y_UPPER, 0, false);

        String amtSent = Toolbox.bytesToDisplay(event.getBytesProcessed(), bytesUnit, kbUnit, mbUnit).trim();
        String amtTotal = Toolbox.bytesToDisplay(event.getSize(), bytesUnit, kbUnit, mbUnit).trim();
        String info = event.isSender() ? sendingPausedOptions : receivingPausedOptions;

        info = Toolbox.replaceAll(info, "%1", amtSent);
        info = Toolbox.replaceAll(info, "%2", amtTotal);
        paintLine(graphics, event, points, info, Y_LOWER, LINE_ONE, false);
        if (event.isSender())
            paintRightLine(graphics, event, points, openAction, Y_UPPER, LINE_TWO, true);
        paintRightLine(graphics, event, points, cancelAction, Y_LOWER, LINE_THREE, true);
    }

    /**
     * Paused by the other side: the info line is tagged 0, so its links are not hit-tested. On the
     * sending side the open link starts the list and cancel appends to it; on the receiving side
     * cancel is stored alone.
     */
    private void paintRemotePausedRow(Graphics graphics, FileEvent event, int[] points) {
        paintLine(graphics, event, points, Toolbox.replaceAll(event.isSender() ? sendingRemotePausedFilename : receivingRemotePausedFilename, "%1", event.getDisplayFilename()), Y_UPPER, 0, false);

        String amtSent = Toolbox.bytesToDisplay(event.getBytesProcessed(), bytesUnit, kbUnit, mbUnit).trim();
        String amtTotal = Toolbox.bytesToDisplay(event.getSize(), bytesUnit, kbUnit, mbUnit).trim();
        String info = event.isSender() ? sendingRemotePausedOptions : receivingRemotePausedOptions;

        info = Toolbox.replaceAll(info, "%1", amtSent);
        info = Toolbox.replaceAll(info, "%2", amtTotal);
        paintLine(graphics, event, points, info, Y_LOWER, 0, false);
        if (event.isSender())
            paintRightLine(graphics, event, points, openAction, Y_UPPER, LINE_TWO, false);
        paintRightLine(graphics, event, points, cancelAction, Y_LOWER, LINE_THREE, event.isSender());
    }

    /**
     * Paints the whole cell itself. A value without an event is the drag-hint row; otherwise the
     * background is cleared, the event's icon drawn and the status picks a row painter, leaving
     * only background and icon for any status not listed. It relies on cellValue being set by
     * getTableCellRendererComponent just before.
     */
    @Override
    public void paintComponent(Graphics graphics) {
        Rectangle bounds = getBounds();

        if (cellValue.getEvent() == null) {
            // draw the drag hint
            styledLabel.setText(dragHint);
            styledLabel.paintStyledLabel(graphics, bounds, new Point(0, 6), cellPadding, getFont(), getForeground(), 2, true, true, 0, false, Skin.getHyperlinkColors(), true);
        }
        else {
            FileEvent event = cellValue.getEvent();

            int[] points = new int[8];
            FontMetrics metrics = graphics.getFontMetrics(getFont());

            // determine x columns and y lines
            points[0] = 54;
            // points[0] is the text column's left edge past the icon; points[1] ends the text
            // column so that a 10-pixel margin, the link width and the gap fit to its right, and
            // points[2] starts the link column. For example, width 400 and linkWidth 60 give 298
            // and 330.
            points[1] = bounds.width - 1 - 9 - linkWidth - LINK_COLUMN_GAP;
            points[2] = points[1] + LINK_COLUMN_GAP;
            // Three text lines with 2-pixel gaps are centred in the cell; for example, height 60
            // and a 16-pixel font give top 4, middle 22, bottom 40, upper 7 and lower 37, the last
            // two serving two-line rows.
            points[Y_TOP] = (bounds.height /2) - (metrics.getHeight() / 2) - 2 - metrics.getHeight();
            points[Y_MIDDLE] = points[Y_TOP] + 2 + metrics.getHeight();
            points[Y_BOTTOM] = points[Y_MIDDLE] + 2 + metrics.getHeight();
            points[Y_UPPER] = points[Y_TOP] + 3;
            points[Y_LOWER] = points[Y_BOTTOM] - 3;

            graphics.setColor(getBackground());
            graphics.fillRect(0, 0, bounds.width, bounds.height);

            // The 32-pixel icon sits at x 10 and is centred vertically; a 60-pixel row puts it at
            // y 14.
            event.getIcon().paintIcon(this, graphics, 10, (bounds.height - ICON_DIM) / 2);

            // paint file transfer listing
            switch (event.getStatus()) {
                case FileEvent.STATUS_SEND_REQUEST:
                    this.paintSendRow(graphics, event, points);
                    break;

                case FileEvent.STATUS_RECEIEVE_REQUEST:
                    this.paintAcceptRow(graphics, event, points);
                    break;

                case FileEvent.STATUS_DECLINED:
                    this.paintSendDeclineRow(graphics, event, points);
                    break;

                case FileEvent.STATUS_SENDING:
                case FileEvent.STATUS_RECEIVING:
                    this.paintActiveRow(graphics, event, points);
                    break;

                case FileEvent.STATUS_QUEUED:
                case FileEvent.STATUS_CONNECTING:
                case FileEvent.STATUS_NEGOTIATING:
                case FileEvent.STATUS_RECONNECTING:
                    this.paintStatusRow(graphics, event, points);
                    break;

                case FileEvent.STATUS_FAILED:
                    this.paintFailedRow(graphics, event, points);
                    break;

                case FileEvent.STATUS_COMPLETE:
                    this.paintCompleteRow(graphics, event, points);
                    break;

                case FileEvent.STATUS_PAUSED:
                    // A pause set on this side uses paintPausedRow; otherwise the pause came from
                    // the other side and uses the remote variant.
                    if (event.getLocalPause())
                        this.paintPausedRow(graphics, event, points);
                    else
                        this.paintRemotePausedRow(graphics, event, points);
                    break;
            }
        }
    }

    /**
     * Keeps the row's value for paintComponent; every value rendered here must be a
     * FileEventCellValue or the cast fails. The drag-hint row is never drawn as selected or
     * focused.
     */
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int cellRow, int cellColumn) {
        cellValue = (FileEventCellValue)value;
        if (cellValue.getEvent() == null)
            isSelected = hasFocus = false;
        return(super.getTableCellRendererComponent(table, value, isSelected, hasFocus, cellRow, cellColumn));
    }
}
