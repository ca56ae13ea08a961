/*
 * Turns a Reader into a byte stream with one byte per char, keeping only the low 8 bits (0x141
 * becomes 0x41), and passes -1 through at end.
 */
package com.ellefen.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

public class UtilCharacterReaderToASCIIInputStream extends InputStream
{

	private static String footprint = "$Revision$";

	Reader reader;
	public UtilCharacterReaderToASCIIInputStream (Reader reader)
	{
		this.reader = reader;
	}

	public int read () throws IOException
	{
		int val = reader.read();
		// keep only the low byte of each character
		if (val != -1)
		{
			val &= 0xff;
		}
		return val;
	}
	
	public void close() throws IOException
	{
		reader.close();
	}
	
}
