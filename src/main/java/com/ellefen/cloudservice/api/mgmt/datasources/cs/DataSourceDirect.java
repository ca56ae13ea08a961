/*
 * Declares the direct data source, constructed from a user name, a password and a URL, in that
 * order.
 */
package com.ellefen.cloudservice.api.mgmt.datasources.cs;

/**
 * Direct access to the cloud service API of the CloudServiceAPI or OEMCloudServiceAPI element,
 * with that element's user, password and URL. Environment builds it outside local mode.
 */
public class DataSourceDirect
{
	public DataSourceDirect (String pUser, String pPassword, String pUrl)
	{
	}
}
