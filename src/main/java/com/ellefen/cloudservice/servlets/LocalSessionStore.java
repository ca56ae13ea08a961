package com.ellefen.cloudservice.servlets;

/**
 * Session store of local mode (Session/Persistence type="local"): sessions live in this server only.
 */
public class LocalSessionStore implements SessionStore
{
	final Environment environment;

	public LocalSessionStore(Environment environment)
	{
		this.environment = environment;
	}
}
