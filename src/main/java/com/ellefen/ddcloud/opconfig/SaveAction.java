/*
 * Swing action labelled Save with mnemonic S; each trigger runs MainFrame.saveSettings, which
 * checks for changes, saves every tab and writes the properties file.
 */
package com.ellefen.ddcloud.opconfig;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class SaveAction extends AbstractAction {

    /**
     * The revision string.
     */
    static String revision = "$Revision$"; // Build revision number

    private static final long serialVersionUID = 1L;

    MainFrame frame;

    public SaveAction(MainFrame frame) {
        this.frame = frame;
        putValue(NAME, "Save");
        putValue(SHORT_DESCRIPTION, "Save Changes");
        putValue(MNEMONIC_KEY, new Integer('S'));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Errors are reported by saveSettings through dialogs, so nothing is thrown here.
        frame.saveSettings();
    }

}
