package com.ellefen.cloudservice.api.admin.limits;

import com.ellefen.cloudservice.api.ApiCall;
import com.ellefen.cloudservice.servlets.Environment;

import java.util.Map;

/**
 * Admin API for the limits. Environment builds it lazily; its routes come with a later issue.
 */
public class LimitsApi
{
	public LimitsApi (Environment pEnvironment)
	{
	}

	// The members the admin servlet calls; they come with the later issue that brings this API's
	// routes.
	private static final String LATER = "the limits API comes with a later issue";

	public enum Operation
	{
		GET, POST, PUT, DELETE
	}

	public boolean handleLimits (ApiCall pCall, String[] pParts, Operation pOperation, Map<String, String> pQuery)
	{
		throw new UnsupportedOperationException (LATER);
	}

	public boolean getLimitValues (ApiCall pCall, String[] pParts, Map<String, String> pQuery)
	{
		throw new UnsupportedOperationException (LATER);
	}

	public boolean createLimitValues (ApiCall pCall, String[] pParts, Map<String, String> pQuery)
	{
		throw new UnsupportedOperationException (LATER);
	}

	public boolean updateLimitValues (ApiCall pCall, String[] pParts, Map<String, String> pQuery)
	{
		throw new UnsupportedOperationException (LATER);
	}

	public boolean deleteLimitValues (ApiCall pCall, String[] pParts, Map<String, String> pQuery)
	{
		throw new UnsupportedOperationException (LATER);
	}
}
