package com.ellefen.cloudservice.api.admin.config;

import com.ellefen.cloudservice.api.ApiCall;
import com.ellefen.cloudservice.servlets.Environment;

/**
 * Admin API for the DAS configuration. Environment builds it lazily; its routes come with a later issue.
 */
public class ConfigApi
{
	public ConfigApi (Environment pEnvironment)
	{
	}

	// The members the admin servlet calls; they come with the later issue that brings this API's
	// routes.
	private static final String LATER = "the configuration API comes with a later issue";

	public boolean getConfiguration (ApiCall pCall, String[] pParts)
	{
		throw new UnsupportedOperationException (LATER);
	}

	public boolean updateConfiguration (ApiCall pCall, String[] pParts)
	{
		throw new UnsupportedOperationException (LATER);
	}
}
