/*
 * Serves a user's own IP white list through the inherited run and runInTransaction helpers. Each
 * handler first resolves the target user with owner and does nothing more when that gives null.
 * Writes go through writeUserEntries, which validates the whole body before touching any row.
 * After a committed write, changed broadcasts the change and completes the audit, and the answer
 * is reread from the database.
 */
package com.ellefen.cloudservice.api.mgmt.ipFiltering;

import com.ellefen.cloudservice.api.ApiCall;
import com.ellefen.cloudservice.api.admin.ipFiltering.IpWhiteListApi;
import com.ellefen.cloudservice.servlets.DbConnection;
import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.QueryType;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.servlets.WriteStatementKey;
import com.ellefen.cloudservice.servlets.messagequeue.MessageType;
import com.ellefen.cloudservice.servlets.messagequeue.json.Message;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

/**
 * Management API for the IP white list of a user (route 64, /ipwhitelist): the entries of the
 * admin API's list (IpWhiteList) that carry the user's id and no tenant, the user level that
 * WhitelistManager reads. The user is the caller, or the one of the query parameter user
 * (DataSourceConfigAPI.owner). GET answers the user's entries, POST adds those of the body
 * ({"whitelist":[{"resourceType","startAddress","endAddress"}]}), PUT puts them in place of the
 * user's and DELETE deletes the user's; the servlet lets only a caller with permission 29 change
 * them. A change counts up the list's version and is broadcast as WHITELIST_CHANGED.
 */
public class IpWhiteListUserAPI extends IpWhiteListApi
{
	public IpWhiteListUserAPI (Environment pEnvironment)
	{
		super (pEnvironment);
	}

	/**
	 * GET: {"whitelist":[entries]}.
	 */
	public void getWhiteListUsers (ApiCall pCall) throws IOException
	{
		try
		{
			Long user = environment.getSchemaInformationAPI ().owner (pCall);
			if (user != null)
			{
				writeBody (pCall, Collections.singletonMap ("whitelist", readUserEntries (user)));
			}
		}
		catch (ServiceException ex)
		{
			failed (pCall, ex);
		}
	}

	/**
	 * POST: answers the user's entries (201).
	 */
	public void addWhiteListUser (ApiCall pCall) throws IOException
	{
		writeUserEntries (pCall, false);
	}

	/**
	 * PUT: answers the user's entries.
	 */
	public void updateWhiteListUser (ApiCall pCall) throws IOException
	{
		writeUserEntries (pCall, true);
	}

	/**
	 * DELETE: 204.
	 */
	public void deleteWhiteListUser (ApiCall pCall) throws IOException
	{
		try
		{
			Long user = environment.getSchemaInformationAPI ().owner (pCall);
			if (user != null)
			{
				// Deleting the entries and counting the edit share one transaction, so the version
				// moves only when the delete commits.
				runInTransaction ("Delete user IP white list", (conn, context) -> {
					deleteUserEntries (conn, user);
					return countEdit (conn);
				});
				// Runs only after the transaction has returned; a ServiceException from it skips
				// the broadcast and goes to failed.
				changed (pCall, "delete_ip_whitelist_user", user);
				pCall.response.setStatus (HttpServletResponse.SC_NO_CONTENT);
			}
		}
		catch (ServiceException ex)
		{
			failed (pCall, ex);
		}
	}

	private void writeUserEntries (ApiCall pCall, boolean pReplace) throws IOException
	{
		try
		{
			Long user = environment.getSchemaInformationAPI ().owner (pCall);
			// The body is read only when a user was resolved; a null list covers both cases and
			// ends the call.
			WhiteListJson list = (user == null) ? null : readBody (pCall, WhiteListJson.class);
			if (list == null)
			{
				return;
			}
			if (list.whitelist == null)
			{
				handleBadRequest (pCall, 222207940, "whitelist");
				return;
			}
			for (EntryJson entry : list.whitelist)
			{
				// Overwriting both ids means the body can never place an entry for another user or
				// at a tenant level.
				entry.tenantId = null;
				entry.userId = user;
				// Every entry is checked before the transaction starts, so one invalid entry
				// leaves the stored list untouched.
				if (!checkEntry (pCall, entry))
				{
					return;
				}
			}
			runInTransaction ("Write user IP white list", (conn, context) -> {
				if (pReplace)
				{
					// For PUT the old entries are deleted in the same transaction as the inserts,
					// so a failed insert restores them; a body of [] clears the list.
					deleteUserEntries (conn, user);
				}
				// One statement is rebound and executed per entry; with an empty array POST
				// inserts nothing, yet it still counts a version and broadcasts.
				PreparedStatement ps = conn.prepareStatementWithKeys (WriteStatementKey.INSERT_IP_WHITELIST.ordinal ());
				for (EntryJson entry : list.whitelist)
				{
					bindEntry (ps, entry);
					ps.executeUpdate ();
				}
				return countEdit (conn);
			});
			changed (pCall, pReplace ? "update_ip_whitelist_user" : "add_ip_whitelist_user", user);
			// The answer is reread from the database, so after a POST it holds the earlier entries
			// as well as the new ones.
			writeBody (pCall, Collections.singletonMap ("whitelist", readUserEntries (user)));
		}
		catch (ServiceException ex)
		{
			failed (pCall, ex);
		}
	}

	private static void deleteUserEntries (DbConnection pConnection, long pUser) throws SQLException
	{
		PreparedStatement ps = pConnection.prepareStatement (QueryType.DELETE_IP_WHITELIST_BY_USER.ordinal ());
		ps.setLong (1, pUser);
		ps.executeUpdate ();
	}

	/**
	 * Tells the servers that the white list changed, as the admin API's white list does.
	 */
	private void changed (ApiCall pCall, String pOperation, long pUser) throws ServiceException
	{
		environment.postMessage (new Message (MessageType.WHITELIST_CHANGED));
		// For example, a POST is recorded as
		// mgmt_api[ip_whitelist_user_api][add_ip_whitelist_user], with the user's id in the audit
		// log.
		pCall.operationName = "mgmt_api[ip_whitelist_user_api][" + pOperation + "]";
		pCall.auditLog.record ("userId", pUser);
		pCall.complete ();
	}

	private List<EntryJson> readUserEntries (long pUser) throws ServiceException
	{
		return run ("Get user IP white list", (conn, context) -> {
			PreparedStatement ps = conn.prepareStatement (QueryType.GET_IP_WHITELIST_BY_USER.ordinal ());
			ps.setLong (1, pUser);
			List<EntryJson> entries = entries (ps);
			// a user's own list names no tenant
			entries.forEach (entry -> entry.tenantId = null);
			return entries;
		});
	}
}
