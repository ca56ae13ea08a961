/*
 * Store for large values, constructed with the map of system limits.
 */
package com.ellefen.cloudservice.servlets;

import java.util.Map;

/**
 * Store of large values, sized by the system limits.
 */
public class BlobStore
{
	public BlobStore(Map<Integer, Long> limits)
	{
	}
}
