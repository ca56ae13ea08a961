/*
 * Holds a data store's name and, when it comes from the account database, its JDBC driver class;
 * both are set once in the constructor and only read back afterwards.
 */
package com.ellefen.cloudservice.api.mgmt.datasources;

/**
 * The profile of a data store: a DataStore row of the account database, or a profile.xml that
 * DataSourceConfigAPI.preloadDataStores reads; Environment keeps them by data store id
 * (getDataStoreConfigs).
 */
public class DataSourceProfile
{
	private final String name;
	private final String driverClass;

	public DataSourceProfile (String pName)
	{
		// Same as the two-argument constructor with no driver class.
		this (pName, null);
	}

	/**
	 * A profile of the DataStore table, which names the data store's driver class.
	 */
	public DataSourceProfile (String pName, String pDriverClass)
	{
		name = pName;
		driverClass = pDriverClass;
	}

	/**
	 * The data store's name.
	 */
	public String getName ()
	{
		return name;
	}

	/**
	 * The data store's JDBC driver class; null for a profile.xml.
	 */
	public String getDriverClass ()
	{
		return driverClass;
	}
}
