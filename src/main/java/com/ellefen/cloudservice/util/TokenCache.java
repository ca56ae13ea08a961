/*
 * Maps tokens to their validation results in an access-ordered LinkedHashMap with a size limit.
 * Every method synchronizes on the cache, because even get reorders an access-ordered map. Expiry
 * is checked lazily when a token is looked up, never by a sweep, so an expired token that is never
 * requested again stays until it is evicted or the cache is cleared.
 */
package com.ellefen.cloudservice.util;

import java.util.LinkedHashMap;
import java.util.Map;

import com.ellefen.cloudservice.plugins.auth.oidc.OIDCTokenInfo;
import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.messagequeue.MessageQueueListener;
import com.ellefen.cloudservice.servlets.messagequeue.json.Message;

/**
 * Cache of validated tokens, up to the size given (Environment.getDataStoreCache); the OIDC
 * plugin reads it. A token is found while it has not expired and only for the authentication
 * service that validated it; past the size the least recently used token goes.
 */
public class TokenCache implements MessageQueueListener
{
	private final Map<String, OIDCTokenInfo> tokens;

	public TokenCache (int pSize, Environment pEnvironment)
	{
		// The third argument, true, orders entries by access, so each get moves the token to the
		// newest end; 16 and 0.75 are HashMap's usual initial capacity and load factor.
		tokens = new LinkedHashMap<String, OIDCTokenInfo> (16, 0.75f, true)
		{
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry (Map.Entry<String, OIDCTokenInfo> pEldest)
			{
				// This runs after each put. With a size of 2, adding a third token removes the one
				// used longest ago; a size of 0 or less keeps nothing.
				return size () > pSize;
			}
		};
	}

	/**
	 * The token's entry when the service validated it and it has not expired; else null (an
	 * expired entry is dropped).
	 */
	public synchronized OIDCTokenInfo get (String pToken, String pAuthServiceName)
	{
		OIDCTokenInfo info = tokens.get (pToken);

		if (info == null)
		{
			return null;
		}
		if (info.isExpired ())
		{
			tokens.remove (pToken);
			return null;
		}
		// A token validated by another service is left in the cache and only hidden from this
		// caller; getAuthServiceName must not return null.
		return info.getAuthServiceName ().equals (pAuthServiceName) ? info : null;
	}

	public synchronized void put (String pToken, OIDCTokenInfo pInfo)
	{
		tokens.put (pToken, pInfo);
	}

	/**
	 * The authentication caches cleared on another server: every token is validated again.
	 */
	@Override
	public synchronized void onMessage (Message pMessage)
	{
		tokens.clear ();
	}
}
