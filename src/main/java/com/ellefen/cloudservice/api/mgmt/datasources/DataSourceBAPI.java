package com.ellefen.cloudservice.api.mgmt.datasources;

import com.ellefen.cloudservice.servlets.Environment;

/**
 * Management API for the data sources (B routes). Environment builds it lazily; its routes come with a later issue.
 */
public class DataSourceBAPI
{
	public DataSourceBAPI (Environment pEnvironment)
	{
	}
}
