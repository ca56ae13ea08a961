/*
 * Wraps one JDBC connection and prepares statements from the pool config's SQL arrays, caching
 * each by ordinal so a connection prepares every query or insert at most once. reset closes and
 * forgets the cache and rolls back an open transaction, after which the next prepare call builds
 * fresh statements; close drops the connection.
 */
package com.ellefen.cloudservice.servlets;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

/**
 * A pooled database connection that prepares the pool's queries and inserts by ordinal and keeps
 * the prepared statements while it lives.
 */
public class DbConnection
{
	final Connection connection;
	final DbConnectionPoolConfig config;
	/**
	 * Cached statements are shared by every use of this connection, so callers reuse them and
	 * leave closing them to reset.
	 */
	private final Map<Integer, PreparedStatement> queries = new HashMap<Integer, PreparedStatement>();
	private final Map<Integer, PreparedStatement> inserts = new HashMap<Integer, PreparedStatement>();

	public DbConnection(Connection connection, DbConnectionPoolConfig config)
	{
		this.connection = connection;
		this.config = config;
	}

	/**
	 * Prepares the query with this ordinal of the pool's query type.
	 */
	public PreparedStatement prepareStatement(int query) throws SQLException
	{
		PreparedStatement ps = queries.get(query);
		if (ps == null)
		{
			ps = connection.prepareStatement(sql(config.querySql, config.queries, query));
			queries.put(query, ps);
		}
		return ps;
	}

	/**
	 * Prepares the insert with this ordinal of the pool's write keys, returning generated keys.
	 */
	public PreparedStatement prepareStatementWithKeys(int insert) throws SQLException
	{
		PreparedStatement ps = inserts.get(insert);
		if (ps == null)
		{
			ps = connection.prepareStatement(sql(config.updateSql, config.updates, insert), Statement.RETURN_GENERATED_KEYS);
			inserts.put(insert, ps);
		}
		return ps;
	}

	/**
	 * An index out of range or with null SQL raises SQLException, named by the enum name when the
	 * index fits names; e.g. index 9 with five names reports "9".
	 */
	private static String sql(String[] sql, String[] names, int index) throws SQLException
	{
		if (index < 0 || index >= sql.length || sql[index] == null)
		{
			throw new SQLException("No SQL for statement " + (index >= 0 && index < names.length ? names[index] : String.valueOf(index)));
		}
		return sql[index];
	}

	// Admin API: the connection itself, for the writes that go in one transaction, and the reset
	// before a failed request is tried again (AdminAPIServlet).
	public Connection getConnection()
	{
		return connection;
	}

	/**
	 * Readies the connection for another try: an open transaction is rolled back, and the
	 * statements are prepared again when next used.
	 */
	public void reset()
	{
		for (PreparedStatement ps : queries.values())
		{
			JdbcUtil.closeQuietly(ps);
		}
		for (PreparedStatement ps : inserts.values())
		{
			JdbcUtil.closeQuietly(ps);
		}
		queries.clear();
		inserts.clear();
		try
		{
			// Only a connection in manual-commit mode has a transaction to undo; turning
			// auto-commit back on returns it to the JDBC default.
			if (!connection.getAutoCommit())
			{
				connection.rollback();
				connection.setAutoCommit(true);
			}
		}
		catch (SQLException e)
		{
			// A broken connection stays broken; the next try reports it.
		}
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
