package com.ellefen.cloudservice.servlets;

/**
 * Session store that keeps nothing (Session/Persistence type="none").
 */
public class NoopSessionStore implements SessionStore
{
	final Environment environment;

	public NoopSessionStore(Environment environment)
	{
		this.environment = environment;
	}
}
