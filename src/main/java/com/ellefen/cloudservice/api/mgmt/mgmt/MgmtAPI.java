/*
 * Builds a user's management information in one database run and writes it as the answer body.
 * getMgmtInfo resolves the user with owner and answers nothing further when that gives null.
 * getMgmtInfoWithRequest always uses the caller and adds two request-derived fields to the same
 * map. A LinkedHashMap keeps the JSON fields in insertion order.
 */
package com.ellefen.cloudservice.api.mgmt.mgmt;

import com.ellefen.cloudservice.api.ApiCall;
import com.ellefen.cloudservice.api.admin.AdminApi;
import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.QueryType;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.util.IpAccessChecker;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Management API for the management information (routes 55, 67): the user a call acts for (id,
 * name, tenant and the permissions its roles grant), the installation's id and the external base
 * URL of update.properties. GET /info tells it for the caller, or for the user of the query
 * parameter user (DataSourceConfigAPI.owner); GET /info/request for the caller, with the base URL
 * of the request and the address it came from (X-Forwarded-For, else the peer's).
 */
public class MgmtAPI extends AdminApi
{
	public MgmtAPI (Environment pEnvironment)
	{
		super (pEnvironment);
	}

	/**
	 * Route 55.
	 */
	public void getMgmtInfo (ApiCall pCall) throws IOException
	{
		try
		{
			Long user = environment.getSchemaInformationAPI ().owner (pCall);
			if (user != null)
			{
				writeBody (pCall, info (user));
			}
		}
		catch (ServiceException ex)
		{
			failed (pCall, ex);
		}
	}

	/**
	 * Route 67.
	 */
	public void getMgmtInfoWithRequest (HttpServletRequest pRequest, ApiCall pCall) throws IOException
	{
		try
		{
			Map<String, Object> info = info (pCall.requestUser);
			info.put ("requestBaseUrl", pRequest.getScheme () + "://" + pRequest.getServerName () + ":" + pRequest.getServerPort ());
			info.put ("clientAddress", IpAccessChecker.extractOriginatingIp (pRequest));
			writeBody (pCall, info);
		}
		catch (ServiceException ex)
		{
			failed (pCall, ex);
		}
	}

	private Map<String, Object> info (long pUserId) throws ServiceException
	{
		return run ("Get management information", (conn, context) -> {
			Map<String, Object> info = new LinkedHashMap<String, Object> ();
			PreparedStatement ps = conn.prepareStatement (QueryType.GET_USER_BY_ID.ordinal ());
			ps.setLong (1, pUserId);
			try (ResultSet rs = ps.executeQuery ())
			{
				rs.next ();
				// Columns 1 to 4 are read as user id, user name, tenant id and tenant name, in
				// that order.
				info.put ("userId", rs.getLong (1));
				info.put ("userName", rs.getString (2));
				info.put ("tenantId", rs.getLong (3));
				info.put ("tenantName", rs.getString (4));
			}
			// Permission ids come from a second query on the same connection, within the same run.
			info.put ("permissions", ids (conn, QueryType.SELECT_USER_PERMISSIONS, pUserId));
			// The install id and the external base URL come from the environment, not from the
			// database.
			info.put ("installId", environment.installInfo.installId);
			info.put ("externalBaseUrl", environment.getExternalBaseUrl ());
			return info;
		});
	}
}
