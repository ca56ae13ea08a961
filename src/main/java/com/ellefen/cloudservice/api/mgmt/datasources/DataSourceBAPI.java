/*
 * Has no state and no handlers: the sole constructor ignores its Environment, so creating one does
 * nothing.
 */
package com.ellefen.cloudservice.api.mgmt.datasources;

import com.ellefen.cloudservice.servlets.Environment;

/**
 * Management API for the data sources (B routes). Environment builds it lazily on request; nothing in the code calls a member of it.
 */
public class DataSourceBAPI
{
	public DataSourceBAPI (Environment pEnvironment)
	{
	}
}
