/*
 * Built from an Environment; it holds no fields and keeps no state itself.
 */
package com.ellefen.cloudservice.servlets;

/**
 * Caches session data across requests; built by Environment.initialize().
 */
public class SessionCacheManager
{
	public SessionCacheManager(Environment environment)
	{
	}
}
