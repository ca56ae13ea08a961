/*
 * Shared groundwork of the admin handlers: each handler reaches the account database through run
 * or runInTransaction, checks the users and tenants a request names, reads the body with readBody
 * and answers with writeBody. Every failure path writes its HTTP status and JSON error body
 * through errorResponse, and most checks also record an error with errorManager. The helper then
 * returns false or null so the handler can stop at once. The list helpers take their SQL by
 * QueryType ordinal and bind the same caller scope for users and roles, so the statements and the
 * binding order must stay in step.
 */
package com.ellefen.cloudservice.api.admin;

import com.ellefen.cloudservice.api.API;
import com.ellefen.cloudservice.api.ApiCall;
import com.ellefen.cloudservice.servlets.DbCallback;
import com.ellefen.cloudservice.servlets.DbConnection;
import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.QueryType;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.util.JsonSupport;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Base of the admin API classes: the account database connection of a call, the checks on the
 * users and tenants a call names, the JSON bodies it reads and writes, and the error response
 * every handler writes before it returns false. The management API's handlers that take an
 * ApiCall build on it too.
 */
public abstract class AdminApi extends API
{
	protected AdminApi (Environment pEnvironment)
	{
		super (pEnvironment);
	}

	/**
	 * Gives the call an account database connection, which the servlet hands back to the pool.
	 * When none can be had, writes a 500 with the first message and records the second, and
	 * returns false.
	 */
	protected boolean getConnectionJDBC (ApiCall pCall, int pResponseMessageId, int pErrorMessageId)
	{
		try
		{
			// When acquire fails, neither field is set, so there is nothing to hand back.
			pCall.connection = connectionPool.acquire (systemSession);
			pCall.pool = connectionPool;
			return true;
		}
		catch (ServiceException ex)
		{
			errorResponse (pCall, 500, pResponseMessageId);
			errorManager.createError (pErrorMessageId, ex);
			return false;
		}
	}

	/**
	 * Writes a 400 with the message and returns the error for it.
	 */
	protected ServiceException handleBadRequest (ApiCall pCall, int pMessageId, Object... pArgs)
	{
		errorResponse (pCall, 400, pMessageId, pArgs);
		return errorManager.createError (pMessageId, pArgs);
	}

	protected ServiceException handleBadRequest (ApiCall pCall, int pMessageId, Exception pCause)
	{
		// The cause's message becomes the single argument of the message; passing it as an
		// explicit array keeps the varargs overload from wrapping it again.
		return handleBadRequest (pCall, pMessageId, new Object[] { pCause.getMessage () });
	}

	/**
	 * Writes a 500 for a failure of the account database (the management handlers, which answer
	 * their own failures).
	 */
	protected void failed (ApiCall pCall, Exception pCause)
	{
		errorResponse (pCall, 500, 222206611, new Object[] { pCause.getMessage () });
		errorManager.createError (222206611, pCause);
	}

	/**
	 * True when the user exists.
	 */
	protected boolean validateUserId (long pUserId) throws ServiceException
	{
		// An unknown user gives -1, the marker getTenantIdForUser uses, so any other tenant id
		// counts as an existing user.
		return run ("Check user", (conn, context) -> getTenantIdForUser (conn, pUserId) != -1);
	}

	/**
	 * True when the caller administers the tenant; otherwise writes a 400 and returns false.
	 */
	protected boolean checkForTenantAdminPermission (ApiCall pCall, long pTenantId) throws ServiceException
	{
		if (isAdminForTenant (pCall, pTenantId))
		{
			return true;
		}
		// The answer and the recorded error use different message ids; the recorded one names the
		// caller's user id.
		errorResponse (pCall, 400, 222208103);
		errorManager.createError (222208104, new String[] { String.valueOf (pCall.requestUser) });
		return false;
	}

	/**
	 * The tenant of the user, -1 for an unknown user.
	 */
	public Long getTenantIdForUser (long pUserId) throws ServiceException
	{
		return run ("Get tenant of user", (conn, context) -> getTenantIdForUser (conn, pUserId));
	}

	/**
	 * Runs the account database work as one transaction, with a connection of the pool.
	 */
	protected <T> T runInTransaction (String pDescription, DbCallback<T> pCallback) throws ServiceException
	{
		// Auto-commit is turned off only around the callback and set back in finally, so the
		// connection goes on in auto-commit mode whether the work committed or rolled back.
		return run (pDescription, (conn, context) -> {
			Connection connection = conn.getConnection ();
			connection.setAutoCommit (false);
			try
			{
				T result = pCallback.execute (conn, context);
				connection.commit ();
				return result;
			}
			catch (Throwable ex)
			{
				// Any failure, checked or not, undoes the whole unit before it is rethrown; a
				// callback that returns normally is committed, even if it rolled back on its own
				// first.
				connection.rollback ();
				throw ex;
			}
			finally
			{
				connection.setAutoCommit (true);
			}
		});
	}

	/**
	 * The value of the call's query parameter, null when it has none.
	 */
	protected static String queryParameter (ApiCall pCall, String pName)
	{
		// Null-safe for a call that has no parsed query parameters.
		return pCall.queryParameters == null ? null : pCall.queryParameters.get (pName);
	}

	/**
	 * Binds the scope of a list of users or roles (QueryType.GET_USERS, GET_ROLES): all tenants
	 * for a system administrator, else the tenants the caller administers; within them the tenant
	 * of the query parameter tenantid or tenantname, when given.
	 */
	protected static void bindListScope (PreparedStatement pStatement, boolean pSystemAdministrator, ApiCall pCall, Long pTenantId) throws SQLException
	{
		String tenantName = queryParameter (pCall, "tenantname");
		// Six places in this order: the admin flag, the caller's user id, then the tenant id and
		// the tenant name, each bound into two places. Binding with Types.BIGINT lets a missing
		// tenant id go in as SQL NULL.
		pStatement.setBoolean (1, pSystemAdministrator);
		pStatement.setLong (2, pCall.requestUser);
		pStatement.setObject (3, pTenantId, Types.BIGINT);
		pStatement.setObject (4, pTenantId, Types.BIGINT);
		pStatement.setString (5, tenantName);
		pStatement.setString (6, tenantName);
	}

	/**
	 * The tenant id of the query parameter tenantid, null when it has none.
	 */
	protected Long tenantIdParameter (ApiCall pCall) throws NumberFormatException
	{
		String tenantId = queryParameter (pCall, "tenantid");
		// A value such as abc throws NumberFormatException, which writeList turns into a 400.
		return tenantId == null ? null : Long.valueOf (tenantId);
	}

	/**
	 * A row of a list as the API answers it, with details (its tenant's name) or without.
	 */
	protected interface ListRow<T>
	{
		T read (ResultSet pRow, boolean pDetails) throws SQLException;
	}

	/**
	 * Answers the list of users or roles (QueryType.GET_USERS, GET_ROLES) as {pName: [...]}: the
	 * rows of the caller's scope (bindListScope), each as pRow reads it, with details when the
	 * query says details=true. A tenantid that is no number is a 400.
	 */
	protected <T> boolean writeList (ApiCall pCall, QueryType pQuery, String pName, ListRow<T> pRow) throws ServiceException, IOException
	{
		Long tenantId;
		try
		{
			tenantId = tenantIdParameter (pCall);
		}
		catch (NumberFormatException ex)
		{
			// The value is checked before any database work, so a tenantid of 12x answers 400
			// without touching the account database.
			handleBadRequest (pCall, 222207927, "tenantid", queryParameter (pCall, "tenantid"));
			return false;
		}
		// Only the exact lower-case value true turns details on; True or 1 do not.
		boolean details = "true".equals (queryParameter (pCall, "details"));
		boolean system = isSystemAdministrator (pCall);
		List<T> rows = run ("Get " + pName, (conn, context) -> {
			PreparedStatement ps = conn.prepareStatement (pQuery.ordinal ());
			bindListScope (ps, system, pCall, tenantId);
			List<T> list = new ArrayList<T> ();
			try (ResultSet rs = ps.executeQuery ())
			{
				while (rs.next ())
				{
					list.add (pRow.read (rs, details));
				}
			}
			return list;
		});
		// The answer is written only after the database work has finished, and false is returned
		// even on success, as in every handler here; complete() is what marks success.
		writeBody (pCall, Collections.singletonMap (pName, rows));
		pCall.complete ();
		return false;
	}

	/**
	 * The tenant a new user or role goes to: the body's, else the caller's own; null, after a
	 * 400, when it does not exist.
	 */
	protected Long newTenant (ApiCall pCall, Long pTenantId) throws ServiceException
	{
		// Without a tenant in the body the caller's own tenant is used; an unknown caller gives
		// -1, which is then checked like any other id.
		long tenantId = pTenantId != null ? pTenantId : getTenantIdForUser (pCall.requestUser);
		if (!tenantExists (tenantId))
		{
			handleBadRequest (pCall, 222207927, "tenantId", String.valueOf (tenantId));
			return null;
		}
		return tenantId;
	}

	/**
	 * True when a change of a user or role (pWhat) names no tenant other than its own; otherwise
	 * writes a 400 and returns false, since it stays in its tenant.
	 */
	protected boolean keepsTenant (ApiCall pCall, Long pTenantId, Long pOwnTenantId, String pWhat)
	{
		// A body without a tenant means no move; with an own tenant of 5, a body tenant of 5
		// passes and 7 answers 400.
		if (pTenantId != null && !pTenantId.equals (pOwnTenantId))
		{
			errorResponse (pCall, 400, 222208656, new Object[] { pWhat });
			errorManager.createError (222208657, new String[] { pWhat, String.valueOf (pCall.requestUser) });
			return false;
		}
		return true;
	}

	/**
	 * Writes a 404 with the message for the id and returns false.
	 */
	protected boolean notFound (ApiCall pCall, int pMessageId, Object pId)
	{
		// The id is turned to text for both the answer and the recorded error, so a Long, an
		// Integer or a String id works alike.
		errorResponse (pCall, 404, pMessageId, new Object[] { String.valueOf (pId) });
		errorManager.createError (pMessageId, new String[] { String.valueOf (pId) });
		return false;
	}

	/**
	 * The request body as this JSON type; null, after a 400, when the body is not such JSON.
	 */
	protected <T> T readBody (ApiCall pCall, Class<T> pType)
	{
		try
		{
			// A parse failure answers 400 without recording an error, unlike most checks here;
			// callers must stop when null comes back.
			return JsonSupport.parse (pCall.requestBody.toString (), pType, environment, systemSession);
		}
		catch (ServiceException ex)
		{
			errorResponse (pCall, 400, 222208080);
			return null;
		}
	}

	/**
	 * Writes the value as the JSON body of the answer.
	 */
	protected void writeBody (ApiCall pCall, Object pValue) throws IOException
	{
		// The mapper is borrowed for each write and given back in finally, so a failed write does
		// not keep it out of the pool.
		ObjectMapper mapper = environment.mapperPool.acquire (systemSession);
		try
		{
			pCall.writer.write (mapper.writeValueAsString (pValue));
		}
		finally
		{
			environment.mapperPool.release (mapper, systemSession);
		}
	}

	/**
	 * Sets the status and writes the message's text as the JSON error body.
	 */
	protected void errorResponse (ApiCall pCall, int pStatus, int pMessageId, Object[] pArgs)
	{
		errorResponse (pCall, errorManager, pStatus, pMessageId, pArgs);
	}

	protected void errorResponse (ApiCall pCall, int pStatus, int pMessageId)
	{
		errorResponse (pCall, pStatus, pMessageId, null);
	}

	/**
	 * True when the tenant exists.
	 */
	protected boolean tenantExists (long pTenantId) throws ServiceException
	{
		return run ("Check tenant", (conn, context) -> {
			PreparedStatement ps = conn.prepareStatement (QueryType.GET_TENANT_BY_ID.ordinal ());
			ps.setLong (1, pTenantId);
			try (ResultSet rs = ps.executeQuery ())
			{
				// One row for the id is enough; its columns are not read.
				return rs.next ();
			}
		});
	}

	/**
	 * The ids that the query gives for this id.
	 */
	protected static List<Long> ids (DbConnection pConnection, QueryType pQuery, long pId) throws SQLException
	{
		PreparedStatement ps = pConnection.prepareStatement (pQuery.ordinal ());
		ps.setLong (1, pId);
		List<Long> ids = new ArrayList<Long> ();
		try (ResultSet rs = ps.executeQuery ())
		{
			while (rs.next ())
			{
				// Reads the first column of each row as a long, in the order the query gives.
				ids.add (rs.getLong (1));
			}
		}
		return ids;
	}

	/**
	 * Runs the delete for this id and returns the count of rows deleted.
	 */
	protected static int delete (DbConnection pConnection, QueryType pQuery, long pId) throws SQLException
	{
		PreparedStatement ps = pConnection.prepareStatement (pQuery.ordinal ());
		ps.setLong (1, pId);
		// Callers treat a count of 0 as an id that was not there.
		return ps.executeUpdate ();
	}

	/**
	 * Inserts a row of the id and each of the list's ids (once), when there is a list.
	 */
	protected static void writePairs (DbConnection pConnection, QueryType pInsert, long pId, List<Long> pIds) throws SQLException
	{
		// A null list leaves the stored pairs unchanged; an empty list also writes nothing.
		if (pIds == null)
		{
			return;
		}
		PreparedStatement ps = pConnection.prepareStatement (pInsert.ordinal ());
		// Duplicates are dropped in first-seen order: ids [4, 2, 4] give the rows (pId, 4) and
		// (pId, 2) only, so each pair is inserted once.
		for (Long id : new LinkedHashSet<Long> (pIds))
		{
			ps.setLong (1, pId);
			ps.setLong (2, id);
			ps.executeUpdate ();
		}
	}
}
