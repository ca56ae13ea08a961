package com.ellefen.cloudservice.api.mgmt.datasources;

/**
 * The profile of a data store, as DataSourceConfigAPI.preloadDataStores reads it; Environment
 * keeps them by data store id (getDataStoreConfigs).
 */
public class DataSourceProfile
{
	private String name;

	/**
	 * The data store's name.
	 */
	public String getName ()
	{
		return name;
	}
}
