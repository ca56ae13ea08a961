/*
 * Data source store for the account database, built from the environment and an error manager.
 */
package com.ellefen.cloudservice.servlets;

/**
 * The data sources kept in the account database.
 */
public class DataSourceStore
{
	public DataSourceStore(Environment environment, ErrorManager errorManager)
	{
	}
}
