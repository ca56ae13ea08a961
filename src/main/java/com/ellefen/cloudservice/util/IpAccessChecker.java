package com.ellefen.cloudservice.util;

import com.ellefen.cloudservice.api.admin.ipFiltering.IpFilterResourceType;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.servlets.ThreadLocalContext;
import com.ellefen.cloudservice.whitelist.ClientAddress;
import com.ellefen.cloudservice.whitelist.WhitelistLevel;
import com.ellefen.cloudservice.whitelist.WhitelistManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Decides whether the originating address of a request may use a resource, by the white lists of
 * the environment's WhitelistManager: the system's list, and the tenant's and the user's when
 * their ids are given (not -1), must each let it in. With IP filtering off
 * (environment.ipFilterSettings) every address passes. The address is the one IPWhiteListFilter
 * put in the context (ThreadLocalContext.ORIGINATING_IP_KEY). A refused request gets 403 and the JSON error body
 * when a response is given (CloudSql's login passes none and answers with its own error); the
 * caller then stops.
 */
public class IpAccessChecker
{
	private IpAccessChecker ()
	{
	}

	/**
	 * The peer address; behind a proxy the one the container took from X-Forwarded-For, which it
	 * reads only from the proxies it trusts (server.tomcat.remoteip.internal-proxies).
	 */
	public static String extractOriginatingIp (HttpServletRequest pRequest)
	{
		return pRequest.getRemoteAddr ();
	}

	/**
	 * The first address of a list in the form of X-Forwarded-For ("client, proxy1, ..."); null
	 * stays null.
	 */
	public static String extractAddress (String pAddresses)
	{
		if (pAddresses == null)
		{
			return null;
		}
		int comma = pAddresses.indexOf (',');
		return ((comma < 0) ? pAddresses : pAddresses.substring (0, comma)).trim ();
	}

	public static boolean isAllowed (IpFilterResourceType pType, HttpServletResponse pResponse, ThreadLocalContext pContext) throws ServiceException, IOException
	{
		return isAllowed (pType, pResponse, pContext, -1, -1);
	}

	public static boolean isAllowed (IpFilterResourceType pType, HttpServletResponse pResponse, ThreadLocalContext pContext, long pTenantId, long pUserId) throws ServiceException, IOException
	{
		ClientAddress address = (ClientAddress) pContext.getAttribute (ThreadLocalContext.ORIGINATING_IP_KEY);
		WhitelistManager lists = pContext.environment.getWhitelistManager ();

		if (!pContext.environment.ipFilterSettings.isEnabled ())
		{
			return true;
		}
		// No address: the tenant's and user's check passes a request that IPWhiteListFilter let through
		// unchecked (a valid token header); the filter's own check refuses an address it could not read.
		if ((address == null) ? (pTenantId != -1)
			: lists.getWhitelist (WhitelistLevel.SYSTEM_LEVEL, pType, pTenantId, pUserId, pContext).isAllowed (address)
			&& ((pTenantId == -1) || lists.getWhitelist (WhitelistLevel.TENANT_LEVEL, pType, pTenantId, pUserId, pContext).isAllowed (address))
			&& ((pUserId == -1) || lists.getWhitelist (WhitelistLevel.USER_LEVEL, pType, pTenantId, pUserId, pContext).isAllowed (address)))
		{
			return true;
		}
		if (pContext.isInfo ())
		{
			pContext.beginMessage ("IP address refused");
			pContext.appendField ("resource", pType.name ());
			pContext.appendField ("address", String.valueOf (address));
			pContext.appendField ("tenantId", pTenantId);
			pContext.appendField ("userId", pUserId);
			pContext.logInfo ();
		}
		if (pResponse != null)
		{
			pResponse.setStatus (HttpServletResponse.SC_FORBIDDEN);
			pResponse.setContentType ("application/json");
			JsonErrorWriter.write (pResponse.getWriter (), 222206912, pContext.formatMessage (222206912));
		}
		return false;
	}
}
