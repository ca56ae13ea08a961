/*
 * Every handler that touches one role goes through readRole, which loads the role named by
 * pCall.idStr with its permission ids and then checks that the caller administers its tenant, so a
 * role of another tenant is refused before any change. createRole and updateRole check the input
 * with checkRole and checkPermissions before writing; the role row and its permission pairs are
 * written in one transaction, and the answer is the role read back through readRole. The list goes
 * through AdminApi's writeList, with role as the row mapper.
 */
package com.ellefen.cloudservice.api.admin.roles;

import com.ellefen.cloudservice.api.ApiCall;
import com.ellefen.cloudservice.api.admin.AdminApi;
import com.ellefen.cloudservice.permissions.Permissions;
import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.QueryType;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.servlets.WriteStatementKey;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

/**
 * Admin API for the roles: a role belongs to a tenant and grants permissions (ids of the
 * Permission table) to the users of that tenant who hold it. The caller must administer the
 * role's tenant; only a system administrator grants the system administrator's permission. Each
 * handler writes its own error response and returns false; success is signalled through
 * complete().
 */
public class RolesApi extends AdminApi
{
	/**
	 * Resource keys that environment.resolveName turns into the operation names recorded for each
	 * route.
	 */
	private static final String get_roles = "admin_api[roles_api][get_roles]";
	private static final String get_role = "admin_api[roles_api][get_role]";
	private static final String create_role = "admin_api[roles_api][create_role]";
	private static final String update_role = "admin_api[roles_api][update_role]";
	private static final String delete_role = "admin_api[roles_api][delete_role]";

	/** The size of the Name and Description columns. */
	private static final int ROLE_NAME_MAXLENGTH = 128;
	/**
	 * Both limits are compared with String.length(), which counts UTF-16 chars.
	 */
	private static final int ROLE_DESCRIPTION_MAXLENGTH = 1024;

	/**
	 * NON_NULL leaves tenantName out unless details were asked for; in a PUT, null fields mean the
	 * role keeps those values.
	 */
	@JsonInclude (JsonInclude.Include.NON_NULL)
	@JsonIgnoreProperties (ignoreUnknown = true)
	public static class RoleJson
	{
		public Long id;
		public String name;
		public String description;
		public Long tenantId;
		public String tenantName;
		public List<Long> permissions;
	}

	public RolesApi (Environment pEnvironment)
	{
		super (pEnvironment);
	}

	/**
	 * GET /roles: the roles of the tenants the caller administers, with their tenant names when
	 * the query says details=true; the query parameter tenantid or tenantname keeps those of one
	 * tenant.
	 */
	public boolean getRoles (ApiCall pCall) throws ServiceException, IOException
	{
		pCall.operationName = environment.resolveName (get_roles);
		// Each row of GET_ROLES is mapped by role, whose column order the query must follow.
		return writeList (pCall, QueryType.GET_ROLES, "roles", RolesApi::role);
	}

	/**
	 * GET /roles/{id}: the role with its permissions.
	 */
	public boolean getRole (ApiCall pCall) throws ServiceException, IOException
	{
		pCall.operationName = environment.resolveName (get_role);
		// Tenant names are read only when details is exactly "true"; any other value or no value
		// leaves them out.
		RoleJson role = readRole (pCall, "true".equals (queryParameter (pCall, "details")));
		if (role == null)
		{
			return false;
		}
		writeBody (pCall, role);
		pCall.auditLog.record ("roleId", role.id);
		pCall.complete ();
		return false;
	}

	/**
	 * POST /roles: a new role of the tenant the body names (the caller's own when it names none).
	 */
	public boolean createRole (ApiCall pCall) throws ServiceException, IOException
	{
		pCall.operationName = environment.resolveName (create_role);
		RoleJson role = readBody (pCall, RoleJson.class);
		if (role == null)
		{
			return false;
		}
		// A null tenant ends the call here without complete().
		Long tenantId = newTenant (pCall, role.tenantId);
		// The checks run in this order and the first failure stops the call; 0 stands for the role
		// to leave out of the name check, since the new role has no id yet.
		if (tenantId == null || !checkForTenantAdminPermission (pCall, tenantId) || !checkRole (pCall, role, tenantId, 0) || !checkPermissions (pCall, role.permissions))
		{
			return false;
		}
		// The role row and its permission pairs are written in one transaction, so the role is not
		// stored without its grants.
		long id = runInTransaction ("Create role", (conn, context) -> {
			PreparedStatement ps = conn.prepareStatementWithKeys (WriteStatementKey.INSERT_ROLE.ordinal ());
			ps.setLong (1, tenantId);
			ps.setString (2, role.name);
			ps.setString (3, role.description);
			ps.executeUpdate ();
			long roleId;
			try (ResultSet rs = ps.getGeneratedKeys ())
			{
				rs.next ();
				roleId = rs.getLong (1);
			}
			writePairs (conn, QueryType.INSERT_ROLE_PERMISSION, roleId, role.permissions);
			return roleId;
		});
		// idStr is set to the new id so readRole reads back the stored role with its permissions
		// for the answer.
		pCall.idStr = String.valueOf (id);
		writeBody (pCall, readRole (pCall, false));
		pCall.auditLog.record ("roleId", id);
		pCall.auditLog.record ("roleName", role.name);
		pCall.complete ();
		return false;
	}

	/**
	 * PUT /roles/{id}: changes the name, the description or the permissions that the body holds.
	 * A role stays in its tenant.
	 */
	public boolean updateRole (ApiCall pCall) throws ServiceException, IOException
	{
		pCall.operationName = environment.resolveName (update_role);
		RoleJson change = readBody (pCall, RoleJson.class);
		if (change == null)
		{
			return false;
		}
		RoleJson role = readRole (pCall, false);
		if (role == null)
		{
			return false;
		}
		// A body whose tenantId differs from the role's is refused here, before any other check.
		if (!keepsTenant (pCall, change.tenantId, role.tenantId, "role"))
		{
			return false;
		}
		// A name or description left out keeps the stored one, so the uniqueness and length checks
		// run on the values that will be written.
		change.name = change.name != null ? change.name : role.name;
		change.description = change.description != null ? change.description : role.description;
		// Passing the role's own id leaves it out of the name check, so keeping its current name
		// is not a clash.
		if (!checkRole (pCall, change, role.tenantId, role.id) || !checkPermissions (pCall, change.permissions))
		{
			return false;
		}
		runInTransaction ("Update role", (conn, context) -> {
			PreparedStatement ps = conn.prepareStatement (QueryType.UPDATE_ROLE.ordinal ());
			ps.setString (1, change.name);
			ps.setString (2, change.description);
			ps.setLong (3, role.id);
			ps.executeUpdate ();
			// A permissions list that is given, even an empty one, replaces the whole set: the old
			// pairs are deleted before the new ones are written; a missing list leaves them as
			// they are.
			if (change.permissions != null)
			{
				delete (conn, QueryType.DELETE_ROLE_PERMISSIONS, role.id);
				writePairs (conn, QueryType.INSERT_ROLE_PERMISSION, role.id, change.permissions);
			}
			return null;
		});
		writeBody (pCall, readRole (pCall, false));
		pCall.auditLog.record ("roleId", role.id);
		pCall.complete ();
		return false;
	}

	/**
	 * DELETE /roles/{id}: the role goes, and with it what it granted to its users.
	 */
	public boolean deleteRole (ApiCall pCall) throws ServiceException, IOException
	{
		pCall.operationName = environment.resolveName (delete_role);
		RoleJson role = readRole (pCall, false);
		if (role == null)
		{
			return false;
		}
		// readRole has already answered 404 or refused another tenant's role, so only a found role
		// the caller administers reaches this delete.
		run ("Delete role", (conn, context) -> delete (conn, QueryType.DELETE_ROLE, role.id));
		pCall.response.setStatus (HttpServletResponse.SC_NO_CONTENT);
		pCall.auditLog.record ("roleId", role.id);
		pCall.complete ();
		return false;
	}

	/**
	 * The role the path names, with its permissions; null, after a 404 or a 400, when there is no
	 * such role or the caller does not administer its tenant.
	 */
	private RoleJson readRole (ApiCall pCall, boolean pDetails) throws ServiceException
	{
		long id = Long.parseLong (pCall.idStr);
		RoleJson role = run ("Get role", (conn, context) -> {
			PreparedStatement ps = conn.prepareStatement (QueryType.GET_ROLE_BY_ID.ordinal ());
			ps.setLong (1, id);
			RoleJson found;
			try (ResultSet rs = ps.executeQuery ())
			{
				if (!rs.next ())
				{
					return null;
				}
				// Column 5 holds the tenant name and is read only with details.
				found = role (rs, pDetails);
			}
			// Permissions are read after the role's result set is closed, on the same connection.
			found.permissions = ids (conn, QueryType.GET_ROLE_PERMISSIONS, id);
			return found;
		});
		if (role == null)
		{
			notFound (pCall, 222207902, id);
			return null;
		}
		// A role that exists but belongs to a tenant the caller does not administer also yields
		// null.
		return checkForTenantAdminPermission (pCall, role.tenantId) ? role : null;
	}

	private static RoleJson role (ResultSet pRow, boolean pDetails) throws SQLException
	{
		RoleJson role = new RoleJson ();
		role.id = pRow.getLong (1);
		role.name = pRow.getString (2);
		role.description = pRow.getString (3);
		role.tenantId = pRow.getLong (4);
		role.tenantName = pDetails ? pRow.getString (5) : null;
		return role;
	}

	/**
	 * A name must be given, fit the column and belong to no other role of the tenant; a
	 * description must fit its column. Otherwise a 400.
	 */
	private boolean checkRole (ApiCall pCall, RoleJson pRole, long pTenantId, long pId) throws ServiceException
	{
		if (pRole.name == null || pRole.name.isEmpty ())
		{
			handleBadRequest (pCall, 222207940, "name");
			return false;
		}
		if (pRole.name.length () > ROLE_NAME_MAXLENGTH)
		{
			handleBadRequest (pCall, 222208092, pRole.name, String.valueOf (ROLE_NAME_MAXLENGTH));
			return false;
		}
		if (pRole.description != null && pRole.description.length () > ROLE_DESCRIPTION_MAXLENGTH)
		{
			handleBadRequest (pCall, 222208093, pRole.description, String.valueOf (ROLE_DESCRIPTION_MAXLENGTH));
			return false;
		}
		// Any row means another role of the tenant already has this name; pId leaves the role
		// being updated out of the search.
		boolean taken = run ("Check role name", (conn, context) -> {
			PreparedStatement ps = conn.prepareStatement (QueryType.SELECT_ROLE_BY_NAME_AND_ID.ordinal ());
			ps.setLong (1, pTenantId);
			ps.setString (2, pRole.name);
			ps.setLong (3, pId);
			try (ResultSet rs = ps.executeQuery ())
			{
				return rs.next ();
			}
		});
		if (taken)
		{
			handleBadRequest (pCall, 222207903, pRole.name);
			return false;
		}
		return true;
	}

	/**
	 * The permissions must be ones of the Permission table, and the system administrator's only
	 * from a system administrator; otherwise a 400.
	 */
	private boolean checkPermissions (ApiCall pCall, List<Long> pPermissions) throws ServiceException
	{
		// A null list checks nothing and passes.
		for (Long permission : pPermissions == null ? Collections.<Long> emptyList () : pPermissions)
		{
			// Each permission id costs one query; the first unknown id stops the check with a 400
			// naming it.
			boolean known = run ("Check permission", (conn, context) -> {
				PreparedStatement ps = conn.prepareStatement (QueryType.GET_PERMISSION_BY_ID.ordinal ());
				ps.setLong (1, permission);
				try (ResultSet rs = ps.executeQuery ())
				{
					return rs.next ();
				}
			});
			if (!known)
			{
				handleBadRequest (pCall, 222207927, "permissions", String.valueOf (permission));
				return false;
			}
			if (permission == Permissions.SYSTEM_ADMINISTRATOR && !isSystemAdministrator (pCall))
			{
				// A known permission still fails when it is the system administrator's and the
				// caller is not one; the error is also recorded with the requesting user.
				errorResponse (pCall, 400, 222208103);
				errorManager.createError (222208104, new String[] { String.valueOf (pCall.requestUser) });
				return false;
			}
		}
		return true;
	}
}
