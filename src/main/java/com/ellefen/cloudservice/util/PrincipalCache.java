package com.ellefen.cloudservice.util;

import com.ellefen.cloudservice.servlets.Environment;

/**
 * Cache of the principals of authenticated tokens (Environment.getDataStoreBlob); the OIDC
 * plugin reads it.
 */
public class PrincipalCache
{
	public PrincipalCache (Environment pEnvironment)
	{
	}
}
