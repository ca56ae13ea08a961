package com.ellefen.cloudservice.api.mgmt.ipFiltering;

import com.ellefen.cloudservice.api.ApiCall;
import com.ellefen.cloudservice.servlets.Environment;

/**
 * Management API for a user's IP white list. Environment builds it lazily; its routes come with a later issue.
 */
public class IpWhiteListUserAPI
{
	public IpWhiteListUserAPI (Environment pEnvironment)
	{
	}

	// The members the management servlet calls; they come with the later issue that brings this
	// API's routes.
	private static final String LATER = "the user IP white list API comes with a later issue";

	public void getWhiteListUsers (ApiCall pCall)
	{
		throw new UnsupportedOperationException (LATER);
	}

	public void addWhiteListUser (ApiCall pCall)
	{
		throw new UnsupportedOperationException (LATER);
	}

	public void updateWhiteListUser (ApiCall pCall)
	{
		throw new UnsupportedOperationException (LATER);
	}

	public void deleteWhiteListUser (ApiCall pCall)
	{
		throw new UnsupportedOperationException (LATER);
	}
}
