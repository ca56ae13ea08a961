package com.ellefen.util;

import java.util.ArrayDeque;

/**
 * Keeps byte buffers for the message readers and writers of one thread, so that a request reuses
 * the buffers of the one before it instead of allocating new ones. Not synchronised.
 */
public class BufferPool
{
	public static final int BUFFER_SIZE = 32768;
	private static final int MAX_KEPT = 4;

	private final ArrayDeque<byte[]> free = new ArrayDeque<byte[]>();

	/**
	 * Returns a buffer of at least BUFFER_SIZE bytes.
	 */
	public byte[] take()
	{
		byte[] buffer = free.poll();
		return buffer != null ? buffer : new byte[BUFFER_SIZE];
	}

	/**
	 * Hands a buffer back. Buffers beyond the few kept are dropped.
	 */
	public void give(byte[] buffer)
	{
		if (buffer != null && buffer.length >= BUFFER_SIZE && free.size() < MAX_KEPT)
		{
			free.push(buffer);
		}
	}
}
