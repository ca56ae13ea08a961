package com.ellefen.cloudservice.api.mgmt.datasources;

/**
 * The profile of a data store: a DataStore row of the account database, or a profile.xml that
 * DataSourceConfigAPI.preloadDataStores reads; Environment keeps them by data store id
 * (getDataStoreConfigs).
 */
public class DataSourceProfile
{
	private final String name;

	public DataSourceProfile (String pName)
	{
		name = pName;
	}

	/**
	 * The data store's name.
	 */
	public String getName ()
	{
		return name;
	}
}
