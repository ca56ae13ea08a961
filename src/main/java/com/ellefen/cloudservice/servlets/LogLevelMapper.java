/*
 * Looks up data sources and stored content in the account database through one connection pool
 * built from the given driver and URL. Each lookup acquires a connection, runs one or two prepared
 * queries picked by QueryType ordinal, and releases the connection in finally. SQL failures become
 * ServiceExceptions from the context. The static helpers turn stored codes into logging and
 * privacy levels.
 */
package com.ellefen.cloudservice.servlets;

import com.ellefen.cloud.message.LoginRequest;
import com.ellefen.cloudservice.odata.model.ModelMember;
import com.ellefen.util.UtilStreamBuffer;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Data source manager of type "jdbcpool": the data source definitions live in the account
 * database, reached with the DataSourceManager element's driver and URL through a pool of min to
 * max connections. A stored password is decrypted as the management API stores it
 * (DataSourceConfigAPI.crypt, with the key manager encryptors that Environment builds).
 */
public class LogLevelMapper implements ContentStore
{
	/** The data store of groups of data sources (DataStore table). */
	static final int GROUP_DATA_STORE = 3;

	/**
	 * Built once in the constructor and shared by every lookup this object makes.
	 */
	private final ConnectionManager pool;

	public LogLevelMapper(String url, String driverClass, boolean useJdbcCloudDb, ErrorManager errorManager, Logger logger,
			Level defaultLogLevel, int minConnections, int maxConnections, int maxBufferPoolSize, Properties properties,
			Environment environment) throws ServiceException
	{
		DbSettings settings = new DbSettings(environment, driverClass, url, minConnections, maxConnections, 3);
		pool = new ConnectionManager(environment, minConnections, maxConnections,
				new DbConnectionPoolConfig(environment, "Data Source Manager", settings, QueryType.defaultType(), WriteStatementKey.defaultKey()));
	}

	/**
	 * The data source of the login's user with the login's data source name (of the login's data
	 * source id when it names no user), or null. A group (data store 3) has its members.
	 */
	@Override
	public ServiceSource findDataSource(LoginRequest login, ThreadLocalContext context, Environment environment) throws ServiceException
	{
		ServiceSource source = new ServiceSource(environment);
		String password;
		boolean group;
		// The connection is held across both queries, so a group's members are read on the same
		// connection as the group itself.
		DbConnection dbc = pool.acquire(context.runtime);
		try
		{
			PreparedStatement ps;
			// A login without a user id is looked up by data source id; a login with one is looked
			// up by user and data source name.
			if (login.getUserID() == null)
			{
				ps = dbc.prepareStatement(QueryType.SELECT_DATASOURCE_BY_ID.ordinal());
				ps.setLong(1, login.getDataSourceId());
			}
			else
			{
				ps = dbc.prepareStatement(QueryType.SELECT_DATASOURCE_BY_NAME.ordinal());
				ps.setString(1, login.getUserID());
				ps.setString(2, login.getDataSource());
			}
			try (ResultSet rs = ps.executeQuery())
			{
				// No row means there is no such data source; null is returned after finally has
				// released the connection.
				if (!rs.next())
				{
					return null;
				}
				source.setId(rs.getLong(1));
				source.setName(rs.getString(2));
				source.setUrl(rs.getString(3));
				source.setUsername(rs.getString(4));
				password = rs.getString(5);
				source.setDisabled(rs.getBoolean(6));
				source.setOwnerId(rs.getLong(7));
				// Column 9 holds the privacy code and column 8 the data store; a data store of 3
				// marks a group.
				source.privacy = PrivacyLevel.fromCode(rs.getInt(9));
				group = rs.getInt(8) == GROUP_DATA_STORE;
			}
			if (group)
			{
				// Each member row gives an id and a name; a group with no member rows gets an
				// empty array.
				ps = dbc.prepareStatement(QueryType.MGMT_SELECT_GROUP_MEMBERS.ordinal());
				ps.setLong(1, source.getId());
				List<ModelMember> members = new ArrayList<ModelMember>();
				try (ResultSet rs = ps.executeQuery())
				{
					while (rs.next())
					{
						members.add(new ModelMember(rs.getLong(1), rs.getString(2)));
					}
				}
				source.setMembers(members.toArray(new ModelMember[0]));
			}
		}
		catch (SQLException e)
		{
			throw context.createError(e);
		}
		finally
		{
			pool.release(dbc, context.runtime);
		}
		// The password is decrypted after the connection is back in the pool, so the pool is not
		// held during decryption.
		source.setPassword(environment.getDataSourceConfigAPI().crypt(false, password));
		return source;
	}

	// the content stored under a token, a row of StoredContent
	@Override
	public UtilStreamBuffer get(ThreadLocalContext context, String token) throws ServiceException
	{
		// Returns null when no StoredContent row has the token; otherwise the first column's
		// binary stream is loaded into a big buffer from the environment's byte buffer pool.
		DbConnection dbc = pool.acquire(context.runtime);
		try
		{
			PreparedStatement ps = dbc.prepareStatement(QueryType.SELECT_STORED_CONTENT.ordinal());
			ps.setString(1, token);
			try (ResultSet rs = ps.executeQuery())
			{
				if (!rs.next())
				{
					return null;
				}
				UtilStreamBuffer content = context.environment.getByteBufferPool().getBigBuffer();
				content.load(rs.getBinaryStream(1));
				return content;
			}
		}
		catch (SQLException e)
		{
			throw context.createError(e);
		}
		catch (IOException e)
		{
			// A read failure while loading the stream becomes a ServiceException with this code,
			// kept apart from SQL failures.
			throw context.createError(222206011, (Exception) e);
		}
		finally
		{
			pool.release(dbc, context.runtime);
		}
	}

	/** The levels by the code the admin API stores for them (UsersDataSourceAPI): 10 to 70. */
	private static final Level[] LEVELS = { Level.SEVERE, Level.WARNING, Level.INFO, Level.CONFIG, Level.FINE, Level.FINER,
			Level.FINEST };

	/**
	 * The logging level stored as its code (for example 40 is CONFIG); another code (0 is the
	 * default) gives defaultLevel.
	 */
	public static Level toLevel(int code, ThreadLocalContext context, Level defaultLevel)
	{
		// Only multiples of 10 from 10 to 70 map to a level. For example, 40 gives index 3, which
		// is CONFIG, while 0, 15 and 80 give defaultLevel. The context is not used.
		return code % 10 == 0 && code >= 10 && code / 10 <= LEVELS.length ? LEVELS[code / 10 - 1] : defaultLevel;
	}

	/**
	 * The privacy level stored as its code; another code gives ALLOWNONE.
	 */
	public static PrivacyLevel toPrivacyLevel(int code, ThreadLocalContext context)
	{
		// Hands the code straight to PrivacyLevel.fromCode; the context is not used.
		return PrivacyLevel.fromCode(code);
	}
}
