package com.ellefen.cloudservice.servlets;

/**
 * Background thread that looks after the account database connections outside local mode.
 * Environment ends it by setting stopRequested and interrupting.
 */
public class ConnectionMaintenanceThread extends Thread
{
	final Environment environment;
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
			}
			catch (InterruptedException e)
			{
				// stopRequested is set before the interrupt.
			}
		}
	}
}
