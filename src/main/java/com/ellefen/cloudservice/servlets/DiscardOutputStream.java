/*
 * Swallows all output; the array overload is overridden so arrays are not fed through write(int)
 * byte by byte.
 */
package com.ellefen.cloudservice.servlets;

import java.io.OutputStream;

/**
 * Output that drops everything written to it.
 */
public class DiscardOutputStream extends OutputStream
{
	@Override
	public void write(int b)
	{
	}

	@Override
	public void write(byte[] b, int off, int len)
	{
	}
}
