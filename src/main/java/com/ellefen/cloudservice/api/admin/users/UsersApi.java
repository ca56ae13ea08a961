/*
 * Handles the user endpoints of the admin API. Per-user handlers take the user from pCall.userId,
 * and the password handler also uses pCall.tenantId, both set before the handler runs. Validation
 * goes through checkName, checkRoles, checkTenantsAdministered and the inherited permission and
 * tenant checks. Each writes its own error and returns false, so handlers chain them with || and
 * stop at the first failure. Writes that touch several tables go through runInTransaction, single
 * statements through run, and responses after a write are read back through readUser.
 */
package com.ellefen.cloudservice.api.admin.users;

import com.ellefen.cloudservice.api.ApiCall;
import com.ellefen.cloudservice.api.admin.AdminApi;
import com.ellefen.cloudservice.api.admin.users.json.TenantsAdministered;
import com.ellefen.cloudservice.plugins.auth.PluginAuth;
import com.ellefen.cloudservice.servlets.Environment;
import com.ellefen.cloudservice.servlets.QueryType;
import com.ellefen.cloudservice.servlets.ServiceException;
import com.ellefen.cloudservice.servlets.WriteStatementKey;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

/**
 * Admin API for the users of the account database. A user belongs to one tenant, holds roles of
 * that tenant and may administer tenants. The list holds the users of the tenants the caller
 * administers (all of them for a system administrator); the permission check of the admin
 * servlet (through this API) has already made sure that the caller administers the tenant of a
 * user the path names. Each handler writes its own error response and returns false; success is
 * signalled through complete().
 */
public class UsersApi extends AdminApi
{
	/**
	 * These bracketed keys are resolved through environment.resolveName into the call's
	 * operationName at the start of each handler.
	 */
	private static final String get_users = "admin_api[users_api][get_users]";
	private static final String get_user = "admin_api[users_api][get_user]";
	private static final String create_user = "admin_api[users_api][create_user]";
	private static final String update_user = "admin_api[users_api][update_user]";
	private static final String delete_user = "admin_api[users_api][delete_user]";
	private static final String update_password = "admin_api[users_api][update_password]";
	private static final String get_status = "admin_api[users_api][get_status]";
	private static final String update_status = "admin_api[users_api][update_status]";
	private static final String update_identity_provider = "admin_api[users_api][update_identity_provider]";

	/** The size of the Name column. */
	private static final int USER_NAME_MAXLENGTH = 128;

	/**
	 * A user as the API reads and writes it. The password is only read (on create).
	 */
	@JsonInclude (JsonInclude.Include.NON_NULL)
	@JsonIgnoreProperties (ignoreUnknown = true)
	@JsonPropertyOrder ({ "id", "userName", "tenantId", "tenantName", "roles", "tenantsAdministered" })
	public static class UserJson extends TenantsAdministered
	{
		// id, tenantId and tenantName are filled from the database; tenantName is set only when
		// details are requested, so NON_NULL leaves it out otherwise. The administered-tenant list
		// comes from the inherited getTenantsAdministered/setTenantsAdministered.
		public Long id;
		public String userName;
		@JsonProperty (access = JsonProperty.Access.WRITE_ONLY)
		public String password;
		public Long tenantId;
		public String tenantName;
		public List<Long> roles;
	}

	@JsonIgnoreProperties (ignoreUnknown = true)
	public static class StatusJson
	{
		// Boxed Booleans let a missing field read as null, which updateUserStatus takes to mean
		// "keep the stored value".
		public Boolean disabled;
		public Boolean locked;
	}

	@JsonIgnoreProperties (ignoreUnknown = true)
	public static class PasswordJson
	{
		public String password;
	}

	public UsersApi (Environment pEnvironment)
	{
		super (pEnvironment);
	}

	/**
	 * GET /users: the users, with their tenant names when the query says details=true; the query
	 * parameter tenantid or tenantname keeps those of one tenant.
	 */
	public boolean getUsers (ApiCall pCall) throws ServiceException, IOException
	{
		pCall.operationName = environment.resolveName (get_users);
		// The row mapper is user(ResultSet, boolean), so writeList supplies a details flag along
		// with each row.
		return writeList (pCall, QueryType.GET_USERS, "users", UsersApi::user);
	}

	/**
	 * GET /users/{id}: the user with its roles and the tenants it administers.
	 */
	public boolean getUser (ApiCall pCall) throws ServiceException, IOException
	{
		pCall.operationName = environment.resolveName (get_user);
		// Details are shown only when the parameter is exactly "true"; "TRUE" or "1" gives no
		// tenant name.
		UserJson user = readUser (pCall.userId, "true".equals (queryParameter (pCall, "details")));
		if (user == null)
		{
			return notFound (pCall, 222207916, pCall.userId);
		}
		writeBody (pCall, user);
		pCall.auditLog.record ("userId", pCall.userId);
		pCall.complete ();
		return false;
	}

	/**
	 * POST /users: a new user of the tenant the body names (the caller's own when it names none),
	 * with a password, and optionally its roles and the tenants it administers.
	 */
	public boolean createUser (ApiCall pCall) throws ServiceException, IOException
	{
		pCall.operationName = environment.resolveName (create_user);
		UserJson user = readBody (pCall, UserJson.class);
		// The name is checked with id 0 because the new user has no id yet.
		if (user == null || !checkName (pCall, user.userName, 0))
		{
			return false;
		}
		// Presence of a password is checked here; the policy check comes later, once the tenant is
		// known.
		if (user.password == null || user.password.isEmpty ())
		{
			handleBadRequest (pCall, 222207940, "password");
			return false;
		}
		// A null tenant id ends the call; the roles and the password policy are then checked
		// against this resolved tenant, not the raw body value.
		Long tenantId = newTenant (pCall, user.tenantId);
		if (tenantId == null || !checkForTenantAdminPermission (pCall, tenantId) || !checkRoles (pCall, user.roles, tenantId)
			|| !checkTenantsAdministered (pCall, user.getTenantsAdministered ())
			|| !environment.getPasswordPolicyAdminApi ().checkPassword (pCall, tenantId, user.password))
		{
			return false;
		}
		// The user row, its role pairs and its administered-tenant pairs are written in one
		// transaction, so a failing pair insert does not leave a user without them.
		long id = runInTransaction ("Create user", (conn, context) -> {
			PreparedStatement ps = conn.prepareStatementWithKeys (WriteStatementKey.INSERT_USER.ordinal ());
			ps.setLong (1, tenantId);
			ps.setString (2, user.userName);
			// Only the result of PluginAuth.hash is stored, never the password as sent.
			ps.setString (3, PluginAuth.hash (user.password));
			ps.executeUpdate ();
			long userId;
			try (ResultSet rs = ps.getGeneratedKeys ())
			{
				rs.next ();
				userId = rs.getLong (1);
			}
			writePairs (conn, QueryType.INSERT_USER_ROLE, userId, user.roles);
			writePairs (conn, QueryType.INSERT_TENANT_ADMIN, userId, user.getTenantsAdministered ());
			return userId;
		});
		// The response reads the user back without details, so it has no tenantName.
		writeBody (pCall, readUser (id, false));
		pCall.auditLog.record ("userId", id);
		pCall.auditLog.record ("userName", user.userName);
		pCall.complete ();
		return false;
	}

	/**
	 * PUT /users/{id}: changes the name, the roles or the tenants administered that the body
	 * holds. A user stays in its tenant.
	 */
	public boolean updateUser (ApiCall pCall) throws ServiceException, IOException
	{
		pCall.operationName = environment.resolveName (update_user);
		UserJson change = readBody (pCall, UserJson.class);
		if (change == null)
		{
			return false;
		}
		long id = pCall.userId;
		// Reading the user first confirms it exists and supplies its stored tenant for the checks
		// that follow.
		UserJson user = readUser (id, false);
		if (user == null)
		{
			return notFound (pCall, 222207916, id);
		}
		// keepsTenant compares any tenantId in the body with the stored one. The name is checked
		// only when one is given, and roles are checked against the stored tenant.
		if (!keepsTenant (pCall, change.tenantId, user.tenantId, "user")
			|| (change.userName != null && !checkName (pCall, change.userName, id)) || !checkRoles (pCall, change.roles, user.tenantId)
			|| !checkTenantsAdministered (pCall, change.getTenantsAdministered ()))
		{
			return false;
		}
		runInTransaction ("Update user", (conn, context) -> {
			// A null field is left untouched, while a present list replaces the stored one by
			// delete-then-insert. For example, roles [3] on a user holding [1,2] leaves [3], and
			// [] removes all roles.
			if (change.userName != null)
			{
				PreparedStatement ps = conn.prepareStatement (QueryType.UPDATE_USER_NAME.ordinal ());
				ps.setString (1, change.userName);
				ps.setLong (2, id);
				ps.executeUpdate ();
			}
			if (change.roles != null)
			{
				delete (conn, QueryType.DELETE_USER_ROLES, id);
				writePairs (conn, QueryType.INSERT_USER_ROLE, id, change.roles);
			}
			if (change.getTenantsAdministered () != null)
			{
				delete (conn, QueryType.DELETE_USER_TENANTS_ADMINISTERED, id);
				writePairs (conn, QueryType.INSERT_TENANT_ADMIN, id, change.getTenantsAdministered ());
			}
			return null;
		});
		writeBody (pCall, readUser (id, false));
		pCall.auditLog.record ("userId", id);
		pCall.complete ();
		return false;
	}

	/**
	 * DELETE /users/{id}: the user goes with its roles, administered tenants and data sources.
	 */
	public boolean deleteUser (ApiCall pCall) throws ServiceException
	{
		pCall.operationName = environment.resolveName (delete_user);
		long id = pCall.userId;
		// A delete count of 0 means no such user, which answers 404.
		if (run ("Delete user", (conn, context) -> delete (conn, QueryType.DELETE_USER, id)) == 0)
		{
			return notFound (pCall, 222207916, id);
		}
		pCall.response.setStatus (HttpServletResponse.SC_NO_CONTENT);
		pCall.auditLog.record ("userId", id);
		pCall.complete ();
		return false;
	}

	/**
	 * PUT /users/{id}/password: sets the password of the body ({"password": "..."}).
	 */
	public boolean updateUserPassword (ApiCall pCall) throws ServiceException
	{
		pCall.operationName = environment.resolveName (update_password);
		PasswordJson body = readBody (pCall, PasswordJson.class);
		if (body == null)
		{
			return false;
		}
		if (body.password == null || body.password.isEmpty ())
		{
			handleBadRequest (pCall, 222207940, "password");
			return false;
		}
		// the permission check has set the tenant of the user
		if (!environment.getPasswordPolicyAdminApi ().checkPassword (pCall, pCall.tenantId, body.password))
		{
			return false;
		}
		long id = pCall.userId;
		// The 404 here comes from an update count of 0, not from an earlier read.
		int count = run ("Set password", (conn, context) -> {
			PreparedStatement ps = conn.prepareStatement (QueryType.UPDATE_USER_PASSWORD.ordinal ());
			ps.setString (1, PluginAuth.hash (body.password));
			ps.setLong (2, id);
			return ps.executeUpdate ();
		});
		if (count == 0)
		{
			return notFound (pCall, 222207916, id);
		}
		pCall.response.setStatus (HttpServletResponse.SC_NO_CONTENT);
		pCall.auditLog.record ("userId", id);
		pCall.complete ();
		return false;
	}

	/**
	 * GET /users/{id}/status: whether the user is disabled and whether it is locked.
	 */
	public boolean getUserStatus (ApiCall pCall) throws ServiceException, IOException
	{
		pCall.operationName = environment.resolveName (get_status);
		StatusJson status = readStatus (pCall.userId);
		if (status == null)
		{
			return notFound (pCall, 222207916, pCall.userId);
		}
		writeBody (pCall, status);
		pCall.auditLog.record ("userId", pCall.userId);
		pCall.complete ();
		return false;
	}

	/**
	 * PUT /users/{id}/status: sets what the body holds of disabled and locked, and answers the
	 * status.
	 */
	public boolean updateUserStatus (ApiCall pCall) throws ServiceException, IOException
	{
		pCall.operationName = environment.resolveName (update_status);
		StatusJson change = readBody (pCall, StatusJson.class);
		if (change == null)
		{
			return false;
		}
		long id = pCall.userId;
		StatusJson status = readStatus (id);
		if (status == null)
		{
			return notFound (pCall, 222207916, id);
		}
		// Fields missing from the body keep their stored values: {"locked":false} on a user that
		// is disabled and locked leaves it disabled and unlocked.
		status.disabled = change.disabled != null ? change.disabled : status.disabled;
		status.locked = change.locked != null ? change.locked : status.locked;
		// Both flags are written back every time, using the merged values.
		run ("Set status", (conn, context) -> {
			PreparedStatement ps = conn.prepareStatement (QueryType.UPDATE_USER_STATUS.ordinal ());
			ps.setBoolean (1, status.disabled);
			ps.setBoolean (2, status.locked);
			ps.setLong (3, id);
			return ps.executeUpdate ();
		});
		// The answer is the merged values, not a re-read of the row.
		writeBody (pCall, status);
		pCall.auditLog.record ("userId", id);
		pCall.complete ();
		return false;
	}

	// The servlet also switches on these ids (102 GET, 104, 105, 107, 108, 109 GET, 110, 401). Nothing
	// in the code tells what they hold, so AdminUrlMapper maps no path to them (README).
	public boolean getUserPassword (ApiCall pCall)
	{
		throw undescribed ("the password read");
	}

	public boolean getUserIngestion (ApiCall pCall)
	{
		throw undescribed ("ingestion");
	}

	public boolean updateUserIngestion (ApiCall pCall)
	{
		throw undescribed ("ingestion");
	}

	public boolean regenerateIngestionKey (ApiCall pCall)
	{
		throw undescribed ("the ingestion key");
	}

	public boolean getUserClientsMode (ApiCall pCall)
	{
		throw undescribed ("the clients mode");
	}

	public boolean updateUserClientsMode (ApiCall pCall)
	{
		throw undescribed ("the clients mode");
	}

	public boolean getUserByAuthUserName (ApiCall pCall)
	{
		throw undescribed ("the user by authentication user name");
	}

	public boolean getUserIdentityProvider (ApiCall pCall)
	{
		throw undescribed ("the identity provider");
	}

	// Authentication services: the PDC plugin's UserProvisioner makes a user the user
	// of an authentication service (ExternalAuthUser) through this route.

	@JsonIgnoreProperties (ignoreUnknown = true)
	public static class IdentityProviderJson
	{
		public String authServiceName;
		public String authUserName;
	}

	/**
	 * PUT /users/{id}/identityprovider: the user becomes the one that the authentication service
	 * ({"authServiceName": ..}) signs in as its user authUserName.
	 */
	public boolean updateUserIdentityProvider (ApiCall pCall) throws ServiceException
	{
		pCall.operationName = environment.resolveName (update_identity_provider);
		IdentityProviderJson body = readBody (pCall, IdentityProviderJson.class);
		if (body == null)
		{
			return false;
		}
		if (body.authServiceName == null || body.authServiceName.isEmpty ())
		{
			handleBadRequest (pCall, 222207940, "authServiceName");
			return false;
		}
		if (body.authUserName == null || body.authUserName.isEmpty ())
		{
			handleBadRequest (pCall, 222207940, "authUserName");
			return false;
		}
		long id = pCall.userId;
		// The user is read for its name, which the mapping stores in place of the id.
		UserJson user = readUser (id, false);
		if (user == null)
		{
			return notFound (pCall, 222207916, id);
		}
		// Any existing mapping for the pair (authUserName, authServiceName) is deleted before the
		// insert, in the same transaction, so repeating the call replaces the mapping instead of
		// adding a second one.
		runInTransaction ("Set identity provider", (conn, context) -> {
			PreparedStatement ps = conn.prepareStatement (QueryType.DELETE_EXTERNAL_AUTH_USER.ordinal ());
			ps.setString (1, body.authUserName);
			ps.setString (2, body.authServiceName);
			ps.executeUpdate ();
			ps = conn.prepareStatement (QueryType.INSERT_EXTERNAL_AUTH_USER.ordinal ());
			ps.setString (1, body.authUserName);
			ps.setString (2, body.authServiceName);
			ps.setString (3, user.userName);
			return ps.executeUpdate ();
		});
		pCall.response.setStatus (HttpServletResponse.SC_NO_CONTENT);
		pCall.auditLog.record ("userId", id);
		pCall.complete ();
		return false;
	}

	public boolean updateUserInternalDataSources (ApiCall pCall)
	{
		throw undescribed ("the internal data sources");
	}

	public boolean updateUserAuditIngestion (ApiCall pCall)
	{
		throw undescribed ("audit ingestion");
	}

	private static UnsupportedOperationException undescribed (String pWhat)
	{
		return new UnsupportedOperationException ("nothing in the code describes " + pWhat + " of a user");
	}

	/**
	 * The user with its roles and administered tenants (and tenant name with details), or null.
	 */
	private UserJson readUser (long pId, boolean pDetails) throws ServiceException
	{
		// The user's result set is closed before the role and tenant lists are queried on the same
		// connection; null means no user row.
		return run ("Get user", (conn, context) -> {
			PreparedStatement ps = conn.prepareStatement (QueryType.GET_USER_BY_ID.ordinal ());
			ps.setLong (1, pId);
			UserJson user;
			try (ResultSet rs = ps.executeQuery ())
			{
				if (!rs.next ())
				{
					return null;
				}
				user = user (rs, pDetails);
			}
			user.roles = ids (conn, QueryType.GET_USER_ROLES, pId);
			user.setTenantsAdministered (ids (conn, QueryType.GET_USER_TENANTS_ADMINISTERED, pId));
			return user;
		});
	}

	/**
	 * Columns 1 to 3 are id, name and tenant id; column 4, the tenant name, is read only when
	 * details are asked for.
	 */
	private static UserJson user (ResultSet pRow, boolean pDetails) throws SQLException
	{
		UserJson user = new UserJson ();
		user.id = pRow.getLong (1);
		user.userName = pRow.getString (2);
		user.tenantId = pRow.getLong (3);
		user.tenantName = pDetails ? pRow.getString (4) : null;
		return user;
	}

	/**
	 * This reuses GET_USER_BY_ID, whose columns 5 and 6 hold the disabled and locked flags.
	 */
	private StatusJson readStatus (long pId) throws ServiceException
	{
		return run ("Get user status", (conn, context) -> {
			PreparedStatement ps = conn.prepareStatement (QueryType.GET_USER_BY_ID.ordinal ());
			ps.setLong (1, pId);
			try (ResultSet rs = ps.executeQuery ())
			{
				if (!rs.next ())
				{
					return null;
				}
				StatusJson status = new StatusJson ();
				status.disabled = rs.getBoolean (5);
				status.locked = rs.getBoolean (6);
				return status;
			}
		});
	}

	/**
	 * A name must be given, fit the column and belong to no other user; otherwise a 400.
	 */
	private boolean checkName (ApiCall pCall, String pName, long pId) throws ServiceException
	{
		// The cheap checks come first: a missing name (222207940), then a name over 128 chars
		// (222208092), then the database lookup for the name with the given id.
		if (pName == null || pName.isEmpty ())
		{
			handleBadRequest (pCall, 222207940, "userName");
			return false;
		}
		if (pName.length () > USER_NAME_MAXLENGTH)
		{
			handleBadRequest (pCall, 222208092, pName, String.valueOf (USER_NAME_MAXLENGTH));
			return false;
		}
		boolean taken = run ("Check user name", (conn, context) -> {
			PreparedStatement ps = conn.prepareStatement (QueryType.SELECT_USER_BY_NAME_AND_ID.ordinal ());
			ps.setString (1, pName);
			ps.setLong (2, pId);
			try (ResultSet rs = ps.executeQuery ())
			{
				return rs.next ();
			}
		});
		if (taken)
		{
			handleBadRequest (pCall, 222207901, pName);
			return false;
		}
		return true;
	}

	/**
	 * The roles must be roles of the user's tenant; otherwise a 400.
	 */
	private boolean checkRoles (ApiCall pCall, List<Long> pRoles, long pTenantId) throws ServiceException
	{
		// A null list counts as empty and passes. Each role costs one query, and column 4 of the
		// role row is its tenant. An unknown role, or one of another tenant (for example role 7 of
		// tenant 2 for a user of tenant 5), gives a 400 naming that role. The Long is unboxed for
		// the != comparison, so it compares values.
		for (Long role : pRoles == null ? Collections.<Long> emptyList () : pRoles)
		{
			Long tenantId = run ("Check role", (conn, context) -> {
				PreparedStatement ps = conn.prepareStatement (QueryType.GET_ROLE_BY_ID.ordinal ());
				ps.setLong (1, role);
				try (ResultSet rs = ps.executeQuery ())
				{
					return rs.next () ? rs.getLong (4) : null;
				}
			});
			if (tenantId == null || tenantId != pTenantId)
			{
				handleBadRequest (pCall, 222207927, "roles", String.valueOf (role));
				return false;
			}
		}
		return true;
	}

	/**
	 * The caller must administer each tenant it lets the user administer; otherwise a 400.
	 */
	private boolean checkTenantsAdministered (ApiCall pCall, List<Long> pTenants) throws ServiceException
	{
		// A null list passes. Each tenant must exist, otherwise a 400 naming it; the caller must
		// then administer it, and checkForTenantAdminPermission writes its own error when not.
		for (Long tenant : pTenants == null ? Collections.<Long> emptyList () : pTenants)
		{
			if (!tenantExists (tenant))
			{
				handleBadRequest (pCall, 222207927, "tenantsAdministered", String.valueOf (tenant));
				return false;
			}
			if (!checkForTenantAdminPermission (pCall, tenant))
			{
				return false;
			}
		}
		return true;
	}
}
