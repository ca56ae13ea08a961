package com.ellefen.cloudservice.servlets;

import com.ellefen.cloud.message.AuthCredentials;
import com.ellefen.cloud.message.LoginRequest;
import com.ellefen.cloud.message.LoginToken;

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

	/**
	 * OData v2 (issue 30): the data source the credentials name: the user's by its name, or the
	 * one of the data source id when they name no user; null when there is none.
	 */
	default ServiceSource getDataSource(AuthCredentials credentials, ThreadLocalContext context, Environment environment) throws ServiceException
	{
		LoginToken login = new LoginToken();
		login.setUserID(credentials.getUsername());
		login.setDataSource(credentials.getDataSourceName());
		login.setDataSourceId(credentials.getDataSourceId());
		return findDataSource(login, context, environment);
	}
}
