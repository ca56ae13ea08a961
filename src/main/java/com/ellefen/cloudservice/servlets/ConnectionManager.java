package com.ellefen.cloudservice.servlets;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayDeque;

/**
 * Pool of account database connections, between min and max. acquire() takes an idle one or
 * opens a new one; release() hands it back.
 */
public class ConnectionManager
{
	final Environment environment;
	final int maxConnections;
	final DbConnectionPoolConfig config;
	private final ArrayDeque<DbConnection> idle = new ArrayDeque<DbConnection>();
	private int open;

	public ConnectionManager(Environment environment, int minConnections, int maxConnections, DbConnectionPoolConfig config) throws ServiceException
	{
		this.environment = environment;
		this.maxConnections = maxConnections;
		this.config = config;
		for (int i = 0; i < minConnections; i++)
		{
			idle.push(openConnection());
		}
	}

	private DbConnection openConnection() throws ServiceException
	{
		try
		{
			DbConnection dbc = new DbConnection(DriverManager.getConnection(config.settings.url), config);
			open++;
			return dbc;
		}
		catch (SQLException e)
		{
			throw environment.getErrorManager().wrapSQLException(e);
		}
	}

	public synchronized DbConnection acquire(RequestSession session) throws ServiceException
	{
		while (idle.isEmpty() && open >= maxConnections && maxConnections > 0)
		{
			try
			{
				wait();
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				throw session.errorManager.createError(222206095, (Throwable) e);
			}
		}
		return idle.isEmpty() ? openConnection() : idle.pop();
	}

	public synchronized void release(DbConnection dbc, RequestSession session) throws ServiceException
	{
		idle.push(dbc);
		notifyAll();
	}

	public synchronized void close()
	{
		while (!idle.isEmpty())
		{
			idle.pop().close();
			open--;
		}
	}
}
