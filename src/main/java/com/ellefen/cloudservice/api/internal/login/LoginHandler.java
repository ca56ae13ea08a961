/*
 * Keeps two kinds of rows in the account database through the inherited run helper. The first kind
 * is authorization tokens, which are stored, read, extended and deleted by id. The second is the
 * internal API's login records. Every login route except creation goes through change: it parses
 * an optional body, selects records with find from the query parameters, applies one prepared
 * statement per record, and answers the records trimmed to the route's field list, or 204.
 * createLogin inserts a row, then reuses find with loginid set to the new key to answer it. A
 * ServiceException from a login route is handed to failed.
 */
package com.ellefen.cloudservice.api.internal.login;

import com.ellefen.cloudservice.api.ApiCall;
import com.ellefen.cloudservice.api.admin.AdminApi;
import com.ellefen.cloudservice.servlets.AuthToken;
import com.ellefen.cloudservice.servlets.DbConnection;
import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.QueryType;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.servlets.ThreadLocalContext;
import com.ellefen.cloudservice.servlets.WriteStatementKey;
import com.ellefen.cloudservice.util.JsonException;
import com.ellefen.cloudservice.util.JsonUtil;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Handler for logins: keeps the authorization tokens that CloudSql's /auth route issues in the
 * AuthToken table of the account database (TokenMaintenanceThread deletes the expired ones). A
 * token read back has the user's current name and tenant. Environment builds it lazily.
 * For the internal API it keeps the login records.
 */
public class LoginHandler extends AdminApi
{
	public LoginHandler (Environment pEnvironment)
	{
		super (pEnvironment);
	}

	/**
	 * Stores a new token of the user; true when it was stored. The tenant and the user name are
	 * the user's, which findToken reads again.
	 */
	public boolean storeToken (ThreadLocalContext pContext, String pTokenId, long pUserId, long pTenantId, long pExpiration, String pUserName) throws SQLException
	{
		return run ("Store authorization token", (conn, context) -> {
			// Binds the token id, the user id and the expiration in that order; the result is true
			// only when exactly one row was inserted.
			PreparedStatement ps = conn.prepareStatement (QueryType.INSERT_AUTH_TOKEN.ordinal ());
			ps.setString (1, pTokenId);
			ps.setLong (2, pUserId);
			ps.setLong (3, pExpiration);
			return ps.executeUpdate () == 1;
		});
	}

	/**
	 * The token of this id, expired or not, or null when there is none.
	 */
	public AuthToken findToken (ThreadLocalContext pContext, String pHeader) throws SQLException
	{
		return run ("Find authorization token", (conn, context) -> {
			PreparedStatement ps = conn.prepareStatement (QueryType.SELECT_AUTH_TOKEN.ordinal ());
			ps.setString (1, pHeader);
			try (ResultSet rs = ps.executeQuery ())
			{
				// Columns 1 to 5 fill the AuthToken after its id, and only the first matching row
				// is read.
				return rs.next () ? new AuthToken (pHeader, rs.getLong (1), rs.getLong (2), rs.getString (3), rs.getString (4), rs.getLong (5)) : null;
			}
		});
	}

	public void deleteToken (ThreadLocalContext pContext, String pTokenId) throws SQLException
	{
		run ("Delete authorization token", (conn, context) -> {
			PreparedStatement ps = conn.prepareStatement (QueryType.DELETE_AUTH_TOKEN.ordinal ());
			ps.setString (1, pTokenId);
			// The count only satisfies run's result type; the caller gets nothing back, so
			// deleting an unknown token is silent.
			return ps.executeUpdate ();
		});
	}

	public void updateExpiration (ThreadLocalContext pContext, String pTokenId, long pExpiration) throws SQLException
	{
		run ("Extend authorization token", (conn, context) -> {
			PreparedStatement ps = conn.prepareStatement (QueryType.UPDATE_AUTH_TOKEN.ordinal ());
			// Here the expiration is bound first and the token id second, the reverse of the
			// insert's order.
			ps.setLong (1, pExpiration);
			ps.setString (2, pTokenId);
			return ps.executeUpdate ();
		});
	}

	// the login records of the internal API (InternalAPIServlet routes 3 to 5), rows of
	// the Login table: a user's sign-in with the ids the cloud service (csid) and the web UI
	// (webuiid) know it by, and the policies and the authentication connection recorded for it.
	// The query parameters user (the user's name), csid, webuiid and loginid (the record's id)
	// choose the records; each given one must match.

	/**
	 * POST /login {"user", "csid", "webuiid"}: answers 201 and the record.
	 */
	public void createLogin (ApiCall pCall, StringBuilder pInput) throws IOException
	{
		pCall.requestBody = pInput;
		ObjectNode body = readBody (pCall, ObjectNode.class);
		if (body == null)
		{
			return;
		}
		// asText(null) gives null both for a missing field and for a JSON null, so either one
		// counts as a missing user.
		String user = body.path ("user").asText (null);
		if (user == null)
		{
			handleBadRequest (pCall, 222207940, "user");
			return;
		}
		try
		{
			long id = run ("Create login", (conn, context) -> {
				// This statement is prepared with keys so that the generated id of the new row can
				// be read back.
				PreparedStatement ps = conn.prepareStatementWithKeys (WriteStatementKey.INSERT_LOGIN.ordinal ());
				// A missing csid or webuiid binds as SQL NULL.
				ps.setString (1, body.path ("csid").asText (null));
				ps.setString (2, body.path ("webuiid").asText (null));
				ps.setString (3, user);
				// When no row is inserted, -1 is returned as a sentinel that leads to a 404 naming
				// the user.
				if (ps.executeUpdate () == 0)
				{
					return -1L;
				}
				try (ResultSet rs = ps.getGeneratedKeys ())
				{
					rs.next ();
					return rs.getLong (1);
				}
			});
			if (id == -1)
			{
				notFound (pCall, 222207031, user);
				return;
			}
			// Replaces all query parameters with the new id alone, so find returns exactly this
			// record. For example, id 42 becomes loginid "42", which passes find's digit check.
			pCall.queryParameters = Map.of ("loginid", String.valueOf (id));
			pCall.response.setStatus (HttpServletResponse.SC_CREATED);
			// The answer is trimmed to LOGIN's fields, so policies and authConnection are left out
			// of it.
			answer (pCall, find (pCall).get (0), LOGIN);
		}
		catch (ServiceException ex)
		{
			failed (pCall, ex);
		}
	}

	/**
	 * GET /login: {"logins": [the records]}.
	 */
	public void getLogin (ApiCall pCall, long pUserId) throws IOException
	{
		// Passing no body and no change makes change a pure read that answers with LOGIN's fields.
		change (pCall, null, null, LOGIN);
	}

	/**
	 * PUT /login {"csid", "webuiid"}: sets those given on the records; answers them.
	 */
	public void updateLogin (ApiCall pCall, long pUserId, StringBuilder pInput) throws IOException
	{
		change (pCall, pInput, QueryType.UPDATE_LOGIN, LOGIN);
	}

	/**
	 * DELETE /login: deletes the records; answers 204.
	 */
	public void deleteLogin (ApiCall pCall, long pUserId) throws IOException
	{
		// Null fields make change answer 204 with no body once the rows are deleted.
		change (pCall, null, QueryType.DELETE_LOGIN, null);
	}

	/**
	 * GET /policies: {"logins": [{"loginId", "policies"}]}.
	 */
	public void getPolicies (ApiCall pCall, long pUserId) throws IOException
	{
		change (pCall, null, null, POLICIES);
	}

	/**
	 * PUT /policies {"policies": any JSON}: stores them in the records; answers them.
	 */
	public void updatePolicies (ApiCall pCall, long pUserId, StringBuilder pInput) throws IOException
	{
		change (pCall, pInput, QueryType.UPDATE_LOGIN_POLICIES, POLICIES);
	}

	/**
	 * PUT /authconnection {"authConnection": any JSON}: stores it in the records; answers them.
	 */
	public void updateAuthConnection (ApiCall pCall, long pUserId, StringBuilder pInput) throws IOException
	{
		change (pCall, pInput, QueryType.UPDATE_LOGIN_AUTH_CONNECTION, AUTH_CONNECTION);
	}

	/** The fields of a record that the routes answer. */
	private static final String[] LOGIN = { "loginId", "user", "csid", "webuiid" };
	/**
	 * change reads the stored field as pFields[1], so the field written by a policy change must
	 * stay second.
	 */
	private static final String[] POLICIES = { "loginId", "policies" };
	/**
	 * authConnection is second for the same reason: change binds and answers pFields[1].
	 */
	private static final String[] AUTH_CONNECTION = { "loginId", "authConnection" };

	/**
	 * Runs the change (none for a read) on each record the query chooses, with the body's values,
	 * then answers the records with the fields (none: 204); no record is a 404.
	 */
	private void change (ApiCall pCall, StringBuilder pInput, QueryType pChange, String[] pFields) throws IOException
	{
		// Without input, body stays null; for a DELETE, the values are never read.
		ObjectNode body = null;
		if (pInput != null)
		{
			pCall.requestBody = pInput;
			if ((body = readBody (pCall, ObjectNode.class)) == null)
			{
				return;
			}
		}
		// The parsed body is copied into an effectively final local so that the lambda below can
		// use it.
		ObjectNode values = body;
		try
		{
			List<ObjectNode> records = find (pCall);
			// A null list means find has already answered with a 400 for a bad loginid.
			if (records == null)
			{
				return;
			}
			// An empty match answers 404 before any statement runs, so a change never touches zero
			// rows silently.
			if (records.isEmpty ())
			{
				errorResponse (pCall, 404, 222207417);
				return;
			}
			if (pChange != null)
			{
				// One statement is prepared and executed once per record. The loginId is always
				// its last parameter: csid 1, webuiid 2, id 3 for UPDATE_LOGIN; value 1, id 2 for
				// the policy and connection changes; id 1 for DELETE_LOGIN.
				run ("Change login", (conn, context) -> {
					PreparedStatement ps = conn.prepareStatement (pChange.ordinal ());
					for (ObjectNode record : records)
					{
						int i = 1;
						if (pChange == QueryType.UPDATE_LOGIN)
						{
							for (String field : new String[] { "csid", "webuiid" })
							{
								// A field that is absent binds NULL, while the answered record
								// keeps the value find read; only given fields are copied into the
								// answer.
								String value = values.path (field).asText (null);
								ps.setString (i++, value);
								if (value != null)
								{
									record.put (field, value);
								}
							}
						}
						else if (values != null)
						{
							JsonNode value = values.get (pFields[1]);
							// A JSON value is stored as its JSON text, so {"a":1} is stored as the
							// string {"a":1}. A missing value or a JSON null is stored as SQL
							// NULL.
							ps.setString (i++, value == null || value.isNull () ? null : value.toString ());
							// Setting a null value puts a JSON null into the record, so the answer
							// shows null for a missing field.
							record.set (pFields[1], value);
						}
						// find stored loginId as a long, so asLong returns it exactly.
						ps.setLong (i, record.get ("loginId").asLong ());
						ps.executeUpdate ();
					}
					return null;
				});
			}
			// Null fields mark the delete route, which answers 204 and writes no body.
			if (pFields == null)
			{
				pCall.response.setStatus (HttpServletResponse.SC_NO_CONTENT);
				pCall.complete ();
				return;
			}
			ObjectNode answer = JsonNodeFactory.instance.objectNode ();
			ArrayNode logins = answer.putArray ("logins");
			for (ObjectNode record : records)
			{
				// retain trims each record in place to the route's fields.
				logins.add (record.retain (pFields));
			}
			// The wrapper is written whole, since its entries were already trimmed.
			answer (pCall, answer, null);
		}
		catch (ServiceException ex)
		{
			failed (pCall, ex);
		}
	}

	/**
	 * The records the query parameters choose, with every field; null after a 400 when loginid
	 * is no number.
	 */
	private List<ObjectNode> find (ApiCall pCall) throws ServiceException
	{
		String loginId = queryParameter (pCall, "loginid");
		// Only 1 to 18 digits pass, so the id always fits in a long: the 18-digit maximum,
		// 999999999999999999, is below Long.MAX_VALUE. Signs, spaces and 19-digit values are
		// rejected.
		if (loginId != null && !loginId.matches ("\\d{1,18}"))
		{
			handleBadRequest (pCall, 222207421, "loginid");
			return null;
		}
		return run ("Find logins", (conn, context) -> {
			PreparedStatement ps = conn.prepareStatement (QueryType.SELECT_LOGINS.ordinal ());
			String[] keys = { "user", "csid", "webuiid", "loginid" };
			for (int i = 0; i < keys.length; i++)
			{
				// Each key binds twice, at 2i+1 and 2i+2: user at 1 and 2, csid at 3 and 4,
				// webuiid at 5 and 6, loginid at 7 and 8. A parameter that is absent binds null in
				// both places.
				ps.setString (2 * i + 1, queryParameter (pCall, keys[i]));
				ps.setString (2 * i + 2, queryParameter (pCall, keys[i]));
			}
			List<ObjectNode> records = new ArrayList<ObjectNode> ();
			try (ResultSet rs = ps.executeQuery ())
			{
				while (rs.next ())
				{
					ObjectNode record = JsonNodeFactory.instance.objectNode ();
					record.put ("loginId", rs.getLong (1));
					record.put ("user", rs.getString (2));
					record.put ("csid", rs.getString (3));
					record.put ("webuiid", rs.getString (4));
					// The policies and authConnection columns hold JSON text, and a null column
					// stays null.
					record.set ("policies", json (rs.getString (5)));
					record.set ("authConnection", json (rs.getString (6)));
					records.add (record);
				}
			}
			return records;
		});
	}

	private static JsonNode json (String pText) throws SQLException
	{
		try
		{
			return pText == null ? null : JsonUtil.parse (pText);
		}
		catch (JsonException ex)
		{
			// Stored text that is not valid JSON surfaces as an SQLException, so it fails the read
			// like a database error.
			throw new SQLException (ex);
		}
	}

	/**
	 * Writes the record (its fields when given) and completes the call.
	 */
	private void answer (ApiCall pCall, ObjectNode pRecord, String[] pFields) throws IOException
	{
		// retain changes the given node in place, so the caller's record also loses its other
		// fields.
		writeBody (pCall, pFields == null ? pRecord : pRecord.retain (pFields));
		pCall.complete ();
	}
}
