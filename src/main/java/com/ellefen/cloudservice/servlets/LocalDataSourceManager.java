package com.ellefen.cloudservice.servlets;

import java.util.logging.Level;

/**
 * Data source manager of local mode (DataSourceManager type="local"): data sources come from the
 * datastores folder, with no account database.
 */
public class LocalDataSourceManager implements ContentStore
{
	final Level defaultLogLevel;
	final Environment environment;

	public LocalDataSourceManager(Level defaultLogLevel, Environment environment)
	{
		this.defaultLogLevel = defaultLogLevel;
		this.environment = environment;
	}
}
