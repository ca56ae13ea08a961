/*
 * Answers a data source manager request by gathering the distinct driver classes of the
 * environment's data store profiles and passing writeDriverInfo a test of membership in that set.
 */
package com.ellefen.cloudservice.servlets;

import com.ellefen.cloudservice.api.mgmt.datasources.DataSourceProfile;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Data source manager requests handled through the account database: /versioninfo lists the
 * drivers of the data stores (the DataStore table's driver classes).
 */
public class DbDelegate implements DataSourceManagerDelegate
{
	private final Environment environment;

	public DbDelegate(Environment environment)
	{
		this.environment = environment;
	}

	@Override
	public void handle(HttpServletRequest req, HttpServletResponse res) throws IOException
	{
		// The set drops duplicates, so two data stores with the same driver class count once.
		Set<String> classes = new HashSet<String>();
		for (DataSourceProfile profile : environment.getDataStoreConfigs().values())
		{
			classes.add(profile.getDriverClass());
		}
		DataSourceManagerDelegate.writeDriverInfo(res, classes::contains);
	}
}
