/*
 * Holds the account database's SQL, one constant per statement, which a DbConnection prepares by
 * ordinal. The order of the constants is therefore the index callers pass and must stay in step
 * with them. Most constants are literal strings; the data source listings are built by mgmtSelect
 * from one template plus a filter. Callers bind the ? markers in the order they appear, and
 * several statements repeat a value to make a filter optional or to limit rows to their owner.
 */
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
	// Authentication services: the user of an authentication service (admin API
	// /users/{id}/identityprovider).
	DELETE_EXTERNAL_AUTH_USER("DELETE FROM ExternalAuthUser WHERE ExternalUser = ? AND AuthSource = ?"),
	/**
	 * Bind order: external user, authentication source, internal user.
	 */
	INSERT_EXTERNAL_AUTH_USER("INSERT INTO ExternalAuthUser (ExternalUser, AuthSource, InternalUser) VALUES (?, ?, ?)"),
	/** A user to sign in, with its tenant (PluginAuth). */
	SELECT_USER_BY_NAME("SELECT u.Id, u.Password, u.Disabled, u.Locked, u.TenantId, t.Name FROM Users u JOIN Tenant t ON t.Id = u.TenantId WHERE u.Name = ?"),
	/** The permission ids that a user's roles grant. */
	SELECT_USER_PERMISSIONS("SELECT DISTINCT rp.PermissionId FROM UserRole ur JOIN RolePermission rp ON rp.RoleId = ur.RoleId WHERE ur.UserId = ? ORDER BY rp.PermissionId"),
	/**
	 * Lists every authentication type without its definition; GET_AUTHTYPES_BY_ID adds the
	 * definition for one type.
	 */
	GET_AUTHTYPES("SELECT Id, Name, Description FROM AuthType ORDER BY Id"),
	GET_AUTHTYPES_BY_ID("SELECT Id, Name, Description, Definition FROM AuthType WHERE Id = ?"),
	/**
	 * Only tells whether the type exists: one row or none.
	 */
	SELECT_AUTHTYPE_BY_ID("SELECT Id FROM AuthType WHERE Id = ?"),
	/**
	 * The service statements differ in what they add. _DETAILS joins the tenant name, _TA limits
	 * rows to tenants the caller administers, and _TID and _TNAME filter by tenant id or tenant
	 * name. Lists leave out the definition, which only the single-service forms return, together
	 * with the type and modification time.
	 */
	GET_AUTHSERVICES("SELECT s.Id, s.Name, s.Description, s.TenantId FROM AuthService s ORDER BY s.Id"),
	GET_AUTHSERVICES_BY_ID("SELECT s.Id, s.Name, s.Description, s.Definition, s.AuthTypeId, s.LastModified, s.TenantId FROM AuthService s WHERE s.Id = ?"),
	GET_AUTHSERVICES_BY_ID_DETAILS("SELECT s.Id, s.Name, s.Description, s.Definition, s.AuthTypeId, s.LastModified, s.TenantId, t.Name FROM AuthService s JOIN Tenant t ON t.Id = s.TenantId WHERE s.Id = ?"),
	GET_AUTHSERVICES_BY_NAME("SELECT s.Id, s.Name, s.Description, s.Definition, s.AuthTypeId, s.LastModified, s.TenantId FROM AuthService s WHERE s.Name = ?"),
	GET_AUTHSERVICES_DETAILS("SELECT s.Id, s.Name, s.Description, s.TenantId, t.Name FROM AuthService s JOIN Tenant t ON t.Id = s.TenantId ORDER BY s.Id"),
	/**
	 * Binds only the caller's user id.
	 */
	GET_AUTHSERVICES_TA("SELECT s.Id, s.Name, s.Description, s.TenantId FROM AuthService s WHERE s.TenantId IN (SELECT TenantId FROM TenantAdmin WHERE UserId = ?) ORDER BY s.Id"),
	/**
	 * Binds the service id, then the caller's user id. A service of a tenant the caller does not
	 * administer gives no row.
	 */
	GET_AUTHSERVICES_TA_BY_ID("SELECT s.Id, s.Name, s.Description, s.Definition, s.AuthTypeId, s.LastModified, s.TenantId FROM AuthService s WHERE s.Id = ? AND s.TenantId IN (SELECT TenantId FROM TenantAdmin WHERE UserId = ?)"),
	GET_AUTHSERVICES_TA_BY_ID_DETAILS("SELECT s.Id, s.Name, s.Description, s.Definition, s.AuthTypeId, s.LastModified, s.TenantId, t.Name FROM AuthService s JOIN Tenant t ON t.Id = s.TenantId WHERE s.Id = ? AND s.TenantId IN (SELECT TenantId FROM TenantAdmin WHERE UserId = ?)"),
	GET_AUTHSERVICES_TA_DETAILS("SELECT s.Id, s.Name, s.Description, s.TenantId, t.Name FROM AuthService s JOIN Tenant t ON t.Id = s.TenantId WHERE s.TenantId IN (SELECT TenantId FROM TenantAdmin WHERE UserId = ?) ORDER BY s.Id"),
	/**
	 * Binds the tenant id, then the caller's user id, so asking for a tenant the caller does not
	 * administer gives an empty list rather than an error.
	 */
	GET_AUTHSERVICES_TA_TID("SELECT s.Id, s.Name, s.Description, s.TenantId FROM AuthService s WHERE s.TenantId = ? AND s.TenantId IN (SELECT TenantId FROM TenantAdmin WHERE UserId = ?) ORDER BY s.Id"),
	GET_AUTHSERVICES_TA_TNAME("SELECT s.Id, s.Name, s.Description, s.TenantId FROM AuthService s JOIN Tenant t ON t.Id = s.TenantId WHERE t.Name = ? AND s.TenantId IN (SELECT TenantId FROM TenantAdmin WHERE UserId = ?) ORDER BY s.Id"),
	GET_AUTHSERVICES_TID("SELECT s.Id, s.Name, s.Description, s.TenantId FROM AuthService s WHERE s.TenantId = ? ORDER BY s.Id"),
	/**
	 * Matches the tenant by name through the join; an unknown name gives an empty list.
	 */
	GET_AUTHSERVICES_TNAME("SELECT s.Id, s.Name, s.Description, s.TenantId FROM AuthService s JOIN Tenant t ON t.Id = s.TenantId WHERE t.Name = ? ORDER BY s.Id"),
	/**
	 * A row means the name is already used within the tenant. Bind the tenant id, then the name.
	 */
	SELECT_AUTHSERVICE_BY_NAME("SELECT Id FROM AuthService WHERE TenantId = ? AND Name = ?"),
	/** Another service of the tenant with this name. */
	SELECT_AUTHSERVICE_BY_NAME_AND_ID("SELECT Id FROM AuthService WHERE TenantId = ? AND Name = ? AND Id <> ?"),
	/**
	 * Bind order: name, description, modification time, definition, type id, then the service id.
	 */
	UPDATE_AUTHSERVICES_BY_ID("UPDATE AuthService SET Name = ?, Description = ?, LastModified = ?, Definition = ?, AuthTypeId = ? WHERE Id = ?"),
	DELETE_AUTHSERVICES_BY_ID("DELETE FROM AuthService WHERE Id = ?"),
	/**
	 * Also lists rows flagged as deleted, since DELETE_WHITELIST_BY_ID only sets their Deleted
	 * column; that column tells them apart.
	 */
	GET_WHITELIST("SELECT Id, Domain, Description, LastModifiedBy, LastModified, Deleted FROM WhiteList ORDER BY Id"),
	GET_WHITELIST_BY_ID("SELECT Id, Domain, Description, LastModifiedBy, LastModified, Deleted FROM WhiteList WHERE Id = ?"),
	/**
	 * Bind order: domain, description, time, modifier, id. The Deleted flag is left as it is.
	 */
	UPDATE_WHITELIST_BY_ID("UPDATE WhiteList SET Domain = ?, Description = ?, LastModified = ?, LastModifiedBy = ? WHERE Id = ?"),
	/** Flags the row as deleted. */
	DELETE_WHITELIST_BY_ID("UPDATE WhiteList SET Deleted = 1, LastModified = ?, LastModifiedBy = ? WHERE Id = ?"),
	/** The data source a user signs in to, by user name and data source name (LogLevelMapper). */
	SELECT_DATASOURCE_BY_NAME("SELECT ds.Id, ds.Name, ds.URL, ds.UserName, ds.Password, ds.Disabled, ds.UserId, ds.DataStoreId, ds.PrivacyLevel FROM DataSource ds JOIN Users u ON u.Id = ds.UserId WHERE u.Name = ? AND ds.Name = ?"),
	/**
	 * Takes a data source id and returns its id, name and data store id.
	 */
	SELECT_DATASTORE_ID("SELECT Id, Name, DataStoreId FROM DataSource WHERE Id = ?"),
	/**
	 * Returns a row only when the data source belongs to the user. Bind the user id, then the data
	 * source id.
	 */
	SELECT_DATASOURCE_USERID("SELECT Id FROM DataSource WHERE UserId = ? AND Id = ?"),
	SELECT_DATASOURCE_LOGGING("SELECT LogLevel, PrivacyLevel FROM DataSource WHERE Id = ?"),
	/**
	 * Bind order: log level, privacy level, data source id.
	 */
	UPDATE_DATASOURCE_LOGGING("UPDATE DataSource SET LogLevel = ?, PrivacyLevel = ? WHERE Id = ?"),
	/**
	 * The named logger levels of a data source have no update statement. Changing one means
	 * deleting all of the data source's rows with DELETE_DATASOURCE_LOGGERS and inserting them
	 * again.
	 */
	SELECT_DATASOURCE_LOGGERS("SELECT LogName, LogLevel FROM DataSourceLogger WHERE DataSourceId = ?"),
	INSERT_DATASOURCE_LOGGERS("INSERT INTO DataSourceLogger (DataSourceId, LogName, LogLevel) VALUES (?, ?, ?)"),
	DELETE_DATASOURCE_LOGGERS("DELETE FROM DataSourceLogger WHERE DataSourceId = ?"),

	// Admin API: users, roles, permissions, tenants and the data sources of a user. The lists take
	// first whether the caller is a system administrator, then the caller's user id (the tenants it
	// administers), then an optional tenant id and tenant name (null: any), each twice.
	SELECT_USER_TENANT("SELECT TenantId FROM Users WHERE Id = ?"),
	/**
	 * A row means the user administers the tenant. Bind the user id, then the tenant id.
	 */
	SELECT_TENANT_ADMIN("SELECT UserId FROM TenantAdmin WHERE UserId = ? AND TenantId = ?"),
	/**
	 * Bind order: system-administrator flag, caller id, tenant id twice, tenant name twice. With
	 * the flag true, the caller's tenants do not limit the list, and a null id or name turns its
	 * filter off. For example, (false, 7, null, null, null, null) lists the users of every tenant
	 * user 7 administers.
	 */
	GET_USERS("SELECT u.Id, u.Name, u.TenantId, t.Name FROM Users u JOIN Tenant t ON t.Id = u.TenantId WHERE (? OR u.TenantId IN (SELECT TenantId FROM TenantAdmin WHERE UserId = ?)) AND (? IS NULL OR u.TenantId = ?) AND (? IS NULL OR t.Name = ?) ORDER BY u.Id"),
	/**
	 * Unlike GET_USERS, this does not check the caller's tenants; it also returns the Disabled and
	 * Locked flags.
	 */
	GET_USER_BY_ID("SELECT u.Id, u.Name, u.TenantId, t.Name, u.Disabled, u.Locked FROM Users u JOIN Tenant t ON t.Id = u.TenantId WHERE u.Id = ?"),
	/** Another user of this name. */
	SELECT_USER_BY_NAME_AND_ID("SELECT Id FROM Users WHERE Name = ? AND Id <> ?"),
	GET_USER_ROLES("SELECT RoleId FROM UserRole WHERE UserId = ? ORDER BY RoleId"),
	GET_USER_TENANTS_ADMINISTERED("SELECT TenantId FROM TenantAdmin WHERE UserId = ? ORDER BY TenantId"),
	UPDATE_USER_NAME("UPDATE Users SET Name = ? WHERE Id = ?"),
	UPDATE_USER_PASSWORD("UPDATE Users SET Password = ? WHERE Id = ?"),
	/**
	 * Bind order: Disabled, Locked, then the user id.
	 */
	UPDATE_USER_STATUS("UPDATE Users SET Disabled = ?, Locked = ? WHERE Id = ?"),
	/**
	 * Removes only the user row. The user's roles and administered tenants have their own deletes,
	 * DELETE_USER_ROLES and DELETE_USER_TENANTS_ADMINISTERED.
	 */
	DELETE_USER("DELETE FROM Users WHERE Id = ?"),
	/**
	 * There is no single-role delete, so changing a user's roles means deleting them all and
	 * inserting each one again with INSERT_USER_ROLE. The same holds for administered tenants.
	 */
	DELETE_USER_ROLES("DELETE FROM UserRole WHERE UserId = ?"),
	INSERT_USER_ROLE("INSERT INTO UserRole (UserId, RoleId) VALUES (?, ?)"),
	DELETE_USER_TENANTS_ADMINISTERED("DELETE FROM TenantAdmin WHERE UserId = ?"),
	INSERT_TENANT_ADMIN("INSERT INTO TenantAdmin (UserId, TenantId) VALUES (?, ?)"),
	/**
	 * Same bind order as GET_USERS: flag, caller id, tenant id twice, tenant name twice.
	 */
	GET_ROLES("SELECT r.Id, r.Name, r.Description, r.TenantId, t.Name FROM Role r JOIN Tenant t ON t.Id = r.TenantId WHERE (? OR r.TenantId IN (SELECT TenantId FROM TenantAdmin WHERE UserId = ?)) AND (? IS NULL OR r.TenantId = ?) AND (? IS NULL OR t.Name = ?) ORDER BY r.Id"),
	GET_ROLE_BY_ID("SELECT r.Id, r.Name, r.Description, r.TenantId, t.Name FROM Role r JOIN Tenant t ON t.Id = r.TenantId WHERE r.Id = ?"),
	/** Another role of the tenant with this name. */
	SELECT_ROLE_BY_NAME_AND_ID("SELECT Id FROM Role WHERE TenantId = ? AND Name = ? AND Id <> ?"),
	GET_ROLE_PERMISSIONS("SELECT PermissionId FROM RolePermission WHERE RoleId = ? ORDER BY PermissionId"),
	UPDATE_ROLE("UPDATE Role SET Name = ?, Description = ? WHERE Id = ?"),
	/**
	 * Removes only the role row; its permissions are deleted separately with
	 * DELETE_ROLE_PERMISSIONS.
	 */
	DELETE_ROLE("DELETE FROM Role WHERE Id = ?"),
	DELETE_ROLE_PERMISSIONS("DELETE FROM RolePermission WHERE RoleId = ?"),
	INSERT_ROLE_PERMISSION("INSERT INTO RolePermission (RoleId, PermissionId) VALUES (?, ?)"),
	GET_PERMISSIONS("SELECT Id, Name, Description FROM Permission ORDER BY Id"),
	GET_PERMISSION_BY_ID("SELECT Id, Name, Description FROM Permission WHERE Id = ?"),
	/**
	 * Bind the system-administrator flag, then the caller id. With the flag true every tenant is
	 * listed; otherwise only the tenants the caller administers.
	 */
	GET_TENANTS("SELECT Id, Name, Description FROM Tenant WHERE ? OR Id IN (SELECT TenantId FROM TenantAdmin WHERE UserId = ?) ORDER BY Id"),
	GET_TENANT_BY_ID("SELECT Id, Name, Description FROM Tenant WHERE Id = ?"),
	/** Another tenant of this name. */
	SELECT_TENANT_BY_NAME_AND_ID("SELECT Id FROM Tenant WHERE Name = ? AND Id <> ?"),
	/**
	 * The tenant name of a user, found through the user's TenantId.
	 */
	SELECT_TENANT_NAME_FOR_USER("SELECT t.Name FROM Users u JOIN Tenant t ON t.Id = u.TenantId WHERE u.Id = ?"),
	UPDATE_TENANT("UPDATE Tenant SET Name = ?, Description = ? WHERE Id = ?"),
	/**
	 * Removes only the tenant row. Its users, roles and policy rows are not touched by this
	 * statement.
	 */
	DELETE_TENANT("DELETE FROM Tenant WHERE Id = ?"),

	// Admin API: system limits, configuration options, system
	// resources, connector audit records (the list takes each filter value twice, null: any), the
	// password policy of a tenant (insert and update bind the same order) and the IP white list
	// with its version row.
	GET_SYSTEM_LIMITS("SELECT Id, Value FROM SystemLimit ORDER BY Id"),
	/**
	 * Value comes before Id, so the insert binds the same way as UPDATE_SYSTEM_LIMIT: value, then
	 * id.
	 */
	INSERT_SYSTEM_LIMIT("INSERT INTO SystemLimit (Value, Id) VALUES (?, ?)"),
	UPDATE_SYSTEM_LIMIT("UPDATE SystemLimit SET Value = ? WHERE Id = ?"),
	DELETE_SYSTEM_LIMIT("DELETE FROM SystemLimit WHERE Id = ?"),
	GET_CONFIG_OPTIONS("SELECT Id, Name, Value FROM SystemConfigOption ORDER BY Id"),
	UPDATE_CONFIG_OPTION("UPDATE SystemConfigOption SET Value = ? WHERE Id = ?"),
	/**
	 * Gives each resource's size through LENGTH(Data) without reading the data;
	 * GET_SYSTEM_RESOURCE_DATA fetches the content of one resource.
	 */
	GET_SYSTEM_RESOURCES("SELECT Id, Name, ContentType, LENGTH(Data) FROM SystemResource ORDER BY Id"),
	GET_SYSTEM_RESOURCE_DATA("SELECT ContentType, Data FROM SystemResource WHERE Id = ?"),
	/**
	 * Binds device id, user name, version, label, status and registered, each twice, for twelve
	 * values in all. A null pair turns that filter off.
	 */
	GET_CONNECTOR_AUDIT("SELECT Id, DeviceId, UserName, Version, Label, Status, Registered, Recorded, DriverInfo FROM ConnectorAudit WHERE (? IS NULL OR DeviceId = ?) AND (? IS NULL OR UserName = ?) AND (? IS NULL OR Version = ?) AND (? IS NULL OR Label = ?) AND (? IS NULL OR Status = ?) AND (? IS NULL OR Registered = ?) ORDER BY Id"),
	GET_CONNECTOR_AUDIT_BY_ID("SELECT Id, DeviceId, UserName, Version, Label, Status, Registered, Recorded, DriverInfo FROM ConnectorAudit WHERE Id = ?"),
	GET_PASSWORD_POLICY("SELECT MinLength, MinUpperCase, MinLowerCase, MinDigits, MinSpecial FROM PasswordPolicy WHERE TenantId = ?"),
	/**
	 * TenantId is last, so the insert and UPDATE_PASSWORD_POLICY take the same six values in the
	 * same order.
	 */
	INSERT_PASSWORD_POLICY("INSERT INTO PasswordPolicy (MinLength, MinUpperCase, MinLowerCase, MinDigits, MinSpecial, TenantId) VALUES (?, ?, ?, ?, ?, ?)"),
	UPDATE_PASSWORD_POLICY("UPDATE PasswordPolicy SET MinLength = ?, MinUpperCase = ?, MinLowerCase = ?, MinDigits = ?, MinSpecial = ? WHERE TenantId = ?"),
	GET_IP_WHITELIST("SELECT Id, ResourceType, TenantId, UserId, StartAddress, EndAddress FROM IpWhiteList ORDER BY Id"),
	GET_IP_WHITELIST_BY_ID("SELECT Id, ResourceType, TenantId, UserId, StartAddress, EndAddress FROM IpWhiteList WHERE Id = ?"),
	UPDATE_IP_WHITELIST_BY_ID("UPDATE IpWhiteList SET ResourceType = ?, TenantId = ?, UserId = ?, StartAddress = ?, EndAddress = ? WHERE Id = ?"),
	DELETE_IP_WHITELIST_BY_ID("DELETE FROM IpWhiteList WHERE Id = ?"),
	/**
	 * Clears the whole white list for every tenant and user; DELETE_IP_WHITELIST_BY_USER removes a
	 * single user's rows.
	 */
	DELETE_IP_WHITELIST("DELETE FROM IpWhiteList"),
	/**
	 * The version is kept in the single row with Id 1.
	 */
	GET_IP_WHITELIST_VERSION("SELECT Version, EditDate FROM IpWhiteListVersion WHERE Id = 1"),
	/**
	 * The increment happens in SQL, so two edits each add one. Only the edit time is bound.
	 */
	UPDATE_IP_WHITELIST_VERSION("UPDATE IpWhiteListVersion SET Version = Version + 1, EditDate = ? WHERE Id = 1"),

	// CloudSql /auth and /devices, the connectors of the management API: the tokens
	// (LoginHandler; a token's user name and tenant are the user's), the registration of a
	// connector (a new one belongs to the user of that name; null values keep the stored ones) and
	// its audit record (the connector as registered, by the given user at the given time), and
	// the connectors, users and group members of AccessControlListAPI. MGMT_SELECT_CONNECTORS
	// takes the caller's id, whether the connectors shared with the caller count, the caller's
	// id; MGMT_SELECT_CONNECTOR the device id, then the same.
	SELECT_AUTH_TOKEN("SELECT a.UserId, u.TenantId, u.Name, t.Name, a.Expiration FROM AuthToken a JOIN Users u ON u.Id = a.UserId JOIN Tenant t ON t.Id = u.TenantId WHERE a.Token = ?"),
	/**
	 * Bind order: token, user id, expiration.
	 */
	INSERT_AUTH_TOKEN("INSERT INTO AuthToken (Token, UserId, Expiration) VALUES (?, ?, ?)"),
	/**
	 * Expiration first, then the token.
	 */
	UPDATE_AUTH_TOKEN("UPDATE AuthToken SET Expiration = ? WHERE Token = ?"),
	DELETE_AUTH_TOKEN("DELETE FROM AuthToken WHERE Token = ?"),
	/**
	 * Group rows (IsGroup 1) never match, so a group's device id returns no row.
	 */
	SELECT_CONNECTOR_INFO("SELECT Version, Label, DriverInfo FROM Connector WHERE DeviceId = ? AND IsGroup = 0"),
	/**
	 * Inserts through a SELECT on Users: the connector's user id is the id of the user named last.
	 * If no user has that name, nothing is inserted and the update count is 0. Bind order: device
	 * id, label, version, status, registered, driver info, settings, user name.
	 */
	INSERT_CONNECTOR("INSERT INTO Connector (DeviceId, UserId, Label, Version, Status, Registered, DriverInfo, Settings) SELECT ?, Id, ?, ?, ?, ?, ?, ? FROM Users WHERE Name = ?"),
	/**
	 * COALESCE keeps the stored label, version and driver info when null is bound. Status,
	 * registered and settings are always overwritten, null included. The device id comes last.
	 */
	UPDATE_CONNECTOR_REGISTRATION("UPDATE Connector SET Label = COALESCE(?, Label), Version = COALESCE(?, Version), Status = ?, Registered = ?, DriverInfo = COALESCE(?, DriverInfo), Settings = ? WHERE DeviceId = ?"),
	/**
	 * Copies the connector row as it is stored when this runs, so running it after
	 * UPDATE_CONNECTOR_REGISTRATION records the new registration. Bind order: user name, recorded
	 * time, device id.
	 */
	INSERT_CONNECTOR_AUDIT("INSERT INTO ConnectorAudit (DeviceId, UserName, Version, Label, Status, Registered, DriverInfo, Recorded) SELECT DeviceId, ?, Version, Label, Status, Registered, DriverInfo, ? FROM Connector WHERE DeviceId = ?"),
	/**
	 * Bind order: caller id, whether shared connectors count, caller id. With false only the
	 * caller's own connectors are listed. Rows are sorted by label, then device id.
	 */
	MGMT_SELECT_CONNECTORS("SELECT c.DeviceId, c.Label, c.IsGroup, u.Name, c.Version, c.Status, c.Registered, c.DriverInfo, c.Settings, c.UserId FROM Connector c JOIN Users u ON u.Id = c.UserId WHERE c.UserId = ? OR (? AND c.DeviceId IN (SELECT DeviceId FROM ConnectorUser WHERE UserId = ?)) ORDER BY c.Label, c.DeviceId"),
	/**
	 * Bind order: device id, caller id, the shared flag, caller id.
	 */
	MGMT_SELECT_CONNECTOR("SELECT c.DeviceId, c.Label, c.IsGroup, u.Name, c.Version, c.Status, c.Registered, c.DriverInfo, c.Settings, c.UserId FROM Connector c JOIN Users u ON u.Id = c.UserId WHERE c.DeviceId = ? AND (c.UserId = ? OR (? AND c.DeviceId IN (SELECT DeviceId FROM ConnectorUser WHERE UserId = ?)))"),
	/**
	 * Counts the user's connectors and sums Registered and IsGroup. COALESCE turns the sums over
	 * no rows into 0, so a user with no connectors gets (0, 0, 0).
	 */
	MGMT_SELECT_CONNECTOR_STATS("SELECT COUNT(*), COALESCE(SUM(Registered), 0), COALESCE(SUM(IsGroup), 0) FROM Connector WHERE UserId = ?"),
	/**
	 * A group is a Connector row with IsGroup 1; its version, status and driver info are not set.
	 */
	MGMT_INSERT_CONNECTOR_GROUP("INSERT INTO Connector (DeviceId, UserId, Label, IsGroup) VALUES (?, ?, ?, 1)"),
	MGMT_UPDATE_CONNECTOR_LABEL("UPDATE Connector SET Label = ? WHERE DeviceId = ?"),
	MGMT_UPDATE_CONNECTOR_OWNER("UPDATE Connector SET UserId = ? WHERE DeviceId = ?"),
	/**
	 * Removes only the connector row. Its users and group memberships have their own deletes.
	 */
	MGMT_DELETE_CONNECTOR("DELETE FROM Connector WHERE DeviceId = ?"),
	MGMT_SELECT_CONNECTOR_USERS("SELECT u.Name FROM ConnectorUser cu JOIN Users u ON u.Id = cu.UserId WHERE cu.DeviceId = ? ORDER BY u.Name"),
	MGMT_INSERT_CONNECTOR_USER("INSERT INTO ConnectorUser (DeviceId, UserId) VALUES (?, ?)"),
	MGMT_DELETE_CONNECTOR_USER("DELETE FROM ConnectorUser WHERE DeviceId = ? AND UserId = ?"),
	MGMT_DELETE_CONNECTOR_USERS("DELETE FROM ConnectorUser WHERE DeviceId = ?"),
	/**
	 * Lists a group's member devices; MGMT_SELECT_CONNECTOR_GROUPS is the reverse, the groups a
	 * device belongs to.
	 */
	MGMT_SELECT_CONNECTOR_MEMBERS("SELECT DeviceId FROM ConnectorGroupMember WHERE GroupId = ? ORDER BY DeviceId"),
	MGMT_SELECT_CONNECTOR_GROUPS("SELECT GroupId FROM ConnectorGroupMember WHERE DeviceId = ? ORDER BY GroupId"),
	MGMT_INSERT_CONNECTOR_MEMBER("INSERT INTO ConnectorGroupMember (GroupId, DeviceId) VALUES (?, ?)"),
	MGMT_DELETE_CONNECTOR_MEMBER("DELETE FROM ConnectorGroupMember WHERE GroupId = ? AND DeviceId = ?"),
	MGMT_DELETE_CONNECTOR_MEMBERS("DELETE FROM ConnectorGroupMember WHERE GroupId = ?"),

	// Management API: a user's data sources (DataSourceConfigAPI). The listings
	// MGMT_SELECT_SQL* take the user id once, twice and twice in their three parts (the user's
	// data sources shared with nobody, those the user shares with another user, those another
	// user shares with the user), each part followed by the group id of the member filter in
	// SQL12; they give id, name, data store, description, owned (1, 1, 0) and shared with another
	// user (0, 1, 0). Data store 3 is the group's; a group always counts as having a model.
	MGMT_SELECT_SQL2(mgmtSelect("")),
	/**
	 * The filter adds one ? to each of the three parts, so this listing binds eight values: user,
	 * group; user, user, group; user, user, group.
	 */
	MGMT_SELECT_SQL12(mgmtSelect(" AND d.Id IN (SELECT MemberId FROM DataSourceGroupMember WHERE GroupId = ?)")),
	/**
	 * Only group data sources (data store 3).
	 */
	MGMT_SELECT_SQL13(mgmtSelect(" AND d.DataStoreId = 3")),
	MGMT_SELECT_SQL14(mgmtSelect(" AND d.DataStoreId <> 3")),
	/**
	 * Groups and the data sources that have a model.
	 */
	MGMT_SELECT_SQL15(mgmtSelect(" AND (d.DataStoreId = 3 OR d.ODataModel IS NOT NULL)")),
	MGMT_SELECT_SQL16(mgmtSelect(" AND d.DataStoreId <> 3 AND d.ODataModel IS NOT NULL")),
	/**
	 * Non-group data sources without a model.
	 */
	MGMT_SELECT_SQL17(mgmtSelect(" AND d.DataStoreId <> 3 AND d.ODataModel IS NULL")),
	/**
	 * Returns a row only for the owner. Bind the data source id, then the user id.
	 */
	MGMT_SELECT_DATASOURCE("SELECT Id, Name, DataStoreId, Description, URL, UserName, Password, Disabled, ModelStatus, ODataModel FROM DataSource WHERE Id = ? AND UserId = ?"),
	MGMT_SELECT_DATASOURCE_MODEL("SELECT ODataModel FROM DataSource WHERE Id = ?"),
	/**
	 * Bind order: name, description, URL, user name, password, id. The data store and the owner
	 * are not changed.
	 */
	MGMT_UPDATE_DATASOURCE("UPDATE DataSource SET Name = ?, Description = ?, URL = ?, UserName = ?, Password = ? WHERE Id = ?"),
	MGMT_UPDATE_DATASOURCE_MODEL("UPDATE DataSource SET ModelStatus = ?, ODataModel = ? WHERE Id = ?"),
	MGMT_DELETE_DATASOURCE("DELETE FROM DataSource WHERE Id = ?"),
	MGMT_SELECT_GROUP_MEMBERS("SELECT d.Id, d.Name, d.DataStoreId FROM DataSourceGroupMember m JOIN DataSource d ON d.Id = m.MemberId WHERE m.GroupId = ? ORDER BY d.Id"),
	/**
	 * Inserts the pair only when it is absent, so adding a member twice leaves one row and gives
	 * an update count of 0. Bind order: group id, member id, group id, member id.
	 */
	MGMT_INSERT_GROUP_MEMBER("INSERT INTO DataSourceGroupMember (GroupId, MemberId) SELECT ?, ? FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM DataSourceGroupMember WHERE GroupId = ? AND MemberId = ?)"),
	MGMT_DELETE_GROUP_MEMBER("DELETE FROM DataSourceGroupMember WHERE GroupId = ? AND MemberId = ?"),
	MGMT_DELETE_GROUP_MEMBERS("DELETE FROM DataSourceGroupMember WHERE GroupId = ?"),
	MGMT_SELECT_DATASOURCE_PERMISSIONS("SELECT u.Name FROM DataSourcePermission p JOIN Users u ON u.Id = p.UserId WHERE p.DataSourceId = ? ORDER BY u.Name"),
	/**
	 * There is no single-permission delete, so changing who may use a data source means deleting
	 * all its permissions and inserting each with MGMT_INSERT_DATASOURCE_PERMISSION.
	 */
	MGMT_DELETE_DATASOURCE_PERMISSIONS("DELETE FROM DataSourcePermission WHERE DataSourceId = ?"),
	MGMT_INSERT_DATASOURCE_PERMISSION("INSERT INTO DataSourcePermission (DataSourceId, UserId) VALUES (?, ?)"),
	MGMT_SELECT_DRIVER_FILE_ID("SELECT Id FROM DataSourceDriverFile WHERE DataSourceId = ?"),
	/** A driver file by its id: its id, data source and content (ArcDatasourceUtils). */
	MGMT_SELECT_PX_DRIVER_FILES_INPUT_REST("SELECT Id, DataSourceId, Content FROM DataSourceDriverFile WHERE Id = ?"),
	MGMT_DELETE_DRIVER_FILE("DELETE FROM DataSourceDriverFile WHERE DataSourceId = ?"),
	/**
	 * Bind order: data source id, driver property, content.
	 */
	MGMT_INSERT_DRIVER_FILE("INSERT INTO DataSourceDriverFile (DataSourceId, DriverProperty, Content) VALUES (?, ?, ?)"),

	// the driver class of a data store (DataStoreDao, the public API)
	GET_DATASTORE_DRIVER_CLASS("SELECT DriverClass FROM DataStore WHERE id = ?"),

	// Management API: the OAuth providers, a user's OAuth clients and the client and
	// tokens of a data source (OAuthAPI); a user's OAuth applications and those the user holds
	// tokens for (OAuthClientAppAPI); the user-level IP white list (IpWhiteListUserAPI). A change
	// names the owner last, so that another user's row is not found.
	MGMT_SELECT_OAUTH_PROVIDERS("SELECT Id, Name, AuthorizationURL, TokenURL FROM OAuthProvider WHERE (? IS NULL OR Id = ?) ORDER BY Id"),
	/**
	 * Bind the user id, then the client id twice; a null client id lists all of the user's
	 * clients.
	 */
	MGMT_SELECT_OAUTH_CLIENTS("SELECT Id, Name, ProviderId, ClientId FROM OAuthClient WHERE UserId = ? AND (? IS NULL OR Id = ?) ORDER BY Id"),
	/**
	 * COALESCE leaves each column whose bound value is null unchanged. The id and owner come last,
	 * so another user's client gives an update count of 0 and is not changed.
	 */
	MGMT_UPDATE_OAUTH_CLIENT("UPDATE OAuthClient SET Name = COALESCE(?, Name), ProviderId = COALESCE(?, ProviderId), ClientId = COALESCE(?, ClientId), ClientSecret = COALESCE(?, ClientSecret) WHERE Id = ? AND UserId = ?"),
	MGMT_DELETE_OAUTH_CLIENT("DELETE FROM OAuthClient WHERE Id = ? AND UserId = ?"),
	MGMT_SELECT_DATASOURCE_OAUTH("SELECT ClientId, AccessToken, RefreshToken FROM DataSourceOAuth WHERE DataSourceId = ?"),
	MGMT_DELETE_DATASOURCE_OAUTH("DELETE FROM DataSourceOAuth WHERE DataSourceId = ?"),
	MGMT_INSERT_DATASOURCE_OAUTH("INSERT INTO DataSourceOAuth (DataSourceId, ClientId, AccessToken, RefreshToken) VALUES (?, ?, ?, ?)"),
	/**
	 * Clears the tokens but keeps the row and its ClientId.
	 */
	MGMT_CLEAR_DATASOURCE_OAUTH_TOKENS("UPDATE DataSourceOAuth SET AccessToken = NULL, RefreshToken = NULL WHERE DataSourceId = ?"),
	/**
	 * Clears the tokens of every data source bound to this client.
	 */
	MGMT_CLEAR_OAUTH_CLIENT_TOKENS("UPDATE DataSourceOAuth SET AccessToken = NULL, RefreshToken = NULL WHERE ClientId = ?"),
	MGMT_SELECT_OAUTH_APPS("SELECT Id, Name, Description, ClientId, RedirectURIs FROM OAuthClientApp WHERE UserId = ? AND (? IS NULL OR Id = ?) ORDER BY Id"),
	/**
	 * As with clients, a null value keeps the column. Id and owner come last.
	 */
	MGMT_UPDATE_OAUTH_APP("UPDATE OAuthClientApp SET Name = COALESCE(?, Name), Description = COALESCE(?, Description), RedirectURIs = COALESCE(?, RedirectURIs) WHERE Id = ? AND UserId = ?"),
	MGMT_UPDATE_OAUTH_APP_SECRET("UPDATE OAuthClientApp SET ClientSecret = ? WHERE Id = ? AND UserId = ?"),
	MGMT_DELETE_OAUTH_APP("DELETE FROM OAuthClientApp WHERE Id = ? AND UserId = ?"),
	/**
	 * Each app the user holds a token for appears once, however many tokens the user has for it
	 * (DISTINCT).
	 */
	MGMT_SELECT_USER_OAUTH_APPS("SELECT DISTINCT a.Id, a.Name, a.Description, a.ClientId, a.RedirectURIs FROM OAuthClientApp a JOIN OAuthToken t ON t.AppId = a.Id WHERE t.UserId = ? ORDER BY a.Id"),
	/**
	 * Removes all of the user's tokens for one app; the app itself stays.
	 */
	MGMT_DELETE_USER_OAUTH_TOKENS("DELETE FROM OAuthToken WHERE AppId = ? AND UserId = ?"),
	GET_IP_WHITELIST_BY_USER("SELECT Id, ResourceType, TenantId, UserId, StartAddress, EndAddress FROM IpWhiteList WHERE UserId = ? ORDER BY Id"),
	DELETE_IP_WHITELIST_BY_USER("DELETE FROM IpWhiteList WHERE UserId = ?"),

	// OAuth server: an application by its client id in a tenant; the codes and tokens
	// it gives (OAuthToken), a token with its user's name and tenant.
	OAUTH_SELECT_CLIENT_APP("SELECT Id, Name, ClientSecret, RedirectURIs FROM OAuthClientApp WHERE ClientId = ? AND TenantId = ?"),
	/**
	 * Joins the user for its name and tenant, so a token whose user row is missing gives no row.
	 */
	OAUTH_SELECT_TOKEN("SELECT t.TokenType, t.AppId, t.UserId, u.Name, u.TenantId, t.Scope, t.Expiration FROM OAuthToken t JOIN Users u ON u.Id = t.UserId WHERE t.Token = ?"),
	/**
	 * Bind order: token, type, app id, user id, scope, expiration.
	 */
	OAUTH_INSERT_TOKEN("INSERT INTO OAuthToken (Token, TokenType, AppId, UserId, Scope, Expiration) VALUES (?, ?, ?, ?, ?, ?)"),
	OAUTH_DELETE_TOKEN("DELETE FROM OAuthToken WHERE Token = ?"),

	// OData v2: a group's member by its id
	SELECT_DATASOURCE_BY_ID("SELECT ds.Id, ds.Name, ds.URL, ds.UserName, ds.Password, ds.Disabled, ds.UserId, ds.DataStoreId, ds.PrivacyLevel FROM DataSource ds WHERE ds.Id = ?"),

	// the internal API's login records, chosen by user name, csid, webuiid and id (each
	// given twice: a null one matches all); the content stored under a token (SwagServlet)
	SELECT_LOGINS("SELECT l.Id, u.Name, l.CsId, l.WebUiId, l.Policies, l.AuthConnection FROM Login l JOIN Users u ON u.Id = l.UserId"
			+ " WHERE (? IS NULL OR u.Name = ?) AND (? IS NULL OR l.CsId = ?) AND (? IS NULL OR l.WebUiId = ?) AND (? IS NULL OR l.Id = ?) ORDER BY l.Id"),
	/**
	 * A null CsId or WebUiId keeps the stored value; the login id comes last.
	 */
	UPDATE_LOGIN("UPDATE Login SET CsId = COALESCE(?, CsId), WebUiId = COALESCE(?, WebUiId) WHERE Id = ?"),
	UPDATE_LOGIN_POLICIES("UPDATE Login SET Policies = ? WHERE Id = ?"),
	UPDATE_LOGIN_AUTH_CONNECTION("UPDATE Login SET AuthConnection = ? WHERE Id = ?"),
	DELETE_LOGIN("DELETE FROM Login WHERE Id = ?"),
	/**
	 * The content stored under one token; no row when the token is unknown.
	 */
	SELECT_STORED_CONTENT("SELECT Content FROM StoredContent WHERE Token = ?");

	final String sql;

	QueryType(String sql)
	{
		this.sql = sql;
	}

	public static QueryType[] defaultType()
	{
		return values();
	}

	/**
	 * The SQL a DbConnection prepares for this constant.
	 */
	public String getSql()
	{
		return sql;
	}

	/**
	 * The listing of MGMT_SELECT_SQL*, its filter appended to each part.
	 */
	private static String mgmtSelect(String filter)
	{
		// Builds three parts joined by UNION ALL. They are the user's data sources on which no
		// other user has permission (owned 1, shared 0), those on which another user has
		// permission (1, 1), and other users' data sources the user has permission on (0, 0).
		// ORDER BY 1 sorts the whole union by id. With an empty filter it binds five values: user;
		// user, user; user, user.
		return "SELECT d.Id, d.Name, d.DataStoreId, d.Description, 1, 0 FROM DataSource d WHERE d.UserId = ?" + filter
				+ " AND NOT EXISTS (SELECT 1 FROM DataSourcePermission p WHERE p.DataSourceId = d.Id AND p.UserId <> d.UserId)"
				+ " UNION ALL SELECT d.Id, d.Name, d.DataStoreId, d.Description, 1, 1 FROM DataSource d WHERE d.UserId = ?"
				+ " AND EXISTS (SELECT 1 FROM DataSourcePermission p WHERE p.DataSourceId = d.Id AND p.UserId <> ?)" + filter
				+ " UNION ALL SELECT d.Id, d.Name, d.DataStoreId, d.Description, 0, 0 FROM DataSource d JOIN DataSourcePermission p ON p.DataSourceId = d.Id"
				+ " WHERE p.UserId = ? AND d.UserId <> ?" + filter + " ORDER BY 1";
	}
}
