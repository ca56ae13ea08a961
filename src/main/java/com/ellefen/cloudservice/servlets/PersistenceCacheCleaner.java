package com.ellefen.cloudservice.servlets;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Background thread that deletes result chunks in the cache folder older than the server
 * session timeout. It starts when built and ends with stop().
 */
public class PersistenceCacheCleaner implements Runnable
{
	static final long INTERVAL_MS = 60_000L;

	final Environment environment;
	private final Thread thread;
	private volatile boolean stopRequested;

	public PersistenceCacheCleaner(Environment environment)
	{
		this.environment = environment;
		this.thread = new Thread(this, "PersistenceCacheCleaner");
		this.thread.setDaemon(true);
		this.thread.start();
	}

	@Override
	public void run()
	{
		while (!stopRequested)
		{
			clean(System.currentTimeMillis() - environment.getServerSessionTimeout() * 1000L);
			try
			{
				Thread.sleep(INTERVAL_MS);
			}
			catch (InterruptedException e)
			{
				break;
			}
		}
	}

	/**
	 * Deletes chunk files last written before the given time, and session folders left empty.
	 */
	void clean(long before)
	{
		String dir = environment.getCacheDir();
		File[] sessions = dir == null ? null : new File(dir).listFiles(File::isDirectory);
		if (sessions == null)
		{
			return;
		}
		for (File session : sessions)
		{
			File[] chunks = session.listFiles((d, name) -> name.endsWith(".chunk"));
			if (chunks == null)
			{
				continue;
			}
			for (File chunk : chunks)
			{
				if (chunk.lastModified() < before)
				{
					chunk.delete();
				}
			}
			String[] left = session.list();
			if (left != null && left.length == 0)
			{
				session.delete();
			}
		}
	}

	public void stop(Logger logger)
	{
		stopRequested = true;
		thread.interrupt();
		logger.log(Level.INFO, "Persistence Cache Cleanup Thread has stopped");
	}
}
