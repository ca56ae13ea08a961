/*
 * Wraps a semaphore sized by the permits given at creation. enter takes one permit without waiting
 * and leave returns one, so every successful enter must be paired with exactly one leave.
 */
package com.ellefen.cloudservice.servlets;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * The connection slots of one user and data source (DataSourceManagerNotifier.acquire): a request
 * enters one for its run and leaves it after; when all are taken, enter refuses at once with
 * 222208832, which the OData AuthenticationFilter answers with 429.
 */
public class ConnectionSlot
{
	private final Environment environment;
	private final String userName;
	private final String dataSourceName;
	private final Semaphore permits;

	ConnectionSlot(Environment environment, String userName, String dataSourceName, int permits)
	{
		this.environment = environment;
		this.userName = userName;
		this.dataSourceName = dataSourceName;
		this.permits = new Semaphore(permits);
	}

	public void enter() throws ServiceException, InterruptedException
	{
		// A zero timeout means no waiting: if no permit is free at that moment, the request is
		// refused with a warning that names the user and the data source.
		if (!permits.tryAcquire(0, TimeUnit.MILLISECONDS))
		{
			throw environment.getErrorManager().createWarning(222208832, new Object[] { userName, dataSourceName });
		}
	}

	public void leave()
	{
		// Semaphore.release does not check that a permit was taken, so an unpaired leave raises
		// the number of requests allowed at once.
		permits.release();
	}
}
