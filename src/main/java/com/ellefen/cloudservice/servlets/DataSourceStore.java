package com.ellefen.cloudservice.servlets;

/**
 * The data sources kept in the account database.
 */
public class DataSourceStore
{
	final Environment environment;
	final ErrorManager errorManager;

	public DataSourceStore(Environment environment, ErrorManager errorManager)
	{
		this.environment = environment;
		this.errorManager = errorManager;
	}
}
