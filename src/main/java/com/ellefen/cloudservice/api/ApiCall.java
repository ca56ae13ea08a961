/*
 * A mutable per-request holder. The constructor fixes the response, request info, caller id and
 * name, and for JSON calls fetches the response writer once. Routing code and handlers fill the
 * public fields afterwards. A handler records audit entries as it works. complete() turns them,
 * together with the operation name and request info, into one info-level log line, so entries
 * recorded after complete() are not logged.
 */
package com.ellefen.cloudservice.api;

import com.ellefen.cloudservice.permissions.Permissions;
import com.ellefen.cloudservice.servlets.ConnectionManager;
import com.ellefen.cloudservice.servlets.DbConnection;
import com.ellefen.cloudservice.servlets.ThreadLocalContext;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One API request as the servlets and the API classes handle it: who sent it (requestInfo, the
 * caller's id requestUser and name userName), what it names (its route apiId, the path, the user,
 * tenant or other id the path holds, the query parameters and the body), where the answer goes
 * (response, writer), the account database connection it holds and the pool it goes back to, and
 * what the call records (its operation name, audit entries, the error code of a failure). A
 * handler signals success with complete().
 */
public class ApiCall
{
	public final HttpServletResponse response;
	public PrintWriter writer;
	public ThreadLocalContext context;
	public final ApiRequestInfo requestInfo;
	/** The id of the user who sent the request. */
	public final long requestUser;
	public String userName;
	/** The user, tenant or other id that the path names, when its route has one (APIServlet.getIdStr). */
	public Long userId;
	public Long tenantId;
	public String idStr;
	public long requestId;
	public String token;
	public Map<String, String> queryParameters;
	/**
	 * The body starts empty rather than null, so code that reads or appends to it needs no null
	 * check.
	 */
	public StringBuilder requestBody = new StringBuilder ();
	public DbConnection connection;
	public ConnectionManager pool;
	public String path;
	/** The parts of the path (the management API's handlers read the ids and names in them). */
	public String[] pathElements;
	public int apiId;
	public APIServlet.UrlType apiType;
	/** The permissions of each route, by route id (APIServlet.hasRequiredPermission). */
	public final Map<Integer, Permissions> permissionsMap = Permissions.ROUTES;
	/** The message of a failure that the servlet answers, unless the handler sets its own. */
	public int errorCode = 222208702;
	public String operationName;
	/**
	 * The audit log is final and created with the call, so handlers record into it without a null
	 * check.
	 */
	public final AuditLog auditLog = new AuditLog ();

	public ApiCall (HttpServletResponse pResponse, ApiRequestInfo pRequestInfo, ThreadLocalContext pContext, long pRequestUser, String pUserName)
		throws IOException
	{
		// The short constructor always makes a JSON call.
		this (pResponse, pRequestInfo, pContext, pRequestUser, pUserName, true);
	}

	/**
	 * A JSON call writes its answer through writer; the others (binary answers) take the
	 * response's stream themselves.
	 */
	public ApiCall (HttpServletResponse pResponse, ApiRequestInfo pRequestInfo, ThreadLocalContext pContext, long pRequestUser, String pUserName,
	                boolean pJson) throws IOException
	{
		response = pResponse;
		requestInfo = pRequestInfo;
		context = pContext;
		requestUser = pRequestUser;
		userName = pUserName;
		if (pJson)
		{
			// getWriter is called only for JSON calls, because a servlet response cannot hand out
			// both its writer and its output stream. Binary calls leave writer null.
			writer = pResponse.getWriter ();
		}
	}

	/**
	 * The call succeeded: logs its audit line, the request with the operation name and the
	 * entries the handler recorded.
	 */
	public void complete ()
	{
		// The whole line is skipped unless info logging is on, so recording costs only the map
		// entries.
		if (context.isInfo ())
		{
			context.beginMessage ("audit");
			context.appendField ("operation", operationName);
			requestInfo.appendTo (context);
			for (Map.Entry<String, Object> entry : auditLog.entries.entrySet ())
			{
				// String.valueOf writes long values as decimal text and writes a null String value
				// as "null".
				context.appendField (entry.getKey (), String.valueOf (entry.getValue ()));
			}
			context.logInfo ();
		}
	}

	/**
	 * The entries a call records for the audit trail, in recording order.
	 */
	public static class AuditLog
	{
		/**
		 * Entries are kept in insertion order. Recording a key twice keeps its first position but
		 * the last value.
		 */
		private final Map<String, Object> entries = new LinkedHashMap<> ();

		public void record (String pKey, long pValue)
		{
			// The long is boxed to a Long, so both record overloads share one map.
			entries.put (pKey, pValue);
		}

		public void record (String pKey, String pValue)
		{
			entries.put (pKey, pValue);
		}
	}
}
