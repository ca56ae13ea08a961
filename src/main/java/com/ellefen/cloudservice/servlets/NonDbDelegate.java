package com.ellefen.cloudservice.servlets;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.io.IOException;

/**
 * Data source manager requests where no account database holds the data sources: there is nothing to serve.
 */
public class NonDbDelegate implements DataSourceManagerDelegate
{
	public NonDbDelegate(Environment environment)
	{
	}

	@Override
	public void handle(HttpServletRequest req, HttpServletResponse res) throws IOException
	{
		res.sendError(HttpServletResponse.SC_NOT_FOUND);
	}
}
