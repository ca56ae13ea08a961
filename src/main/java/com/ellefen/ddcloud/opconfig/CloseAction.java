/*
 * Action labelled Close with mnemonic C that asks the frame given at construction to exit when
 * triggered.
 */
package com.ellefen.ddcloud.opconfig;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class CloseAction extends AbstractAction
{
	static String revision = "$Revision$"; //$NON-NLS-1$
	private static final long serialVersionUID = 1L;
	MainFrame frame;
	
	public CloseAction(MainFrame frame)
	{
		this.frame = frame;
		putValue(Action.NAME, "Close"); //$NON-NLS-1$
		putValue(Action.SHORT_DESCRIPTION, "Close"); //$NON-NLS-1$
		putValue(Action.MNEMONIC_KEY, (int) 'C');
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		frame.exit();
	}
}
