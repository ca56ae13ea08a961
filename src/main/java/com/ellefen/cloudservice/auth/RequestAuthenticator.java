/*
 * Resolves the user of an incoming request from its headers, which create captures once.
 * authenticate tries a Bearer access token first, then Basic credentials. Only when there is no
 * Authorization header at all does it try the login token header. Each failing path leaves a
 * message id in failureCode for getFailureCode to report. SQL failures are not recorded; they are
 * rethrown as ServiceExceptions.
 */
package com.ellefen.cloudservice.auth;

import com.ellefen.cloud.message.LoginToken;
import com.ellefen.cloudservice.api.mgmt.oauth.OAuthRequestParams;
import com.ellefen.cloudservice.api.mgmt.oauth.OAuthTokenRequest;
import com.ellefen.cloudservice.api.mgmt.oauth.OAuthTokenType;
import com.ellefen.cloudservice.plugins.auth.AuthPrincipal;
import com.ellefen.cloudservice.servlets.AuthToken;
import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.ErrorManager;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.servlets.ThreadLocalContext;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

/**
 * Authenticates an API request through the server's PluginAuth: the user and password of its
 * Basic Authorization header or, without that header, the authorization token that CloudSql's
 * /auth handed out (header X-DataDirect-Cloud-AuthToken). A request that fails gets the Basic
 * challenge; getFailureCode tells why it failed.
 */
public class RequestAuthenticator
{
	static final String TOKEN_HEADER = "X-DataDirect-Cloud-AuthToken";
	static final String REALM = "Cloud Service";

	private final Environment environment;
	private final ErrorManager errorManager;
	private final String authorization;
	private final String token;
	/**
	 * Starts as the missing-or-wrong-credentials code and keeps it when no branch sets another,
	 * for example for an Authorization header that is neither Bearer nor valid Basic.
	 */
	private int failureCode = ErrorManager.ERROR_222206007;

	private RequestAuthenticator (Environment pEnvironment, ErrorManager pErrorManager, String pAuthorization, String pToken)
	{
		environment = pEnvironment;
		errorManager = pErrorManager;
		authorization = pAuthorization;
		token = pToken;
	}

	public static RequestAuthenticator create (HttpServletRequest pRequest, Environment pEnvironment, ErrorManager pErrorManager)
	{
		// Both headers are read here, so one instance belongs to one request and its failureCode
		// describes only that request.
		return new RequestAuthenticator (pEnvironment, pErrorManager, pRequest.getHeader ("Authorization"), pRequest.getHeader (TOKEN_HEADER));
	}

	/**
	 * The user that the request's credentials name, or null when they are missing or fail. The
	 * account database has no one-time passwords, so pAllowOneTimePassword changes nothing yet.
	 */
	public AuthPrincipal authenticate (ThreadLocalContext pContext, HttpServletRequest pRequest, HttpServletResponse pResponse,
	                                   boolean pDisableUnbranded, boolean pAllowOneTimePassword) throws ServiceException
	{
		try
		{
			// an access token of the OAuth server (oauth.server.OAuthFlowServlet)
			if (authorization != null && authorization.regionMatches (true, 0, BEARER, 0, BEARER.length ()))
			{
				// The prefix matches case-insensitively, and the rest of the header, trimmed, is
				// looked up as the token string.
				return bearerUser (pContext, authorization.substring (BEARER.length ()).trim ());
			}
			// Any other Authorization header is treated as Basic. A header that is not Basic, is
			// malformed or names an empty user keeps the default failure code, and the method
			// returns null.
			if (authorization != null)
			{
				String[] credentials = OAuthRequestParams.getClientCredentials (pRequest);
				// getClientCredentials returns either an empty array or exactly two entries, so
				// credentials[1] exists here.
				if (credentials.length > 0 && !credentials[0].isEmpty ())
				{
					LoginToken login = new LoginToken ();
					login.setUserID (credentials[0]);
					login.setPassword (credentials[1]);
					return environment.getPluginAuth ().authenticate (login, pRequest.getRemoteAddr (), pContext, pDisableUnbranded);
				}
			}
			else if (token != null)
			{
				// This branch runs only when no Authorization header was sent. An unknown token
				// gives 222206047 and an expired one gives 222206049.
				AuthToken authToken = environment.getLoginHandler ().findToken (pContext, token);
				if (authToken == null)
				{
					failureCode = ErrorManager.ERROR_222206047;
				}
				else if (authToken.isExpired ())
				{
					failureCode = ErrorManager.ERROR_222206049;
				}
				else
				{
					// The user is authenticated by the token's user name alone; no password is
					// passed.
					return environment.getPluginAuth ().authenticateUser (authToken.getUserName (), true, pContext, null, null, pDisableUnbranded);
				}
			}
		}
		catch (ServiceException ex)
		{
			// The plugin's own error code replaces the default, so getFailureCode reports the
			// actual reason.
			failureCode = ex.getErrorCode ();
		}
		catch (SQLException ex)
		{
			// Database errors propagate as a wrapped ServiceException instead of setting
			// failureCode and returning null.
			throw errorManager.wrapSQLException (ex);
		}
		return null;
	}

	// the user of an access token that the OAuth server gave and that has not expired
	static final String BEARER = "Bearer ";

	private AuthPrincipal bearerUser (ThreadLocalContext pContext, String pToken) throws ServiceException
	{
		// Only ACCESS_TOKEN rows are accepted. A refresh token or authorization code presented as
		// a bearer token fails like an unknown one, with 222206047.
		OAuthTokenRequest request = environment.getOAuthClientAppAPI ().findTokenRequest (pToken);
		if (request == null || request.getTokenType () != OAuthTokenType.ACCESS_TOKEN)
		{
			failureCode = ErrorManager.ERROR_222206047;
			return null;
		}
		// A null principal from validateToken counts as an expired token (222206049).
		AuthPrincipal principal = environment.getPluginAuth ().validateToken (request, pContext);
		if (principal == null)
		{
			failureCode = ErrorManager.ERROR_222206049;
		}
		return principal;
	}

	/**
	 * Asks the client for Basic credentials.
	 */
	public void sendChallenge (HttpServletResponse pResponse)
	{
		pResponse.setStatus (HttpServletResponse.SC_UNAUTHORIZED);
		// Sends status 401 with a Basic challenge naming REALM; only the status and header are
		// set, and the body is left to the caller.
		pResponse.setHeader ("WWW-Authenticate", "Basic realm=\"" + REALM + "\"");
	}

	/**
	 * The message id of the last failure: 222206007 for missing or wrong credentials.
	 */
	public int getFailureCode ()
	{
		return failureCode;
	}
}
