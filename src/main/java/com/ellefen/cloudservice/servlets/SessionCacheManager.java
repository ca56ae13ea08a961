package com.ellefen.cloudservice.servlets;

/**
 * Caches session data across requests; built by Environment.initialize().
 */
public class SessionCacheManager
{
	final Environment environment;

	public SessionCacheManager(Environment environment)
	{
		this.environment = environment;
	}
}
