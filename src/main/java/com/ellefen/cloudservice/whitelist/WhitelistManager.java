/*
 * Keeps every IP white list row in memory and filters them for each request into a Whitelist for
 * one level and one resource type. The cache is a volatile list that load replaces whole, so a
 * reader sees either the old list or the new one, never one still being built. A Whitelist with no
 * ranges allows every address, so a level with no rows places no restriction.
 */
package com.ellefen.cloudservice.whitelist;

import com.ellefen.cloudservice.api.admin.ipFiltering.IpFilterResourceType;
import com.ellefen.cloudservice.api.admin.ipFiltering.IpWhiteListApi;
import com.ellefen.cloudservice.api.admin.ipFiltering.IpWhiteListApi.EntryJson;
import com.ellefen.cloudservice.servlets.DbOperation;
import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.QueryType;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.servlets.ThreadLocalContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Manager of the IP white lists of the account database (table IpWhiteList, which the admin
 * IpWhiteListApi writes), which IpAccessChecker and the public API ask. Environment builds it
 * lazily. The entries are read at the first check and again on WHITELIST_CHANGED (DsAuthManager).
 * An entry with a user id is of the user's list, one with only a tenant id of the tenant's, one
 * with neither of the system's.
 */
public class WhitelistManager
{
	private final Environment environment;

	/** The entries, null until read. */
	private volatile List<Entry> entries;

	/**
	 * tenantId and userId are -1 when the row has none; level is set from them during load.
	 */
	private static class Entry
	{
		String resourceType;
		WhitelistLevel level;
		long tenantId;
		long userId;
		ClientAddress start;
		ClientAddress end;
	}

	/**
	 * The address ranges of one list; a list without entries lets every address in.
	 */
	public static class Whitelist
	{
		private final List<Entry> ranges;

		Whitelist (List<Entry> pRanges)
		{
			ranges = pRanges;
		}

		public boolean isAllowed (ClientAddress pAddress)
		{
			if (ranges.isEmpty ())
			{
				return true;
			}
			for (Entry range : ranges)
			{
				if (pAddress.isWithin (range.start, range.end))
				{
					return true;
				}
			}
			return false;
		}
	}

	public WhitelistManager (Environment pEnvironment)
	{
		environment = pEnvironment;
	}

	/**
	 * The list of the level for the resource: the system's, the tenant's or the user's (the ids
	 * of the levels not asked for are not read).
	 */
	public Whitelist getWhitelist (WhitelistLevel pLevel, IpFilterResourceType pType, long pTenantId, long pUserId, ThreadLocalContext pContext) throws ServiceException
	{
		// If load throws, entries stays null and the next call tries again.
		if (entries == null)
		{
			load (pContext);
		}
		List<Entry> ranges = new ArrayList<Entry> ();
		for (Entry entry : entries)
		{
			// At SYSTEM_LEVEL neither id is compared, at TENANT_LEVEL only the tenant id, and at
			// USER_LEVEL only the user id, so a user entry matches on its user id whatever its
			// tenant. Resource types are compared by enum name.
			if (entry.level == pLevel && entry.resourceType.equals (pType.name ())
				&& (pLevel != WhitelistLevel.TENANT_LEVEL || entry.tenantId == pTenantId)
				&& (pLevel != WhitelistLevel.USER_LEVEL || entry.userId == pUserId))
			{
				ranges.add (entry);
			}
		}
		return new Whitelist (ranges);
	}

	/**
	 * Reads the entries again; the checks after it use them.
	 */
	public void load (ThreadLocalContext pContext) throws ServiceException
	{
		// entries is assigned only after run returns the full list, so checks keep using the
		// previous list while the rows are being read.
		entries = new DbOperation<List<Entry>> ((conn, tlc) -> {
			List<Entry> list = new ArrayList<Entry> ();
			for (EntryJson row : IpWhiteListApi.entries (conn.prepareStatement (QueryType.GET_IP_WHITELIST.ordinal ())))
			{
				Entry entry = new Entry ();
				entry.resourceType = row.resourceType;
				// The user id takes precedence: a row with both ids is a user entry, a row with
				// only tenant id 7 is a tenant entry, and a row with neither is a system entry.
				entry.level = (row.userId != null) ? WhitelistLevel.USER_LEVEL : (row.tenantId != null) ? WhitelistLevel.TENANT_LEVEL : WhitelistLevel.SYSTEM_LEVEL;
				// -1 is compared only at the level that needs the id, and an entry at that level
				// always has it.
				entry.tenantId = (row.tenantId != null) ? row.tenantId : -1;
				entry.userId = (row.userId != null) ? row.userId : -1;
				// A stored address that is not an IP literal makes ClientAddress.of throw
				// IllegalArgumentException inside the operation.
				entry.start = ClientAddress.of (row.startAddress);
				entry.end = ClientAddress.of (row.endAddress);
				list.add (entry);
			}
			return list;
		}, environment.logger, "Read IP white list").run (environment.getConnectionManager ());
	}
}
