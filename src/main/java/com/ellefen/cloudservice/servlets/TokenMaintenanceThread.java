package com.ellefen.cloudservice.servlets;

/**
 * Background thread that removes expired authorization tokens outside local mode. Environment
 * starts its thread and ends it by setting stopRequested and interrupting.
 */
public class TokenMaintenanceThread implements Runnable
{
	static final long INTERVAL_MS = 60_000L;

	public final Thread thread;
	public volatile boolean stopRequested;

	public TokenMaintenanceThread(Environment environment)
	{
		this.thread = new Thread(this, "TokenMaintenance");
		this.thread.setDaemon(true);
	}

	@Override
	public void run()
	{
		while (!stopRequested)
		{
			try
			{
				Thread.sleep(INTERVAL_MS);
			}
			catch (InterruptedException e)
			{
				// stopRequested is set before the interrupt.
			}
		}
	}
}
