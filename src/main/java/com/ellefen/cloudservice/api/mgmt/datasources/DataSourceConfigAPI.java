package com.ellefen.cloudservice.api.mgmt.datasources;

import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.servlets.ThreadLocalContext;
import com.ellefen.cloudservice.servlets.messagequeue.json.DataSourceChangedMessage;

import jakarta.servlet.http.HttpServletRequest;

import java.io.Writer;
import java.util.Map;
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

	/**
	 * Tells every server, through the broadcast topic, that the data source changed.
	 */
	public static void broadcastDataSourceChange (ThreadLocalContext pContext, long pDataSourceId) throws ServiceException
	{
		pContext.environment.postMessage (new DataSourceChangedMessage (pDataSourceId));
	}

	/**
	 * Writes the data sources the user may see, as JSON.
	 */
	public void fetchDataSources (String pFilter, Writer pWriter, long pUserId, String pDataSourceName, String pSessionInfo,
	                              Map<String, Object> pPredefinedOptions, HttpServletRequest pRequest)
	{
		throw new UnsupportedOperationException ("data source listing comes with the data source configuration API");
	}
}
