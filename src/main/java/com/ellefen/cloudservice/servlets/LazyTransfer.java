/*
 * Waits up to sync seconds for the writer's next queued segment, writes it to the client output
 * and adds its bytes and rows to the execution stats.
 */
package com.ellefen.cloudservice.servlets;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Sends a lazy execution's first segment to the client, once it is there within the sync timeout.
 */
public class LazyTransfer
{
	/**
	 * Returns true when the whole response was sent, false when more follows or the sync timeout
	 * (seconds) passed first, and LazyReader must store the rest.
	 */
	public static boolean transfer(LazyWriter writer, OutputStream output, int sync, int maxRows, ExecutionStats stats,
			ThreadLocalContext context) throws ServiceException, IOException, InterruptedException
	{
		// poll returns null when no segment arrives in time; a sync of 0 checks the queue once
		// without waiting.
		byte[] segment = writer.segments.poll(sync, TimeUnit.SECONDS);
		if (segment == null)
		{
			return false;
		}
		output.write(segment);
		stats.bytesFetched += segment.length;
		// The row entry is removed, so the writer's map keeps only the counts of segments not yet
		// sent.
		stats.rowsOf(writer.rows.remove(segment));
		return segment == writer.last;
	}
}
