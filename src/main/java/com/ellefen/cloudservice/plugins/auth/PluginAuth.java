package com.ellefen.cloudservice.plugins.auth;

import java.security.NoSuchAlgorithmException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.logging.Level;

import com.ellefen.cloud.message.LoginRequest;
import com.ellefen.cloudservice.api.mgmt.datasources.DataSourceProfile;
import com.ellefen.cloudservice.servlets.DataStoreStatus;
import com.ellefen.cloudservice.servlets.DbOperation;
import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.ErrorManager;
import com.ellefen.cloudservice.servlets.QueryType;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.servlets.ThreadLocalContext;
import com.ellefen.util.UtilPasswordHash;

/**
 * Authenticates the users of the cloud service (the authentication manager). Outside local mode
 * the users are the account database's: a user signs in with its password (stored as
 * UtilPasswordHash gives it), must not be disabled or locked, and gets its tenant and the
 * permissions of its roles. Local mode has no account database: there every user is let in, as a
 * user of the tenant "local" with no permissions.
 */
public class PluginAuth
{
	static final String LOCAL_TENANT = "local";

	final Environment environment;

	public PluginAuth(Environment environment)
	{
		this.environment = environment;
	}

	public AuthPrincipal authenticate(LoginRequest login, String remoteAddress, ThreadLocalContext context) throws ServiceException
	{
		return authenticate(login, remoteAddress, context, false);
	}

	public AuthPrincipal authenticate(LoginRequest login, String remoteAddress, ThreadLocalContext context, boolean disableUnbranded)
			throws ServiceException
	{
		if (environment.localMode)
		{
			return new AuthPrincipal(login.getUserID(), 0, 0, LOCAL_TENANT);
		}
		if (login.getPassword() == null)
		{
			throw environment.getErrorManager().createWarning(222206007);
		}
		return findUser(login.getUserID(), login.getPassword(), true, context);
	}

	/**
	 * Authenticates a user the caller already trusts (no password).
	 */
	public AuthPrincipal authenticateUser(String userName, boolean checkLocked, ThreadLocalContext context, String authOptions,
			String authService, boolean disableUnbranded) throws ServiceException
	{
		if (environment.localMode)
		{
			return new AuthPrincipal(userName, 0, 0, LOCAL_TENANT);
		}
		return findUser(userName, null, checkLocked, context);
	}

	/**
	 * The user of this name with its tenant and permissions; a password, when given, must match.
	 * An unknown user and a wrong password fail alike (222206007).
	 */
	private AuthPrincipal findUser(String userName, String password, boolean checkLocked, ThreadLocalContext context) throws ServiceException
	{
		ErrorManager errors = environment.getErrorManager();
		UserRow user = new DbOperation<UserRow>((conn, tlc) -> {
			PreparedStatement ps = conn.prepareStatement(QueryType.SELECT_USER_BY_NAME.ordinal());
			ps.setString(1, userName);
			UserRow row = new UserRow();
			try (ResultSet rs = ps.executeQuery())
			{
				if (!rs.next())
				{
					return null;
				}
				row.password = rs.getString(2);
				row.disabled = rs.getBoolean(3);
				row.locked = rs.getBoolean(4);
				row.principal = new AuthPrincipal(userName, rs.getLong(1), rs.getLong(5), rs.getString(6), new ArrayList<Integer>());
			}
			ps = conn.prepareStatement(QueryType.SELECT_USER_PERMISSIONS.ordinal());
			ps.setLong(1, row.principal.getUserId());
			try (ResultSet rs = ps.executeQuery())
			{
				while (rs.next())
				{
					row.principal.getPermissions().add(rs.getInt(1));
				}
			}
			return row;
		}, environment.getMeterSettings().getDbRetryCount(), "Find user").run(environment.getConnectionManager());
		if (user == null || (password != null && !hash(password).equals(user.password)))
		{
			throw errors.createWarning(222206007);
		}
		if (user.disabled)
		{
			throw errors.createWarning(222206050);
		}
		if (checkLocked && user.locked)
		{
			throw errors.createWarning(222206051);
		}
		return user.principal;
	}

	/** A row of the Users table as findUser reads it. */
	private static final class UserRow
	{
		String password;
		boolean disabled;
		boolean locked;
		AuthPrincipal principal;
	}

	/**
	 * A password as the Users table stores it.
	 */
	public static String hash(String password)
	{
		try
		{
			return new String(new UtilPasswordHash(UtilPasswordHash.CURRENT_ALGORITHM).calculateHash(password.getBytes(Environment.UTF8)));
		}
		catch (NoSuchAlgorithmException e)
		{
			// SHA-256 is on every Java platform.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Notes that an authentication service was changed or deleted by an admin operation.
	 */
	public void record(String operationName, Long authServiceId)
	{
		if (environment.logger.isLoggable(Level.CONFIG))
		{
			environment.logger.config("Authentication service " + authServiceId + ": " + operationName);
		}
	}

	public void shutdown()
	{
	}

	/**
	 * The name of the data store type with this id, from the profiles Environment loaded; null
	 * for an unknown id.
	 */
	public String getDataStoreName(int dataStoreTypeId)
	{
		DataSourceProfile profile = environment.getDataStoreConfigs().get(dataStoreTypeId);
		return profile == null ? null : profile.getName();
	}

	public DataStoreStatus getDataStoreStatus(String dataStoreTypeName)
	{
		return new DataStoreStatus(dataStoreTypeName);
	}
}
