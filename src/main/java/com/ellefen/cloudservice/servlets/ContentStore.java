package com.ellefen.cloudservice.servlets;

import com.ellefen.cloud.message.LoginRequest;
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

	// issue 23: content stored under a token (the gzipped swagger documents that SwagServlet serves)
	/**
	 * The content stored under the token, in a buffer of the environment's byte buffer pool, or
	 * null when there is none. Only the jdbcpool manager keeps content.
	 */
	default UtilStreamBuffer get(ThreadLocalContext context, String token) throws ServiceException
	{
		return null;
	}
}
