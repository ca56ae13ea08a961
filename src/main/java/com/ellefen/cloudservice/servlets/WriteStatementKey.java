/*
 * Holds account database INSERT statements, one SQL text per constant, bound in column-list order.
 * Constants are identified by ordinal, so adding one anywhere but at the end shifts the ordinals
 * of those after it. defaultKey returns all constants in declaration order.
 */
package com.ellefen.cloudservice.servlets;

/**
 * The account database inserts that a DbConnection prepares with generated keys, by ordinal.
 */
public enum WriteStatementKey
{
	/**
	 * Parameters follow the column list; for example, in INSERT_TENANT parameter 1 is Name and
	 * parameter 2 is Description.
	 */
	INSERT_AUTHSERVICES("INSERT INTO AuthService (Name, Description, Definition, AuthTypeId, LastModified, TenantId) VALUES (?, ?, ?, ?, ?, ?)"),
	INSERT_WHITELIST("INSERT INTO WhiteList (Domain, Description, LastModified, LastModifiedBy) VALUES (?, ?, ?, ?)"),

	// Admin API: the IP white list.
	INSERT_IP_WHITELIST("INSERT INTO IpWhiteList (ResourceType, TenantId, UserId, StartAddress, EndAddress) VALUES (?, ?, ?, ?, ?)"),

	// Admin API: users, roles and tenants.
	INSERT_USER("INSERT INTO Users (TenantId, Name, Password) VALUES (?, ?, ?)"),
	INSERT_ROLE("INSERT INTO Role (TenantId, Name, Description) VALUES (?, ?, ?)"),
	INSERT_TENANT("INSERT INTO Tenant (Name, Description) VALUES (?, ?)"),

	// Management API: a user's data source.
	INSERT_DATASOURCE("INSERT INTO DataSource (UserId, DataStoreId, Name, Description, URL, UserName, Password) VALUES (?, ?, ?, ?, ?, ?, ?)"),

	// Management API: a user's OAuth client and OAuth application.
	INSERT_OAUTH_CLIENT("INSERT INTO OAuthClient (UserId, ProviderId, Name, ClientId, ClientSecret) VALUES (?, ?, ?, ?, ?)"),
	INSERT_OAUTH_APP("INSERT INTO OAuthClientApp (TenantId, UserId, Name, Description, ClientId, ClientSecret, RedirectURIs) VALUES (?, ?, ?, ?, ?, ?, ?)"),

	// a login record of the internal API, for the user of this name.
	INSERT_LOGIN("INSERT INTO Login (UserId, CsId, WebUiId) SELECT Id, ?, ? FROM Users WHERE Name = ?");

	final String sql;

	WriteStatementKey(String sql)
	{
		this.sql = sql;
	}

	public static WriteStatementKey[] defaultKey()
	{
		// values() returns a new array on each call, so a caller may change it without affecting
		// other callers.
		return values();
	}
}
