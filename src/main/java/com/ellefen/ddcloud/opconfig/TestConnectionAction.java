/*
 * Action labelled Test that re-runs the connectivity checks on the status tab it was built with.
 */
package com.ellefen.ddcloud.opconfig;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class TestConnectionAction extends AbstractAction {

    /**
     * The revision string.
     */
    static String revision = "$Revision$"; // Build revision number

    private static final long serialVersionUID = 1L;

    com.ellefen.ddcloud.opconfig.tabs.ConnectivityStatusTab statusTab;

    public TestConnectionAction(com.ellefen.ddcloud.opconfig.tabs.ConnectivityStatusTab tab) {
        statusTab = tab;
        putValue(NAME, "Test");
        putValue(SHORT_DESCRIPTION, "Test Connectivity");
        // S is also the mnemonic SaveAction uses.
        putValue(MNEMONIC_KEY, new Integer('S'));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Unlike MainFrame.showStatusAndRefresh, this does not select the status tab first; it
        // only runs the checks.
        statusTab.runConnectivityChecks();
    }

}
