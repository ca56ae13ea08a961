package com.ellefen.cloudservice.servlets;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a lazy execution's response to the client until it ends or the sync timeout passes.
 */
public class LazyTransfer
{
	static final long POLL_MS = 10;

	/**
	 * Returns true when the whole response was sent, false when the sync timeout (seconds)
	 * passed first and LazyReader must store the rest.
	 */
	public static boolean transfer(LazyWriter writer, OutputStream output, int sync, int maxRows, ExecutionStats stats,
			ThreadLocalContext context) throws ServiceException, IOException, InterruptedException
	{
		InputStream in = writer.getInput();
		long deadline = System.currentTimeMillis() + sync * 1000L;
		byte[] buffer = new byte[8192];
		while (true)
		{
			int available = writer.isCanceled() ? 0 : in.available();
			if (available > 0)
			{
				int n = in.read(buffer, 0, Math.min(buffer.length, available));
				output.write(buffer, 0, n);
				stats.bytesFetched += n;
			}
			else if (writer.done || writer.isCanceled())
			{
				return true;
			}
			else if (System.currentTimeMillis() >= deadline)
			{
				return false;
			}
			else
			{
				Thread.sleep(POLL_MS);
			}
		}
	}
}
