-- The account and persistence database of the cloud service in account-database mode, for
-- MariaDB. Create the database, then run this script in it (README, "Account-database mode").
-- Times are epoch milliseconds.

-- Tenants and their users. A password is stored as UtilPasswordHash gives it: the Base64 of the
-- SHA-256 of its UTF-8 bytes.
CREATE TABLE Tenant (
	Id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	Name VARCHAR(128) NOT NULL UNIQUE,
	Description VARCHAR(1024)
);

CREATE TABLE Users (
	Id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	TenantId BIGINT NOT NULL,
	Name VARCHAR(128) NOT NULL UNIQUE,
	Password VARCHAR(64),
	Disabled TINYINT NOT NULL DEFAULT 0,
	Locked TINYINT NOT NULL DEFAULT 0,
	FOREIGN KEY (TenantId) REFERENCES Tenant (Id)
);

-- The tenants a user administers.
CREATE TABLE TenantAdmin (
	UserId BIGINT NOT NULL,
	TenantId BIGINT NOT NULL,
	PRIMARY KEY (UserId, TenantId),
	FOREIGN KEY (UserId) REFERENCES Users (Id) ON DELETE CASCADE,
	FOREIGN KEY (TenantId) REFERENCES Tenant (Id) ON DELETE CASCADE
);

-- Roles of a tenant, the permission ids each grants, and the roles of each user. Permission 12
-- passes every permission check.
CREATE TABLE Role (
	Id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	TenantId BIGINT NOT NULL,
	Name VARCHAR(128) NOT NULL,
	Description VARCHAR(1024),
	UNIQUE (TenantId, Name),
	FOREIGN KEY (TenantId) REFERENCES Tenant (Id) ON DELETE CASCADE
);

CREATE TABLE RolePermission (
	RoleId BIGINT NOT NULL,
	PermissionId INT NOT NULL,
	PRIMARY KEY (RoleId, PermissionId),
	FOREIGN KEY (RoleId) REFERENCES Role (Id) ON DELETE CASCADE
);

CREATE TABLE UserRole (
	UserId BIGINT NOT NULL,
	RoleId BIGINT NOT NULL,
	PRIMARY KEY (UserId, RoleId),
	FOREIGN KEY (UserId) REFERENCES Users (Id) ON DELETE CASCADE,
	FOREIGN KEY (RoleId) REFERENCES Role (Id) ON DELETE CASCADE
);

-- Users of an outside authentication source and the internal user each stands for.
CREATE TABLE ExternalAuthUser (
	ExternalUser VARCHAR(128) NOT NULL,
	AuthSource VARCHAR(128) NOT NULL,
	InternalUser VARCHAR(128) NOT NULL,
	PRIMARY KEY (ExternalUser, AuthSource)
);

-- Authorization tokens of CloudSql's /auth; TokenMaintenanceThread deletes the expired ones.
CREATE TABLE AuthToken (
	Token VARCHAR(64) NOT NULL PRIMARY KEY,
	UserId BIGINT NOT NULL,
	Expiration BIGINT NOT NULL
);

-- System limits by id (SystemLimits): 1 and 2 are the least and most PersistenceDB connections.
CREATE TABLE SystemLimit (
	Id INT NOT NULL PRIMARY KEY,
	Value BIGINT NOT NULL
);

-- System configuration options by name (SystemConfigOptionsManager); the admin API and the
-- SystemConfigOptionChanged message name an option by its Id.
CREATE TABLE SystemConfigOption (
	Id INT NOT NULL PRIMARY KEY,
	Name VARCHAR(128) NOT NULL UNIQUE,
	Value VARCHAR(1024)
);

-- Data store types: the JDBC driver and the form of its URLs.
CREATE TABLE DataStore (
	id INT NOT NULL PRIMARY KEY,
	Name VARCHAR(128) NOT NULL,
	DriverClass VARCHAR(256),
	URLTemplate VARCHAR(1024)
);

-- Data sources that users query. Password holds the value Environment's key manager encryptors
-- give; LogLevel is the admin API's level code (10 SEVERE, 20 WARNING, ... 70 FINEST), 0 for the
-- default; PrivacyLevel a PrivacyLevel code.
CREATE TABLE DataSource (
	Id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	UserId BIGINT NOT NULL,
	DataStoreId INT NOT NULL,
	Name VARCHAR(128) NOT NULL,
	Description VARCHAR(1024),
	URL VARCHAR(1024) NOT NULL,
	UserName VARCHAR(128),
	Password VARCHAR(512),
	Disabled TINYINT NOT NULL DEFAULT 0,
	LogLevel INT NOT NULL DEFAULT 0,
	PrivacyLevel INT NOT NULL DEFAULT 0,
	UNIQUE (UserId, Name),
	FOREIGN KEY (UserId) REFERENCES Users (Id) ON DELETE CASCADE,
	FOREIGN KEY (DataStoreId) REFERENCES DataStore (id)
);

-- Driver logger levels of a data source.
CREATE TABLE DataSourceLogger (
	DataSourceId BIGINT NOT NULL,
	LogName VARCHAR(256) NOT NULL,
	LogLevel INT NOT NULL,
	FOREIGN KEY (DataSourceId) REFERENCES DataSource (Id) ON DELETE CASCADE
);

-- Authentication services (AuthApi) and their types.
CREATE TABLE AuthType (
	Id INT NOT NULL PRIMARY KEY,
	Name VARCHAR(128) NOT NULL,
	Description VARCHAR(1024),
	Definition TEXT
);

CREATE TABLE AuthService (
	Id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	Name VARCHAR(128) NOT NULL,
	Description VARCHAR(1024),
	Definition TEXT,
	AuthTypeId INT NOT NULL,
	LastModified BIGINT NOT NULL,
	TenantId BIGINT NOT NULL,
	FOREIGN KEY (AuthTypeId) REFERENCES AuthType (Id),
	FOREIGN KEY (TenantId) REFERENCES Tenant (Id)
);

-- Domains allowed to call the APIs from a browser (WhiteListApi); deleted rows stay, flagged.
CREATE TABLE WhiteList (
	Id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	Domain VARCHAR(256) NOT NULL,
	Description VARCHAR(1024),
	LastModified BIGINT NOT NULL,
	LastModifiedBy VARCHAR(128),
	Deleted TINYINT NOT NULL DEFAULT 0
);

-- CloudSql sessions: the IP white lists that IpAccessChecker asks (WhitelistManager). An entry is
-- a range of addresses for one resource (an IpFilterResourceType name, such as DATAACCESSAPI) at
-- the system level (no tenant, no user), at a tenant's (TenantId) or at a user's (UserId). A
-- level with entries lets in only the addresses in them; a level without entries lets all in.
CREATE TABLE IpWhiteList (
	Id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	ResourceType VARCHAR(32) NOT NULL,
	TenantId BIGINT,
	UserId BIGINT,
	StartAddress VARCHAR(64) NOT NULL,
	EndAddress VARCHAR(64) NOT NULL
);

-- The persistence database's tables: CloudSql sessions of the jdbcpool session store and the
-- usage the jdbcpool meter manager records.
CREATE TABLE PersistedSession (
	Token VARCHAR(64) NOT NULL PRIMARY KEY,
	UserId BIGINT NOT NULL,
	DataSourceId BIGINT NOT NULL,
	Created BIGINT NOT NULL
);

CREATE TABLE UsageRecord (
	Id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	Recorded BIGINT NOT NULL,
	Requests BIGINT NOT NULL,
	CpuNanos BIGINT NOT NULL,
	BytesIn BIGINT NOT NULL,
	BytesOut BIGINT NOT NULL,
	RowsFetched BIGINT NOT NULL,
	BytesFetched BIGINT NOT NULL
);

-- Result chunks of CloudSql executions when ExecutionPersistence is of type "distributed"
-- (DistributedPersistenceManager): Complete is 0 while the chunk is written; Expiration is when
-- PersistenceCacheCleaner deletes it.
CREATE TABLE ExecutionChunk (
	SessionToken VARCHAR(64) NOT NULL,
	ExecutionId INT NOT NULL,
	StreamId INT NOT NULL,
	SequenceId INT NOT NULL,
	Expiration BIGINT NOT NULL,
	Complete TINYINT NOT NULL DEFAULT 0,
	Data LONGBLOB,
	PRIMARY KEY (SessionToken, ExecutionId, StreamId, SequenceId)
);

-- What a first start and sign-in need: the system tenant, its administrator (password
-- "admin") with the role that grants every permission, the pool limits and the two data store types that users' data sources use.
INSERT INTO Tenant (Id, Name, Description) VALUES (1, 'System', 'The system tenant');
INSERT INTO Users (Id, TenantId, Name, Password) VALUES (1, 1, 'admin', 'jGl25bVBBBW96Qi9Te4V37Fnqchz/Eu4qB9vKrRIqRg=');
INSERT INTO TenantAdmin (UserId, TenantId) VALUES (1, 1);
INSERT INTO Role (Id, TenantId, Name, Description) VALUES (1, 1, 'Administrator', 'Every permission');
INSERT INTO RolePermission (RoleId, PermissionId) VALUES (1, 12);
INSERT INTO UserRole (UserId, RoleId) VALUES (1, 1);
INSERT INTO SystemLimit (Id, Value) VALUES (1, 1), (2, 10);
INSERT INTO DataStore (id, Name, DriverClass, URLTemplate) VALUES
	(1, 'PostgreSQL', 'org.postgresql.Driver', 'jdbc:postgresql://{host}:{port}/{database}'),
	(2, 'MariaDB', 'org.mariadb.jdbc.Driver', 'jdbc:mariadb://{host}:{port}/{database}');

-- Admin API: the permissions that roles grant (5, 6, 7: data access that CloudSql and OData
-- check; 12: the system administrator's, which passes every check; 21: a tenant administrator's, for the tenants TenantAdmin lists; 29: changes of
-- the user's IP white list), the authentication types, and the account database's own
-- authentication service (id 1, which the API neither changes nor deletes).
CREATE TABLE Permission (
	Id INT NOT NULL PRIMARY KEY,
	Name VARCHAR(128) NOT NULL,
	Description VARCHAR(1024)
);

INSERT INTO Permission (Id, Name, Description) VALUES
	(5, 'JdbcAccess', 'Signs in to the user''s data sources through CloudSql with a JDBC client'),
	(6, 'ApiAccess', 'Signs in to the user''s data sources through CloudSql with another client'),
	(7, 'ODataAccess', 'Reads and writes the user''s data sources through OData'),
	(12, 'SystemAdministrator', 'Every permission'),
	(21, 'TenantAdministrator', 'Administers the users, roles and authentication services of the tenants the user administers'),
	(29, 'IpWhiteList', 'Changes the user''s IP white list');
INSERT INTO AuthType (Id, Name, Description) VALUES
	(1, 'Internal', 'Users and passwords of the account database'),
	(2, 'Java', 'A Java class (definition: className)'),
	(3, 'LDAP', 'An LDAP server (definition: attributes targetUrl, securityAuthentication, securityPrincipal)'),
	(4, 'SAML', 'A SAML identity provider (definition: assertingPartySSOUrl, assertingPartyEntityId, assertingPartyCertLoc)'),
	(5, 'OIDC', 'An OpenID Connect provider (definition: issuerUrl, attrValidation)');
INSERT INTO AuthService (Id, Name, Description, AuthTypeId, LastModified, TenantId) VALUES
	(1, 'Internal', 'Users and passwords of the account database', 1, 0, 1);

-- The REST authentication type (PluginAuth's plugins: 2 Java, 3 LDAP, 4 SAML, 5 OIDC, 6 REST).
INSERT INTO AuthType (Id, Name, Description) VALUES
	(6, 'REST', 'A REST service (definition: URL, Method, ContentType, PostBody, ServiceUser, ServicePassword, ResponseCode, ResponsePath, ResponseValue, QueryParams, HTTPHeaders)');

-- Admin API, limits to IP white list: SystemLimit ids 3 to 6 are MeterSettings' sessionTimeout,
-- idleSeconds, checkSeconds and dbRetryCount (without a row, environment.xml's value holds).
-- Files that administrators fetch (SystemResourceApi), the registrations of on-premises
-- connectors (OnPremiseConnectorsAuditApi; CloudSql's /devices writes them), the password policy
-- of a tenant (a tenant without a row has no rules beyond a non-empty password; special
-- characters are those neither letters nor digits), and the version and edit date of the IP
-- white list, which each change of it counts up.
CREATE TABLE SystemResource (
	Id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	Name VARCHAR(256) NOT NULL,
	ContentType VARCHAR(128) NOT NULL,
	Data LONGBLOB NOT NULL
);

CREATE TABLE ConnectorAudit (
	Id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	DeviceId VARCHAR(36) NOT NULL,
	UserName VARCHAR(128),
	Version VARCHAR(128),
	Label VARCHAR(256),
	Status VARCHAR(256),
	Registered TINYINT NOT NULL,
	DriverInfo TEXT,
	Recorded BIGINT NOT NULL
);

CREATE TABLE PasswordPolicy (
	TenantId BIGINT NOT NULL PRIMARY KEY,
	MinLength INT NOT NULL,
	MinUpperCase INT NOT NULL,
	MinLowerCase INT NOT NULL,
	MinDigits INT NOT NULL,
	MinSpecial INT NOT NULL,
	FOREIGN KEY (TenantId) REFERENCES Tenant (Id) ON DELETE CASCADE
);

CREATE TABLE IpWhiteListVersion (
	Id INT NOT NULL PRIMARY KEY,
	Version BIGINT NOT NULL,
	EditDate BIGINT NOT NULL
);

INSERT INTO IpWhiteListVersion (Id, Version, EditDate) VALUES (1, 0, 0);

-- On-premises connectors: the connectors that CloudSql's /devices registers and the
-- groups of connectors (IsGroup) that the management API makes, by device id, with their owner;
-- Settings holds what the connector reported at its registration (ipAddress, osName, osVersion,
-- javaVersion, javaVendor) as a JSON object. The users a connector is shared with, and the
-- connectors of a group.
CREATE TABLE Connector (
	DeviceId VARCHAR(36) NOT NULL PRIMARY KEY,
	UserId BIGINT NOT NULL,
	Label VARCHAR(256),
	Version VARCHAR(128),
	Status VARCHAR(256),
	Registered TINYINT NOT NULL DEFAULT 0,
	IsGroup TINYINT NOT NULL DEFAULT 0,
	DriverInfo TEXT,
	Settings TEXT,
	FOREIGN KEY (UserId) REFERENCES Users (Id) ON DELETE CASCADE
);

CREATE TABLE ConnectorUser (
	DeviceId VARCHAR(36) NOT NULL,
	UserId BIGINT NOT NULL,
	PRIMARY KEY (DeviceId, UserId),
	FOREIGN KEY (DeviceId) REFERENCES Connector (DeviceId) ON DELETE CASCADE,
	FOREIGN KEY (UserId) REFERENCES Users (Id) ON DELETE CASCADE
);

CREATE TABLE ConnectorGroupMember (
	GroupId VARCHAR(36) NOT NULL,
	DeviceId VARCHAR(36) NOT NULL,
	PRIMARY KEY (GroupId, DeviceId),
	FOREIGN KEY (GroupId) REFERENCES Connector (DeviceId) ON DELETE CASCADE,
	FOREIGN KEY (DeviceId) REFERENCES Connector (DeviceId) ON DELETE CASCADE
);

-- Management API: a data source's OData model and the state of its creation
-- (ModelStatus 0 none, 1 creating, 2 ready, 3 failed); group data sources (data store 3) and
-- their members; the users a data source is shared with (its permissions); the driver file of
-- a data source (the ARC configuration).
ALTER TABLE DataSource ADD COLUMN ODataModel TEXT, ADD COLUMN ModelStatus INT NOT NULL DEFAULT 0;

INSERT INTO DataStore (id, Name) VALUES (3, 'Group');

CREATE TABLE DataSourceGroupMember (
	GroupId BIGINT NOT NULL,
	MemberId BIGINT NOT NULL,
	PRIMARY KEY (GroupId, MemberId),
	FOREIGN KEY (GroupId) REFERENCES DataSource (Id) ON DELETE CASCADE,
	FOREIGN KEY (MemberId) REFERENCES DataSource (Id) ON DELETE CASCADE
);

CREATE TABLE DataSourcePermission (
	DataSourceId BIGINT NOT NULL,
	UserId BIGINT NOT NULL,
	PRIMARY KEY (DataSourceId, UserId),
	FOREIGN KEY (DataSourceId) REFERENCES DataSource (Id) ON DELETE CASCADE,
	FOREIGN KEY (UserId) REFERENCES Users (Id) ON DELETE CASCADE
);

CREATE TABLE DataSourceDriverFile (
	Id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	DataSourceId BIGINT NOT NULL UNIQUE,
	DriverProperty VARCHAR(128) NOT NULL,
	Content LONGBLOB NOT NULL,
	FOREIGN KEY (DataSourceId) REFERENCES DataSource (Id) ON DELETE CASCADE
);

-- Management API: the OAuth services that data sources get tokens from (rows the API
-- does not add), the OAuth clients a user registers with them (ClientSecret encrypted as a data
-- source's password), the client a data source uses and the tokens it holds (encrypted alike);
-- the OAuth applications of a tenant that the server's OAuth flow signs users in for
-- (ClientSecret as UtilPasswordHash gives it, RedirectURIs one a line) and the tokens that flow
-- gives a user for an application (TokenType 0 authorization code, 1 access, 2 refresh; Token
-- hashed alike): an application with a token of the user is one the user consented to.
CREATE TABLE OAuthProvider (
	Id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	Name VARCHAR(128) NOT NULL UNIQUE,
	AuthorizationURL VARCHAR(1024) NOT NULL,
	TokenURL VARCHAR(1024) NOT NULL
);

CREATE TABLE OAuthClient (
	Id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	UserId BIGINT NOT NULL,
	ProviderId BIGINT NOT NULL,
	Name VARCHAR(128) NOT NULL,
	ClientId VARCHAR(256) NOT NULL,
	ClientSecret VARCHAR(512),
	FOREIGN KEY (UserId) REFERENCES Users (Id) ON DELETE CASCADE,
	FOREIGN KEY (ProviderId) REFERENCES OAuthProvider (Id)
);

CREATE TABLE DataSourceOAuth (
	DataSourceId BIGINT NOT NULL PRIMARY KEY,
	ClientId BIGINT NOT NULL,
	AccessToken TEXT,
	RefreshToken TEXT,
	FOREIGN KEY (DataSourceId) REFERENCES DataSource (Id) ON DELETE CASCADE,
	FOREIGN KEY (ClientId) REFERENCES OAuthClient (Id) ON DELETE CASCADE
);

CREATE TABLE OAuthClientApp (
	Id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	TenantId BIGINT NOT NULL,
	UserId BIGINT NOT NULL,
	Name VARCHAR(128) NOT NULL,
	Description VARCHAR(1024),
	ClientId VARCHAR(64) NOT NULL UNIQUE,
	ClientSecret VARCHAR(64) NOT NULL,
	RedirectURIs TEXT NOT NULL,
	FOREIGN KEY (TenantId) REFERENCES Tenant (Id) ON DELETE CASCADE,
	FOREIGN KEY (UserId) REFERENCES Users (Id) ON DELETE CASCADE
);

CREATE TABLE OAuthToken (
	Token VARCHAR(64) NOT NULL PRIMARY KEY,
	TokenType INT NOT NULL,
	AppId BIGINT NOT NULL,
	UserId BIGINT NOT NULL,
	Scope VARCHAR(1024),
	Expiration BIGINT NOT NULL,
	FOREIGN KEY (AppId) REFERENCES OAuthClientApp (Id) ON DELETE CASCADE,
	FOREIGN KEY (UserId) REFERENCES Users (Id) ON DELETE CASCADE
);

-- the login records of the internal API (a user's sign-in with the ids the cloud
-- service and the web UI know it by, and the policies and authentication connection recorded
-- for it, as JSON), the content that SwagServlet serves by token (gzipped), and the token the
-- servers sharing the persistence database present to each other (made by the first to start).
CREATE TABLE Login (
	Id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	UserId BIGINT NOT NULL,
	CsId VARCHAR(128),
	WebUiId VARCHAR(128),
	Policies TEXT,
	AuthConnection TEXT,
	FOREIGN KEY (UserId) REFERENCES Users (Id) ON DELETE CASCADE
);

CREATE TABLE StoredContent (
	Token VARCHAR(64) NOT NULL PRIMARY KEY,
	Content LONGBLOB NOT NULL
);

CREATE TABLE DasToken (
	Id INT NOT NULL PRIMARY KEY,
	Token VARCHAR(64) NOT NULL
);
