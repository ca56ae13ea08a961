package com.ellefen.cloudservice.servlets;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tells listeners that a data source changed. For OData it keeps the connection slots
 * of each user and data source: at most the OData settings' MaxSemaphorePermits requests of a user
 * run on one data source at once.
 */
public class DataSourceManagerNotifier
{
	private final Environment environment;
	private final Map<String, ConnectionSlot> slots = new ConcurrentHashMap<String, ConnectionSlot>();

	public DataSourceManagerNotifier(Environment environment)
	{
		this.environment = environment;
	}

	/**
	 * The slots of the user's data source of this name.
	 */
	public ConnectionSlot acquire(String userName, String dataSourceName) throws ServiceException
	{
		return slots.computeIfAbsent(userName + '\u0000' + dataSourceName,
				key -> new ConnectionSlot(environment, userName, dataSourceName, environment.getODataSettings().getMaxSemaphorePermits()));
	}
}
