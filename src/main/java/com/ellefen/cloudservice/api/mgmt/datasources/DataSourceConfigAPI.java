package com.ellefen.cloudservice.api.mgmt.datasources;

import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.ThreadLocalContext;

import java.util.TreeMap;

/**
 * Management API for the data source configurations. Environment builds it lazily and, outside
 * local mode, preloads the data store profiles through it; its routes and the data store profile
 * format come with a later issue.
 */
public class DataSourceConfigAPI
{
	public DataSourceConfigAPI (Environment pEnvironment)
	{
	}

	/**
	 * Adds the profiles of the data stores described in pDir to pProfiles, by data store id.
	 */
	public static void preloadDataStores (ThreadLocalContext pContext, TreeMap<Integer, DataSourceProfile> pProfiles, String pDir)
	{
		throw new UnsupportedOperationException ("data store profiles come with the data source configuration API");
	}
}
