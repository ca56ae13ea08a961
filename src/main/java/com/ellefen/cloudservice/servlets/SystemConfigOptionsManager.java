package com.ellefen.cloudservice.servlets;

/**
 * System configuration options of the account database, built by Environment.initialize().
 */
public class SystemConfigOptionsManager
{
	public SystemConfigOptionsManager(Environment environment)
	{
	}

	/**
	 * Checks that the account database answers; the options themselves are read by their users.
	 */
	public void load(ThreadLocalContext tlc) throws jakarta.servlet.ServletException
	{
		try
		{
			tlc.environment.connectionManager.release(tlc.environment.connectionManager.acquire(tlc.runtime), tlc.runtime);
		}
		catch (ServiceException e)
		{
			throw new jakarta.servlet.ServletException(e);
		}
	}
}
