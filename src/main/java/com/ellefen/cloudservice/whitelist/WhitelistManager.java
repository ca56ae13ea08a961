package com.ellefen.cloudservice.whitelist;

import com.ellefen.cloudservice.api.admin.ipFiltering.IpFilterResourceType;
import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.ServiceException;

/**
 * Manager of the IP white lists of the account database, which IpAccessChecker asks outside
 * local mode. Environment builds it lazily. The white list tables and their admin API come with
 * a later issue; until then no list can be read, so isAllowed fails and the request is refused.
 */
public class WhitelistManager
{
	private final Environment environment;

	public WhitelistManager (Environment pEnvironment)
	{
		environment = pEnvironment;
	}

	public boolean isAllowed (IpFilterResourceType pType, String pTenantId, String pUserId, ClientAddress pAddress) throws ServiceException
	{
		throw environment.getErrorManager ().createError (222206058, new Object[] { "IP white lists are not available" });
	}
}
