package com.ellefen.cloudservice.api.mgmt.datasources;

import com.ellefen.cloudservice.api.APIServlet.HttpMethod;
import com.ellefen.cloudservice.api.ApiCall;
import com.ellefen.cloudservice.api.ApiRequestInfo;
import com.ellefen.cloudservice.servlets.Environment;

import jakarta.servlet.http.HttpServletResponse;

import java.io.PrintWriter;
import java.util.Map;

/**
 * Management API for the data sources' schema information and models. The management servlet
 * serves the data source routes through it too (it is a DataSourceConfigAPI). Environment builds
 * it lazily; the schema and model routes come with a later issue.
 */
public class SchemaInformationAPI extends DataSourceConfigAPI
{
	public SchemaInformationAPI (Environment pEnvironment)
	{
		super (pEnvironment);
	}

	// The members the management servlet calls for routes 20-28; they come with the later issue
	// that brings the schema information and models.
	private static final String LATER = "the schema information and models come with a later issue";

	public void fetchSchema (HttpServletResponse pResponse, PrintWriter pOut, long pUserId, String pId, String pUserName, String pDataSourceUser,
	                         String pDataSourcePassword, ApiRequestInfo pRequestInfo, Map<String, String> pQuery)
	{
		throw new UnsupportedOperationException (LATER);
	}

	public void fetchSchemaTables (HttpServletResponse pResponse, PrintWriter pOut, long pUserId, String pId, String pUserName, String pDataSourceUser,
	                               String pDataSourcePassword, ApiRequestInfo pRequestInfo, Map<String, String> pQuery, String pSchema)
	{
		throw new UnsupportedOperationException (LATER);
	}

	public void fetchSchemaColumns (HttpServletResponse pResponse, PrintWriter pOut, long pUserId, String pId, String pUserName, String pDataSourceUser,
	                                String pDataSourcePassword, ApiRequestInfo pRequestInfo, Map<String, String> pQuery, String pSchema, String pTable)
	{
		throw new UnsupportedOperationException (LATER);
	}

	public void fetchSchemaIndexes (HttpServletResponse pResponse, PrintWriter pOut, long pUserId, String pId, String pUserName, String pDataSourceUser,
	                                String pDataSourcePassword, ApiRequestInfo pRequestInfo, Map<String, String> pQuery, String pSchema, String pTable)
	{
		throw new UnsupportedOperationException (LATER);
	}

	public void fetchSchemaKeys (HttpServletResponse pResponse, PrintWriter pOut, long pUserId, String pId, String pUserName, String pDataSourceUser,
	                             String pDataSourcePassword, ApiRequestInfo pRequestInfo, Map<String, String> pQuery, String pSchema, String pTable)
	{
		throw new UnsupportedOperationException (LATER);
	}

	public void handleModel (ApiCall pCall, HttpMethod pMethod, boolean pItem)
	{
		throw new UnsupportedOperationException (LATER);
	}

	public void handleModelTable (ApiCall pCall, HttpMethod pMethod, boolean pItem)
	{
		throw new UnsupportedOperationException (LATER);
	}
}
