/*
 * Carries the four facts of one API request, set once in the constructor, and writes them as named
 * fields into a ThreadLocalContext message; record opens that message, fills it and logs it at
 * info level.
 */
package com.ellefen.cloudservice.api;

import com.ellefen.cloudservice.servlets.ThreadLocalContext;

/**
 * Who sent an API request and what it asked for: the user's name, the client's address, the
 * HTTP method and the path below the servlet. The audit and error log lines carry it.
 */
public class ApiRequestInfo
{
	public final String userName;
	public final String remoteAddress;
	public final String method;
	public final String path;

	public ApiRequestInfo (String pUserName, String pRemoteAddress, String pMethod, String pPath)
	{
		userName = pUserName;
		remoteAddress = pRemoteAddress;
		method = pMethod;
		path = pPath;
	}

	/**
	 * Appends the request's fields to the context's message.
	 */
	public void appendTo (ThreadLocalContext pContext)
	{
		pContext.appendField ("user", userName);
		pContext.appendField ("address", remoteAddress);
		pContext.appendField ("method", method);
		pContext.appendField ("path", path);
	}

	/**
	 * Logs the request as done, under the context's method (the OAuth server's steps).
	 */
	public void record (ThreadLocalContext pContext)
	{
		// Nothing is built when info logging is off, and beginMessage has to come before the
		// fields are appended.
		if (pContext.isInfo ())
		{
			pContext.beginMessage ("request");
			appendTo (pContext);
			pContext.logInfo ();
		}
	}
}
