/*
 * A thin wrapper over StreamMessageReader. Each method forwards to the base reader's stream setter
 * or getter or to its byte count, under the names the server uses.
 */
package com.ellefen.cloud.message;

import com.ellefen.util.BufferPool;
import com.ellefen.util.UtilTransliteratorForUTF8;

import java.io.InputStream;

/**
 * The server's reader of request bodies: a StreamMessageReader on UTF-8 that is pointed at each
 * request's input in turn.
 */
public class MessageFormatter extends StreamMessageReader
{
	public MessageFormatter(BufferPool pool)
	{
		super(new UtilTransliteratorForUTF8());
	}

	public void setInput(InputStream input)
	{
		setInputStream(input);
	}

	public int bytesRead()
	{
		return getBytesRead();
	}

	public InputStream getInput()
	{
		return getInputStream();
	}
}
