/*
 * Adds each usage record into one running total and, on stop, appends a single line of the totals
 * to the file at path. init must run first for write failures to be logged.
 */
package com.ellefen.cloudservice.servlets;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Logger;

/**
 * Usage cache of MeterManager type="file": sums usage in memory and, when it stops, appends the
 * totals to the file at path. A null path keeps the totals in memory only.
 */
public class FileCacheBackend implements CacheBackend
{
	private final String path;
	private final UsageRecord total = new UsageRecord();
	private Logger logger;

	public FileCacheBackend(String path)
	{
		this.path = path;
	}

	@Override
	public void init(Logger logger)
	{
		this.logger = logger;
	}

	@Override
	public void start()
	{
	}

	@Override
	public void update(UsageRecord usage, ThreadLocalContext context)
	{
		// Locking the incoming record keeps its fields from changing while they are read.
		synchronized (usage)
		{
			total.record(usage.cpuNanos, usage.bytesIn, usage.bytesOut, usage.rowsFetched, usage.bytesFetched);
		}
	}

	@Override
	public void stop()
	{
		if (path == null)
		{
			return;
		}
		// FileWriter in append mode keeps the lines of earlier stops.
		try (PrintWriter out = new PrintWriter(new FileWriter(path, true)))
		{
			out.println("requests=" + total.requests + " cpuNanos=" + total.cpuNanos + " bytesIn=" + total.bytesIn
					+ " bytesOut=" + total.bytesOut + " rowsFetched=" + total.rowsFetched + " bytesFetched=" + total.bytesFetched);
		}
		catch (IOException e)
		{
			if (logger != null)
			{
				logger.warning("Unable to write usage to " + path + ": " + e);
			}
		}
	}

	@Override
	public boolean isActive()
	{
		// The backend always counts as active, even with a null path.
		return true;
	}
}
