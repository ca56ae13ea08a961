package com.ellefen.cloudservice.plugins.auth;

import java.util.logging.Level;

import com.ellefen.cloud.message.LoginRequest;
import com.ellefen.cloudservice.api.mgmt.datasources.DataSourceProfile;
import com.ellefen.cloudservice.servlets.DataStoreStatus;
import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.servlets.ThreadLocalContext;

/**
 * Authenticates the users of the cloud service (the authentication manager). Users and their
 * authentication services live in the account database, which local mode does not have: there
 * this plain stand-in lets every user in, as a user of the tenant "local". Outside local mode this
 * build does not query the account database, so every login is refused.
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
		if (!environment.localMode)
		{
			throw environment.getErrorManager().createWarning(222206007);
		}
		return new AuthPrincipal(login.getUserID(), 0, 0, LOCAL_TENANT);
	}

	/**
	 * Authenticates a user the caller already trusts (no password), in local mode only.
	 */
	public AuthPrincipal authenticateUser(String userName, boolean checkLocked, ThreadLocalContext context, String authOptions,
			String authService, boolean disableUnbranded) throws ServiceException
	{
		if (!environment.localMode)
		{
			throw environment.getErrorManager().createWarning(222206007);
		}
		return new AuthPrincipal(userName, 0, 0, LOCAL_TENANT);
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
