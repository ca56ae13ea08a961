/*
 * Base for actions fired from the shared popup menu, letting them recover the component the menu
 * was shown for.
 */
package com.ellefen.ddcloud.opconfig;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;

public abstract class PopupAwareAction extends AbstractAction {

    /**
     * The revision string.
     */
    static String revision = "$Revision$"; // Build revision number

    private static final long serialVersionUID = 1L;

    /**
     * Accepts a source that is the popup itself or a direct child such as its menu item; any other
     * parent makes the cast throw ClassCastException.
     */
    public Component getInvoker2(final ActionEvent e) {
        Component c = (Component) e.getSource();

        if (!(c instanceof JPopupMenu)) {
            c = c.getParent();
        }

        return ((JPopupMenu) c).getInvoker();
    }

}
