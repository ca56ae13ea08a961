/*
 * Reads the whole SystemLimit table into a new map from integer id to long value;
 * MIN_CONNECTIONS_KEY and MAX_CONNECTIONS_KEY are two of those ids. load is static and uses the
 * connection pool of the given context's environment, and the constructor keeps nothing.
 */
package com.ellefen.cloudservice.servlets;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

/**
 * System limits kept in the account database's SystemLimit table (Id, Value), for example the
 * persistence pool sizes.
 */
public class SystemLimits
{
	public static final Integer MIN_CONNECTIONS_KEY = 1;
	public static final Integer MAX_CONNECTIONS_KEY = 2;

	static final String SELECT_LIMITS = "SELECT Id, Value FROM SystemLimit";

	public SystemLimits(Environment environment)
	{
	}

	/**
	 * Reads every limit through the account database pool.
	 */
	public static Map<Integer, Long> load(ThreadLocalContext tlc) throws ServiceException
	{
		ConnectionManager pool = tlc.environment.connectionManager;
		// Acquired before the try, so the finally releases only a connection that was obtained.
		DbConnection dbc = pool.acquire(tlc.runtime);
		try (PreparedStatement ps = dbc.connection.prepareStatement(SELECT_LIMITS); ResultSet rs = ps.executeQuery())
		{
			Map<Integer, Long> limits = new HashMap<Integer, Long>();
			while (rs.next())
			{
				// A later row with the same Id overwrites an earlier one, and a NULL Value reads
				// as 0 through getLong.
				limits.put(rs.getInt(1), rs.getLong(2));
			}
			if (tlc.environment.logger.isLoggable(Level.INFO))
			{
				tlc.environment.logger.info("System limits: " + limits);
			}
			return limits;
		}
		catch (SQLException e)
		{
			// The SQLException becomes the context's error; the finally still returns the
			// connection.
			throw tlc.createError(e);
		}
		finally
		{
			pool.release(dbc, tlc.runtime);
		}
	}
}
