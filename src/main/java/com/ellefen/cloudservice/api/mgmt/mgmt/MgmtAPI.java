package com.ellefen.cloudservice.api.mgmt.mgmt;

import com.ellefen.cloudservice.api.ApiCall;
import com.ellefen.cloudservice.servlets.Environment;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Management API for the management routes. Environment builds it lazily; its routes come with a later issue.
 */
public class MgmtAPI
{
	public MgmtAPI (Environment pEnvironment)
	{
	}

	// The members the management servlet calls; they come with the later issue that brings this
	// API's routes.
	private static final String LATER = "the management information API comes with a later issue";

	public void getMgmtInfo (ApiCall pCall)
	{
		throw new UnsupportedOperationException (LATER);
	}

	public void getMgmtInfoWithRequest (HttpServletRequest pRequest, ApiCall pCall)
	{
		throw new UnsupportedOperationException (LATER);
	}
}
