package com.ellefen.cloudservice.servlets;

/**
 * The account database queries that a DbConnection prepares, by ordinal (the tables of
 * home/accountdb.sql). The TA queries are a tenant administrator's: they take the caller's user
 * id last and see only the tenants that user administers.
 */
public enum QueryType
{
	/** Maps an external user and its authentication source to the internal user name. */
	SELECT_INTERNAL_AUTH_USER("SELECT InternalUser FROM ExternalAuthUser WHERE ExternalUser = ? AND AuthSource = ?"),
	/** A user to sign in, with its tenant (PluginAuth). */
	SELECT_USER_BY_NAME("SELECT u.Id, u.Password, u.Disabled, u.Locked, u.TenantId, t.Name FROM Users u JOIN Tenant t ON t.Id = u.TenantId WHERE u.Name = ?"),
	/** The permission ids that a user's roles grant. */
	SELECT_USER_PERMISSIONS("SELECT DISTINCT rp.PermissionId FROM UserRole ur JOIN RolePermission rp ON rp.RoleId = ur.RoleId WHERE ur.UserId = ? ORDER BY rp.PermissionId"),
	GET_AUTHTYPES("SELECT Id, Name, Description FROM AuthType ORDER BY Id"),
	GET_AUTHTYPES_BY_ID("SELECT Id, Name, Description, Definition FROM AuthType WHERE Id = ?"),
	SELECT_AUTHTYPE_BY_ID("SELECT Id FROM AuthType WHERE Id = ?"),
	GET_AUTHSERVICES("SELECT s.Id, s.Name, s.Description, s.TenantId FROM AuthService s ORDER BY s.Id"),
	GET_AUTHSERVICES_BY_ID("SELECT s.Id, s.Name, s.Description, s.Definition, s.AuthTypeId, s.LastModified, s.TenantId FROM AuthService s WHERE s.Id = ?"),
	GET_AUTHSERVICES_BY_ID_DETAILS("SELECT s.Id, s.Name, s.Description, s.Definition, s.AuthTypeId, s.LastModified, s.TenantId, t.Name FROM AuthService s JOIN Tenant t ON t.Id = s.TenantId WHERE s.Id = ?"),
	GET_AUTHSERVICES_BY_NAME("SELECT s.Id, s.Name, s.Description, s.Definition, s.AuthTypeId, s.LastModified, s.TenantId FROM AuthService s WHERE s.Name = ?"),
	GET_AUTHSERVICES_DETAILS("SELECT s.Id, s.Name, s.Description, s.TenantId, t.Name FROM AuthService s JOIN Tenant t ON t.Id = s.TenantId ORDER BY s.Id"),
	GET_AUTHSERVICES_TA("SELECT s.Id, s.Name, s.Description, s.TenantId FROM AuthService s WHERE s.TenantId IN (SELECT TenantId FROM TenantAdmin WHERE UserId = ?) ORDER BY s.Id"),
	GET_AUTHSERVICES_TA_BY_ID("SELECT s.Id, s.Name, s.Description, s.Definition, s.AuthTypeId, s.LastModified, s.TenantId FROM AuthService s WHERE s.Id = ? AND s.TenantId IN (SELECT TenantId FROM TenantAdmin WHERE UserId = ?)"),
	GET_AUTHSERVICES_TA_BY_ID_DETAILS("SELECT s.Id, s.Name, s.Description, s.Definition, s.AuthTypeId, s.LastModified, s.TenantId, t.Name FROM AuthService s JOIN Tenant t ON t.Id = s.TenantId WHERE s.Id = ? AND s.TenantId IN (SELECT TenantId FROM TenantAdmin WHERE UserId = ?)"),
	GET_AUTHSERVICES_TA_DETAILS("SELECT s.Id, s.Name, s.Description, s.TenantId, t.Name FROM AuthService s JOIN Tenant t ON t.Id = s.TenantId WHERE s.TenantId IN (SELECT TenantId FROM TenantAdmin WHERE UserId = ?) ORDER BY s.Id"),
	GET_AUTHSERVICES_TA_TID("SELECT s.Id, s.Name, s.Description, s.TenantId FROM AuthService s WHERE s.TenantId = ? AND s.TenantId IN (SELECT TenantId FROM TenantAdmin WHERE UserId = ?) ORDER BY s.Id"),
	GET_AUTHSERVICES_TA_TNAME("SELECT s.Id, s.Name, s.Description, s.TenantId FROM AuthService s JOIN Tenant t ON t.Id = s.TenantId WHERE t.Name = ? AND s.TenantId IN (SELECT TenantId FROM TenantAdmin WHERE UserId = ?) ORDER BY s.Id"),
	GET_AUTHSERVICES_TID("SELECT s.Id, s.Name, s.Description, s.TenantId FROM AuthService s WHERE s.TenantId = ? ORDER BY s.Id"),
	GET_AUTHSERVICES_TNAME("SELECT s.Id, s.Name, s.Description, s.TenantId FROM AuthService s JOIN Tenant t ON t.Id = s.TenantId WHERE t.Name = ? ORDER BY s.Id"),
	SELECT_AUTHSERVICE_BY_NAME("SELECT Id FROM AuthService WHERE TenantId = ? AND Name = ?"),
	/** Another service of the tenant with this name. */
	SELECT_AUTHSERVICE_BY_NAME_AND_ID("SELECT Id FROM AuthService WHERE TenantId = ? AND Name = ? AND Id <> ?"),
	UPDATE_AUTHSERVICES_BY_ID("UPDATE AuthService SET Name = ?, Description = ?, LastModified = ?, Definition = ?, AuthTypeId = ? WHERE Id = ?"),
	DELETE_AUTHSERVICES_BY_ID("DELETE FROM AuthService WHERE Id = ?"),
	GET_WHITELIST("SELECT Id, Domain, Description, LastModifiedBy, LastModified, Deleted FROM WhiteList ORDER BY Id"),
	GET_WHITELIST_BY_ID("SELECT Id, Domain, Description, LastModifiedBy, LastModified, Deleted FROM WhiteList WHERE Id = ?"),
	UPDATE_WHITELIST_BY_ID("UPDATE WhiteList SET Domain = ?, Description = ?, LastModified = ?, LastModifiedBy = ? WHERE Id = ?"),
	/** Flags the row as deleted. */
	DELETE_WHITELIST_BY_ID("UPDATE WhiteList SET Deleted = 1, LastModified = ?, LastModifiedBy = ? WHERE Id = ?"),
	/** The data source a user signs in to, by user name and data source name (LogLevelMapper). */
	SELECT_DATASOURCE_BY_NAME("SELECT ds.Id, ds.Name, ds.URL, ds.UserName, ds.Password, ds.Disabled FROM DataSource ds JOIN Users u ON u.Id = ds.UserId WHERE u.Name = ? AND ds.Name = ?"),
	SELECT_DATASTORE_ID("SELECT Id, Name, DataStoreId FROM DataSource WHERE Id = ?"),
	SELECT_DATASOURCE_USERID("SELECT Id FROM DataSource WHERE UserId = ? AND Id = ?"),
	SELECT_DATASOURCE_LOGGING("SELECT LogLevel, PrivacyLevel FROM DataSource WHERE Id = ?"),
	UPDATE_DATASOURCE_LOGGING("UPDATE DataSource SET LogLevel = ?, PrivacyLevel = ? WHERE Id = ?"),
	SELECT_DATASOURCE_LOGGERS("SELECT LogName, LogLevel FROM DataSourceLogger WHERE DataSourceId = ?"),
	INSERT_DATASOURCE_LOGGERS("INSERT INTO DataSourceLogger (DataSourceId, LogName, LogLevel) VALUES (?, ?, ?)"),
	DELETE_DATASOURCE_LOGGERS("DELETE FROM DataSourceLogger WHERE DataSourceId = ?"),

	// CloudSql sessions: the IP white list entries of a resource that apply to a tenant and user
	// (WhitelistManager).
	SELECT_IP_WHITELIST("SELECT TenantId, UserId, StartAddress, EndAddress FROM IpWhiteList WHERE ResourceType = ? AND (TenantId IS NULL OR TenantId = ?) AND (UserId IS NULL OR UserId = ?)");

	final String sql;

	QueryType(String sql)
	{
		this.sql = sql;
	}

	public static QueryType[] defaultType()
	{
		return values();
	}
}
