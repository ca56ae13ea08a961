package com.ellefen.ddcloud.opconfig;

import java.awt.Component;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.WindowConstants;

/**
 * OpConfig Main frame class
 */
public class MainFrame extends JFrame {
    
    static String revision = "$Revision$"; // Build revision number
    
    private static final long serialVersionUID = 1L;

    JPopupMenu popupMenu = new JPopupMenu();
    SaveAction saveAction;
    CloseAction cutAction;
    CopyAction copyAction;
    PasteAction pasteAction;
    public boolean closed;

    JTabbedPane tabbedPane;

    /**
     * Tab IDs used for navigation.
     *
     * These are also used as the array index for the Tab array
     */
    public enum TabId {

        /**
         * This order must match the tabs array and the order in which tabs are added to the pane,
         * because ordinal() indexes both.
         */
        General,
        Proxy,
        Resource,
        Status,
        VERSION;
    }

    // Tab definitions
    com.ellefen.ddcloud.opconfig.tabs.ConfigTab tabs[] = {
        new com.ellefen.ddcloud.opconfig.tabs.GeneralTab(),
        new com.ellefen.ddcloud.opconfig.tabs.ProxyTab(),
        new com.ellefen.ddcloud.opconfig.tabs.ResourceSettingsTab(),
        new com.ellefen.ddcloud.opconfig.tabs.ConnectivityStatusTab(),
        new com.ellefen.ddcloud.opconfig.tabs.VersionInfoTab()
    };

    /**
     * True while the tabs' saved values could not be written to the properties file.
     */
    private boolean unwritten;

    /************** getters *************/

    /**
     * Get the GeneralTab
     *
     * @return reference to the GeneralTab
     */
    public com.ellefen.ddcloud.opconfig.tabs.GeneralTab getGeneralTab() {
        // The cast holds only while the General slot of the array contains a GeneralTab.
        return (com.ellefen.ddcloud.opconfig.tabs.GeneralTab) tabs[TabId.General.ordinal()];
    }

    /**
     * Get the Proxy Tab
     *
     * @return reference to the ProxyTab
     */
    public com.ellefen.ddcloud.opconfig.tabs.ProxyTab getProxyTab() {
        return (com.ellefen.ddcloud.opconfig.tabs.ProxyTab) tabs[TabId.Proxy.ordinal()];
    }

    /******************* Tab navigation methods *********************/
    /**
     * Select a specific tab in the display
     *
     * @param id Tab ID to select
     */
    public void selectTab(final TabId id) {
        // Pane indexes equal tabs-array indexes because initTabs adds the panels in array order.
        tabbedPane.setSelectedIndex(id.ordinal());
    }

    /**
     * Select the connectivity status tab
     */
    public void showStatusTab() {
        tabbedPane.setSelectedIndex(TabId.Status.ordinal());
    }

    /**
     * Get the Connectivity tab
     *
     * @return Reference to the ConnectivityStatusTab
     */
    public com.ellefen.ddcloud.opconfig.tabs.ConnectivityStatusTab getStatusTab() {
        return (com.ellefen.ddcloud.opconfig.tabs.ConnectivityStatusTab) tabs[TabId.Status.ordinal()];
    }

    /**
     * Select the status tab and refresh its contents by performing a connectivity
     * check.
     */
    public void showStatusAndRefresh() {
        showStatusTab();
        // The tab is selected before the checks run, so their results appear on the visible tab.
        getStatusTab().runConnectivityChecks();
    }

    /**
     * If settings are missing, or were loaded with an error, this shows the message, calls exit()
     * and sets closed instead of building the tabs.
     */
    public MainFrame() {
        if (CloudServiceClient.settings == null) {
            JOptionPane.showMessageDialog(this, "The Settings must be configured prior to starting the MainFrame", "Settings not configured", JOptionPane.ERROR_MESSAGE);
            setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
            exit();
            // Marks a frame whose construction stopped early.
            closed = true;
            return;
        }

        // The frame is registered as the parent window only once settings are known to exist.
        CloudServiceClient.setParentWindow(this);

        if (CloudServiceClient.settings.error != null) {
            JOptionPane.showMessageDialog(this, CloudServiceClient.settings.error.getMessage(), CloudServiceClient.settings.errorTitle, JOptionPane.ERROR_MESSAGE);
            setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
            exit();
            closed = true;
            return;
        }

        // The content pane must be this JTabbedPane, because initTabs casts getContentPane() back
        // to it.
        tabbedPane = new JTabbedPane();
        setContentPane(tabbedPane);
        setTitle(Branding.getTitle());
        setIconImage(Branding.loadIcon(getClass()));
        initTabs();
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
    }

    /**
     * Returns true while the last save was not written, or as soon as any tab's isFinal() returns
     * true.
     */
    private boolean hasChanges() {
        if (unwritten) {
            return true;
        }
        for (com.ellefen.ddcloud.opconfig.tabs.ConfigTab ct : tabs) {
            if (ct.isFinal()) {
                return true;
            }
        }

        return false;
    }

    /*
     * Save the settings
     */
    void saveSettings() {
        // Steps in order: save each tab, stopping at the first failure. Then reset every tab,
        // write the properties file, and finally call onShow on every tab.
        try {
            if (!hasChanges()) {
                JOptionPane.showMessageDialog(this, "Configuration settings not modified", "No Changes", JOptionPane.INFORMATION_MESSAGE);
                return;
            }

            int tabIndex = 0;

            for (com.ellefen.ddcloud.opconfig.tabs.ConfigTab ct : tabs) {
                // A failing tab is selected and nothing further happens. Tabs before it have
                // already saved.
                if (ct.save() == false) {
                    /* Select the bad tab */
                    tabbedPane.setSelectedIndex(tabIndex);
                    return;
                }

                tabIndex++;
            }

            for (com.ellefen.ddcloud.opconfig.tabs.ConfigTab ct : tabs) {
                // Reset runs before the file write, so it happens whether or not the write below
                // succeeds.
                ct.reset();
            }

            // On failure, the message comes from settings.error, which saveProperties recorded;
            // the reset tabs' values then still count as changes.
            unwritten = !CloudServiceClient.settings.saveProperties();
            if (unwritten) {
                if (CloudServiceClient.settings.error != null) {
                    JOptionPane.showMessageDialog(this, CloudServiceClient.settings.error.getMessage(), "Error Updating Properties", JOptionPane.INFORMATION_MESSAGE);
                }

                return;
            }

            for (com.ellefen.ddcloud.opconfig.tabs.ConfigTab ct : tabs) {
                ct.onShow();
            }

            JOptionPane.showMessageDialog(this, "Configuration settings updated", "Update Complete", JOptionPane.INFORMATION_MESSAGE);

        } catch (IOException e) {
            // Any IOException from the steps above ends the save with this dialog.
            JOptionPane.showMessageDialog(this, e.getMessage(), "Error Encrypting Password", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Exit, asking for confirmation when there are unsaved changes
     */
    void exit() {
        if (hasChanges()) {
            // 0 is YES. Choosing NO or closing the dialog keeps the frame open.
            if (0 != JOptionPane.showConfirmDialog(this, "Do you want to exit without saving your changes?", "Changes Not Saved", JOptionPane.YES_NO_OPTION)) {
                return;
            }
        }

        dispose();
    }

    /** Manage popup menus **/

    /**
     * Show the popup menu for a popup-trigger mouse event
     *
     * @param evt
     */
    public void handlePopup(final MouseEvent evt) {
        /*
         * This method gets called on mouse ups and mouse downs, so this indicates
         * whether this is an up or a down.
         */
        if (evt.isPopupTrigger()) {
            /* Opportunity here to change the Copy and Paste menu items to suit the text in the field */
            final Component invoker = evt.getComponent();

            // Each tab is offered the invoking component and the copy and paste actions. The first
            // tab that returns true ends the search. The menu is shown either way.
            for (com.ellefen.ddcloud.opconfig.tabs.ConfigTab ct : tabs) {
                if (ct.validate(invoker, copyAction, pasteAction)) {
                    break;
                }
            }

            popupMenu.show(evt.getComponent(), evt.getX(), evt.getY());
        }
    }

    /**
     * Offer the passed in field to each tab until one handles it
     *
     * @param invoker
     */
    void cutFrom(final Component invoker) {
        // A null invoker does nothing. Otherwise, the first tab whose canClose returns true stops
        // the loop.
        if (null != invoker) {
            for (com.ellefen.ddcloud.opconfig.tabs.ConfigTab ct : tabs) {
                if (ct.canClose(invoker)) {
                    break;
                }
            }
        }
    }

    /**
     * Offer the passed in field to each tab until one handles it
     *
     * @param invoker
     */
    void copyFrom(final Component invoker) {
        // A null invoker does nothing. Otherwise, the first tab whose hasChanges(invoker) returns
        // true stops the loop.
        if (null != invoker) {
            for (com.ellefen.ddcloud.opconfig.tabs.ConfigTab ct : tabs) {
                if (ct.hasChanges(invoker)) {
                    break;
                }
            }
        }
    }

    /********************
     * Initialization Methods
     **********************/
    private void initTabs() {
        // The actions must exist before createPanel runs, because the panels receive them.
        copyAction = new CopyAction(this);
        pasteAction = new PasteAction(this);

        popupMenu.add(copyAction);
        popupMenu.add(pasteAction);
        saveAction = new SaveAction(this);
        cutAction = new CloseAction(this);

        final JTabbedPane jTabbedPane = ((JTabbedPane) getContentPane());
        PopupMouseListener pml = new PopupMouseListener(this);

        // Panels are added in array order, which keeps pane indexes aligned with TabId ordinals.
        for (int i = 0; i < tabs.length; i++) {
            com.ellefen.ddcloud.opconfig.tabs.ConfigTab item = tabs[i];
            final JPanel panel = item.createPanel(this, pml, cutAction, saveAction);
            jTabbedPane.addTab(item.getTabName(), null, panel, item.getTabTitle());
        }

        // Settings load only after every panel has been created.
        loadSettingsIntoTabs();
    }

    /**
     * Load the global settings properties into every tab, the proxy tab first
     */
    private void loadSettingsIntoTabs() {
        // The proxy tab loads first. The loop then skips it by identity, so it loads exactly once.
        getProxyTab().loadDriverInfo(CloudServiceClient.settings.properties);

        for (com.ellefen.ddcloud.opconfig.tabs.ConfigTab ct : tabs) {
            if (ct != getProxyTab()) {
                ct.loadDriverInfo(CloudServiceClient.settings.properties);
            }
        }
    }

    /**
     * Load an image resource synchronously with ImageIO.read.
     *
     * @param name resource name
     * @return the image, or null if it could not be read
     */
    public Image loadImage(final String name) {
        BufferedImage image = null;
        final URL resource = getClass().getResource(name);

        // A missing resource and a read failure both produce null.
        if (resource != null) {
            try {
                image = ImageIO.read(resource);
            } catch (IOException e) {
                /* NO-OP: Bad icon is not worth barfing over */
            }
        }

        return image;
    }

    /**
     * Accepts 1 to 65535 inclusive. For example, "0" or "65536" shows the range dialog, while
     * "abc" or null shows the number dialog.
     */
    public boolean isValidPort(final String s) {
        try {
            int n = Integer.parseInt(s);

            if (n < 1 || n > 65535) {
                JOptionPane.showMessageDialog(this, "A port must be between 1 and 65535 inclusive", "Port Invalid", JOptionPane.ERROR_MESSAGE);
                return false;
            }
        } catch (Throwable t) {
            JOptionPane.showMessageDialog(this, "A port must be a number", "Port Invalid", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        return true;
    }

}
