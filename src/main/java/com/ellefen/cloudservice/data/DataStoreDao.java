package com.ellefen.cloudservice.data;

import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.ErrorManager;

/**
 * Access to the DataStore rows of the account database. Environment builds it outside local
 * mode.
 */
public class DataStoreDao
{
	public DataStoreDao (Environment pEnvironment, ErrorManager pErrorManager)
	{
	}
}
