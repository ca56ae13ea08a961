/*
 * Keeps a LIFO stack of idle connections and a count of every open connection, both guarded by the
 * object's monitor. The constructor loads the driver reflectively and fills the pool to the
 * minimum, closing what it opened if that fails. acquire blocks while the pool is at its maximum
 * with nothing idle, and release and maintain update the count and the idle stack. The count
 * includes connections handed out as well as idle ones, so it drops only when release finds a
 * closed connection or when maintain or close discards one.
 */
package com.ellefen.cloudservice.servlets;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;

/**
 * Pool of account database connections, between min and max. acquire() takes an idle one or
 * opens a new one; release() hands it back; maintain() drops broken idle connections and opens
 * new ones up to the minimum. Connections come from the settings' driver class itself, so the
 * pool does not depend on what DriverManager has registered; one that cannot be opened is tried
 * again up to the settings' retryLimit.
 */
public class ConnectionManager
{
	/** How long maintain() waits for a connection to answer, in seconds. */
	static final int VALIDATION_TIMEOUT_SECONDS = 5;

	final Environment environment;
	final int minConnections;
	final int maxConnections;
	final DbConnectionPoolConfig config;
	private final Driver driver;
	/**
	 * Used as a stack: push and pop work at the head, so the most recently released connection is
	 * reused first.
	 */
	private final ArrayDeque<DbConnection> idle = new ArrayDeque<DbConnection>();
	/**
	 * Every connection opened and not yet discarded, idle or handed out. acquire compares it with
	 * maxConnections and maintain compares it with minConnections.
	 */
	private int open;

	public ConnectionManager(Environment environment, int minConnections, int maxConnections, DbConnectionPoolConfig config) throws ServiceException
	{
		this.environment = environment;
		this.minConnections = minConnections;
		this.maxConnections = maxConnections;
		this.config = config;
		try
		{
			// The driver is instantiated directly and used through connect below, so
			// DriverManager's registry is never consulted.
			driver = (Driver) Class.forName(config.settings.driverClass).getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException | ClassCastException e)
		{
			throw environment.getErrorManager().createError(222206011, config.settings.driverClass, e);
		}
		try
		{
			for (int i = 0; i < minConnections; i++)
			{
				idle.push(openConnection());
			}
		}
		catch (ServiceException e)
		{
			// On failure the connections already opened are closed before the error is rethrown.
			close();
			throw e;
		}
		if (environment.logger.isLoggable(Level.INFO))
		{
			environment.logger.info(config.name + " pool: " + open + " connections open (min " + minConnections + ", max " + maxConnections
					+ ") to " + environment.maskUrl(config.settings.url, config.settings.driverClass));
		}
	}

	private DbConnection openConnection() throws ServiceException
	{
		SQLException last = null;
		// At least one attempt is made, so a retryLimit of 0 or below still tries once. A
		// retryLimit of 3 gives three attempts with no pause between them, and only the last
		// SQLException is wrapped.
		for (int attempt = 0; attempt < Math.max(1, config.settings.retryLimit); attempt++)
		{
			try
			{
				Connection connection = driver.connect(config.settings.url, new Properties());
				// Driver.connect returns null for a URL it does not accept; that becomes an
				// SQLException with SQLState 08001 and is retried like any other failure.
				if (connection == null)
				{
					throw new SQLException("The driver " + config.settings.driverClass + " does not take the URL", "08001");
				}
				// Counted only after a successful connect.
				open++;
				return new DbConnection(connection, config);
			}
			catch (SQLException e)
			{
				last = e;
			}
		}
		throw environment.getErrorManager().wrapSQLException(last);
	}

	public synchronized DbConnection acquire(RequestSession session) throws ServiceException
	{
		// Waits only while nothing is idle and the maximum is reached; a maxConnections of 0 or
		// below means no upper bound. The loop checks again after each wake because notifyAll
		// wakes every waiter, and another may take the connection first.
		while (idle.isEmpty() && open >= maxConnections && maxConnections > 0)
		{
			try
			{
				wait();
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				// The interrupt status is restored before error 222206095 is thrown.
				throw session.errorManager.createError(222206095, (Throwable) e);
			}
		}
		// openConnection runs while the lock is held, so other acquire and release calls wait
		// through connection attempts and retries.
		return idle.isEmpty() ? openConnection() : idle.pop();
	}

	/**
	 * Hands a connection back; one that was closed meanwhile leaves the pool.
	 */
	public synchronized void release(DbConnection dbc, RequestSession session) throws ServiceException
	{
		boolean closed;
		try
		{
			// A connection whose state cannot be read is treated as closed and leaves the count.
			closed = dbc.connection.isClosed();
		}
		catch (SQLException e)
		{
			closed = true;
		}
		if (closed)
		{
			open--;
		}
		else
		{
			idle.push(dbc);
		}
		// Wakes waiting acquirers both when a connection returns to the stack and when a closed
		// one frees a place below the maximum.
		notifyAll();
	}

	/**
	 * Closes the idle connections that no longer answer and opens new ones up to the minimum.
	 */
	public synchronized void maintain() throws ServiceException
	{
		for (Iterator<DbConnection> i = idle.iterator(); i.hasNext();)
		{
			DbConnection dbc = i.next();
			boolean valid;
			try
			{
				// isValid runs while the lock is held, so each idle connection can hold up acquire
				// and release for up to 5 seconds.
				valid = dbc.connection.isValid(VALIDATION_TIMEOUT_SECONDS);
			}
			catch (SQLException e)
			{
				valid = false;
			}
			if (!valid)
			{
				// Removed through the iterator so the deque is not changed behind the iteration.
				i.remove();
				dbc.close();
				open--;
				if (environment.logger.isLoggable(Level.WARNING))
				{
					environment.logger.warning(config.name + " pool: dropped a connection that no longer answers");
				}
			}
		}
		// Refills based on open, so connections handed out count toward the minimum. For example,
		// with min 5, 3 handed out and 2 idle, dropping one idle connection leaves open at 4 and
		// one new connection is opened. An openConnection failure ends the refill with the error.
		while (open < minConnections)
		{
			idle.push(openConnection());
		}
	}

	public synchronized void close()
	{
		// Only idle connections are closed; ones still handed out stay open and stay counted.
		while (!idle.isEmpty())
		{
			idle.pop().close();
			open--;
		}
	}
}
