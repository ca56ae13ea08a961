/*
 * Serves the OAuth management routes over the account database. Each handler first resolves the
 * acting owner through the schema information API's owner, then narrows to a data source or client
 * of that owner, runs one statement through run or runInTransaction, answers and audits. The
 * lookup helpers dataSource, token, client and providerExists write their own 404 or 400 and
 * return null or false, so a handler simply stops when one of them refuses. Secrets and tokens go
 * through crypt(true, ...) before every write and crypt(false, ...) after a read. audit has to be
 * the last step, because it completes the call; a ServiceException from any step goes to failed
 * instead.
 */
package com.ellefen.cloudservice.api.mgmt.datasources;

import com.ellefen.cloudservice.api.ApiCall;
import com.ellefen.cloudservice.api.admin.AdminApi;
import com.ellefen.cloudservice.api.mgmt.oauth.OAuthClientAppAPI;
import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.QueryType;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.servlets.WriteStatementKey;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Management API for the OAuth of data sources (routes 30-34). The providers are the rows of
 * OAuthProvider, the services that data sources get tokens from; a user registers OAuth clients
 * with them (name, provider, the client id and secret the provider gave; the secret is kept
 * encrypted and not answered); a data source of the user uses one client and holds the access and
 * refresh tokens it got with it (DataSourceOAuth, kept encrypted). The routes as the servlet has
 * them: GET /oauthproviders lists the providers, POST /oauthproviders makes a new random client
 * secret; GET /oauthclients lists the clients, POST registers one; GET /oauthclients/{id} revokes
 * the tokens that data sources hold from the client, PUT changes it, DELETE deletes it (and its
 * use by data sources); GET /datasources/{id}/oauthtoken answers the data source's client and
 * tokens, PUT puts a client and tokens in place of its own, DELETE takes them away; GET
 * /datasources/{id}/oauthtoken/delete deletes the tokens and keeps the client. A call acts for the
 * caller or for the user of the query parameter user (DataSourceConfigAPI.owner).
 */
public class OAuthAPI extends AdminApi
{
	/**
	 * A client; clientSecret only in a request.
	 */
	@JsonInclude (JsonInclude.Include.NON_NULL)
	@JsonIgnoreProperties (ignoreUnknown = true)
	public static class ClientJson
	{
		public Long id;
		public String name;
		public Long provider;
		public String clientId;
		// Only ever set from a request body: clients() never fills it, so NON_NULL leaves it out
		// of every answer.
		public String clientSecret;
	}

	/**
	 * The OAuth of a data source: its client and its tokens.
	 */
	@JsonInclude (JsonInclude.Include.NON_NULL)
	@JsonIgnoreProperties (ignoreUnknown = true)
	public static class TokenJson
	{
		public Long dataSource;
		public Long client;
		public String accessToken;
		public String refreshToken;
	}

	public OAuthAPI (Environment pEnvironment)
	{
		super (pEnvironment);
	}

	/**
	 * Route 30, GET: {"oauthProviders":[{"id","name","authorizationUrl","tokenUrl"}]}.
	 */
	public void listProviders (ApiCall pCall) throws IOException
	{
		try
		{
			// A null id lists every provider rather than one.
			writeBody (pCall, Collections.singletonMap ("oauthProviders", providers (null)));
		}
		catch (ServiceException ex)
		{
			failed (pCall, ex);
		}
	}

	/**
	 * Route 30, POST: {"clientSecret": a new random secret}.
	 */
	public void createClientSecret (ApiCall pCall) throws IOException
	{
		// Touches no database and needs no owner, so there is no ServiceException to catch here.
		writeBody (pCall, Collections.singletonMap ("clientSecret", OAuthClientAppAPI.newSecret ()));
	}

	/**
	 * Route 31, GET: the data source's client and tokens.
	 */
	public void getToken (ApiCall pCall, String pId) throws IOException
	{
		try
		{
			Long owner = environment.getSchemaInformationAPI ().owner (pCall);
			// Each step runs only when the one before gave a value; dataSource and token answer
			// their own 404 before giving null.
			Long dataSource = (owner == null) ? null : dataSource (pCall, owner, pId);
			TokenJson token = (dataSource == null) ? null : token (pCall, dataSource);
			if (token != null)
			{
				writeBody (pCall, token);
			}
		}
		catch (ServiceException ex)
		{
			failed (pCall, ex);
		}
	}

	/**
	 * Route 32, GET: deletes the data source's tokens; answers its client.
	 */
	public void deleteToken (ApiCall pCall, String pId) throws IOException
	{
		// Because this is not MGMT_DELETE_DATASOURCE_OAUTH, changeDataSource answers the data
		// source's remaining client rather than 204.
		changeDataSource (pCall, pId, QueryType.MGMT_CLEAR_DATASOURCE_OAUTH_TOKENS, "delete_token");
	}

	/**
	 * Route 34, GET: deletes the tokens that data sources hold from the client; answers the client.
	 */
	public void revokeToken (ApiCall pCall, String pSessionId, String pId) throws IOException
	{
		try
		{
			Long owner = environment.getSchemaInformationAPI ().owner (pCall);
			// Resolving the client through the owner first means only tokens of the caller's own
			// clients can be cleared.
			ClientJson client = (owner == null) ? null : client (pCall, owner, pId);
			if (client == null)
			{
				return;
			}
			// The update count is not looked at, so a client that no data source uses still gets
			// the client answered.
			run ("Revoke OAuth tokens", (conn, context) -> {
				PreparedStatement ps = conn.prepareStatement (QueryType.MGMT_CLEAR_OAUTH_CLIENT_TOKENS.ordinal ());
				ps.setLong (1, client.id);
				return ps.executeUpdate ();
			});
			writeBody (pCall, client);
			// The session id is added to the audit record next to the client id that audit
			// records.
			pCall.auditLog.record ("sessionId", pSessionId);
			audit (pCall, "revoke_token", "clientId", client.id);
		}
		catch (ServiceException ex)
		{
			failed (pCall, ex);
		}
	}

	/**
	 * Route 33, GET: {"oauthClients":[{"id","name","provider","clientId"}]}.
	 */
	public void listClients (ApiCall pCall) throws IOException
	{
		try
		{
			Long owner = environment.getSchemaInformationAPI ().owner (pCall);
			if (owner != null)
			{
				writeBody (pCall, Collections.singletonMap ("oauthClients", clients (owner, null)));
			}
		}
		catch (ServiceException ex)
		{
			failed (pCall, ex);
		}
	}

	/**
	 * Route 33, POST: name, provider, clientId and clientSecret; answers the client.
	 */
	public void createClient (ApiCall pCall) throws IOException
	{
		try
		{
			Long owner = environment.getSchemaInformationAPI ().owner (pCall);
			ClientJson body = (owner == null) ? null : readBody (pCall, ClientJson.class);
			if (body == null)
			{
				return;
			}
			// Checks run in this order and report only the first gap, e.g. a body with name but no
			// provider is refused naming "provider"; clientSecret is not required.
			String missing = (body.name == null) ? "name" : (body.provider == null) ? "provider" : (body.clientId == null) ? "clientId" : null;
			if (missing != null)
			{
				handleBadRequest (pCall, 222207940, missing);
				return;
			}
			// providerExists has already written the 400 when it answers false.
			if (!providerExists (pCall, body.provider))
			{
				return;
			}
			// Encrypted before the lambda so the statement only ever binds the encrypted secret.
			String secret = environment.getSchemaInformationAPI ().crypt (true, body.clientSecret);
			long id = run ("Create OAuth client", (conn, context) -> {
				PreparedStatement ps = conn.prepareStatementWithKeys (WriteStatementKey.INSERT_OAUTH_CLIENT.ordinal ());
				ps.setLong (1, owner);
				ps.setLong (2, body.provider);
				ps.setString (3, body.name);
				ps.setString (4, body.clientId);
				ps.setString (5, secret);
				ps.executeUpdate ();
				try (ResultSet rs = ps.getGeneratedKeys ())
				{
					// The insert makes one row, so its first generated key is taken as the new
					// client's id, which run hands back as id.
					rs.next ();
					return rs.getLong (1);
				}
			});
			// Re-read from the database so the answer matches the stored row and carries no
			// secret; the row was just inserted for this owner, so get(0) exists.
			writeBody (pCall, clients (owner, id).get (0));
			audit (pCall, "create_client", "clientId", id);
		}
		catch (ServiceException ex)
		{
			failed (pCall, ex);
		}
	}

	/**
	 * Route 31, PUT: the body's client (one of the owner's) and tokens in place of the data
	 * source's; answers them.
	 */
	public void replaceClient (ApiCall pCall, String pId) throws IOException
	{
		try
		{
			Long owner = environment.getSchemaInformationAPI ().owner (pCall);
			Long dataSource = (owner == null) ? null : dataSource (pCall, owner, pId);
			TokenJson body = (dataSource == null) ? null : readBody (pCall, TokenJson.class);
			if (body == null)
			{
				return;
			}
			if (body.client == null)
			{
				handleBadRequest (pCall, 222207940, "client");
				return;
			}
			// The client has to be one of the owner's; an unknown or foreign client is a 400 with
			// the same code client() uses for its 404.
			if (clients (owner, body.client).isEmpty ())
			{
				handleBadRequest (pCall, 222206761, body.client);
				return;
			}
			DataSourceConfigAPI dataSources = environment.getSchemaInformationAPI ();
			String access = dataSources.crypt (true, body.accessToken);
			String refresh = dataSources.crypt (true, body.refreshToken);
			// Delete then insert in one runInTransaction call: whatever OAuth row the data source
			// had is removed before the new one goes in, and a data source without one just gets
			// the insert.
			runInTransaction ("Set OAuth client of data source", (conn, context) -> {
				PreparedStatement ps = conn.prepareStatement (QueryType.MGMT_DELETE_DATASOURCE_OAUTH.ordinal ());
				ps.setLong (1, dataSource);
				ps.executeUpdate ();
				ps = conn.prepareStatement (QueryType.MGMT_INSERT_DATASOURCE_OAUTH.ordinal ());
				ps.setLong (1, dataSource);
				ps.setLong (2, body.client);
				ps.setString (3, access);
				ps.setString (4, refresh);
				return ps.executeUpdate ();
			});
			// Reading back through token() answers the tokens decrypted again, as stored.
			writeBody (pCall, token (pCall, dataSource));
			audit (pCall, "replace_client", "dataSourceId", dataSource);
		}
		catch (ServiceException ex)
		{
			failed (pCall, ex);
		}
	}

	/**
	 * Route 34, PUT: the name, provider, clientId and clientSecret the body holds; answers the
	 * client.
	 */
	public void updateClient (ApiCall pCall, String pId) throws IOException
	{
		try
		{
			Long owner = environment.getSchemaInformationAPI ().owner (pCall);
			ClientJson client = (owner == null) ? null : client (pCall, owner, pId);
			ClientJson body = (client == null) ? null : readBody (pCall, ClientJson.class);
			// The provider is only checked when the body names one; fields left out of the body
			// are still bound below as nulls.
			if (body == null || (body.provider != null && !providerExists (pCall, body.provider)))
			{
				return;
			}
			String secret = environment.getSchemaInformationAPI ().crypt (true, body.clientSecret);
			run ("Update OAuth client", (conn, context) -> {
				PreparedStatement ps = conn.prepareStatement (QueryType.MGMT_UPDATE_OAUTH_CLIENT.ordinal ());
				ps.setString (1, body.name);
				// setObject with BIGINT binds a missing provider as SQL NULL, where setLong would
				// fail unboxing a null Long.
				ps.setObject (2, body.provider, Types.BIGINT);
				ps.setString (3, body.clientId);
				ps.setString (4, secret);
				// Binding both the id and the owner limits the update to the caller's own client.
				ps.setLong (5, client.id);
				ps.setLong (6, owner);
				return ps.executeUpdate ();
			});
			// client.id was found for this owner above, so the re-read has a row to answer.
			writeBody (pCall, clients (owner, client.id).get (0));
			audit (pCall, "update_client", "clientId", client.id);
		}
		catch (ServiceException ex)
		{
			failed (pCall, ex);
		}
	}

	/**
	 * Route 31, DELETE: the data source uses no client any more (204).
	 */
	public void removeClient (ApiCall pCall, String pId) throws IOException
	{
		// changeDataSource compares against this constant to answer 204 instead of a body.
		changeDataSource (pCall, pId, QueryType.MGMT_DELETE_DATASOURCE_OAUTH, "remove_client");
	}

	/**
	 * Route 34, DELETE: 204.
	 */
	public void deleteClient (ApiCall pCall, String pId) throws IOException
	{
		try
		{
			Long owner = environment.getSchemaInformationAPI ().owner (pCall);
			ClientJson client = (owner == null) ? null : client (pCall, owner, pId);
			if (client == null)
			{
				return;
			}
			// Deleting by id and owner together keeps the statement to the owner's own client.
			run ("Delete OAuth client", (conn, context) -> {
				PreparedStatement ps = conn.prepareStatement (QueryType.MGMT_DELETE_OAUTH_CLIENT.ordinal ());
				ps.setLong (1, client.id);
				ps.setLong (2, owner);
				return ps.executeUpdate ();
			});
			pCall.response.setStatus (HttpServletResponse.SC_NO_CONTENT);
			audit (pCall, "delete_client", "clientId", client.id);
		}
		catch (ServiceException ex)
		{
			failed (pCall, ex);
		}
	}

	/**
	 * Deletes the tokens (the data source keeps its client: answers it) or the whole OAuth of the
	 * data source (204); a 404 when it has none.
	 */
	private void changeDataSource (ApiCall pCall, String pId, QueryType pQuery, String pOperation) throws IOException
	{
		try
		{
			Long owner = environment.getSchemaInformationAPI ().owner (pCall);
			Long dataSource = (owner == null) ? null : dataSource (pCall, owner, pId);
			if (dataSource == null)
			{
				return;
			}
			// The update count tells whether the data source had an OAuth row at all; zero becomes
			// the 404 below, with the code token() uses for a data source without client.
			int count = run ("Change OAuth of data source", (conn, context) -> {
				PreparedStatement ps = conn.prepareStatement (pQuery.ordinal ());
				ps.setLong (1, dataSource);
				return ps.executeUpdate ();
			});
			if (count == 0)
			{
				notFound (pCall, 222206762, pId);
				return;
			}
			// The query alone picks the answer: deleting the whole row leaves nothing to show
			// (204), while clearing tokens leaves the client, which token() answers.
			if (pQuery == QueryType.MGMT_DELETE_DATASOURCE_OAUTH)
			{
				pCall.response.setStatus (HttpServletResponse.SC_NO_CONTENT);
			}
			else
			{
				writeBody (pCall, token (pCall, dataSource));
			}
			audit (pCall, pOperation, "dataSourceId", dataSource);
		}
		catch (ServiceException ex)
		{
			failed (pCall, ex);
		}
	}

	private static void audit (ApiCall pCall, String pOperation, String pKey, long pId)
	{
		// E.g. the operation "delete_client" gives the name "mgmt_api[oauth_api][delete_client]".
		pCall.operationName = "mgmt_api[oauth_api][" + pOperation + "]";
		pCall.auditLog.record (pKey, pId);
		// complete() ends the call, which is why every caller runs audit after writing its answer.
		pCall.complete ();
	}

	/**
	 * The id of the owner's data source; null, after a 404, when the owner has none of that id.
	 */
	private Long dataSource (ApiCall pCall, long pOwner, String pId) throws ServiceException
	{
		// A path id that is no number becomes -1, which no data source has, so e.g. "abc" ends in
		// the 404 below naming "abc".
		long id = number (pId);
		boolean found = run ("Get data source", (conn, context) -> {
			PreparedStatement ps = conn.prepareStatement (QueryType.SELECT_DATASOURCE_USERID.ordinal ());
			// Binding both owner and id means another user's data source is not found either.
			ps.setLong (1, pOwner);
			ps.setLong (2, id);
			try (ResultSet rs = ps.executeQuery ())
			{
				return rs.next ();
			}
		});
		if (!found)
		{
			notFound (pCall, 222207932, pId);
			return null;
		}
		return id;
	}

	/**
	 * The data source's client and tokens; null, after a 404, when it has no client.
	 */
	private TokenJson token (ApiCall pCall, long pDataSource) throws ServiceException
	{
		String[] row = run ("Get OAuth of data source", (conn, context) -> {
			PreparedStatement ps = conn.prepareStatement (QueryType.MGMT_SELECT_DATASOURCE_OAUTH.ordinal ());
			ps.setLong (1, pDataSource);
			try (ResultSet rs = ps.executeQuery ())
			{
				// The three columns are the client id, read as a string, and the encrypted access
				// and refresh tokens.
				return rs.next () ? new String[] { rs.getString (1), rs.getString (2), rs.getString (3) } : null;
			}
		});
		if (row == null)
		{
			notFound (pCall, 222206762, pDataSource);
			return null;
		}
		DataSourceConfigAPI dataSources = environment.getSchemaInformationAPI ();
		TokenJson token = new TokenJson ();
		token.dataSource = pDataSource;
		token.client = Long.valueOf (row[0]);
		// Both tokens are decrypted here, so a TokenJson always holds them in plain form.
		token.accessToken = dataSources.crypt (false, row[1]);
		token.refreshToken = dataSources.crypt (false, row[2]);
		return token;
	}

	/**
	 * The owner's client of this id; null, after a 404, when the owner has none.
	 */
	private ClientJson client (ApiCall pCall, long pOwner, String pId) throws ServiceException
	{
		// A non-numeric id becomes -1 and so an empty list and a 404.
		List<ClientJson> clients = clients (pOwner, number (pId));
		if (clients.isEmpty ())
		{
			notFound (pCall, 222206761, pId);
			return null;
		}
		return clients.get (0);
	}

	/**
	 * The owner's clients (null), or the one of the id.
	 */
	private List<ClientJson> clients (long pOwner, Long pId) throws ServiceException
	{
		return run ("Get OAuth clients", (conn, context) -> {
			PreparedStatement ps = conn.prepareStatement (QueryType.MGMT_SELECT_OAUTH_CLIENTS.ordinal ());
			ps.setLong (1, pOwner);
			// The same id is bound to both parameters, so the query can tell a null id (all of the
			// owner's clients) from a given one.
			ps.setObject (2, pId, Types.BIGINT);
			ps.setObject (3, pId, Types.BIGINT);
			List<ClientJson> clients = new ArrayList<ClientJson> ();
			try (ResultSet rs = ps.executeQuery ())
			{
				while (rs.next ())
				{
					ClientJson client = new ClientJson ();
					client.id = rs.getLong (1);
					client.name = rs.getString (2);
					client.provider = rs.getLong (3);
					client.clientId = rs.getString (4);
					clients.add (client);
				}
			}
			return clients;
		});
	}

	/**
	 * The providers (null), or the one of the id.
	 */
	private List<Map<String, Object>> providers (Long pId) throws ServiceException
	{
		return run ("Get OAuth providers", (conn, context) -> {
			PreparedStatement ps = conn.prepareStatement (QueryType.MGMT_SELECT_OAUTH_PROVIDERS.ordinal ());
			// Bound twice as in clients(): null for all providers, else the one of that id.
			ps.setObject (1, pId, Types.BIGINT);
			ps.setObject (2, pId, Types.BIGINT);
			List<Map<String, Object>> providers = new ArrayList<Map<String, Object>> ();
			try (ResultSet rs = ps.executeQuery ())
			{
				while (rs.next ())
				{
					// A LinkedHashMap keeps the keys in the order the listing answers them.
					Map<String, Object> provider = new LinkedHashMap<String, Object> ();
					provider.put ("id", rs.getLong (1));
					provider.put ("name", rs.getString (2));
					provider.put ("authorizationUrl", rs.getString (3));
					provider.put ("tokenUrl", rs.getString (4));
					providers.add (provider);
				}
			}
			return providers;
		});
	}

	/**
	 * True when the provider exists; otherwise a 400.
	 */
	private boolean providerExists (ApiCall pCall, long pProvider) throws ServiceException
	{
		if (providers (pProvider).isEmpty ())
		{
			handleBadRequest (pCall, 222206760, pProvider);
			return false;
		}
		return true;
	}

	/**
	 * The id of the path; -1, which nothing has, for one that is no number.
	 */
	private static long number (String pId)
	{
		try
		{
			return Long.parseLong (pId);
		}
		catch (NumberFormatException ex)
		{
			// No id is -1, so every lookup with it finds nothing.
			return -1;
		}
	}
}
