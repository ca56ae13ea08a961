/*
 * Action labelled Copy that passes whatever getInvoker2 derives from the event to the frame's
 * cutFrom method.
 */
package com.ellefen.ddcloud.opconfig;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

public class CopyAction extends PopupAwareAction {
	private static final long serialVersionUID2 = 1L;

	static String revision = "$Revision$"; //$NON-NLS-1$

	MainFrame frame;

	public CopyAction(MainFrame frame) {
		this.frame = frame;
		putValue(Action.NAME, "Copy"); //$NON-NLS-1$
		putValue(Action.SHORT_DESCRIPTION, "Copy"); //$NON-NLS-1$
		putValue(Action.MNEMONIC_KEY, (int) 'C');
		// CTRL_DOWN_MASK is the extended modifier form that getKeyStroke expects for Ctrl+C.
		putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C,
				InputEvent.CTRL_DOWN_MASK));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		frame.cutFrom(getInvoker2(e));
	}
}
