package com.ellefen.ddcloud.opconfig;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * An action bound to the resource settings tab that does nothing
 */
public class NoOpTabAction extends AbstractAction {

    /**
     * The revision string.
     */
    static String revision = "$Revision$"; // Build revision number

    private static final long serialVersionUID = 1L;

    com.ellefen.ddcloud.opconfig.tabs.ResourceSettingsTab tab;

    public NoOpTabAction(final com.ellefen.ddcloud.opconfig.tabs.ResourceSettingsTab tab) {
        this.tab = tab;
    }

    /**
     * Does nothing. The stored tab is not read by this class.
     */
    @Override
    public void actionPerformed(ActionEvent e) {

    }

}
