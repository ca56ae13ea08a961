package com.ellefen.cloudservice.api.mgmt.accesscontrol;

import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.ErrorManager;
import com.ellefen.cloudservice.servlets.ServiceException;

/**
 * Management API for the access control lists of data sources and connectors. Environment builds
 * it lazily; the permission and connector tables of the account database come with a later
 * issue.
 */
public class AccessControlListAPI
{
	public AccessControlListAPI (Environment pEnvironment)
	{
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
	 * The permission the login has on the data source.
	 */
	public int validateDataSourcePermission (int pPermissionNeeded, long pLoginId, String pDataSourceName, long pDataSourceId) throws ServiceException
	{
		throw new UnsupportedOperationException ("data source permissions need the account database access control API");
	}

	/**
	 * Records a connector's registration.
	 */
	public void addConnectorInfo (String pClientDeviceId, boolean pExists, String pUserName, String pVersion, String pLabel,
	                              String pStatus, boolean pRegistered, String pDriverInfo, String[] pRoutingInfo) throws ServiceException
	{
		throw new UnsupportedOperationException ("connector registration needs the account database access control API");
	}
}
