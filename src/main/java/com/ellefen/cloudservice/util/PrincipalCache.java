/*
 * Caches principals in a map together with the time each was loaded, and signs the user in again
 * through the auth plugin once an entry is older than the session timeout. The lock is held only
 * around the lookup and the insert, never during authentication, so other threads' lookups are not
 * held up while a principal is being signed in. Any queue message empties the whole map.
 */
package com.ellefen.cloudservice.util;

import java.util.HashMap;
import java.util.Map;

import com.ellefen.cloudservice.plugins.auth.AuthPrincipal;
import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.servlets.ThreadLocalContext;
import com.ellefen.cloudservice.servlets.messagequeue.MessageQueueListener;
import com.ellefen.cloudservice.servlets.messagequeue.json.Message;

/**
 * Cache of the principals of authenticated tokens (Environment.getDataStoreBlob); the OIDC
 * plugin reads it. The key is "user,service" (OIDCTokenInfo.getTokenKey): the internal user that
 * the service's user maps to, signed in through PluginAuth. A principal is kept as long as a
 * session lasts (the session timeout of the meter settings), then signed in again.
 */
public class PrincipalCache implements MessageQueueListener
{
	private final Environment environment;
	private final Map<String, Entry> principals = new HashMap<String, Entry> ();

	private static final class Entry
	{
		AuthPrincipal principal;
		long loaded;
	}

	public PrincipalCache (Environment pEnvironment)
	{
		environment = pEnvironment;
	}

	public AuthPrincipal getPrincipal (String pKey, ThreadLocalContext pContext) throws ServiceException
	{
		long now = System.currentTimeMillis ();

		synchronized (principals)
		{
			Entry entry = principals.get (pKey);
			// The session timeout is in seconds. With a timeout of 1800, an entry loaded at t=0 is
			// served until t=1,799,999 ms and reloaded from t=1,800,000 ms; the 1000L keeps the
			// product in long arithmetic.
			if ((entry != null) && (now - entry.loaded < environment.getMeterSettings ().getSessionTimeout () * 1000L))
			{
				return entry.principal;
			}
		}
		// The key is split at its last comma, so the user part may itself contain commas:
		// "a,b,svc" gives user "a,b" and service "svc". The key must contain a comma, because -1
		// makes substring(0, -1) throw.
		int comma = pKey.lastIndexOf (',');
		Entry entry = new Entry ();
		entry.principal = environment.getPluginAuth ().authenticateUser (pKey.substring (0, comma), true, pContext, null,
			pKey.substring (comma + 1), false);
		// The load time is taken before authenticating, so a slow sign-in does not extend the
		// entry's life.
		entry.loaded = now;
		synchronized (principals)
		{
			principals.put (pKey, entry);
		}
		return entry.principal;
	}

	/**
	 * A user locked out, a role or tenant changed or deleted, or the authentication caches cleared
	 * on another server: every principal is signed in again at its next use.
	 */
	@Override
	public void onMessage (Message pMessage)
	{
		synchronized (principals)
		{
			// The message content is not examined; any message clears every entry.
			principals.clear ();
		}
	}
}
