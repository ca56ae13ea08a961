package com.ellefen.cloudservice.api;

import com.ellefen.cloudservice.servlets.DbConnection;
import com.ellefen.cloudservice.servlets.ThreadLocalContext;

import jakarta.servlet.http.HttpServletResponse;

import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One API request as the API classes handle it: what the servlet read (user, token, query
 * parameters, body), where the answer goes (response, writer) and what the call records (its
 * operation name, audit entries). A handler signals success with complete().
 */
public class ApiCall
{
	public HttpServletResponse response;
	public PrintWriter writer;
	public ThreadLocalContext context;
	public long userId;
	public String userIdText;
	public String userName;
	public long requestId;
	public String token;
	public Map<String, String> parameters;
	public String filter;
	public String sessionInfo;
	public final StringBuilder requestBody = new StringBuilder ();
	public DbConnection connection;
	public String operationName;
	public final AuditLog auditLog = new AuditLog ();
	private boolean completed;

	public void complete ()
	{
		completed = true;
	}

	/**
	 * The entries a call records for the audit trail, in recording order.
	 */
	public static class AuditLog
	{
		private final Map<String, Object> entries = new LinkedHashMap<> ();

		public void record (String pKey, long pValue)
		{
			entries.put (pKey, pValue);
		}

		public void record (String pKey, String pValue)
		{
			entries.put (pKey, pValue);
		}
	}
}
