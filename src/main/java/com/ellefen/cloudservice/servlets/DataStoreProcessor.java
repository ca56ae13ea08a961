/*
 * Runs one query over the given connection and puts each DataStore row into the environment's
 * shared map of data store profiles, keyed by the row's id, then logs the map's size. The map is
 * filled in place, so callers see the rows as soon as process returns; the connection itself is
 * left open for its owner.
 */
package com.ellefen.cloudservice.servlets;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.TreeMap;
import java.util.logging.Level;

import com.ellefen.cloudservice.api.mgmt.datasources.DataSourceProfile;

/**
 * Reads the data stores of the account database's DataStore table into the environment's data
 * store profiles, by id; the profiles of the datastores and drivers folders are added later.
 */
public class DataStoreProcessor
{
	static final String SELECT_DATA_STORES = "SELECT id, Name, DriverClass FROM DataStore";

	final Connection connection;
	final Environment environment;

	public DataStoreProcessor(Connection connection, Environment environment)
	{
		this.connection = connection;
		this.environment = environment;
	}

	public void process() throws SQLException
	{
		// The map is the environment's own, not a copy; a row whose id is already a key replaces
		// that profile.
		TreeMap<Integer, DataSourceProfile> profiles = environment.getDataStoreConfigs();
		try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery(SELECT_DATA_STORES))
		{
			while (rs.next())
			{
				profiles.put(rs.getInt(1), new DataSourceProfile(rs.getString(2), rs.getString(3)));
			}
		}
		if (environment.logger.isLoggable(Level.INFO))
		{
			environment.logger.info("Data stores of the account database: " + profiles.size());
		}
	}
}
