package com.ellefen.cloudservice.api.admin.ipFiltering;

import com.ellefen.cloudservice.api.ApiCall;
import com.ellefen.cloudservice.servlets.Environment;

/**
 * Admin API for the IP white lists. Environment builds it lazily; its routes come with a later issue.
 */
public class IpWhiteListApi
{
	public IpWhiteListApi (Environment pEnvironment)
	{
	}

	// The members the admin servlet calls; they come with the later issue that brings this API's
	// routes.
	private static final String LATER = "the IP white list API comes with a later issue";

	public boolean getIpWhiteList (ApiCall pCall)
	{
		throw new UnsupportedOperationException (LATER);
	}

	public boolean createIpWhiteList (ApiCall pCall)
	{
		throw new UnsupportedOperationException (LATER);
	}

	public boolean updateIpWhiteList (ApiCall pCall)
	{
		throw new UnsupportedOperationException (LATER);
	}

	public boolean deleteIpWhiteList (ApiCall pCall)
	{
		throw new UnsupportedOperationException (LATER);
	}

	public boolean getIpWhiteListEntry (ApiCall pCall, long pId)
	{
		throw new UnsupportedOperationException (LATER);
	}

	public boolean createIpWhiteListEntry (ApiCall pCall, long pId)
	{
		throw new UnsupportedOperationException (LATER);
	}

	public boolean updateIpWhiteListEntry (ApiCall pCall, long pId)
	{
		throw new UnsupportedOperationException (LATER);
	}

	public boolean deleteIpWhiteListEntry (ApiCall pCall, long pId)
	{
		throw new UnsupportedOperationException (LATER);
	}

	public boolean getIpWhiteListVersion (ApiCall pCall)
	{
		throw new UnsupportedOperationException (LATER);
	}

	public boolean getIpWhiteListEditDate (ApiCall pCall)
	{
		throw new UnsupportedOperationException (LATER);
	}
}
