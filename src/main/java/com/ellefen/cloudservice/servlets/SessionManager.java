package com.ellefen.cloudservice.servlets;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.ellefen.cloud.message.AuthCredentials;
import com.ellefen.cloud.message.LoginToken;
import com.ellefen.cloudservice.plugins.auth.AuthPrincipal;
import com.ellefen.cloudservice.util.DateFormats;

/**
 * Keeps the sessions of CloudSql's clients in the session store that Environment chose. A
 * session found or created for a request becomes the runtime of the request's context.
 */
public class SessionManager
{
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
	 * A new session token: 24 random bytes in URL-safe Base64.
	 */
	private static String newToken()
	{
		return Environment.secureRandom.getRandomToken(24);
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

	// OData: the sessions of JdbcServlet, one for each user and data source name, which
	// the OData AuthenticationFilter finds or makes; one unused for the OData settings'
	// SessionTimeout (seconds) is closed and made anew, with the model stored by then.
	private final Map<String, RequestSession> odataSessions = new ConcurrentHashMap<String, RequestSession>();

	/**
	 * The OData session of the principal's data source (AuthPrincipal.getDataSourceName), made
	 * when it has none, which becomes the context's runtime. The data source must be the user's
	 * (222206001), enabled (222206078), and the user needs permission 7, ODataAccess (222208602).
	 * In local mode, which has no data sources, the session is a local one without data source.
	 */
	public RequestSession findOrCreateSession(AuthPrincipal principal, ThreadLocalContext context) throws ServiceException
	{
		String key = principal.getUserName() + '\u0000' + principal.getDataSourceName();
		RequestSession session = useODataSession(odataSessions, key, context);
		if (session == null)
		{
			RequestSession created = createODataSession(principal, context);
			session = odataSessions.putIfAbsent(key, created);
			if (session == null)
			{
				session = created;
			}
			session.lastUsed = DateFormats.currentTimeMillis;
			context.runtime = session;
		}
		return session;
	}

	private RequestSession createODataSession(AuthPrincipal principal, ThreadLocalContext context) throws ServiceException
	{
		ErrorManager errors = environment.getErrorManager();
		ServiceSource source = new ServiceSource(environment);
		if (!environment.localMode)
		{
			LoginToken login = new LoginToken();
			login.setUserID(principal.getUserName());
			login.setDataSource(principal.getDataSourceName());
			source = principal.getDataSourceName() == null ? null : environment.getDataSourceManager().findDataSource(login, context, environment);
			int permission = (source == null) ? -1
					: environment.getAccessControlListAPI().validateDataSourcePermission(7, principal.getUserId(), null, source.getId());
			if (permission == -1)
			{
				throw errors.createWarning(222206001, new Object[] { principal.getUserName(), principal.getDataSourceName() });
			}
			if (permission != 1)
			{
				throw errors.createWarning(222208602, principal.getDataSourceName());
			}
			if (source.isDisabled())
			{
				throw errors.createWarning(222206078);
			}
		}
		RequestSession session = new RequestSession(environment, new ServiceConfig(source), principal.getTenantId(), principal.getUserId(),
				newToken(), true, null);
		session.setServiceSource(environment.localMode ? null : source, environment.localMode);
		return session;
	}

	// OData v2: the sessions of the v2 resources (BaseResource.establishSession), one
	// for each user, data source name, member and time zone; one unused for the OData settings'
	// SessionTimeout is dropped (no longer active) and its connection closed.
	private final Map<String, RequestSession> odata2Sessions = new ConcurrentHashMap<String, RequestSession>();

	private static String odata2Key(long userId, String dataSourceName, String memberId, String timezone)
	{
		return userId + "\u0000" + dataSourceName.toLowerCase() + '\u0000' + memberId + '\u0000' + timezone;
	}

	/**
	 * The v2 session of the user's data source, member and time zone, which becomes the context's
	 * runtime; null when there is none.
	 */
	public RequestSession findOrCreateSession(long userId, String dataSourceName, String memberId, String timezone,
			ThreadLocalContext context)
	{
		return useODataSession(odata2Sessions, odata2Key(userId, dataSourceName, memberId, timezone), context);
	}

	/**
	 * The v2 session of a session token (the affinity cookie's) for the member, which becomes the
	 * context's runtime. A missing one raises 222206002 when required, else gives null.
	 */
	public RequestSession findSession(String token, boolean acquire, boolean required, boolean create, String memberId,
			ThreadLocalContext context) throws ServiceException
	{
		for (Map.Entry<String, RequestSession> entry : odata2Sessions.entrySet())
		{
			if (entry.getValue().token.equals(token) && entry.getKey().endsWith('\u0000' + memberId + '\u0000' + entry.getValue().timezone))
			{
				RequestSession session = useODataSession(odata2Sessions, entry.getKey(), context);
				if (session != null)
				{
					return session;
				}
			}
		}
		if (required)
		{
			throw context.createError(222206002);
		}
		return null;
	}

	/**
	 * The OData (v4 or v2) session of the key, which becomes the context's runtime; null when there
	 * is none, or when it was unused for the OData settings' SessionTimeout: it is then dropped (no
	 * longer active) and its connection closed.
	 */
	private RequestSession useODataSession(Map<String, RequestSession> sessions, String key, ThreadLocalContext context)
	{
		long now = DateFormats.currentTimeMillis;
		RequestSession session = sessions.get(key);
		if (session != null && now - session.lastUsed > environment.getODataSettings().getSessionTimeout() * 1000L)
		{
			sessions.remove(key, session);
			session.active = false;
			session.close();
			session = null;
		}
		if (session != null)
		{
			session.lastUsed = now;
			context.runtime = session;
		}
		return session;
	}

	/**
	 * A new v2 session of the credentials' user for the data source (its owner) and member,
	 * which becomes the context's runtime.
	 */
	public RequestSession createSession(ServiceSource source, String memberId, AuthCredentials credentials, boolean persistent,
			ThreadLocalContext context)
	{
		RequestSession session = new RequestSession(environment, new ServiceConfig(source), 0, credentials.getUserId(),
				newToken(), persistent, null);
		session.owner = source;
		session.privacy = source.privacy;
		session.setUsername(credentials.getUsername());
		session.timezone = credentials.getTimeZone();
		session.lastUsed = DateFormats.currentTimeMillis;
		RequestSession previous = odata2Sessions.put(odata2Key(credentials.getUserId(), credentials.getDataSourceName(), memberId,
				credentials.getTimeZone()), session);
		if (previous != null)
		{
			previous.active = false;
			previous.close();
		}
		context.runtime = session;
		return session;
	}

	public RequestSession createSession(ServiceSource source, String clientAddress, LoginToken login, boolean persistent,
			ThreadLocalContext context)
	{
		RequestSession session = new RequestSession(environment, new ServiceConfig(source), 0, login.getLoginId(), newToken(), persistent, null);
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
		session.lastUsed = DateFormats.currentTimeMillis;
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
	 * Forgets a session and closes its connection, as removeSession does; its stored results stay
	 * until they expire.
	 */
	public void destroySession(ThreadLocalContext context, String token) throws ServiceException
	{
		removeSession(context, token);
	}

	public void close() throws ServiceException
	{
	}
}
