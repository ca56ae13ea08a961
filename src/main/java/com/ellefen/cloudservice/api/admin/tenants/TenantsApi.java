/*
 * Handles tenant listing, reading, creation, update and deletion for the admin API. Each handler
 * resolves its operation name, checks its input and runs its SQL through the inherited run helper.
 * After a write, the handler reads the row back through readTenant, so the response shows what was
 * stored. Creation and update share checkTenant, which writes a 400 and returns false on the first
 * failed rule. Deletion turns a constraint failure into a 400 instead of letting it escape.
 */
package com.ellefen.cloudservice.api.admin.tenants;

import com.ellefen.cloudservice.api.ApiCall;
import com.ellefen.cloudservice.api.admin.AdminApi;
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
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Admin API for the tenants: the list holds the tenants the caller administers (all of them for
 * a system administrator); creating and deleting a tenant is a system administrator's, and a
 * tenant that still has users or authentication services is not deleted. Each handler writes its
 * own error response and returns false; success is signalled through complete().
 */
public class TenantsApi extends AdminApi
{
	private static final String get_tenants = "admin_api[tenants_api][get_tenants]";
	private static final String get_tenant = "admin_api[tenants_api][get_tenant]";
	private static final String create_tenant = "admin_api[tenants_api][create_tenant]";
	private static final String update_tenant = "admin_api[tenants_api][update_tenant]";
	private static final String delete_tenant = "admin_api[tenants_api][delete_tenant]";

	/** The size of the Name and Description columns. */
	private static final int TENANT_NAME_MAXLENGTH = 128;
	/**
	 * The description limit is enforced only when a description is present, because null is
	 * allowed.
	 */
	private static final int TENANT_DESCRIPTION_MAXLENGTH = 1024;

	/**
	 * The same class serves as both request body and response: NON_NULL drops null fields from the
	 * output, and unknown input fields are ignored. An id sent in a body is never used; create
	 * lets the database assign it, and update takes it from the path.
	 */
	@JsonInclude (JsonInclude.Include.NON_NULL)
	@JsonIgnoreProperties (ignoreUnknown = true)
	public static class TenantJson
	{
		public Long id;
		public String name;
		public String description;
	}

	public TenantsApi (Environment pEnvironment)
	{
		super (pEnvironment);
	}

	/**
	 * GET /tenants: {"tenants":[{"id","name","description"}]}.
	 */
	public boolean getTenants (ApiCall pCall) throws ServiceException, IOException
	{
		pCall.operationName = environment.resolveName (get_tenants);
		// The administrator flag is worked out before the query runs and bound as parameter 1,
		// with the requesting user as parameter 2, so the query itself chooses the rows.
		boolean system = isSystemAdministrator (pCall);
		List<TenantJson> tenants = run ("Get tenants", (conn, context) -> {
			PreparedStatement ps = conn.prepareStatement (QueryType.GET_TENANTS.ordinal ());
			ps.setBoolean (1, system);
			ps.setLong (2, pCall.requestUser);
			List<TenantJson> list = new ArrayList<TenantJson> ();
			try (ResultSet rs = ps.executeQuery ())
			{
				while (rs.next ())
				{
					list.add (tenant (rs));
				}
			}
			return list;
		});
		writeBody (pCall, Collections.singletonMap ("tenants", tenants));
		pCall.complete ();
		return false;
	}

	/**
	 * GET /tenants/{id}.
	 */
	public boolean getTenant (ApiCall pCall, long pTenantId) throws ServiceException, IOException
	{
		pCall.operationName = environment.resolveName (get_tenant);
		TenantJson tenant = readTenant (pTenantId);
		if (tenant == null)
		{
			// Get, update and delete all use message 222207905 for a tenant id that matches no
			// row.
			return notFound (pCall, 222207905, pTenantId);
		}
		writeBody (pCall, tenant);
		pCall.auditLog.record ("tenantId", pTenantId);
		pCall.complete ();
		return false;
	}

	/**
	 * POST /tenants: a new tenant of the body's name and description.
	 */
	public boolean createTenant (ApiCall pCall) throws ServiceException, IOException
	{
		pCall.operationName = environment.resolveName (create_tenant);
		TenantJson tenant = readBody (pCall, TenantJson.class);
		// A null body ends the call here. Validation passes 0 as the id for the name lookup
		// because the new tenant has no id yet.
		if (tenant == null || !checkTenant (pCall, tenant, 0))
		{
			return false;
		}
		long id = run ("Create tenant", (conn, context) -> {
			// The statement is prepared with generated keys, so the first column of the first key
			// row is the new tenant's id.
			PreparedStatement ps = conn.prepareStatementWithKeys (WriteStatementKey.INSERT_TENANT.ordinal ());
			ps.setString (1, tenant.name);
			ps.setString (2, tenant.description);
			ps.executeUpdate ();
			try (ResultSet rs = ps.getGeneratedKeys ())
			{
				rs.next ();
				return rs.getLong (1);
			}
		});
		// The response reads the row back instead of echoing the body, so it carries the assigned
		// id.
		writeBody (pCall, readTenant (id));
		pCall.auditLog.record ("tenantId", id);
		pCall.auditLog.record ("tenantName", tenant.name);
		pCall.complete ();
		return false;
	}

	/**
	 * PUT /tenants/{id}: changes the name or the description that the body holds.
	 */
	public boolean updateTenant (ApiCall pCall, long pTenantId) throws ServiceException, IOException
	{
		pCall.operationName = environment.resolveName (update_tenant);
		TenantJson change = readBody (pCall, TenantJson.class);
		if (change == null)
		{
			return false;
		}
		TenantJson tenant = readTenant (pTenantId);
		if (tenant == null)
		{
			return notFound (pCall, 222207905, pTenantId);
		}
		// Fields missing from the body keep their stored values, so {"description":"x"} keeps the
		// name. An empty name "" is not null, so it replaces the stored name and checkTenant then
		// rejects it with a 400.
		change.name = change.name != null ? change.name : tenant.name;
		change.description = change.description != null ? change.description : tenant.description;
		// The tenant's own id is handed to the name lookup here, unlike the 0 that create passes.
		if (!checkTenant (pCall, change, pTenantId))
		{
			return false;
		}
		// The update count is not used; the tenant's existence was already confirmed by readTenant
		// above.
		run ("Update tenant", (conn, context) -> {
			PreparedStatement ps = conn.prepareStatement (QueryType.UPDATE_TENANT.ordinal ());
			ps.setString (1, change.name);
			ps.setString (2, change.description);
			ps.setLong (3, pTenantId);
			return ps.executeUpdate ();
		});
		writeBody (pCall, readTenant (pTenantId));
		pCall.auditLog.record ("tenantId", pTenantId);
		pCall.complete ();
		return false;
	}

	/**
	 * DELETE /tenants/{id}: the tenant goes with its roles, unless users or authentication
	 * services still belong to it.
	 */
	public boolean deleteTenant (ApiCall pCall, long pTenantId) throws ServiceException
	{
		pCall.operationName = environment.resolveName (delete_tenant);
		// Inside the lambda, a constraint violation becomes -1, so the result means: 0 rows gives
		// a 404, -1 gives a 400 (222207907) and a positive count gives a 204.
		int count = run ("Delete tenant", (conn, context) -> {
			try
			{
				return delete (conn, QueryType.DELETE_TENANT, pTenantId);
			}
			catch (SQLIntegrityConstraintViolationException ex)
			{
				return -1;
			}
		});
		if (count == 0)
		{
			return notFound (pCall, 222207905, pTenantId);
		}
		if (count < 0)
		{
			handleBadRequest (pCall, 222207907, String.valueOf (pTenantId));
			return false;
		}
		// No body is written with the 204.
		pCall.response.setStatus (HttpServletResponse.SC_NO_CONTENT);
		pCall.auditLog.record ("tenantId", pTenantId);
		pCall.complete ();
		return false;
	}

	// The servlet also switches on id 822. Nothing in the code tells what a tenant's endpoints
	// are, so AdminUrlMapper maps no path to it (README).
	public boolean getTenantEndpoints (ApiCall pCall, long pTenantId)
	{
		throw new UnsupportedOperationException ("nothing in the code describes the endpoints of a tenant");
	}

	public boolean updateTenantEndpoints (ApiCall pCall, long pTenantId)
	{
		throw new UnsupportedOperationException ("nothing in the code describes the endpoints of a tenant");
	}

	/**
	 * The name of the tenant the user belongs to, or null when there is none.
	 */
	public String getTenantNameForUserId (long pUserId) throws ServiceException
	{
		// This is a lookup for other code rather than a handler: it sets no operation name and
		// writes no audit entry. It answers the first column of the first row.
		return run ("Get tenant name of user", (conn, context) -> {
			PreparedStatement ps = conn.prepareStatement (QueryType.SELECT_TENANT_NAME_FOR_USER.ordinal ());
			ps.setLong (1, pUserId);
			try (ResultSet rs = ps.executeQuery ())
			{
				return rs.next () ? rs.getString (1) : null;
			}
		});
	}

	/**
	 * Get, create and update all use this method; it returns null when no row matches.
	 */
	private TenantJson readTenant (long pTenantId) throws ServiceException
	{
		return run ("Get tenant", (conn, context) -> {
			PreparedStatement ps = conn.prepareStatement (QueryType.GET_TENANT_BY_ID.ordinal ());
			ps.setLong (1, pTenantId);
			try (ResultSet rs = ps.executeQuery ())
			{
				return rs.next () ? tenant (rs) : null;
			}
		});
	}

	/**
	 * Both GET_TENANTS and GET_TENANT_BY_ID must return columns in the order id, name,
	 * description.
	 */
	private static TenantJson tenant (ResultSet pRow) throws SQLException
	{
		TenantJson tenant = new TenantJson ();
		tenant.id = pRow.getLong (1);
		tenant.name = pRow.getString (2);
		tenant.description = pRow.getString (3);
		return tenant;
	}

	/**
	 * A name must be given, fit the column and belong to no other tenant; a description must fit
	 * its column. Otherwise a 400.
	 */
	private boolean checkTenant (ApiCall pCall, TenantJson pTenant, long pId) throws ServiceException
	{
		// The cheap checks run before the database lookup: missing name (222207940), then name
		// length (222208092), then description length (222208093). Length counts Java chars, so a
		// 129-char name fails against the 128 limit.
		if (pTenant.name == null || pTenant.name.isEmpty ())
		{
			handleBadRequest (pCall, 222207940, "name");
			return false;
		}
		if (pTenant.name.length () > TENANT_NAME_MAXLENGTH)
		{
			handleBadRequest (pCall, 222208092, pTenant.name, String.valueOf (TENANT_NAME_MAXLENGTH));
			return false;
		}
		if (pTenant.description != null && pTenant.description.length () > TENANT_DESCRIPTION_MAXLENGTH)
		{
			handleBadRequest (pCall, 222208093, pTenant.description, String.valueOf (TENANT_DESCRIPTION_MAXLENGTH));
			return false;
		}
		// The name counts as taken when the lookup of name and id returns any row.
		boolean taken = run ("Check tenant name", (conn, context) -> {
			PreparedStatement ps = conn.prepareStatement (QueryType.SELECT_TENANT_BY_NAME_AND_ID.ordinal ());
			ps.setString (1, pTenant.name);
			ps.setLong (2, pId);
			try (ResultSet rs = ps.executeQuery ())
			{
				return rs.next ();
			}
		});
		if (taken)
		{
			handleBadRequest (pCall, 222207906, pTenant.name);
			return false;
		}
		return true;
	}
}
