package com.ellefen.cloudservice.api.mgmt.datasources;

import com.ellefen.cloudservice.api.ApiCall;
import com.ellefen.cloudservice.servlets.Environment;

/**
 * Management API for the data sources' OAuth. Environment builds it lazily; its routes come with a later issue.
 */
public class OAuthAPI
{
	public OAuthAPI (Environment pEnvironment)
	{
	}

	// The members the management servlet calls; they come with the later issue that brings this
	// API's routes.
	private static final String LATER = "the data source OAuth API comes with a later issue";

	public void listProviders (ApiCall pCall)
	{
		throw new UnsupportedOperationException (LATER);
	}

	public void createClientSecret (ApiCall pCall)
	{
		throw new UnsupportedOperationException (LATER);
	}

	public void getToken (ApiCall pCall, String pId)
	{
		throw new UnsupportedOperationException (LATER);
	}

	public void deleteToken (ApiCall pCall, String pId)
	{
		throw new UnsupportedOperationException (LATER);
	}

	public void revokeToken (ApiCall pCall, String pSessionId, String pId)
	{
		throw new UnsupportedOperationException (LATER);
	}

	public void listClients (ApiCall pCall)
	{
		throw new UnsupportedOperationException (LATER);
	}

	public void createClient (ApiCall pCall)
	{
		throw new UnsupportedOperationException (LATER);
	}

	public void replaceClient (ApiCall pCall, String pId)
	{
		throw new UnsupportedOperationException (LATER);
	}

	public void updateClient (ApiCall pCall, String pId)
	{
		throw new UnsupportedOperationException (LATER);
	}

	public void removeClient (ApiCall pCall, String pId)
	{
		throw new UnsupportedOperationException (LATER);
	}

	public void deleteClient (ApiCall pCall, String pId)
	{
		throw new UnsupportedOperationException (LATER);
	}
}
