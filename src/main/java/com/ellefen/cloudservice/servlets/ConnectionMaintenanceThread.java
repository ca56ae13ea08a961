/*
 * Daemon loop that sleeps one meter check interval, then maintains the account pool and then the
 * persistence pool, and repeats until stopRequested is set.
 */
package com.ellefen.cloudservice.servlets;

import java.util.logging.Level;

/**
 * Background thread that looks after the account and persistence database connections outside
 * local mode: at each meter check interval it drops the idle connections that no longer answer
 * and opens new ones up to each pool's minimum. Environment ends it by setting stopRequested and
 * interrupting.
 */
public class ConnectionMaintenanceThread extends Thread
{
	final Environment environment;
	/**
	 * volatile so that the running loop sees a stop request set by another thread.
	 */
	public volatile boolean stopRequested;

	public ConnectionMaintenanceThread(Environment environment)
	{
		super("ConnectionMaintenance");
		setDaemon(true);
		this.environment = environment;
	}

	@Override
	public void run()
	{
		while (!stopRequested)
		{
			try
			{
				Thread.sleep(environment.getMeterCheckMillis());
				environment.connectionManager.maintain();
				// If the account pool's maintain throws, the persistence pool is skipped for that
				// round; the warning is logged and both are tried again after the next interval.
				environment.persistenceDbPool.maintain();
			}
			catch (InterruptedException e)
			{
				// stopRequested is set before the interrupt.
			}
			catch (ServiceException e)
			{
				environment.logger.log(Level.WARNING, "Unable to renew database connections", e);
			}
		}
	}
}
