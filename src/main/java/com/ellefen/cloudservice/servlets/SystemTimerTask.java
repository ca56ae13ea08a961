package com.ellefen.cloudservice.servlets;

import java.util.Timer;

/**
 * The system timer outside local mode: a timer thread for periodic tasks, running from
 * construction until stop().
 */
public class SystemTimerTask
{
	final Environment environment;
	private final Timer timer = new Timer("SystemTimer", true);

	public SystemTimerTask(Environment environment)
	{
		this.environment = environment;
	}

	public void stop() throws ServiceException
	{
		timer.cancel();
	}
}
