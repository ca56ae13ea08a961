package com.ellefen.cloudservice.servlets;

import com.ellefen.cloud.message.LoginRequest;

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
	public LogLevelMapper(String url, String driverClass, boolean useJdbcCloudDb, ErrorManager errorManager, Logger logger,
			Level defaultLogLevel, int minConnections, int maxConnections, int maxBufferPoolSize, Properties properties,
			Environment environment) throws ServiceException
	{
	}

	private static final Level[] LEVELS = { Level.OFF, Level.SEVERE, Level.WARNING, Level.INFO, Level.CONFIG, Level.FINE,
			Level.FINER, Level.FINEST, Level.ALL };

	/**
	 * Returns null: the data source database is not queried by this build, so a login finds no data source.
	 */
	@Override
	public ServiceSource findDataSource(LoginRequest login, ThreadLocalContext context, Environment environment)
	{
		return null;
	}

	/**
	 * The logging level stored as its int value (for example 700 is CONFIG); another code gives
	 * defaultLevel.
	 */
	public static Level toLevel(int code, ThreadLocalContext context, Level defaultLevel)
	{
		for (Level level : LEVELS)
		{
			if (level.intValue() == code)
			{
				return level;
			}
		}
		return defaultLevel;
	}

	/**
	 * The privacy level stored as its code; another code gives ALLOWNONE.
	 */
	public static PrivacyLevel toPrivacyLevel(int code, ThreadLocalContext context)
	{
		return PrivacyLevel.fromCode(code);
	}
}
