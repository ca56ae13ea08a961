/*
 * Carries the identity and permission ids of a signed-in user. The name, ids and permission list
 * are fixed at construction, while the authentication service and the OData data source name can
 * be set later.
 */
package com.ellefen.cloudservice.plugins.auth;

import java.util.ArrayList;

/**
 * An authenticated user: the user's id (its login id), the user name, the tenant it belongs to
 * and the permission ids its roles grant.
 */
public class AuthPrincipal
{
	private final String userName;
	private final long loginId;
	private final long tenantId;
	private final String tenantName;
	private final ArrayList<Integer> permissions;
	/** The authentication service (AuthService id) the user signed in through; 0 for none. */
	private long authConfigId;

	public AuthPrincipal(String userName, long loginId, long tenantId, String tenantName)
	{
		// An empty list, so that hasFlag answers false instead of failing.
		this(userName, loginId, tenantId, tenantName, new ArrayList<Integer>());
	}

	public AuthPrincipal(String userName, long loginId, long tenantId, String tenantName, ArrayList<Integer> permissions)
	{
		this.userName = userName;
		this.loginId = loginId;
		this.tenantId = tenantId;
		this.tenantName = tenantName;
		// The list is kept as given, not copied, and getPermissions returns that same list.
		// Changes made through either one show in hasFlag.
		this.permissions = permissions;
	}

	public String getUserName() { return userName; }
	public long getLoginId() { return loginId; }
	/**
	 * Returns the same value as getLoginId.
	 */
	public long getUserId() { return loginId; }
	public long getTenantId() { return tenantId; }
	public String getTenantName() { return tenantName; }
	public ArrayList<Integer> getPermissions() { return permissions; }
	public long getAuthConfigId() { return authConfigId; }
	public void setAuthConfigId(long authConfigId) { this.authConfigId = authConfigId; }
	// OData: the data source an OData request names (its AuthenticationFilter sets it).
	private String dataSourceName;
	public String getDataSourceName() { return dataSourceName; }
	public void setDataSourceName(String dataSourceName) { this.dataSourceName = dataSourceName; }
	/** A principal of the account database signs in without a session of its own: none. */
	public String getSessionId() { return null; }

	/**
	 * True when the user holds the permission with this id.
	 */
	public boolean hasFlag(int permission)
	{
		// The int is boxed to an Integer, and contains compares by value in a linear scan.
		return permissions.contains(permission);
	}
}
