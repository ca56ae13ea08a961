/*
 * Handles every request by writing the registered JDBC driver information, with a filter that lets
 * every driver class through.
 */
package com.ellefen.cloudservice.servlets;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.io.IOException;

/**
 * Data source manager requests where no account database holds the data sources: /versioninfo
 * lists every JDBC driver the server registered.
 */
public class NonDbDelegate implements DataSourceManagerDelegate
{
	public NonDbDelegate(Environment environment)
	{
	}

	@Override
	public void handle(HttpServletRequest req, HttpServletResponse res) throws IOException
	{
		// The predicate returns true for each class name, so no driver is left out.
		DataSourceManagerDelegate.writeDriverInfo(res, className -> true);
	}
}
