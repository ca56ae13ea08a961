/*
 * A FileCacheBackend subclass whose constructor passes null to the superclass.
 */
package com.ellefen.cloudservice.servlets;

/**
 * The second usage cache that Environment runs beside the first when it is asked for: it sums
 * usage in memory.
 */
public class AltCacheBackend extends FileCacheBackend
{
	public AltCacheBackend(Environment environment)
	{
		super(null);
	}
}
