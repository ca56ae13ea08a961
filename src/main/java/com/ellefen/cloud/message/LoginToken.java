/*
 * Extends the wire request with values the server sets after parsing. The extra fields start at
 * null or zero and are filled only through setters. The default schema and access guids have no
 * setter at all, and hasParameterDefinitions is a constant.
 */
package com.ellefen.cloud.message;

/**
 * The login request as the server holds it: the wire fields of LoginRequest plus what the server
 * adds from the HTTP request (authentication service and options) and from authentication
 * (login id and tenant name).
 */
public class LoginToken extends LoginRequest
{
	private String authService;
	private String authOptions;
	/**
	 * The login id stays zero until setLoginId is called.
	 */
	private long loginId;
	private String tenantName;
	/**
	 * No setter exists for these two fields, so they stay null in every instance.
	 */
	private String defaultSchema;
	private String accessGuids;

	public String getAuthService() { return authService; }
	public void setAuthService(String authService) { this.authService = authService; }
	public String getAuthOptions() { return authOptions; }
	public void setAuthOptions(String authOptions) { this.authOptions = authOptions; }
	public long getLoginId() { return loginId; }
	public void setLoginId(long loginId) { this.loginId = loginId; }
	public String getTenantName() { return tenantName; }
	public void setTenantName(String tenantName) { this.tenantName = tenantName; }

	/**
	 * The schema the session starts in; the wire request carries none, so it is null.
	 */
	public String getDefaultSchema() { return defaultSchema; }

	/**
	 * Access guids of non-JDBC clients; the wire request carries none, so it is null.
	 */
	public String getAccessGuids() { return accessGuids; }

	/**
	 * True when the client asked for the parameter definitions; the wire request has no such flag.
	 */
	public boolean hasParameterDefinitions()
	{
		// This is a constant with no field behind it, so every token answers false.
		return false;
	}
}
