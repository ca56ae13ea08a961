package com.ellefen.cloudservice.servlets;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Data source manager of type "jdbc": the data source definitions live in a database reached
 * with the DataSourceManager element's driver and URL, through a pool of min to max
 * connections.
 */
public class LogLevelMapper implements ContentStore
{
	final String url;
	final String driverClass;
	final boolean useJdbcCloudDb;
	final ErrorManager errorManager;
	final Logger logger;
	final Level defaultLogLevel;
	final int minConnections;
	final int maxConnections;
	final int maxBufferPoolSize;
	final Properties properties;
	final Environment environment;

	public LogLevelMapper(String url, String driverClass, boolean useJdbcCloudDb, ErrorManager errorManager, Logger logger,
			Level defaultLogLevel, int minConnections, int maxConnections, int maxBufferPoolSize, Properties properties,
			Environment environment) throws ServiceException
	{
		this.url = url;
		this.driverClass = driverClass;
		this.useJdbcCloudDb = useJdbcCloudDb;
		this.errorManager = errorManager;
		this.logger = logger;
		this.defaultLogLevel = defaultLogLevel;
		this.minConnections = minConnections;
		this.maxConnections = maxConnections;
		this.maxBufferPoolSize = maxBufferPoolSize;
		this.properties = properties;
		this.environment = environment;
	}
}
