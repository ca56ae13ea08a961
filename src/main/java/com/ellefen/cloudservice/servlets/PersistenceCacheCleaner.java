/*
 * Starts a daemon thread in its constructor that calls removeExpired with the current time and
 * then sleeps a minute, over and over, until stop sets the flag and interrupts it.
 */
package com.ellefen.cloudservice.servlets;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Background thread that has the persistence manager delete its expired result chunks once a
 * minute. It starts when built and ends with stop().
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
		// As a daemon, the thread never keeps the JVM running by itself.
		this.thread.setDaemon(true);
		this.thread.start();
	}

	@Override
	public void run()
	{
		while (!stopRequested)
		{
			try
			{
				environment.getPersistenceManager().removeExpired(environment.backgroundContext("[PersistenceCacheCleaner]"), System.currentTimeMillis());
			}
			catch (ServiceException e)
			{
				// A failed pass is logged, and the loop goes on to the next minute.
				environment.logger.log(Level.WARNING, "Removing expired result chunks failed", e);
			}
			try
			{
				Thread.sleep(INTERVAL_MS);
			}
			catch (InterruptedException e)
			{
				// An interrupt ends the loop at the sleep. If the interrupt came during a pass,
				// the kept interrupt status makes the next sleep throw at once, and stopRequested
				// also stops the loop.
				break;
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
