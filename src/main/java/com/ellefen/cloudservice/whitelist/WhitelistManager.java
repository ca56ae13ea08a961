package com.ellefen.cloudservice.whitelist;

import com.ellefen.cloudservice.api.admin.ipFiltering.IpFilterResourceType;
import com.ellefen.cloudservice.servlets.DbOperation;
import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.QueryType;
import com.ellefen.cloudservice.servlets.ServiceException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Manager of the IP white lists of the account database (table IpWhiteList), which
 * IpAccessChecker asks outside local mode. Environment builds it lazily. A resource has a
 * system-level list and a list for each tenant and user; each list that has entries must hold
 * the address, and a list without entries lets every address in.
 */
public class WhitelistManager
{
	private static final int SYSTEM = 0;
	private static final int TENANT = 1;
	private static final int USER = 2;

	private final Environment environment;

	public WhitelistManager (Environment pEnvironment)
	{
		environment = pEnvironment;
	}

	/**
	 * The lists of the system, of the tenant and of the user (a null id leaves that level out).
	 */
	public boolean isAllowed (IpFilterResourceType pType, String pTenantId, String pUserId, ClientAddress pAddress) throws ServiceException
	{
		boolean[][] levels = new DbOperation<boolean[][]> ((conn, tlc) -> {
			// [level][0]: the level has entries, [level][1]: one of them holds the address
			boolean[][] found = new boolean[3][2];
			PreparedStatement ps = conn.prepareStatement (QueryType.SELECT_IP_WHITELIST.ordinal ());
			ps.setString (1, pType.name ());
			ps.setString (2, pTenantId);
			ps.setString (3, pUserId);
			try (ResultSet rs = ps.executeQuery ())
			{
				while (rs.next ())
				{
					int level = (rs.getString (2) != null) ? USER : (rs.getString (1) != null) ? TENANT : SYSTEM;
					found[level][0] = true;
					if (pAddress.isWithin (ClientAddress.of (rs.getString (3)), ClientAddress.of (rs.getString (4))))
					{
						found[level][1] = true;
					}
				}
			}
			return found;
		}, environment.logger, "Read IP white list").run (environment.getConnectionManager ());
		for (boolean[] level : levels)
		{
			if (level[0] && !level[1])
			{
				return false;
			}
		}
		return true;
	}
}
