package com.ellefen.cloudservice.plugins.auth;

/**
 * An authenticated user: the login id, the user name and the tenant it belongs to.
 */
public class AuthPrincipal
{
	private final String userName;
	private final long loginId;
	private final long tenantId;
	private final String tenantName;

	public AuthPrincipal(String userName, long loginId, long tenantId, String tenantName)
	{
		this.userName = userName;
		this.loginId = loginId;
		this.tenantId = tenantId;
		this.tenantName = tenantName;
	}

	public String getUserName() { return userName; }
	public long getLoginId() { return loginId; }
	public long getTenantId() { return tenantId; }
	public String getTenantName() { return tenantName; }
}
