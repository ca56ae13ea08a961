package com.ellefen.cloudservice.api.admin;

import com.ellefen.cloudservice.api.ApiCall;
import com.ellefen.cloudservice.servlets.ConnectionManager;
import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.ErrorManager;
import com.ellefen.cloudservice.servlets.RequestSession;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.util.JsonErrorWriter;

import java.io.IOException;

/**
 * Base of the admin API classes: the environment and its error manager, the system session the
 * pooled mappers are borrowed under, the account database pool (null in local mode), and the
 * error response every handler writes before it returns false. The user and role lookups need the
 * account database's user tables, which come with the users and roles API.
 */
public abstract class AdminApi
{
	protected final Environment environment;
	protected final ErrorManager errorManager;
	protected final RequestSession systemSession;
	protected final ConnectionManager connectionPool;
	private static final String NO_USER_TABLES = "user and role lookups need the account database users API";

	protected AdminApi (Environment pEnvironment)
	{
		environment = pEnvironment;
		errorManager = pEnvironment.getErrorManager ();
		systemSession = pEnvironment.systemContext;
		connectionPool = pEnvironment.getConnectionManager ();
	}

	/**
	 * Gives the call an account database connection. When none can be had, writes a 500 with the
	 * first message and records the second, and returns false.
	 */
	protected boolean getConnectionJDBC (ApiCall pCall, int pResponseMessageId, int pErrorMessageId)
	{
		try
		{
			pCall.connection = connectionPool.acquire (systemSession);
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
		return handleBadRequest (pCall, pMessageId, new Object[] { pCause.getMessage () });
	}

	protected boolean validateUserId (long pUserId) throws ServiceException
	{
		throw new UnsupportedOperationException (NO_USER_TABLES);
	}

	protected boolean isSystemAdministrator (ApiCall pCall) throws ServiceException
	{
		throw new UnsupportedOperationException (NO_USER_TABLES);
	}

	protected boolean checkForTenantAdminPermission (ApiCall pCall, long pTenantId) throws ServiceException
	{
		throw new UnsupportedOperationException (NO_USER_TABLES);
	}

	protected Long getTenantIdForUser (long pUserId) throws ServiceException
	{
		throw new UnsupportedOperationException (NO_USER_TABLES);
	}

	/**
	 * Sets the status and writes the message's text as the JSON error body.
	 */
	protected void errorResponse (ApiCall pCall, int pStatus, int pMessageId, Object[] pArgs)
	{
		pCall.response.setStatus (pStatus);
		pCall.response.setContentType ("application/json");
		try
		{
			JsonErrorWriter.write (pCall.writer, pMessageId, errorManager.formatMessage (pMessageId, pArgs));
		}
		catch (IOException ex)
		{
			// the client is gone; the status is all that is left
		}
	}

	protected void errorResponse (ApiCall pCall, int pStatus, int pMessageId)
	{
		errorResponse (pCall, pStatus, pMessageId, null);
	}
}
