/*
 * Lookup interface for data sources. Implementations must provide findDataSource. get returns null
 * unless an implementation overrides it. getDataSource turns OData v2 credentials into a
 * LoginToken and hands that to findDataSource.
 */
package com.ellefen.cloudservice.servlets;

import com.ellefen.cloud.message.AuthCredentials;
import com.ellefen.cloud.message.LoginRequest;
import com.ellefen.cloud.message.LoginToken;
import com.ellefen.util.UtilStreamBuffer;

/**
 * The data source manager: where the data source definitions are kept, chosen by
 * environment.xml's DataSourceManager type.
 */
public interface ContentStore
{
	/**
	 * The data source a login names, or null when there is none by that name.
	 */
	ServiceSource findDataSource(LoginRequest login, ThreadLocalContext context, Environment environment) throws ServiceException;

	// content stored under a token (the gzipped swagger documents that SwagServlet serves)
	/**
	 * The content stored under the token, in a buffer of the environment's byte buffer pool, or
	 * null when there is none. Only the jdbcpool manager keeps content.
	 */
	default UtilStreamBuffer get(ThreadLocalContext context, String token) throws ServiceException
	{
		return null;
	}

	/**
	 * OData v2: the data source the credentials name: the user's by its name, or the
	 * one of the data source id when they name no user; null when there is none.
	 */
	default ServiceSource getDataSource(AuthCredentials credentials, ThreadLocalContext context, Environment environment) throws ServiceException
	{
		// The credentials' user name, data source name and data source id are copied into a
		// LoginToken, so a single lookup path serves both logins and OData v2 requests.
		LoginToken login = new LoginToken();
		login.setUserID(credentials.getUsername());
		login.setDataSource(credentials.getDataSourceName());
		login.setDataSourceId(credentials.getDataSourceId());
		return findDataSource(login, context, environment);
	}
}
