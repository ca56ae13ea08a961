package com.ellefen.cloudservice.servlets;

import java.security.SecureRandom;
import java.util.Base64;

import com.ellefen.cloud.message.LoginToken;

/**
 * Keeps the sessions of CloudSql's clients in the session store that Environment chose. A
 * session found or created for a request becomes the runtime of the request's context.
 */
public class SessionManager
{
	private static final SecureRandom RANDOM = new SecureRandom();

	final Environment environment;

	public SessionManager(Environment environment)
	{
		this.environment = environment;
	}

	private SessionStore store()
	{
		return environment.getSessionStore();
	}

	/**
	 * Finds the session of a token. A missing session raises 222206002 when required, else
	 * gives null. With acquire set the caller hands the session back with releaseSession.
	 */
	public RequestSession getSession(String token, boolean acquire, boolean required, boolean create, String clientAddress,
			ThreadLocalContext context) throws ServiceException
	{
		RequestSession session = store().get(token);
		if (session == null)
		{
			if (required)
			{
				throw context.createError(222206002);
			}
			return null;
		}
		context.runtime = session;
		return session;
	}

	public RequestSession createSession(ServiceSource source, String clientAddress, LoginToken login, boolean persistent,
			ThreadLocalContext context)
	{
		byte[] bytes = new byte[24];
		RANDOM.nextBytes(bytes);
		String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
		RequestSession session = new RequestSession(environment, new ServiceConfig(source), 0, login.getLoginId(), token, persistent, null);
		session.connectionInfo.executionProperties.set(login.getExtraInfo());
		store().put(session);
		context.runtime = session;
		return session;
	}

	/**
	 * Replaces the session of a token by a new one for the same login.
	 */
	public RequestSession renewSession(String token, ServiceSource source, String clientAddress, LoginToken login,
			boolean persistent, ThreadLocalContext context) throws ServiceException
	{
		destroySession(context, token);
		return createSession(source, clientAddress, login, persistent, context);
	}

	public void releaseSession(RequestSession session)
	{
	}

	/**
	 * Forgets a session and closes its connection.
	 */
	public void removeSession(ThreadLocalContext context, String token) throws ServiceException
	{
		RequestSession session = store().remove(token);
		if (session != null)
		{
			session.close();
		}
	}

	/**
	 * Forgets a session and closes its connection and stored results.
	 */
	public void destroySession(ThreadLocalContext context, String token) throws ServiceException
	{
		RequestSession session = store().remove(token);
		if (session != null)
		{
			session.close();
		}
	}

	public void close() throws ServiceException
	{
	}
}
