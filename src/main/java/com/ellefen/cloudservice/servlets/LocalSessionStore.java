/*
 * Keeps sessions in a concurrent map keyed by token, so lookups, stores and removals from several
 * request threads need no extra locking.
 */
package com.ellefen.cloudservice.servlets;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Session store of local mode (Session/Persistence type="local"): sessions live in this server's
 * memory only.
 */
public class LocalSessionStore implements SessionStore
{
	private final Map<String, RequestSession> sessions = new ConcurrentHashMap<String, RequestSession>();

	public LocalSessionStore(Environment environment)
	{
	}

	@Override
	public RequestSession get(String token)
	{
		return sessions.get(token);
	}

	@Override
	public void put(RequestSession session)
	{
		// A second session with the same token replaces the first; a null token throws, since
		// ConcurrentHashMap rejects null keys.
		sessions.put(session.token, session);
	}

	@Override
	public RequestSession remove(String token)
	{
		return sessions.remove(token);
	}
}
