/*
 * Manages OAuth applications and their tokens through AdminApi's run and runInTransaction helpers.
 * The management handlers bind the acting user's id into their queries, so a user only reads or
 * changes its own applications, and a zero row count is answered as 404 through notFound. Secrets
 * and tokens all come from newSecret. Client secrets are stored only as PluginAuth hashes, while
 * codes and tokens are stored as issued, together with an expiry time. The OAuth flow side looks
 * up applications and stored tokens, issues authorization codes, and exchanges a code or refresh
 * token for a new pair, deleting the used one in the same transaction.
 */
package com.ellefen.cloudservice.api.mgmt.oauth;

import com.ellefen.cloudservice.api.ApiCall;
import com.ellefen.cloudservice.api.admin.AdminApi;
import com.ellefen.cloudservice.plugins.auth.AuthPrincipal;
import com.ellefen.cloudservice.plugins.auth.PluginAuth;
import com.ellefen.cloudservice.servlets.DbConnection;
import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.QueryType;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.servlets.WriteStatementKey;
import com.ellefen.cloudservice.servlets.messagequeue.json.OAuthClientAppChangeMsg;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Management API for the OAuth applications (routes 59-63): the applications a user registers in
 * its tenant (OAuthClientApp), which the OAuth flow servlet finds by their client id and secret
 * to sign the tenant's users in for them. /oauth/client/apps lists the caller's applications
 * (GET) and registers one (POST: name, description, redirectUris; the answer holds the client id
 * and the client secret, which is kept hashed and not shown again); /oauth/client/apps/{id} reads,
 * changes (PUT) and deletes one, PUT /oauth/client/apps/{id}/secret gives it a new secret.
 * /oauth/user/apps lists the applications the caller consented to (those that hold a token of the
 * caller, OAuthToken); DELETE /oauth/user/apps/{id} withdraws the consent (the caller's tokens of
 * the application). A change of an application is broadcast as OAuthClientAppChangeMsg.
 */
public class OAuthClientAppAPI extends AdminApi
{
	/**
	 * An application; the secret only in the answers that make it.
	 */
	@JsonInclude (JsonInclude.Include.NON_NULL)
	@JsonIgnoreProperties (ignoreUnknown = true)
	public static class AppJson
	{
		public Long id;
		public String name;
		public String description;
		public String clientId;
		public String clientSecret;
		// Stored as one newline-joined string and split back on reading.
		public List<String> redirectUris;
	}

	public OAuthClientAppAPI (Environment pEnvironment)
	{
		super (pEnvironment);
	}

	/**
	 * A new random secret (32 bytes of the environment's secure random, Base64 for URLs).
	 */
	public static String newSecret ()
	{
		return Environment.secureRandom.getRandomToken (32);
	}

	/**
	 * Route 59, GET: {"apps":[...]}.
	 */
	public void listApps (ApiCall pCall) throws IOException
	{
		try
		{
			writeBody (pCall, Collections.singletonMap ("apps", apps (QueryType.MGMT_SELECT_OAUTH_APPS, pCall.requestUser, null)));
		}
		catch (ServiceException ex)
		{
			failed (pCall, ex);
		}
	}

	/**
	 * Route 59, POST: answers the application with its client id and secret (201).
	 */
	public void createApp (ApiCall pCall) throws IOException
	{
		AppJson app = readBody (pCall, AppJson.class);
		if (app == null)
		{
			return;
		}
		// A missing name is reported first; an empty list counts as missing, so
		// {"name":"a","redirectUris":[]} is a 400 naming redirectUris.
		if (app.name == null || app.redirectUris == null || app.redirectUris.isEmpty ())
		{
			handleBadRequest (pCall, 222207940, app.name == null ? "name" : "redirectUris");
			return;
		}
		try
		{
			// The application belongs to the caller's tenant, which findClientApp later filters
			// on.
			long tenantId = getTenantIdForUser (pCall.requestUser);
			// The client id is a random UUID and serves as the public identifier; the secret is a
			// separate random token.
			String clientId = UUID.randomUUID ().toString ();
			String secret = newSecret ();
			long id = run ("Create OAuth application", (conn, context) -> {
				PreparedStatement ps = conn.prepareStatementWithKeys (WriteStatementKey.INSERT_OAUTH_APP.ordinal ());
				ps.setLong (1, tenantId);
				ps.setLong (2, pCall.requestUser);
				ps.setString (3, app.name);
				ps.setString (4, app.description);
				ps.setString (5, clientId);
				// Only the hash is stored; the plain secret exists in this request and its answer
				// alone.
				ps.setString (6, PluginAuth.hash (secret));
				ps.setString (7, String.join ("\n", app.redirectUris));
				ps.executeUpdate ();
				try (ResultSet rs = ps.getGeneratedKeys ())
				{
					// The generated key is the new application id, used for the reread below.
					rs.next ();
					return rs.getLong (1);
				}
			});
			// Rereading through the list query gives the stored form; the row just inserted is
			// owned by the caller, so index 0 exists.
			AppJson created = apps (QueryType.MGMT_SELECT_OAUTH_APPS, pCall.requestUser, id).get (0);
			created.clientSecret = secret;
			writeBody (pCall, created);
			audit (pCall, "create_app", id);
		}
		catch (ServiceException ex)
		{
			failed (pCall, ex);
		}
	}

	/**
	 * Route 60, GET.
	 */
	public void getApp (ApiCall pCall, long pAppId) throws IOException
	{
		try
		{
			List<AppJson> apps = apps (QueryType.MGMT_SELECT_OAUTH_APPS, pCall.requestUser, pAppId);
			if (apps.isEmpty ())
			{
				// An application owned by another user is also not found, since the query is
				// filtered by the caller.
				notFound (pCall, 222206763, pAppId);
				return;
			}
			writeBody (pCall, apps.get (0));
		}
		catch (ServiceException ex)
		{
			failed (pCall, ex);
		}
	}

	/**
	 * Route 60, PUT: the name, description and redirect URIs the body holds; answers the
	 * application.
	 */
	public void updateApp (ApiCall pCall, long pAppId) throws IOException
	{
		AppJson app = readBody (pCall, AppJson.class);
		if (app == null)
		{
			return;
		}
		// A missing or empty URI list is bound as null instead of an empty string.
		String uris = (app.redirectUris == null || app.redirectUris.isEmpty ()) ? null : String.join ("\n", app.redirectUris);
		// The parameter order must match MGMT_UPDATE_OAUTH_APP: name, description, URIs,
		// application id, caller.
		change (pCall, pAppId, "update_app", ps -> {
			ps.setString (1, app.name);
			ps.setString (2, app.description);
			ps.setString (3, uris);
			ps.setLong (4, pAppId);
			ps.setLong (5, pCall.requestUser);
		}, QueryType.MGMT_UPDATE_OAUTH_APP, null);
	}

	/**
	 * Route 61, PUT: answers the application with its new secret.
	 */
	public void updateAppSecret (ApiCall pCall, long pAppId) throws IOException
	{
		// The secret is made before the update, stored hashed by it and returned plain in the
		// answer only; once committed, the old secret no longer passes isSecretValid.
		String secret = newSecret ();
		change (pCall, pAppId, "update_app_secret", ps -> {
			ps.setString (1, PluginAuth.hash (secret));
			ps.setLong (2, pAppId);
			ps.setLong (3, pCall.requestUser);
		}, QueryType.MGMT_UPDATE_OAUTH_APP_SECRET, secret);
	}

	/**
	 * Route 60, DELETE: 204.
	 */
	public void deleteApp (ApiCall pCall, long pAppId) throws IOException
	{
		change (pCall, pAppId, "delete_app", ps -> {
			ps.setLong (1, pAppId);
			ps.setLong (2, pCall.requestUser);
		}, QueryType.MGMT_DELETE_OAUTH_APP, null);
	}

	/**
	 * Route 62: {"apps":[...]}, those the user consented to.
	 */
	public void listAppsForUser (ApiCall pCall, AuthPrincipal pPrincipal) throws IOException
	{
		try
		{
			writeBody (pCall, Collections.singletonMap ("apps", apps (QueryType.MGMT_SELECT_USER_OAUTH_APPS, pPrincipal.getUserId (), null)));
		}
		catch (ServiceException ex)
		{
			failed (pCall, ex);
		}
	}

	/**
	 * Route 63: deletes the user's tokens of the application (204).
	 */
	public void deleteAppForUser (ApiCall pCall, long pAppId, AuthPrincipal pPrincipal) throws IOException
	{
		try
		{
			// One statement removes the caller's tokens of the application; zero rows means the
			// caller held none, which is answered as 404.
			int count = run ("Delete OAuth tokens of user", (conn, context) -> {
				PreparedStatement ps = conn.prepareStatement (QueryType.MGMT_DELETE_USER_OAUTH_TOKENS.ordinal ());
				ps.setLong (1, pAppId);
				ps.setLong (2, pPrincipal.getUserId ());
				return ps.executeUpdate ();
			});
			if (count == 0)
			{
				notFound (pCall, 222206763, pAppId);
				return;
			}
			pCall.response.setStatus (HttpServletResponse.SC_NO_CONTENT);
			audit (pCall, "delete_app_for_user", pAppId);
		}
		catch (ServiceException ex)
		{
			failed (pCall, ex);
		}
	}

	/**
	 * Lets change take a lambda that may throw SQLException, which the standard functional
	 * interfaces don't allow.
	 */
	private interface Binder
	{
		void bind (PreparedStatement pStatement) throws SQLException;
	}

	/**
	 * Runs the change of the caller's application; a 404 when the caller has none of that id. A
	 * delete answers 204, the others the application (with the new secret, when given).
	 */
	private void change (ApiCall pCall, long pAppId, String pOperation, Binder pBinder, QueryType pQuery, String pSecret) throws IOException
	{
		try
		{
			int count = run ("Change OAuth application", (conn, context) -> {
				PreparedStatement ps = conn.prepareStatement (pQuery.ordinal ());
				pBinder.bind (ps);
				return ps.executeUpdate ();
			});
			// Zero rows means there is no application of that id owned by the caller, so nothing
			// is broadcast.
			if (count == 0)
			{
				notFound (pCall, 222206763, pAppId);
				return;
			}
			// Posted only after a row has changed, carrying the application id.
			environment.postMessage (OAuthClientAppChangeMsg.createInstance (pAppId));
			if (pQuery == QueryType.MGMT_DELETE_OAUTH_APP)
			{
				pCall.response.setStatus (HttpServletResponse.SC_NO_CONTENT);
			}
			else
			{
				// Reread after the change; the update just matched this caller's row, so index 0
				// exists.
				AppJson app = apps (QueryType.MGMT_SELECT_OAUTH_APPS, pCall.requestUser, pAppId).get (0);
				// This is null for a plain update, so JsonInclude leaves clientSecret out of the
				// answer.
				app.clientSecret = pSecret;
				writeBody (pCall, app);
			}
			audit (pCall, pOperation, pAppId);
		}
		catch (ServiceException ex)
		{
			failed (pCall, ex);
		}
	}

	private static void audit (ApiCall pCall, String pOperation, long pAppId)
	{
		// For example, a delete is recorded as mgmt_api[oauth_client_app_api][delete_app], with
		// the application id.
		pCall.operationName = "mgmt_api[oauth_client_app_api][" + pOperation + "]";
		pCall.auditLog.record ("appId", pAppId);
		pCall.complete ();
	}

	/**
	 * The applications the query gives for the user (and the id, when given).
	 */
	private List<AppJson> apps (QueryType pQuery, long pUser, Long pId) throws ServiceException
	{
		return run ("Get OAuth applications", (conn, context) -> {
			PreparedStatement ps = conn.prepareStatement (pQuery.ordinal ());
			ps.setLong (1, pUser);
			if (pQuery == QueryType.MGMT_SELECT_OAUTH_APPS)
			{
				// The same nullable id fills parameters 2 and 3; binding with Types.BIGINT lets
				// null through, and listApps passes null while getApp passes an id.
				ps.setObject (2, pId, Types.BIGINT);
				ps.setObject (3, pId, Types.BIGINT);
			}
			List<AppJson> apps = new ArrayList<AppJson> ();
			try (ResultSet rs = ps.executeQuery ())
			{
				while (rs.next ())
				{
					AppJson app = new AppJson ();
					app.id = rs.getLong (1);
					app.name = rs.getString (2);
					app.description = rs.getString (3);
					app.clientId = rs.getString (4);
					// Splits the stored URIs back into a list: a newline-joined "a" and "b" give
					// [a, b].
					app.redirectUris = Arrays.asList (rs.getString (5).split ("\n"));
					apps.add (app);
				}
			}
			return apps;
		});
	}

	// OAuth server: the applications and tokens of oauth.server.OAuthFlowServlet. An
	// authorization code lives 10 minutes, an access token an hour, a refresh token 30 days; a
	// code or refresh token is used once, the exchange deletes it.
	static final long AUTH_CODE_SECONDS = 600;
	static final long ACCESS_TOKEN_SECONDS = 3600;
	/**
	 * 30 × 24 × 3600 is 2,592,000 seconds; the long literal keeps the arithmetic in long.
	 */
	static final long REFRESH_TOKEN_SECONDS = 30L * 24 * 3600;

	/**
	 * The application of this client id in the tenant, null when it has none.
	 */
	public OAuthClientApp findClientApp (String pClientId, long pTenantId) throws ServiceException
	{
		return run ("Find OAuth application", (conn, context) -> {
			PreparedStatement ps = conn.prepareStatement (QueryType.OAUTH_SELECT_CLIENT_APP.ordinal ());
			ps.setString (1, pClientId);
			// The tenant is part of the lookup, so a client id matches only within its own tenant.
			ps.setLong (2, pTenantId);
			try (ResultSet rs = ps.executeQuery ())
			{
				// The columns are id, name, secret hash and newline-joined redirect URIs, the
				// order OAuthClientApp's constructor takes.
				return rs.next () ? new OAuthClientApp (rs.getLong (1), rs.getString (2), rs.getString (3), rs.getString (4)) : null;
			}
		});
	}

	/**
	 * The stored code or token, null for an unknown one.
	 */
	public OAuthTokenRequest findTokenRequest (String pToken) throws ServiceException
	{
		// A null token is answered without a database call.
		if (pToken == null)
		{
			return null;
		}
		return run ("Find OAuth token", (conn, context) -> {
			PreparedStatement ps = conn.prepareStatement (QueryType.OAUTH_SELECT_TOKEN.ordinal ());
			ps.setString (1, pToken);
			try (ResultSet rs = ps.executeQuery ())
			{
				return rs.next () ? new OAuthTokenRequest (pToken, OAuthTokenType.getById (rs.getInt (1)), rs.getLong (2), rs.getLong (3),
						rs.getString (4), rs.getLong (5), rs.getString (6), rs.getLong (7)) : null;
			}
		});
	}

	/**
	 * A new authorization code of the user for the application, with the scopes consented to.
	 */
	public String createAuthCode (long pAppId, AuthPrincipal pPrincipal, String pScopes) throws ServiceException
	{
		// Codes come from the same generator as secrets, but insertToken stores them as issued,
		// unhashed.
		String code = newSecret ();
		OAuthTokenRequest request = OAuthTokenRequest.create (pAppId, pPrincipal, pScopes, code, OAuthTokenType.AUTH_CODE);
		run ("Create OAuth code", (conn, context) -> insertToken (conn, request, code, OAuthTokenType.AUTH_CODE, AUTH_CODE_SECONDS));
		return code;
	}

	/**
	 * A new access token and refresh token for the request.
	 */
	public OAuthToken createToken (OAuthTokenRequest pRequest, GrantType pGrantType) throws ServiceException
	{
		// The access token and the refresh token are inserted in one transaction, so both are
		// stored or neither; the grant type only labels the run.
		return runInTransaction ("Create OAuth token (" + pGrantType + ")", (conn, context) -> insertTokens (conn, pRequest));
	}

	/**
	 * Exchanges the request's code or refresh token, which is deleted, for a new access token and
	 * refresh token; 222206131 when another exchange took it first.
	 */
	public OAuthToken exchangeToken (OAuthTokenRequest pRequest) throws ServiceException
	{
		OAuthToken token = runInTransaction ("Exchange OAuth token", (conn, context) -> {
			PreparedStatement ps = conn.prepareStatement (QueryType.OAUTH_DELETE_TOKEN.ordinal ());
			ps.setString (1, pRequest.getToken ());
			// Deleting the used code or refresh token decides the race: of two concurrent
			// exchanges only one deletes a row, and the other gets 0, returns null and becomes
			// warning 222206131.
			return ps.executeUpdate () == 0 ? null : insertTokens (conn, pRequest);
		});
		if (token == null)
		{
			throw errorManager.createWarning (222206131);
		}
		return token;
	}

	private static OAuthToken insertTokens (DbConnection pConnection, OAuthTokenRequest pRequest) throws SQLException
	{
		String access = newSecret ();
		String refresh = newSecret ();
		// Both tokens are stored with the request's application, user and scope, each with its own
		// lifetime.
		insertToken (pConnection, pRequest, access, OAuthTokenType.ACCESS_TOKEN, ACCESS_TOKEN_SECONDS);
		insertToken (pConnection, pRequest, refresh, OAuthTokenType.REFRESH_TOKEN, REFRESH_TOKEN_SECONDS);
		// The third argument is the access token's lifetime, 3600 seconds.
		return new OAuthToken (access, refresh, ACCESS_TOKEN_SECONDS);
	}

	private static int insertToken (DbConnection pConnection, OAuthTokenRequest pRequest, String pToken, OAuthTokenType pType, long pSeconds)
			throws SQLException
	{
		PreparedStatement ps = pConnection.prepareStatement (QueryType.OAUTH_INSERT_TOKEN.ordinal ());
		ps.setString (1, pToken);
		// The token type is stored by its numeric id.
		ps.setInt (2, pType.getId ());
		ps.setLong (3, pRequest.getClientAppId ());
		ps.setLong (4, pRequest.getUserId ());
		ps.setString (5, pRequest.getScope ());
		// The expiry is an epoch time in milliseconds: a code made at time t expires at t + 600 ×
		// 1000 = t + 600,000.
		ps.setLong (6, System.currentTimeMillis () + pSeconds * 1000);
		return ps.executeUpdate ();
	}
}
