package com.ellefen.cloudservice.servlets;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * A pooled database connection that prepares the pool's queries by ordinal and keeps the
 * prepared statements while it lives.
 */
public class DbConnection
{
	final Connection connection;
	final DbConnectionPoolConfig config;
	private final Map<Integer, PreparedStatement> statements = new HashMap<Integer, PreparedStatement>();

	public DbConnection(Connection connection, DbConnectionPoolConfig config)
	{
		this.connection = connection;
		this.config = config;
	}

	public PreparedStatement prepareStatement(int query) throws SQLException
	{
		PreparedStatement ps = statements.get(query);
		if (ps == null)
		{
			ps = connection.prepareStatement(config.queries[query]);
			statements.put(query, ps);
		}
		return ps;
	}

	void close()
	{
		try
		{
			connection.close();
		}
		catch (SQLException e)
		{
			// The connection is dropped either way.
		}
	}
}
