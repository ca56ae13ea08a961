/*
 * Answers the two read-only permission routes from one helper: select(null) runs the list query
 * and select(id) the by-id query, and both turn each row into an ordered map of id, name and
 * description that is written out as JSON. No tenant check is made here. getPermission takes the
 * id from pCall.idStr and answers 404 when the query finds no row.
 */
package com.ellefen.cloudservice.api.admin.permissions;

import com.ellefen.cloudservice.api.ApiCall;
import com.ellefen.cloudservice.api.admin.AdminApi;
import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.QueryType;
import com.ellefen.cloudservice.servlets.ServiceException;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Admin API for the permissions that roles grant (the Permission table): their ids, names and
 * descriptions.
 */
public class PermissionsApi extends AdminApi
{
	/**
	 * Resource keys that environment.resolveName turns into the operation names recorded for the
	 * list and the single read.
	 */
	private static final String get_permissions = "admin_api[permissions_api][get_permissions]";
	private static final String get_permission = "admin_api[permissions_api][get_permission]";

	public PermissionsApi (Environment pEnvironment)
	{
		super (pEnvironment);
	}

	/**
	 * GET /permissions: {"permissions":[{"id","name","description"}]}.
	 */
	public boolean getPermissions (ApiCall pCall) throws ServiceException, IOException
	{
		pCall.operationName = environment.resolveName (get_permissions);
		writeBody (pCall, Collections.singletonMap ("permissions", select (null)));
		pCall.complete ();
		return false;
	}

	/**
	 * GET /permissions/{id}: one permission.
	 */
	public boolean getPermission (ApiCall pCall) throws ServiceException, IOException
	{
		pCall.operationName = environment.resolveName (get_permission);
		// A non-numeric id makes Long.parseLong throw NumberFormatException, which this method
		// does not catch.
		long id = Long.parseLong (pCall.idStr);
		List<Map<String, Object>> permissions = select (id);
		if (permissions.isEmpty ())
		{
			return notFound (pCall, 222207904, id);
		}
		writeBody (pCall, permissions.get (0));
		// The id is recorded in the audit log only once the permission was found.
		pCall.auditLog.record ("permissionId", id);
		pCall.complete ();
		return false;
	}

	/**
	 * All permissions, or the one of this id.
	 */
	private List<Map<String, Object>> select (Long pId) throws ServiceException
	{
		return run ("Get permissions", (conn, context) -> {
			// Only the by-id query takes a parameter, so the id is bound only when one is given.
			PreparedStatement ps = conn.prepareStatement (pId == null ? QueryType.GET_PERMISSIONS.ordinal () : QueryType.GET_PERMISSION_BY_ID.ordinal ());
			if (pId != null)
			{
				ps.setLong (1, pId);
			}
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>> ();
			try (ResultSet rs = ps.executeQuery ())
			{
				while (rs.next ())
				{
					// A LinkedHashMap keeps the insertion order, so each permission's JSON lists
					// id, name and description in that order.
					Map<String, Object> permission = new LinkedHashMap<String, Object> ();
					permission.put ("id", rs.getInt (1));
					permission.put ("name", rs.getString (2));
					permission.put ("description", rs.getString (3));
					list.add (permission);
				}
			}
			return list;
		});
	}
}
