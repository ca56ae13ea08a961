/*
 * Maps a request path, already split into parts, to a numeric route id. It scans a fixed table in
 * order and returns the first route whose parts all match, where a placeholder accepts a number.
 * The same matcher serves other route tables with their own id pattern.
 */
package com.ellefen.cloudservice.api.admin;

/**
 * The routes of the admin API: the id of the path below /api/admin, as AdminAPIServlet switches
 * on it. "{id}" stands for a number; the servlet and Permissions read it at its place in the
 * path. README ("Admin API") lists the routes with their handlers.
 */
public class AdminUrlMapper
{
	/** In a route, the place of one part of the path that the route's id pattern matches. */
	public static final String ID = "{id}";

	/**
	 * Routes are tried top to bottom and the first match wins, so order matters: with a null id
	 * pattern, 901 would take /system/ipfiltering/whitelist/version before 902 could.
	 */
	private static final Object[][] ROUTES = {
		{ 100, "users" },
		{ 101, "users", ID },
		{ 102, "users", ID, "password" },
		{ 103, "users", ID, "status" },
		{ 106, "users", ID, "datasources" },
		{ 109, "users", ID, "identityprovider" },	// PUT only
		{ 700, "users", ID, "datasources", ID, "logging" },
		{ 200, "permissions" },
		{ 201, "permissions", ID },
		{ 300, "roles" },
		{ 301, "roles", ID },
		{ 801, "system", "cors", "whitelist" },
		{ 802, "system", "cors", "whitelist", ID },
		{ 803, "auth", "types" },
		{ 804, "auth", "types", ID },
		{ 805, "auth", "services" },
		{ 806, "auth", "services", ID },
		{ 820, "tenants" },
		{ 821, "tenants", ID },
		// password policy, configuration, IP white list, limits, system resources, connector audit
		{ 600, "tenants", ID, "passwordpolicy" },
		{ 810, "system", "configuration" },
		{ 900, "system", "ipfiltering", "whitelist" },
		{ 901, "system", "ipfiltering", "whitelist", ID },
		{ 902, "system", "ipfiltering", "whitelist", "version" },
		{ 903, "system", "ipfiltering", "whitelist", "editdate" },
		{ 1000, "limits" },
		{ 1001, "limits", ID },
		{ 1100, "system", "resources" },
		{ 1102, "system", "resources", ID },
		{ 1200, "connectoraudit" },
		{ 1201, "connectoraudit", ID },
	};

	private AdminUrlMapper ()
	{
	}

	/**
	 * The route id of the path's parts (JsonErrorWriter.splitPath), or -1 for a path that is no
	 * route. Names match ignoring case.
	 */
	public static int getApiId (String[] pParts)
	{
		// One to eighteen digits always fit a long, so a matched id can be parsed without
		// overflow.
		return getApiId (ROUTES, pParts, "[0-9]{1,18}");
	}

	/**
	 * The id of the first of the routes ({id, part, ...}) that the path's parts match, or -1: a
	 * name matches ignoring case, ID a part that pIdPattern matches (any part when it is null).
	 * The management API's RouteIdentifier reads its routes through it too.
	 */
	public static int getApiId (Object[][] pRoutes, String[] pParts, String pIdPattern)
	{
		for (Object[] route : pRoutes)
		{
			if (matches (route, pParts, pIdPattern))
			{
				return (Integer) route[0];
			}
		}
		return -1;
	}

	private static boolean matches (Object[] pRoute, String[] pParts, String pIdPattern)
	{
		// Example: users/42/password has three parts and route 102 has four entries, its id first.
		// The lengths agree, users matches ignoring case, 42 matches the digits pattern and
		// password matches, so the result is 102.
		if (pParts.length != pRoute.length - 1)
		{
			return false;
		}
		for (int i = 0; i < pParts.length; i++)
		{
			String part = (String) pRoute[i + 1];
			// The placeholder is found by reference, so routes must use the ID constant itself; an
			// equal string written anew would be compared as a literal name.
			if (part == ID ? (pIdPattern != null) && !pParts[i].matches (pIdPattern) : !part.equalsIgnoreCase (pParts[i]))
			{
				return false;
			}
		}
		return true;
	}
}
