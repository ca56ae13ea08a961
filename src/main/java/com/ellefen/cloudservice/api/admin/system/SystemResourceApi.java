package com.ellefen.cloudservice.api.admin.system;

import com.ellefen.cloudservice.api.ApiCall;
import com.ellefen.cloudservice.servlets.Environment;

/**
 * Admin API for the system resources. Environment builds it lazily; its routes come with a later issue.
 */
public class SystemResourceApi
{
	public SystemResourceApi (Environment pEnvironment)
	{
	}

	// The members the admin servlet calls; they come with the later issue that brings this API's
	// routes.
	private static final String LATER = "the system resources API comes with a later issue";

	public boolean getSystemResources (ApiCall pCall)
	{
		throw new UnsupportedOperationException (LATER);
	}

	public boolean getSystemResourceData (ApiCall pCall, long pResourceId)
	{
		throw new UnsupportedOperationException (LATER);
	}
}
