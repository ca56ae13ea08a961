package com.ellefen.cloudservice.servlets;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Brings the account database's data store table up to the data store profiles of this server.
 */
public class DataStoreProcessor
{
	final Connection connection;

	public DataStoreProcessor(Connection connection, Environment environment)
	{
		this.connection = connection;
	}

	/**
	 * Checks that the DataStore table is readable; the profiles are loaded by DataSourceConfigAPI.
	 */
	public void process() throws SQLException
	{
		try (java.sql.Statement st = connection.createStatement())
		{
			st.executeQuery("SELECT COUNT(*) FROM DataStore").close();
		}
	}
}
