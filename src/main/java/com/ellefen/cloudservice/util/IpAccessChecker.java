package com.ellefen.cloudservice.util;

import com.ellefen.cloudservice.api.admin.ipFiltering.IpFilterResourceType;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.servlets.ThreadLocalContext;
import com.ellefen.cloudservice.whitelist.ClientAddress;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Decides whether the originating address of a request may use a resource, by the white list of
 * the environment's WhitelistManager. The address is the one IPWhiteListFilter put in the context
 * (ThreadLocalContext.ORIGINATING_IP_KEY). A refused request gets 403 and the JSON error body
 * when a response is given (CloudSql's login passes none and answers with its own error); the
 * caller then stops.
 */
public class IpAccessChecker
{
	private static final String FORWARDED_FOR_HEADER = "X-Forwarded-For";

	private IpAccessChecker ()
	{
	}

	/**
	 * The first address of X-Forwarded-For when a proxy set it, else the peer address.
	 */
	public static String extractOriginatingIp (HttpServletRequest pRequest)
	{
		String forwarded = pRequest.getHeader (FORWARDED_FOR_HEADER);

		if ((forwarded != null) && !forwarded.trim ().isEmpty ())
		{
			int comma = forwarded.indexOf (',');
			return ((comma < 0) ? forwarded : forwarded.substring (0, comma)).trim ();
		}
		return pRequest.getRemoteAddr ();
	}

	public static boolean isAllowed (IpFilterResourceType pType, HttpServletResponse pResponse, ThreadLocalContext pContext) throws ServiceException, IOException
	{
		return isAllowed (pType, pResponse, pContext, null, null);
	}

	public static boolean isAllowed (IpFilterResourceType pType, HttpServletResponse pResponse, ThreadLocalContext pContext, long pTenantId, long pUserId) throws ServiceException, IOException
	{
		return isAllowed (pType, pResponse, pContext, String.valueOf (pTenantId), String.valueOf (pUserId));
	}

	public static boolean isAllowed (IpFilterResourceType pType, HttpServletResponse pResponse, ThreadLocalContext pContext, String pTenantId, String pUserId) throws ServiceException, IOException
	{
		ClientAddress address = (ClientAddress) pContext.getAttribute (ThreadLocalContext.ORIGINATING_IP_KEY);

		if ((address != null) && pContext.environment.getWhitelistManager ().isAllowed (pType, pTenantId, pUserId, address))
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
