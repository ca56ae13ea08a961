/*
 * Subclasses get the environment's collaborators copied into final fields at construction and
 * share the helpers here. run wraps account database work in a DbOperation with the configured
 * retry count, and the permission checks run their queries through it. The static errorResponse
 * overloads set the status and JSON content type before writing the body, and the second one also
 * logs the request when the context logs at config level. putConnectionBackInPool turns a release
 * failure into a reported error instead of an exception.
 */
package com.ellefen.cloudservice.api;

import com.ellefen.cloudservice.permissions.Permissions;
import com.ellefen.cloudservice.servlets.ConnectionManager;
import com.ellefen.cloudservice.servlets.DbCallback;
import com.ellefen.cloudservice.servlets.DbConnection;
import com.ellefen.cloudservice.servlets.DbOperation;
import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.ErrorManager;
import com.ellefen.cloudservice.servlets.QueryType;
import com.ellefen.cloudservice.servlets.RequestSession;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.servlets.ThreadLocalContext;
import com.ellefen.cloudservice.util.JsonErrorWriter;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Base of the API classes: the environment and its error manager, the system session the pooled
 * mappers are borrowed under, the account database pool (null in local mode), the JSON error
 * responses of the servlets and the handlers, and the questions of the permission check: the
 * tenant of a user, and whether the caller administers a tenant.
 */
public abstract class API
{
	protected final Environment environment;
	protected final ErrorManager errorManager;
	protected final RequestSession systemSession;
	protected final ConnectionManager connectionPool;

	protected API (Environment pEnvironment)
	{
		environment = pEnvironment;
		errorManager = pEnvironment.getErrorManager ();
		systemSession = pEnvironment.systemContext;
		connectionPool = pEnvironment.getConnectionManager ();
	}

	/**
	 * Sets the status and writes the message's text as the JSON error body of the call.
	 */
	public static void errorResponse (ApiCall pCall, ErrorManager pErrorManager, int pStatus, int pMessageId, Object[] pArgs)
	{
		// Status and content type are set before the body because a servlet response cannot change
		// its headers once the writer has committed it.
		pCall.response.setStatus (pStatus);
		pCall.response.setContentType ("application/json");
		write (pCall.writer, pErrorManager, pMessageId, pArgs);
	}

	/**
	 * Sets the status, writes the message's text as the JSON error body and logs the request it
	 * answers.
	 */
	public static void errorResponse (HttpServletResponse pResponse, PrintWriter pOut, ErrorManager pErrorManager, int pStatus, int pMessageId,
	                                  Object[] pArgs, ApiRequestInfo pRequestInfo, ThreadLocalContext pContext)
	{
		pResponse.setStatus (pStatus);
		pResponse.setContentType ("application/json");
		write (pOut, pErrorManager, pMessageId, pArgs);
		// The body is written whatever the log level; only the log entry depends on isConfig.
		if (pContext.isConfig ())
		{
			pContext.beginMessage ("API error");
			pContext.appendField ("status", pStatus);
			pContext.appendField ("code", pMessageId);
			pRequestInfo.appendTo (pContext);
			pContext.logConfig ();
		}
	}

	private static void write (Writer pWriter, ErrorManager pErrorManager, int pMessageId, Object[] pArgs)
	{
		try
		{
			// The client gets both the message id and the text the error manager formats from that
			// id and its arguments.
			JsonErrorWriter.write (pWriter, pMessageId, pErrorManager.formatMessage (pMessageId, pArgs));
		}
		catch (IOException ex)
		{
			// the client is gone; the status is all that is left
		}
	}

	/**
	 * Hands a connection back to its pool; nothing to do without one.
	 */
	public static void putConnectionBackInPool (ErrorManager pErrorManager, ConnectionManager pPool, DbConnection pConnection)
	{
		// A null pool, as in local mode, or a null connection makes this a no-op, so callers may
		// call it on every exit path.
		if (pPool != null && pConnection != null)
		{
			try
			{
				// The runtime passed with the release comes from the calling thread's context.
				pPool.release (pConnection, Environment.getThreadLocalContext ().runtime);
			}
			catch (ServiceException ex)
			{
				// A failed release is recorded through the error manager instead of being thrown,
				// so it never replaces the caller's own result or exception.
				pErrorManager.createError (222206611, (Throwable) ex);
			}
		}
	}

	/**
	 * Runs the account database work with a connection of the pool, tried again as the meter
	 * settings say.
	 */
	protected <T> T run (String pDescription, DbCallback<T> pCallback) throws ServiceException
	{
		// A new DbOperation is built on every call and the retry count is read at call time, so a
		// settings change applies from the next call.
		return new DbOperation<T> (pCallback, environment.getMeterSettings ().getDbRetryCount (), pDescription).run (connectionPool);
	}

	/**
	 * The tenant of the user, or -1 for an unknown user.
	 */
	public long getTenantIdForUser (DbConnection pConnection, long pUserId) throws SQLException
	{
		PreparedStatement ps = pConnection.prepareStatement (QueryType.SELECT_USER_TENANT.ordinal ());
		ps.setLong (1, pUserId);
		try (ResultSet rs = ps.executeQuery ())
		{
			// The result is the first column of the first row, so a user with no row gives -1. The
			// query runs on the caller's connection outside run, so it gets no retries.
			return rs.next () ? rs.getLong (1) : -1;
		}
	}

	/**
	 * True when the caller's roles grant the system administrator's permission.
	 */
	protected boolean isSystemAdministrator (ApiCall pCall) throws ServiceException
	{
		return run ("Check system administrator", (conn, context) -> {
			PreparedStatement ps = conn.prepareStatement (QueryType.SELECT_USER_PERMISSIONS.ordinal ());
			ps.setLong (1, pCall.requestUser);
			try (ResultSet rs = ps.executeQuery ())
			{
				// Every permission row of the caller is scanned until one equals
				// SYSTEM_ADMINISTRATOR; with no rows the answer is false.
				while (rs.next ())
				{
					if (rs.getInt (1) == Permissions.SYSTEM_ADMINISTRATOR)
					{
						return true;
					}
				}
				return false;
			}
		});
	}

	/**
	 * True when the caller is a system administrator or administers the tenant.
	 */
	public boolean isAdminForTenant (ApiCall pCall, long pTenantId) throws ServiceException
	{
		// The || short-circuits. A system administrator gets true after the first run, and only
		// other callers start the second, separate run with its own retries.
		return isSystemAdministrator (pCall) || run ("Check tenant administrator", (conn, context) -> {
			PreparedStatement ps = conn.prepareStatement (QueryType.SELECT_TENANT_ADMIN.ordinal ());
			ps.setLong (1, pCall.requestUser);
			ps.setLong (2, pTenantId);
			try (ResultSet rs = ps.executeQuery ())
			{
				// Any matching row means the caller administers the tenant.
				return rs.next ();
			}
		});
	}
}
