package com.ellefen.cloudservice.util;

import com.ellefen.cloudservice.servlets.Environment;

/**
 * Cache of validated tokens, up to the size given (Environment.getDataStoreCache); the OIDC
 * plugin reads it.
 */
public class TokenCache
{
	public TokenCache (int pSize, Environment pEnvironment)
	{
	}
}
