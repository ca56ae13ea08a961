/*
 * Holds a static table of route rows and one lookup, and cannot be instantiated. Each row begins
 * with the number the servlet receives, followed by the path segments in order. The number, not
 * the row's position, identifies a route, so the rows need not be in numeric order.
 */
package com.ellefen.cloudservice.api.mgmt;

import com.ellefen.cloudservice.api.admin.AdminUrlMapper;

/**
 * The routes of the management API: the id of the path below /api/mgmt, as ManagementAPIServlet
 * switches on it. "{id}" stands for any one part (a data source id, a connector id, a schema,
 * table or member name); the servlet reads it at its place in the path. A path that matches no
 * route gives -1. Names match ignoring case, and the first route that matches wins, so a name
 * comes before an "{id}" in the same place. README ("Management API") lists the routes with their
 * handlers.
 */
public class RouteIdentifier
{
	/**
	 * Shares the placeholder constant with AdminUrlMapper, so getApiId treats this entry as a
	 * variable segment.
	 */
	private static final String ID = AdminUrlMapper.ID;

	/**
	 * The order of rows decides matches, not their numbers. Route 27 comes before 26, so
	 * datasources/5/model/tables reaches 27 rather than 26 with "tables" taken as an id. In the
	 * same way, 44 connectors/stats precedes 41, and 16 and 17 precede 26.
	 */
	private static final Object[][] ROUTES = {
		{ 1, "datastores" },
		{ 2, "datastores", ID },
		{ 10, "datasources" },
		{ 11, "datasources", ID },
		{ 12, "datasources", ID, "refresh" },
		{ 13, "datasources", ID, "test" },
		{ 14, "datasources", ID, "members" },
		{ 15, "datasources", ID, "members", ID },
		{ 16, "datasources", ID, "model", "creation" },
		{ 17, "datasources", ID, "model", "export" },
		{ 18, "datasources", ID, "driverfiles" },
		{ 20, "datasources", ID, "schemas" },
		{ 21, "datasources", ID, "schemas", ID, "tables" },
		{ 22, "datasources", ID, "schemas", ID, "tables", ID, "columns" },
		{ 23, "datasources", ID, "schemas", ID, "tables", ID, "indexes" },
		{ 24, "datasources", ID, "schemas", ID, "tables", ID, "keys" },
		{ 25, "datasources", ID, "model" },
		{ 27, "datasources", ID, "model", "tables" },
		{ 26, "datasources", ID, "model", ID },
		{ 28, "datasources", ID, "model", "tables", ID },
		{ 31, "datasources", ID, "oauthtoken" },
		{ 32, "datasources", ID, "oauthtoken", "delete" },
		{ 56, "datasources", ID, "permissions" },
		{ 68, "datasources", ID, "logs" },
		{ 30, "oauthproviders" },
		{ 33, "oauthclients" },
		{ 34, "oauthclients", ID },
		{ 40, "connectors" },
		{ 44, "connectors", "stats" },
		{ 41, "connectors", ID },
		{ 42, "connectors", ID, "users" },
		{ 43, "connectors", ID, "members" },
		{ 65, "connectors", ID, "settings" },
		{ 66, "connectors", ID, "settings", ID },
		{ 45, "messages" },
		{ 46, "messages", "topics", ID },
		{ 50, "version" },
		{ 55, "info" },
		{ 67, "info", "request" },
		{ 57, "passwordpolicy" },
		{ 58, "passwordpolicy", "update" },
		{ 59, "oauth", "client", "apps" },
		{ 60, "oauth", "client", "apps", ID },
		{ 61, "oauth", "client", "apps", ID, "secret" },
		{ 62, "oauth", "user", "apps" },
		{ 63, "oauth", "user", "apps", ID },
		{ 64, "ipwhitelist" },
	};

	/**
	 * The private constructor leaves only the static lookup in use.
	 */
	private RouteIdentifier ()
	{
	}

	/**
	 * The route id of the path's parts (JsonErrorWriter.splitPath), or -1 for a path that is no
	 * route.
	 */
	public static int identify (String[] pParts)
	{
		// Delegates entirely to getApiId; this class adds only the table.
		return AdminUrlMapper.getApiId (ROUTES, pParts, null);
	}
}
