package com.ellefen.cloudservice.servlets;

/**
 * Keeps the sessions of CloudSql's clients in the session store that Environment chose.
 */
public class SessionManager
{
	final Environment environment;

	public SessionManager(Environment environment)
	{
		this.environment = environment;
	}

	public void close()
	{
	}
}
