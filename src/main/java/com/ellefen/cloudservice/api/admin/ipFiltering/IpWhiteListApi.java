/*
 * Every change runs in runInTransaction together with countEdit, so the entries and the version
 * row change together or not at all. A WHITELIST_CHANGED message is posted only once that
 * transaction has returned. checkEntry validates and normalizes every entry before any write, and
 * bindEntry fills the same five places for an insert and an update. Reads go through readEntries
 * and the shared row reader entries, whose column order every query of the table must follow.
 */
package com.ellefen.cloudservice.api.admin.ipFiltering;

import com.ellefen.cloudservice.api.ApiCall;
import com.ellefen.cloudservice.api.admin.AdminApi;
import com.ellefen.cloudservice.servlets.DbConnection;
import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.QueryType;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.servlets.WriteStatementKey;
import com.ellefen.cloudservice.servlets.messagequeue.MessageType;
import com.ellefen.cloudservice.servlets.messagequeue.json.Message;
import com.ellefen.cloudservice.util.DateFormats;
import com.ellefen.cloudservice.whitelist.ClientAddress;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Admin API for the IP white list, the account database's IpWhiteList table that WhitelistManager
 * reads: each entry lets a range of addresses use a resource (an IpFilterResourceType name) at the
 * system level, or at a tenant's or a user's. /system/ipfiltering/whitelist lists the entries
 * (GET), adds entries (POST), puts the body's entries in place of all (PUT) and deletes all
 * (DELETE); /system/ipfiltering/whitelist/{id} reads, changes and deletes one entry. Each change
 * counts up the list's version and sets its edit date (.../version, .../editdate), and is broadcast
 * as WHITELIST_CHANGED, on which WhitelistManager reads the lists again. Each handler
 * writes its own error response and returns false; success is signalled through complete().
 */
public class IpWhiteListApi extends AdminApi
{
	private static final String get_ip_whitelist = "admin_api[ip_whitelist_api][get_ip_whitelist]";
	private static final String create_ip_whitelist = "admin_api[ip_whitelist_api][create_ip_whitelist]";
	private static final String update_ip_whitelist = "admin_api[ip_whitelist_api][update_ip_whitelist]";
	private static final String delete_ip_whitelist = "admin_api[ip_whitelist_api][delete_ip_whitelist]";

	/**
	 * An entry; without an end address the range is the start address alone.
	 */
	@JsonInclude (JsonInclude.Include.NON_NULL)
	@JsonIgnoreProperties (ignoreUnknown = true)
	public static class EntryJson
	{
		// Null on input; set from the generated key after an insert, and from the row when
		// reading.
		public Long id;
		public String resourceType;
		// A null tenant or user means the entry is not tied to one; with NON_NULL it is left out
		// of the JSON.
		public Long tenantId;
		public Long userId;
		public String startAddress;
		public String endAddress;
	}

	@JsonIgnoreProperties (ignoreUnknown = true)
	public static class WhiteListJson
	{
		public List<EntryJson> whitelist;
	}

	public IpWhiteListApi (Environment pEnvironment)
	{
		super (pEnvironment);
	}

	/**
	 * GET /system/ipfiltering/whitelist: {"whitelist":[...]}.
	 */
	public boolean getIpWhiteList (ApiCall pCall) throws ServiceException, IOException
	{
		pCall.operationName = environment.resolveName (get_ip_whitelist);
		writeBody (pCall, Collections.singletonMap ("whitelist", readEntries (null)));
		pCall.complete ();
		return false;
	}

	/**
	 * POST /system/ipfiltering/whitelist: adds the body's entries; answers them with their ids.
	 */
	public boolean createIpWhiteList (ApiCall pCall) throws ServiceException, IOException
	{
		pCall.operationName = environment.resolveName (create_ip_whitelist);
		// Shares writeEntries with PUT; false keeps the existing entries.
		return writeEntries (pCall, false);
	}

	/**
	 * PUT /system/ipfiltering/whitelist: the body's entries in place of all; answers the list.
	 */
	public boolean updateIpWhiteList (ApiCall pCall) throws ServiceException, IOException
	{
		pCall.operationName = environment.resolveName (update_ip_whitelist);
		return writeEntries (pCall, true);
	}

	/**
	 * DELETE /system/ipfiltering/whitelist: every entry.
	 */
	public boolean deleteIpWhiteList (ApiCall pCall) throws ServiceException
	{
		pCall.operationName = environment.resolveName (delete_ip_whitelist);
		runInTransaction ("Delete IP white list", (conn, context) -> {
			conn.prepareStatement (QueryType.DELETE_IP_WHITELIST.ordinal ()).executeUpdate ();
			// The delete and the version count share the transaction; deleting an already empty
			// list still counts a change.
			return countEdit (conn);
		});
		environment.postMessage (new Message (MessageType.WHITELIST_CHANGED));
		// 204 with no body; nothing is written after the status.
		pCall.response.setStatus (HttpServletResponse.SC_NO_CONTENT);
		pCall.complete ();
		return false;
	}

	/**
	 * GET /system/ipfiltering/whitelist/{id}.
	 */
	public boolean getIpWhiteListEntry (ApiCall pCall, long pId) throws ServiceException, IOException
	{
		pCall.operationName = environment.resolveName (get_ip_whitelist);
		List<EntryJson> entries = readEntries (pId);
		// An id with no row answers 404; otherwise the single row is the answer.
		if (entries.isEmpty ())
		{
			return notFound (pCall, 222208187, pId);
		}
		writeBody (pCall, entries.get (0));
		pCall.auditLog.record ("ipWhiteListId", pId);
		pCall.complete ();
		return false;
	}

	// Permissions refuses a POST to an entry (405): nothing in the code tells what it would make.
	public boolean createIpWhiteListEntry (ApiCall pCall, long pId)
	{
		throw new UnsupportedOperationException ("nothing in the code describes a POST to an IP white list entry");
	}

	/**
	 * PUT /system/ipfiltering/whitelist/{id}: the body's entry in place of the entry; answers it.
	 */
	public boolean updateIpWhiteListEntry (ApiCall pCall, long pId) throws ServiceException, IOException
	{
		pCall.operationName = environment.resolveName (update_ip_whitelist);
		EntryJson entry = readBody (pCall, EntryJson.class);
		// checkEntry may rewrite the entry (the resource type name, the end address) before it is
		// stored.
		if (entry == null || !checkEntry (pCall, entry))
		{
			return false;
		}
		int count = runInTransaction ("Update IP white list entry", (conn, context) -> {
			PreparedStatement ps = conn.prepareStatement (QueryType.UPDATE_IP_WHITELIST_BY_ID.ordinal ());
			bindEntry (ps, entry);
			// bindEntry fills places 1 to 5, so the id goes into place 6.
			ps.setLong (6, pId);
			// An id with no row gives 0 and leaves the version as it was; otherwise the version is
			// counted in the same transaction.
			return ps.executeUpdate () == 0 ? 0 : countEdit (conn);
		});
		if (count == 0)
		{
			// The same message id serves unknown entries for read, change and delete.
			return notFound (pCall, 222208187, pId);
		}
		environment.postMessage (new Message (MessageType.WHITELIST_CHANGED));
		// The entry is read again after the commit so the answer shows it as stored.
		writeBody (pCall, readEntries (pId).get (0));
		pCall.auditLog.record ("ipWhiteListId", pId);
		pCall.complete ();
		return false;
	}

	/**
	 * DELETE /system/ipfiltering/whitelist/{id}.
	 */
	public boolean deleteIpWhiteListEntry (ApiCall pCall, long pId) throws ServiceException
	{
		pCall.operationName = environment.resolveName (delete_ip_whitelist);
		// A delete of 0 rows skips countEdit, so only a real removal counts up the version.
		int count = runInTransaction ("Delete IP white list entry", (conn, context) ->
			delete (conn, QueryType.DELETE_IP_WHITELIST_BY_ID, pId) == 0 ? 0 : countEdit (conn));
		if (count == 0)
		{
			return notFound (pCall, 222208187, pId);
		}
		environment.postMessage (new Message (MessageType.WHITELIST_CHANGED));
		pCall.response.setStatus (HttpServletResponse.SC_NO_CONTENT);
		pCall.auditLog.record ("ipWhiteListId", pId);
		pCall.complete ();
		return false;
	}

	/**
	 * GET /system/ipfiltering/whitelist/version: {"version": n}, the count of changes.
	 */
	public boolean getIpWhiteListVersion (ApiCall pCall) throws ServiceException, IOException
	{
		pCall.operationName = environment.resolveName (get_ip_whitelist);
		writeBody (pCall, Collections.singletonMap ("version", readVersion (1)));
		pCall.complete ();
		return false;
	}

	/**
	 * GET /system/ipfiltering/whitelist/editdate: {"editDate": time of the last change}.
	 */
	public boolean getIpWhiteListEditDate (ApiCall pCall) throws ServiceException, IOException
	{
		pCall.operationName = environment.resolveName (get_ip_whitelist);
		// The stored edit date is a long, formatted by the call's context before it is written.
		long editDate = readVersion (2);
		writeBody (pCall, Collections.singletonMap ("editDate", pCall.context.formatTime (editDate)));
		pCall.complete ();
		return false;
	}

	/**
	 * Adds the body's entries (after deleting all of them for a PUT) in one transaction.
	 */
	private boolean writeEntries (ApiCall pCall, boolean pReplace) throws ServiceException, IOException
	{
		// readBody has already answered 400 when it returns null.
		WhiteListJson list = readBody (pCall, WhiteListJson.class);
		if (list == null)
		{
			return false;
		}
		// A body without the whitelist field is a 400; an empty list is accepted, and for a PUT it
		// clears every entry.
		if (list.whitelist == null)
		{
			handleBadRequest (pCall, 222207940, "whitelist");
			return false;
		}
		// Every entry is checked before the transaction, so one bad entry answers 400 and nothing
		// is written.
		for (EntryJson entry : list.whitelist)
		{
			if (!checkEntry (pCall, entry))
			{
				return false;
			}
		}
		List<EntryJson> added = runInTransaction ("Write IP white list", (conn, context) -> {
			if (pReplace)
			{
				// For a PUT the old entries are deleted first, inside the same transaction, so a
				// failed insert leaves the old list in place.
				conn.prepareStatement (QueryType.DELETE_IP_WHITELIST.ordinal ()).executeUpdate ();
			}
			// Prepared for generated keys so that each insert's new id can be read back into its
			// entry.
			PreparedStatement ps = conn.prepareStatementWithKeys (WriteStatementKey.INSERT_IP_WHITELIST.ordinal ());
			for (EntryJson entry : list.whitelist)
			{
				bindEntry (ps, entry);
				ps.executeUpdate ();
				try (ResultSet rs = ps.getGeneratedKeys ())
				{
					// One insert gives one generated key, read into the entry so the POST answer
					// carries the new ids.
					rs.next ();
					entry.id = rs.getLong (1);
				}
			}
			countEdit (conn);
			return list.whitelist;
		});
		environment.postMessage (new Message (MessageType.WHITELIST_CHANGED));
		// A PUT answers the whole list as read back; a POST answers only the entries it added.
		writeBody (pCall, Collections.singletonMap ("whitelist", pReplace ? readEntries (null) : added));
		pCall.complete ();
		return false;
	}

	/**
	 * A resource type of IpFilterResourceType, a start address and an end address (the start when
	 * not given) of one family with the start first, and the tenant and user, when given, must
	 * exist; otherwise a 400. The names are kept in their stored form.
	 */
	protected boolean checkEntry (ApiCall pCall, EntryJson pEntry) throws ServiceException
	{
		if (pEntry.resourceType == null)
		{
			handleBadRequest (pCall, 222207940, "resourceType");
			return false;
		}
		try
		{
			// Locale.ROOT keeps upper-casing independent of the server's locale; for example
			// adminApi becomes ADMINAPI and is stored in that form.
			pEntry.resourceType = IpFilterResourceType.valueOf (pEntry.resourceType.toUpperCase (Locale.ROOT)).name ();
		}
		catch (IllegalArgumentException ex)
		{
			handleBadRequest (pCall, 222207927, "resourceType", pEntry.resourceType);
			return false;
		}
		if (pEntry.startAddress == null)
		{
			handleBadRequest (pCall, 222207940, "startAddress");
			return false;
		}
		// A missing end address is set to the start, so a single address is stored as a range of
		// one.
		pEntry.endAddress = pEntry.endAddress != null ? pEntry.endAddress : pEntry.startAddress;
		ClientAddress start, end;
		try
		{
			// ClientAddress.of signals an unreadable address with IllegalArgumentException, which
			// becomes a 400 naming the field.
			start = ClientAddress.of (pEntry.startAddress);
		}
		catch (IllegalArgumentException ex)
		{
			handleBadRequest (pCall, 222207927, "startAddress", pEntry.startAddress);
			return false;
		}
		try
		{
			end = ClientAddress.of (pEntry.endAddress);
		}
		catch (IllegalArgumentException ex)
		{
			handleBadRequest (pCall, 222207927, "endAddress", pEntry.endAddress);
			return false;
		}
		if (!start.isWithin (start, end))
		{
			handleBadRequest (pCall, 222207927, "endAddress", pEntry.endAddress);
			return false;
		}
		// The tenant and the user are checked only when given; null means the entry is not tied to
		// one.
		if (pEntry.tenantId != null && !tenantExists (pEntry.tenantId))
		{
			handleBadRequest (pCall, 222207927, "tenantId", String.valueOf (pEntry.tenantId));
			return false;
		}
		if (pEntry.userId != null && !validateUserId (pEntry.userId))
		{
			handleBadRequest (pCall, 222207927, "userId", String.valueOf (pEntry.userId));
			return false;
		}
		return true;
	}

	protected static void bindEntry (PreparedStatement pStatement, EntryJson pEntry) throws SQLException
	{
		pStatement.setString (1, pEntry.resourceType);
		// setObject with Types.BIGINT binds a null tenant or user as SQL NULL, which setLong
		// cannot do.
		pStatement.setObject (2, pEntry.tenantId, Types.BIGINT);
		pStatement.setObject (3, pEntry.userId, Types.BIGINT);
		pStatement.setString (4, pEntry.startAddress);
		pStatement.setString (5, pEntry.endAddress);
	}

	/**
	 * Counts up the version and sets the edit date, in the transaction of the change.
	 */
	protected static int countEdit (DbConnection pConnection) throws SQLException
	{
		PreparedStatement ps = pConnection.prepareStatement (QueryType.UPDATE_IP_WHITELIST_VERSION.ordinal ());
		// The edit date comes from DateFormats.currentTime; the row count returned is what the
		// entry handlers compare with 0.
		ps.setLong (1, DateFormats.currentTime);
		return ps.executeUpdate ();
	}

	/**
	 * The entries (null) or the one of the id.
	 */
	private List<EntryJson> readEntries (Long pId) throws ServiceException
	{
		return run ("Get IP white list", (conn, context) -> {
			// A null id selects the whole list; a given id selects the one entry, bound to place
			// 1.
			PreparedStatement ps = conn.prepareStatement ((pId == null ? QueryType.GET_IP_WHITELIST : QueryType.GET_IP_WHITELIST_BY_ID).ordinal ());
			if (pId != null)
			{
				ps.setLong (1, pId);
			}
			return entries (ps);
		});
	}

	/**
	 * The entries that a query of the IpWhiteList columns (Id, ResourceType, TenantId, UserId,
	 * StartAddress, EndAddress) gives (also WhitelistManager's entries).
	 */
	public static List<EntryJson> entries (PreparedStatement pStatement) throws SQLException
	{
		List<EntryJson> entries = new ArrayList<EntryJson> ();
		try (ResultSet rs = pStatement.executeQuery ())
		{
			while (rs.next ())
			{
				EntryJson entry = new EntryJson ();
				entry.id = rs.getLong (1);
				entry.resourceType = rs.getString (2);
				// getObject with Long.class keeps a NULL column as null, where getLong would give
				// 0.
				entry.tenantId = rs.getObject (3, Long.class);
				entry.userId = rs.getObject (4, Long.class);
				entry.startAddress = rs.getString (5);
				entry.endAddress = rs.getString (6);
				entries.add (entry);
			}
		}
		return entries;
	}

	/**
	 * The version (column 1) or the edit date (column 2) of the list.
	 */
	private long readVersion (int pColumn) throws ServiceException
	{
		return run ("Get IP white list version", (conn, context) -> {
			try (ResultSet rs = conn.prepareStatement (QueryType.GET_IP_WHITELIST_VERSION.ordinal ()).executeQuery ())
			{
				// The version query is read as one row; pColumn picks the column.
				rs.next ();
				return rs.getLong (pColumn);
			}
		});
	}
}
