package com.ellefen.cloudservice.plugins.auth;

import com.ellefen.cloudservice.servlets.DataStoreStatus;
import com.ellefen.cloudservice.servlets.Environment;

/**
 * The authentication plugins that environment.xml's Plugins element names. Environment builds it
 * at start and shuts it down at stop.
 */
public class PluginAuth
{
	final Environment environment;

	public PluginAuth(Environment environment)
	{
		this.environment = environment;
	}

	public void shutdown()
	{
	}

	public DataStoreStatus getDataStoreStatus(String dataStoreTypeName)
	{
		return new DataStoreStatus(dataStoreTypeName);
	}
}
