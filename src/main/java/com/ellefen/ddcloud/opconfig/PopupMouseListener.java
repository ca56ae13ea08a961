/*
 * Sends both press and release to the frame, because the popup trigger fires on press on some
 * platforms and on release on others.
 */
package com.ellefen.ddcloud.opconfig;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class PopupMouseListener extends MouseAdapter {
	static String revision = "$Revision$"; //$NON-NLS-1$
	MainFrame frame;

	public PopupMouseListener(MainFrame frame) {
		this.frame = frame;
	}

	@Override
	public void mousePressed(MouseEvent e) {
		frame.handlePopup(e);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		frame.handlePopup(e);
	}
}
