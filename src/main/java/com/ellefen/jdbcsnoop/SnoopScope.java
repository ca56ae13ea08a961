/*
 * Opens a read-only, scrolling text window when it is constructed, and appends trace text to it.
 * print can be called from any thread, because each append is queued onto the Swing event thread.
 */
package com.ellefen.jdbcsnoop;

import java.awt.BorderLayout;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * A window that shows a copy of a protocol trace as it is written. With exitOnClose, closing the
 * window ends the program.
 */
class SnoopScope {

	private final JTextArea text = new JTextArea(30, 100);

	private SnoopScope(boolean exitOnClose) {
		JFrame frame = new JFrame("Protocol trace");
		// Without exitOnClose, closing the window only disposes this frame and the program keeps
		// running.
		frame.setDefaultCloseOperation(exitOnClose ? WindowConstants.EXIT_ON_CLOSE
				: WindowConstants.DISPOSE_ON_CLOSE);
		text.setEditable(false);
		frame.getContentPane().add(new JScrollPane(text), BorderLayout.CENTER);
		frame.pack();
		frame.setVisible(true);
	}

	static SnoopScope start(boolean exitOnClose) {
		return new SnoopScope(exitOnClose);
	}

	void print(final String str) {
		// invokeLater runs the appends on the event thread in the order they were queued.
		SwingUtilities.invokeLater(() -> text.append(str));
	}

	void println(String str) {
		print(str + "\n");
	}
}
