/*
 * Loads the Name and Value columns of the SystemConfigOption table into a concurrent map. load
 * borrows a connection from the context's pool, replaces the map's content with the rows whose
 * value is not NULL, gives the connection back and logs the option names at INFO. onMessage runs
 * load again under a system context whenever a dispatched message reaches this listener, and
 * reports a failure through createError with code 222206611.
 */
package com.ellefen.cloudservice.servlets;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import jakarta.servlet.ServletException;

import com.ellefen.cloudservice.servlets.messagequeue.MessageQueueListener;
import com.ellefen.cloudservice.servlets.messagequeue.json.Message;

/**
 * System configuration options of the account database's SystemConfigOption table (Name, Value),
 * built by Environment.initialize() and loaded outside local mode, and again when the admin API
 * changes an option (SYSTEM_CONFIG_OPTION_CHANGED).
 */
public class SystemConfigOptionsManager implements MessageQueueListener
{
	private final Environment environment;

	static final String SELECT_OPTIONS = "SELECT Name, Value FROM SystemConfigOption";

	/**
	 * Concurrent so that request threads can read options while load clears and refills the map on
	 * another thread.
	 */
	final Map<String, String> options = new ConcurrentHashMap<String, String>();

	public SystemConfigOptionsManager(Environment environment)
	{
		this.environment = environment;
	}

	@Override
	public void onMessage(Message message) throws ServiceException
	{
		ThreadLocalContext tlc = environment.systemContext("[SystemConfigOptionsManager.onMessage]");
		try
		{
			load(tlc);
		}
		catch (ServletException e)
		{
			throw tlc.createError(222206611, e);
		}
	}

	public void load(ThreadLocalContext tlc) throws ServletException
	{
		ConnectionManager pool = tlc.environment.connectionManager;
		try
		{
			DbConnection dbc = pool.acquire(tlc.runtime);
			try (PreparedStatement ps = dbc.connection.prepareStatement(SELECT_OPTIONS); ResultSet rs = ps.executeQuery())
			{
				// Cleared only after the query has run, so a failing prepare or executeQuery
				// leaves the previous options in place.
				options.clear();
				while (rs.next())
				{
					// A NULL value stands for an option that is not set.
					if (rs.getString(2) != null)
					{
						options.put(rs.getString(1), rs.getString(2));
					}
				}
			}
			finally
			{
				// acquire sits outside this try, so release runs only for a connection that was
				// actually obtained.
				pool.release(dbc, tlc.runtime);
			}
		}
		catch (SQLException e)
		{
			throw new ServletException(e);
		}
		if (tlc.environment.logger.isLoggable(Level.INFO))
		{
			// Only the names are logged, never the values.
			tlc.environment.logger.info("System configuration options: " + options.keySet());
		}
	}
}
