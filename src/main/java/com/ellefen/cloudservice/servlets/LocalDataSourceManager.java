/*
 * Answers every data source lookup with null, so in this mode no login resolves to a data source;
 * the login, context and environment are not consulted.
 */
package com.ellefen.cloudservice.servlets;

import com.ellefen.cloud.message.LoginRequest;

import java.util.logging.Level;

/**
 * Data source manager of local mode (DataSourceManager type="local"): data sources come from the
 * datastores folder, with no account database.
 */
public class LocalDataSourceManager implements ContentStore
{
	public LocalDataSourceManager(Level defaultLogLevel, Environment environment)
	{
	}

	/**
	 * Returns null: no data source is defined in local mode, so a login finds no data source.
	 */
	@Override
	public ServiceSource findDataSource(LoginRequest login, ThreadLocalContext context, Environment environment)
	{
		return null;
	}
}
