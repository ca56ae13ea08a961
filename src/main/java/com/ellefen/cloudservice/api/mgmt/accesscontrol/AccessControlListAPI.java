package com.ellefen.cloudservice.api.mgmt.accesscontrol;

import com.ellefen.cloudservice.api.ApiCall;
import com.ellefen.cloudservice.api.ApiRequestInfo;
import com.ellefen.cloudservice.servlets.DbOperation;
import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.ErrorManager;
import com.ellefen.cloudservice.servlets.QueryType;
import com.ellefen.cloudservice.servlets.ServiceException;

import jakarta.servlet.http.HttpServletResponse;

import java.io.PrintWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;

/**
 * Management API for the access control lists of data sources and connectors. Environment builds
 * it lazily. A data source is its owner's (DataSource.UserId); the connector tables of the
 * account database come with a later issue.
 */
public class AccessControlListAPI
{
	/** The permission that passes every permission check. */
	static final int ALL_PERMISSIONS = 12;

	private final Environment environment;

	public AccessControlListAPI (Environment pEnvironment)
	{
		environment = pEnvironment;
	}

	/**
	 * The major number of a connector version such as "2.1.0.000000 (H000000.D000000.C000000)".
	 * A version that does not start with a number gives 0, and a warning that names the device is
	 * recorded.
	 */
	public static int parseMajorVersion (String pVersion, String pClientDeviceId, ErrorManager pErrorManager)
	{
		int dot = pVersion.indexOf ('.');

		try
		{
			return Integer.parseInt (((dot < 0) ? pVersion : pVersion.substring (0, dot)).trim ());
		}
		catch (NumberFormatException ex)
		{
			pErrorManager.createWarning (222206811, new String[] { pClientDeviceId, ex.toString () });
			return 0;
		}
	}

	/**
	 * The permission the login has on the data source: 1 when the login owns it and its roles
	 * grant the permission needed (a negative one needs none; permission 12 passes every check),
	 * -2 when it owns it without that permission, -1 when it does not own it.
	 */
	public int validateDataSourcePermission (int pPermissionNeeded, long pLoginId, String pDataSourceName, long pDataSourceId) throws ServiceException
	{
		return new DbOperation<Integer> ((conn, tlc) -> {
			PreparedStatement ps = conn.prepareStatement (QueryType.SELECT_DATASOURCE_USERID.ordinal ());
			ps.setLong (1, pLoginId);
			ps.setLong (2, pDataSourceId);
			try (ResultSet rs = ps.executeQuery ())
			{
				if (!rs.next ())
				{
					return -1;
				}
			}
			if (pPermissionNeeded < 0)
			{
				return 1;
			}
			ps = conn.prepareStatement (QueryType.SELECT_USER_PERMISSIONS.ordinal ());
			ps.setLong (1, pLoginId);
			try (ResultSet rs = ps.executeQuery ())
			{
				while (rs.next ())
				{
					if ((rs.getInt (1) == pPermissionNeeded) || (rs.getInt (1) == ALL_PERMISSIONS))
					{
						return 1;
					}
				}
			}
			return -2;
		}, environment.logger, "Check data source permission").run (environment.getConnectionManager ());
	}

	/**
	 * Records a connector's registration.
	 */
	public void addConnectorInfo (String pClientDeviceId, boolean pExists, String pUserName, String pVersion, String pLabel,
	                              String pStatus, boolean pRegistered, String pDriverInfo, String[] pRoutingInfo) throws ServiceException
	{
		throw new UnsupportedOperationException ("connector registration needs the account database access control API");
	}

	// The connector routes of the management servlet (40-44, 65, 66); they come with the later
	// issue that brings the connectors.
	private static final String LATER = "the connectors of the management API come with a later issue";

	public void getConnectors (HttpServletResponse pResponse, PrintWriter pOut, long pUserId, ApiRequestInfo pRequestInfo, Map<String, String> pQuery)
	{
		throw new UnsupportedOperationException (LATER);
	}

	public void createGroup (HttpServletResponse pResponse, PrintWriter pOut, String pUserName, long pUserId, StringBuilder pInput, ApiRequestInfo pRequestInfo)
	{
		throw new UnsupportedOperationException (LATER);
	}

	public void getConnectorInfo (HttpServletResponse pResponse, PrintWriter pOut, String pUserName, long pUserId, String pId, ApiRequestInfo pRequestInfo,
	                              Map<String, String> pQuery)
	{
		throw new UnsupportedOperationException (LATER);
	}

	public void routeConnectorUpdate (HttpServletResponse pResponse, PrintWriter pOut, String pUserName, long pUserId, String pId, StringBuilder pInput,
	                                  ApiRequestInfo pRequestInfo)
	{
		throw new UnsupportedOperationException (LATER);
	}

	public void removeConnector (HttpServletResponse pResponse, PrintWriter pOut, String pUserName, long pUserId, String pId, ApiRequestInfo pRequestInfo)
	{
		throw new UnsupportedOperationException (LATER);
	}

	public void getUsers (HttpServletResponse pResponse, PrintWriter pOut, String pUserName, long pUserId, String pId, ApiRequestInfo pRequestInfo)
	{
		throw new UnsupportedOperationException (LATER);
	}

	public void addUsers (HttpServletResponse pResponse, PrintWriter pOut, String pUserName, long pUserId, String pId, StringBuilder pInput, ApiRequestInfo pRequestInfo)
	{
		throw new UnsupportedOperationException (LATER);
	}

	public void changeUsers (HttpServletResponse pResponse, PrintWriter pOut, String pUserName, long pUserId, String pId, StringBuilder pInput,
	                         ApiRequestInfo pRequestInfo)
	{
		throw new UnsupportedOperationException (LATER);
	}

	public void removeUsers (HttpServletResponse pResponse, PrintWriter pOut, String pUserName, long pUserId, String pId, StringBuilder pInput,
	                         ApiRequestInfo pRequestInfo)
	{
		throw new UnsupportedOperationException (LATER);
	}

	public void getMembers (HttpServletResponse pResponse, PrintWriter pOut, String pUserName, long pUserId, String pId, ApiRequestInfo pRequestInfo)
	{
		throw new UnsupportedOperationException (LATER);
	}

	public void addMembers (HttpServletResponse pResponse, PrintWriter pOut, String pUserName, long pUserId, String pId, StringBuilder pInput,
	                        ApiRequestInfo pRequestInfo)
	{
		throw new UnsupportedOperationException (LATER);
	}

	public void updateMembers (HttpServletResponse pResponse, PrintWriter pOut, String pUserName, long pUserId, String pId, StringBuilder pInput,
	                           ApiRequestInfo pRequestInfo)
	{
		throw new UnsupportedOperationException (LATER);
	}

	public void removeMembers (HttpServletResponse pResponse, PrintWriter pOut, String pUserName, long pUserId, String pId, StringBuilder pInput,
	                           ApiRequestInfo pRequestInfo)
	{
		throw new UnsupportedOperationException (LATER);
	}

	public void getConnectorStats (HttpServletResponse pResponse, PrintWriter pOut, long pUserId, ApiRequestInfo pRequestInfo, String pQuery)
	{
		throw new UnsupportedOperationException (LATER);
	}

	public void getSettings (ApiCall pCall, String pId)
	{
		throw new UnsupportedOperationException (LATER);
	}

	public void getSettingsPart (ApiCall pCall, String pId, String pPart)
	{
		throw new UnsupportedOperationException (LATER);
	}
}
