package com.ellefen.cloudservice.api.mgmt.version;

import com.ellefen.cloudservice.api.ApiCall;
import com.ellefen.cloudservice.servlets.Environment;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Management API for the version. Environment builds it lazily; its routes come with a later issue.
 */
public class VersionAPI
{
	public VersionAPI (Environment pEnvironment)
	{
	}

	// The members the management servlet calls; they come with the later issue that brings this
	// API's routes.
	private static final String LATER = "the version API comes with a later issue";

	public void getVersion (HttpServletRequest pRequest, ApiCall pCall)
	{
		throw new UnsupportedOperationException (LATER);
	}
}
