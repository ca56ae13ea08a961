package com.ellefen.cloudservice.api.mgmt.oauth;

import com.ellefen.cloudservice.api.ApiCall;
import com.ellefen.cloudservice.plugins.auth.AuthPrincipal;
import com.ellefen.cloudservice.servlets.Environment;

/**
 * Management API for the OAuth client applications. Environment builds it lazily; its routes
 * come with a later issue.
 */
public class OAuthClientAppAPI
{
	public OAuthClientAppAPI (Environment pEnvironment)
	{
	}

	// The members the management servlet calls; they come with the later issue that brings this
	// API's routes.
	private static final String LATER = "the OAuth client application API comes with a later issue";

	public void listApps (ApiCall pCall)
	{
		throw new UnsupportedOperationException (LATER);
	}

	public void createApp (ApiCall pCall)
	{
		throw new UnsupportedOperationException (LATER);
	}

	public void getApp (ApiCall pCall, long pAppId)
	{
		throw new UnsupportedOperationException (LATER);
	}

	public void updateApp (ApiCall pCall, long pAppId)
	{
		throw new UnsupportedOperationException (LATER);
	}

	public void updateAppSecret (ApiCall pCall, long pAppId)
	{
		throw new UnsupportedOperationException (LATER);
	}

	public void deleteApp (ApiCall pCall, long pAppId)
	{
		throw new UnsupportedOperationException (LATER);
	}

	public void listAppsForUser (ApiCall pCall, AuthPrincipal pPrincipal)
	{
		throw new UnsupportedOperationException (LATER);
	}

	public void deleteAppForUser (ApiCall pCall, long pAppId, AuthPrincipal pPrincipal)
	{
		throw new UnsupportedOperationException (LATER);
	}
}
