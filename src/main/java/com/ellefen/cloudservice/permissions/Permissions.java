/*
 * Holds a static table from route id to the permission each HTTP method needs and the positions of
 * ids in the route's path. The table is filled once in the static initializer when the class
 * loads; the instances are immutable and are only read afterwards. A route id with no entry makes
 * ROUTES.get return null.
 */
package com.ellefen.cloudservice.permissions;

import java.util.HashMap;
import java.util.Map;

/**
 * The permission that each HTTP method of an API route requires (NOT_ALLOWED: the route does not
 * take the method; 0: any signed-in user), and where its path holds the user id, another id or the
 * tenant id (0: nowhere). APIServlet.hasRequiredPermission reads them by route id; a path that
 * names a user or a tenant also needs a caller who administers that tenant. The admin routes are
 * the ids of AdminUrlMapper (README, "Admin API").
 */
public class Permissions
{
	/**
	 * Marks a method that the route does not take.
	 */
	public static final int NOT_ALLOWED = -1;

	/** Passes every permission check: the system administrator. */
	public static final int SYSTEM_ADMINISTRATOR = 12;
	/** The administrator of the tenants listed for the user (TenantAdmin). */
	public static final int TENANT_ADMINISTRATOR = 21;

	/** The permissions of each route, by route id. */
	public static final Map<Integer, Permissions> ROUTES = new HashMap<Integer, Permissions> ();

	public final int getPermission;
	public final int postPermission;
	public final int putPermission;
	public final int deletePermission;
	/**
	 * Positions count the route's path segments from 0, so 0 can mean nowhere, since segment 0 is
	 * always the route's first name. Example: in /users/{id}, "users" is 0 and the id is 1.
	 */
	public final int userIdIndex;
	public final int idIndex;
	public final int tenantIdIndex;

	/**
	 * The arguments follow the column order of the table below.
	 */
	public Permissions (int pGet, int pPost, int pPut, int pDelete, int pUserIdIndex, int pIdIndex, int pTenantIdIndex)
	{
		getPermission = pGet;
		postPermission = pPost;
		putPermission = pPut;
		deletePermission = pDelete;
		userIdIndex = pUserIdIndex;
		idIndex = pIdIndex;
		tenantIdIndex = pTenantIdIndex;
	}

	static
	{
		// Short names keep the table rows aligned.
		final int no = NOT_ALLOWED;
		final int sys = SYSTEM_ADMINISTRATOR;
		final int ta = TENANT_ADMINISTRATOR;
		// admin API:                   GET   POST  PUT   DELETE  user id, id, tenant id at
		ROUTES.put (100, new Permissions (ta,  ta,   no,   no,     0, 0, 0));	// /users
		ROUTES.put (101, new Permissions (ta,  no,   ta,   ta,     1, 0, 0));	// /users/{id}
		ROUTES.put (102, new Permissions (no,  no,   ta,   no,     1, 0, 0));	// /users/{id}/password
		ROUTES.put (103, new Permissions (ta,  no,   ta,   no,     1, 0, 0));	// /users/{id}/status
		ROUTES.put (106, new Permissions (ta,  no,   no,   no,     1, 0, 0));	// /users/{id}/datasources
		ROUTES.put (109, new Permissions (no,  no,   ta,   no,     1, 0, 0));	// /users/{id}/identityprovider
		ROUTES.put (700, new Permissions (ta,  no,   ta,   no,     1, 0, 0));	// /users/{id}/datasources/{id}/logging
		ROUTES.put (200, new Permissions (ta,  no,   no,   no,     0, 0, 0));	// /permissions
		ROUTES.put (201, new Permissions (ta,  no,   no,   no,     0, 1, 0));	// /permissions/{id}
		ROUTES.put (300, new Permissions (ta,  ta,   no,   no,     0, 0, 0));	// /roles
		ROUTES.put (301, new Permissions (ta,  no,   ta,   ta,     0, 1, 0));	// /roles/{id}
		ROUTES.put (801, new Permissions (sys, sys,  no,   no,     0, 0, 0));	// /system/cors/whitelist
		// Example: in /system/cors/whitelist/{id}, system is 0, cors 1, whitelist 2, and the id 3.
		ROUTES.put (802, new Permissions (sys, no,   sys,  sys,    0, 3, 0));	// /system/cors/whitelist/{id}
		ROUTES.put (803, new Permissions (ta,  no,   no,   no,     0, 0, 0));	// /auth/types
		ROUTES.put (804, new Permissions (ta,  no,   no,   no,     0, 2, 0));	// /auth/types/{id}
		ROUTES.put (805, new Permissions (ta,  ta,   no,   no,     0, 0, 0));	// /auth/services
		ROUTES.put (806, new Permissions (ta,  no,   ta,   ta,     0, 2, 0));	// /auth/services/{id}
		// Any tenant administrator may list tenants, but only the system administrator creates
		// them.
		ROUTES.put (820, new Permissions (ta,  sys,  no,   no,     0, 0, 0));	// /tenants
		// The tenant id is segment 1, so changing a tenant needs a caller who administers that
		// tenant; deleting one needs the system administrator.
		ROUTES.put (821, new Permissions (ta,  no,   ta,   sys,    0, 0, 1));	// /tenants/{id}
		// admin API, password policy to connector audit; 1000 takes POST, PUT and DELETE so that the
		// servlet answers them as an invalid URL itself
		ROUTES.put (600, new Permissions (ta,  no,   ta,   no,     0, 0, 1));	// /tenants/{id}/passwordpolicy
		ROUTES.put (810, new Permissions (sys, no,   sys,  no,     0, 0, 0));	// /system/configuration
		// The whitelist collection takes all four methods, and each needs the system
		// administrator.
		ROUTES.put (900, new Permissions (sys, sys,  sys,  sys,    0, 0, 0));	// /system/ipfiltering/whitelist
		ROUTES.put (901, new Permissions (sys, no,   sys,  sys,    0, 3, 0));	// /system/ipfiltering/whitelist/{id}
		ROUTES.put (902, new Permissions (sys, no,   no,   no,     0, 0, 0));	// /system/ipfiltering/whitelist/version
		ROUTES.put (903, new Permissions (sys, no,   no,   no,     0, 0, 0));	// /system/ipfiltering/whitelist/editdate
		ROUTES.put (1000, new Permissions (sys, sys, sys,  sys,    0, 0, 0));	// /limits
		ROUTES.put (1001, new Permissions (sys, sys, sys,  sys,    0, 1, 0));	// /limits/{id}
		ROUTES.put (1100, new Permissions (sys, no,  no,   no,     0, 0, 0));	// /system/resources
		ROUTES.put (1102, new Permissions (sys, no,  no,   no,     0, 2, 0));	// /system/resources/{id}
		ROUTES.put (1200, new Permissions (sys, no,  no,   no,     0, 0, 0));	// /connectoraudit
		ROUTES.put (1201, new Permissions (sys, no,  no,   no,     0, 1, 0));	// /connectoraudit/{id}
		// management API: its routes take the entry 0, any signed-in user; the servlet
		// answers the methods a route does not take, and its handlers check the data source's owner
		ROUTES.put (0, new Permissions (0, 0, 0, 0, 0, 0, 0));
	}
}
