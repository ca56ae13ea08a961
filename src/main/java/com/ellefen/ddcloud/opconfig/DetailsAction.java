/*
 * Action labelled Details, with tooltip "Connectivity Details", that asks the connectivity status
 * tab given at construction to show its details.
 */
package com.ellefen.ddcloud.opconfig;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class DetailsAction extends AbstractAction {
	static String revision = "$Revision$"; //$NON-NLS-1$
	private static final long serialVersionUID = 1L;
	com.ellefen.ddcloud.opconfig.tabs.ConnectivityStatusTab detailsPanel;

	public DetailsAction(final com.ellefen.ddcloud.opconfig.tabs.ConnectivityStatusTab panel) {
		this.detailsPanel = panel;
		putValue(Action.NAME, "Details"); //$NON-NLS-1$
		putValue(Action.SHORT_DESCRIPTION, "Connectivity Details"); //$NON-NLS-1$
		putValue(Action.MNEMONIC_KEY, (int) 'S');
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The action keeps no state beyond the tab reference, so all behaviour lives in the tab.
		detailsPanel.showDetails();
	}
}
