package com.ellefen.cloudservice.api.admin.tenants;

import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.ServiceException;

/**
 * Admin API for the tenants. Environment builds it lazily; its routes and the tenant tables of
 * the account database come with a later issue.
 */
public class TenantsApi
{
	public TenantsApi (Environment pEnvironment)
	{
	}

	/**
	 * The name of the tenant the user belongs to, or null when there is none.
	 */
	public String getTenantNameForUserId (long pUserId) throws ServiceException
	{
		throw new UnsupportedOperationException ("tenant lookup needs the account database tenants API");
	}
}
