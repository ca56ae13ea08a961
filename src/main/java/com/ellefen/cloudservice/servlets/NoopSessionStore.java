package com.ellefen.cloudservice.servlets;

/**
 * Session store of type "none": keeps no session, so every session token is unknown.
 */
public class NoopSessionStore implements SessionStore
{
	final Environment environment;

	public NoopSessionStore(Environment environment)
	{
		this.environment = environment;
	}

	@Override
	public RequestSession get(String token)
	{
		return null;
	}

	@Override
	public void put(RequestSession session)
	{
	}

	@Override
	public RequestSession remove(String token)
	{
		return null;
	}
}
