/*
 * Wraps a DbCallback with an acquire, run and release of a pooled connection for each attempt,
 * using the thread-local context for the runtime and, unless a logger was given, its environment's
 * logger.
 */
package com.ellefen.cloudservice.servlets;

import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs a DbCallback with a connection of a pool. A failing run is logged and tried again, up to
 * the retry count; the last failure is raised as a ServiceException.
 */
public class DbOperation<T>
{
	static final int DEFAULT_RETRIES = 3;

	private final DbCallback<T> callback;
	private final Logger logger;
	private final int retries;
	private final String description;

	public DbOperation(DbCallback<T> callback, Logger logger, String description)
	{
		this.callback = callback;
		this.logger = logger;
		this.retries = DEFAULT_RETRIES;
		this.description = description;
	}

	public DbOperation(DbCallback<T> callback, int retries, String description)
	{
		this.callback = callback;
		this.logger = null;
		this.retries = retries;
		this.description = description;
	}

	public T run(ConnectionManager pool) throws ServiceException
	{
		ThreadLocalContext context = Environment.getThreadLocalContext();
		Logger log = logger != null ? logger : context.environment.logger;
		SQLException last = null;
		// retries counts the extra attempts: 3 gives four runs, and a negative value still gives
		// one.
		for (int attempt = 0; attempt <= Math.max(0, retries); attempt++)
		{
			DbConnection conn = pool.acquire(context.runtime);
			try
			{
				return callback.execute(conn, context);
			}
			catch (SQLException e)
			{
				last = e;
				if (log.isLoggable(Level.WARNING))
				{
					log.log(Level.WARNING, description + " failed (attempt " + (attempt + 1) + ")", e);
				}
			}
			finally
			{
				// The connection goes back to the pool after every attempt, failed or not, so each
				// retry acquires again.
				pool.release(conn, context.runtime);
			}
		}
		throw context.createError(last);
	}
}
