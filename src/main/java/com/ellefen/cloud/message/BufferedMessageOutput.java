/*
 * Everything the base writer produces lands in an in-memory buffer. setOutput chooses the
 * destination and discards pending bytes, flush copies the buffer there and empties it, and close
 * flushes before closing the destination. Calls therefore go setOutput, then writes, then flush or
 * close.
 */
package com.ellefen.cloud.message;

import com.ellefen.util.BufferPool;
import com.ellefen.util.UtilTransliteratorForUTF8;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The server's writer of response bodies: a StreamMessageWriter on UTF-8 that collects a whole
 * response in memory, so its size is known before flush() sends it to the output set last.
 */
public class BufferedMessageOutput extends StreamMessageWriter
{
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream(4096);
	private OutputStream target;

	public BufferedMessageOutput(BufferPool pool)
	{
		super(new UtilTransliteratorForUTF8());
		// The base writer only ever sees the buffer, never the target.
		setOutputStream(buffer);
	}

	/**
	 * Sets where flush() sends the collected bytes, and drops anything not yet sent.
	 */
	public void setOutput(OutputStream target)
	{
		this.target = target;
		this.buffer.reset();
	}

	/**
	 * Number of bytes collected and not yet flushed.
	 */
	public int size()
	{
		return buffer.size();
	}

	/**
	 * Writes the low eight bits of value, so 255 writes the end byte.
	 */
	public void writeByte(int value) throws IOException
	{
		writeByte((byte) value);
	}

	/**
	 * Starts a continuation response that carries stream data.
	 */
	public void writeStreamHeader() throws IOException
	{
		writeIntValue(Message.TYPE_CONTINUE_RESPONSE);
	}

	/**
	 * Sends the collected bytes to the output and starts collecting again.
	 */
	public void flush() throws IOException
	{
		if (target != null)
		{
			buffer.writeTo(target);
			target.flush();
		}
		// The buffer is reset even without a target, so bytes written before setOutput are dropped
		// rather than kept for later.
		buffer.reset();
	}

	@Override
	public void close() throws IOException
	{
		flush();
		if (target != null)
		{
			target.close();
		}
	}
}
