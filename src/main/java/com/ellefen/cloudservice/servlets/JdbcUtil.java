/*
 * Closes any AutoCloseable without letting a null argument or a thrown Exception escape to the
 * caller.
 */
package com.ellefen.cloudservice.servlets;

/**
 * JDBC helpers.
 */
public class JdbcUtil
{
	/**
	 * Closes a statement, result set or connection, ignoring null and any failure.
	 */
	public static void closeQuietly(AutoCloseable resource)
	{
		if (resource != null)
		{
			try
			{
				// Only Exception is caught, so an Error thrown by close still propagates.
				resource.close();
			}
			catch (Exception e)
			{
				// Nothing to do: the resource is abandoned either way.
			}
		}
	}
}
