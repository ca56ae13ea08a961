/*
 * Looks up the driver class of a DataStore row by id. When the lookup finds nothing usable, it
 * writes a 400 error answer on the call itself. The query runs through a DbOperation on the
 * environment's connection manager, using the statement keyed by
 * QueryType.GET_DATASTORE_DRIVER_CLASS.
 */
package com.ellefen.cloudservice.data;

import com.ellefen.cloudservice.api.API;
import com.ellefen.cloudservice.api.ApiCall;
import com.ellefen.cloudservice.servlets.DbOperation;
import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.ErrorManager;
import com.ellefen.cloudservice.servlets.QueryType;
import com.ellefen.cloudservice.servlets.ServiceException;

import jakarta.servlet.http.HttpServletResponse;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Access to the DataStore rows of the account database. Environment builds it outside local
 * mode.
 */
public class DataStoreDao
{
	private final Environment environment;
	private final ErrorManager errorManager;

	public DataStoreDao (Environment pEnvironment, ErrorManager pErrorManager)
	{
		environment = pEnvironment;
		errorManager = pErrorManager;
	}

	/**
	 * The driver class of the data store of the id. For an id that names no data store with a
	 * driver class, writes a 400 on the call and returns null.
	 */
	public String getDriverClassNameByDataStoreId (String pDataStoreId, ApiCall pCall) throws ServiceException
	{
		String driverClass = null;
		// One to nine digits keep Integer.parseInt within int range (at most 999999999). Ids such
		// as "12a", "-1" or a ten-digit number skip the query and get the 400.
		if (pDataStoreId.matches ("[0-9]{1,9}"))
		{
			driverClass = new DbOperation<String> ((conn, context) -> {
				PreparedStatement ps = conn.prepareStatement (QueryType.GET_DATASTORE_DRIVER_CLASS.ordinal ());
				ps.setInt (1, Integer.parseInt (pDataStoreId));
				try (ResultSet rs = ps.executeQuery ())
				{
					// No row, or a row whose driver class is null, gives null and so gets the 400
					// below.
					return rs.next () ? rs.getString (1) : null;
				}
			}, environment.logger, "Get data store driver class").run (environment.getConnectionManager ());
		}
		if (driverClass == null)
		{
			API.errorResponse (pCall, errorManager, HttpServletResponse.SC_BAD_REQUEST, 222206913, new String[] { "datastoreId", pDataStoreId });
		}
		return driverClass;
	}
}
