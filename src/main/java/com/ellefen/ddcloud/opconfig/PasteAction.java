/*
 * Popup-menu action labelled Paste, also bound to Ctrl+V, that hands the component the popup was
 * opened on to MainFrame.copyFrom, which offers it to each tab's hasChanges until one returns
 * true.
 */
package com.ellefen.ddcloud.opconfig;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public class PasteAction extends PopupAwareAction {

    private static final long serialVersionUID = 1L;

    /**
     * The revision string.
     */
    static String revision = "$Revision$"; // Build revision number

    MainFrame frame;

    public PasteAction(MainFrame frame) {
        this.frame = frame;
        putValue(NAME, "Paste");
        putValue(SHORT_DESCRIPTION, "Paste");
        putValue(MNEMONIC_KEY, new Integer('P'));
        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK));
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        // A null invoker makes copyFrom do nothing.
        frame.copyFrom(getInvoker2(e));

    }

}
