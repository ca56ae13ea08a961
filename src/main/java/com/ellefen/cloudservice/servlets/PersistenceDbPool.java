package com.ellefen.cloudservice.servlets;

/**
 * Pool of persistence database connections; it is usable between start() and stop().
 */
public class PersistenceDbPool extends ConnectionManager
{
	private volatile boolean started;

	public PersistenceDbPool(Environment environment, int minConnections, int maxConnections, DbConnectionPoolConfig config) throws ServiceException
	{
		super(environment, minConnections, maxConnections, config);
	}

	public void start()
	{
		started = true;
	}

	public void stop()
	{
		started = false;
		close();
	}
}
