package com.ellefen.cloudservice.api.mgmt.datasources;

import com.ellefen.cloudservice.servlets.Environment;

/**
 * Management API for the data sources' OAuth. Environment builds it lazily; its routes come with a later issue.
 */
public class OAuthAPI
{
	public OAuthAPI (Environment pEnvironment)
	{
	}
}
