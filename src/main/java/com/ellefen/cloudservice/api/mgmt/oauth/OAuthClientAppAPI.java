package com.ellefen.cloudservice.api.mgmt.oauth;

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
}
