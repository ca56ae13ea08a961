/*
 * Adds to BufferedInputStream a way to drop the current mark without reading or resetting.
 */
package com.ellefen.cloudservice.util;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * The request body as CloudSql reads it: buffered, with mark and reset, so a reader can look
 * ahead and step back. endMark leaves mark mode once the marked bytes are no longer needed,
 * which lets the buffer stop growing.
 */
public class SafeInputStream extends BufferedInputStream
{
	public SafeInputStream (InputStream pInput)
	{
		super (pInput);
	}

	public synchronized void endMark ()
	{
		// A markpos of -1 is BufferedInputStream's way of recording that there is no mark, so a
		// later reset throws and the buffer no longer has to keep the marked bytes when it
		// refills.
		markpos = -1;
	}
}
