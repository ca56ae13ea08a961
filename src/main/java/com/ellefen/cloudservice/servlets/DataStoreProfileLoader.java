/*
 * Polls the datastores folder once a minute on a daemon thread and logs when the newest
 * modification time of its .xml files moves. The constructor starts the thread, run keeps the last
 * seen time between passes, and stop ends the loop by setting the flag and interrupting the sleep.
 */
package com.ellefen.cloudservice.servlets;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Background thread that watches the datastores folder and logs when its data store profiles
 * change. It starts when built and ends with stop().
 */
public class DataStoreProfileLoader implements Runnable
{
	static final long INTERVAL_MS = 60_000L;

	final Environment environment;
	private final Thread thread;
	private volatile boolean stopRequested;
	/**
	 * -1 marks the first pass, which only records a baseline and logs nothing.
	 */
	private long lastChange = -1;

	public DataStoreProfileLoader(Environment environment)
	{
		this.environment = environment;
		this.thread = new Thread(this, "DataStoreProfileLoader");
		this.thread.setDaemon(true);
		this.thread.start();
	}

	@Override
	public void run()
	{
		while (!stopRequested)
		{
			String dir = environment.getDataStoresDir();
			File[] profiles = dir == null ? null : new File(dir).listFiles((d, name) -> name.endsWith(".xml"));
			long newest = 0;
			if (profiles != null)
			{
				for (File f : profiles)
				{
					newest = Math.max(newest, f.lastModified());
				}
			}
			// Any difference counts, so deleting the newest file or the whole folder (newest 0) is
			// logged too; e.g. a baseline of 1000 followed by 2000 logs once.
			if (lastChange >= 0 && newest != lastChange && environment.logger.isLoggable(Level.INFO))
			{
				environment.logger.info("Data store profiles changed in " + dir);
			}
			lastChange = newest;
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

	public void stop(Logger logger)
	{
		stopRequested = true;
		thread.interrupt();
		logger.log(Level.INFO, "Dynamic Loading DataStore Profiles Thread has stopped");
	}
}
