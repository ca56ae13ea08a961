package com.ellefen.cloudservice.servlets;

import com.ellefen.cloud.message.LoginRequest;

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
}
