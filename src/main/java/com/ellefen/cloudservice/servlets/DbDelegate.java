package com.ellefen.cloudservice.servlets;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.io.IOException;

/**
 * Data source manager requests handled through the account database.
 */
public class DbDelegate implements DataSourceManagerDelegate
{
	public DbDelegate(Environment environment)
	{
	}

	@Override
	public void handle(HttpServletRequest req, HttpServletResponse res) throws IOException
	{
		res.sendError(HttpServletResponse.SC_NOT_FOUND);
	}
}
