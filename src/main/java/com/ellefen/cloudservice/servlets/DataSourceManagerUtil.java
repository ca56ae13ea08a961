/*
 * Daemon thread that sleeps one meter check interval per loop and then checks its shutdown flag
 * again, until that flag is set.
 */
package com.ellefen.cloudservice.servlets;

/**
 * Background thread for data source manager upkeep. It runs from start() until shutdown().
 */
public class DataSourceManagerUtil extends Thread
{
	final Environment environment;
	/**
	 * volatile so that the running thread sees the flag set by shutdown from another thread.
	 */
	private volatile boolean shutdown;

	public DataSourceManagerUtil(Environment environment)
	{
		super("DataSourceManagerUtil");
		setDaemon(true);
		this.environment = environment;
	}

	@Override
	public void run()
	{
		while (!shutdown)
		{
			try
			{
				Thread.sleep(environment.getMeterCheckMillis());
			}
			catch (InterruptedException e)
			{
				// shutdown() is followed by an interrupt; the loop checks the flag.
			}
		}
	}

	/**
	 * Asks the thread to end; with wait set, the caller's interrupt ends a sleep at once.
	 */
	public void shutdown(boolean wait)
	{
		// Only the flag is set here; a sleeping thread notices it when its current sleep ends or
		// is interrupted.
		shutdown = true;
	}
}
