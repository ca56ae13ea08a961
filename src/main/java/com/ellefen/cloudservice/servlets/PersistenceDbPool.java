/*
 * A ConnectionManager for the persistence database whose start does nothing and whose stop is the
 * inherited close.
 */
package com.ellefen.cloudservice.servlets;

/**
 * Pool of persistence database connections. Its minimum connections open when it is built;
 * stop() closes the idle ones.
 */
public class PersistenceDbPool extends ConnectionManager
{
	public PersistenceDbPool(Environment environment, int minConnections, int maxConnections, DbConnectionPoolConfig config) throws ServiceException
	{
		super(environment, minConnections, maxConnections, config);
	}

	public void start()
	{
	}

	public void stop()
	{
		close();
	}
}
