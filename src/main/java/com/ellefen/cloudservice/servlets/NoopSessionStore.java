/*
 * Discards every stored session and answers every lookup and removal with null, whatever the
 * token.
 */
package com.ellefen.cloudservice.servlets;

/**
 * Session store of type "none": keeps no session, so every session token is unknown.
 */
public class NoopSessionStore implements SessionStore
{
	public NoopSessionStore(Environment environment)
	{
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
